// Stand-in for the Google Mobile Ads SDK's AdSize: a banner size in dp, given back in pixels.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** The fixed 320x50 dp banner. */
    public static final AdSize o = new AdSize(320, 50);

    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** A 50 dp high banner as wide as asked. */
    public static AdSize a(Context context, int widthDp) {
        return new AdSize(widthDp, 50);
    }

    /** Width in pixels. */
    public int e(Context context) {
        return toPx(context, widthDp);
    }

    /** Height in pixels. */
    public int c(Context context) {
        return toPx(context, heightDp);
    }

    private static int toPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
