// Stand-in for the in-app billing helper: it lists each sku it was made with at the fixed
// PRICE, and a purchase is never paid. Only a test, through markPaid, can report a sku as paid.
package billing;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

public class IapHelper {
    /** The price of every sku. */
    public static final String PRICE = "$1.99";

    public static String tag;
    public static boolean debug;

    public interface PurchaseListener {
        void onPurchased(String sku, boolean restored);

        void onPurchaseRevoked(String sku);
    }

    public interface InventoryListener {
        void onInventoryReady();
    }

    private final String[] skus;
    private final PurchaseListener purchaseListener;

    public IapHelper(Context context, String publicKey, String[] skus, Object unused1, Object unused2,
                     PurchaseListener purchaseListener) {
        this.skus = skus;
        this.purchaseListener = purchaseListener;
    }

    public void requestDetails(InventoryListener listener) {
        listener.onInventoryReady();
    }

    /** PRICE for a listed sku, otherwise null. */
    public String getPrice(String sku) {
        return Arrays.asList(skus).contains(sku) ? PRICE : null;
    }

    /** Answers unpaid: nothing is charged and no purchase is reported. */
    public void purchase(Activity activity, String sku) {
    }

    public void onResume() {
    }

    /** For tests only: marks the sku paid and reports it to the purchase listener. */
    public void markPaid(String sku) {
        purchaseListener.onPurchased(sku, false);
    }
}
