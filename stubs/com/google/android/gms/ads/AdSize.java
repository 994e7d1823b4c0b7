// Stand-in for the Google Mobile Ads SDK's AdSize: a banner size in dp, given back in pixels.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** The fixed 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** A 50 dp high banner as wide as asked. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        // The SDK picks the height from the device's screen and orientation; this stub always
        // gives 50 dp.
        return new AdSize(widthDp, 50);
    }

    public int getWidthInPixels(Context context) {
        return toPx(context, widthDp);
    }

    public int getHeightInPixels(Context context) {
        return toPx(context, heightDp);
    }

    private static int toPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
