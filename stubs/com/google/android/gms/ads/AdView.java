// Stand-in for the Google Mobile Ads SDK's AdView: a placeholder box in a solid colour with the
// word "Ad", at the size it was given. It loads and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdSize adSize;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads nothing and checks nothing, while the SDK throws if the ad size or unit id is unset.
     */
    public void loadAd(AdRequest request) {
        invalidate();
    }

    /** The box is no longer drawn. */
    public void destroy() {
        destroyed = true;
        invalidate();
    }

    /** Nothing runs, so nothing to stop. */
    public void pause() {
    }

    /** Nothing to restart. */
    public void resume() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        setMeasuredDimension(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (destroyed || adSize == null) {
            return;
        }
        canvas.drawColor(Color.LTGRAY);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() / 2f);
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, y, paint);
    }
}
