/*
 * Checks the VIP purchase and consent flows on the main screen. The VIP dialog must show a title,
 * a description, a price and a buy button that changes nothing without payment. A purchase marked
 * paid must unlock VIP, announce it and restart the main screen, and it must survive a reload of
 * the stored state. After that the VIP button and the ad view are gone. Consent is asked for once
 * on start.
 */
package com.mimeno.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentInformation;

import java.lang.reflect.Method;

import billing.IapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipConsentTest
{
    private static MainActivity start()
    {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during creation before a test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String text(Dialog d, int id)
    {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void vipDialogShowsPriceAndBuyStaysUnpaid() throws Exception
    {
        MainActivity a = start();
        a.findViewById(R.id.vipButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();

        assertEquals(a.getString(R.string.vipTitle), text(d, R.id.vipTitle));
        assertEquals(a.getString(R.string.vipDescription), text(d, R.id.vipDescription));
        assertEquals(IapHelper.PRICE, text(d, R.id.vipPrice));
        View buy = ((ViewGroup) d.findViewById(R.id.dialog_buttons)).getChildAt(0);
        assertEquals(a.getString(R.string.buy), ((TextView) buy).getText().toString());
        assertTrue(buy.isEnabled());

        // taps in the first 100 ms after show are ignored
        Thread.sleep(150);
        buy.performClick();
        // Runs anything the buy click posted, so any effect would show before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // Buying alone does not unlock: no toast and no relaunch follow until the purchase is
        // marked paid.
        assertFalse(UApp.instance.isVipUnlocked());
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void paidPurchaseUnlocksVipAndRelaunches() throws Exception
    {
        MainActivity a = start();
        // Marking the purchase paid is enough to trigger the unlock, the toast and the relaunch,
        // with no click needed.
        UApp.instance.iapHelper.markPaid("vip");

        assertTrue(UApp.instance.isVipUnlocked());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(a.getString(R.string.purchaseDone), toast.getText().toString());
        Intent relaunch = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());

        // the stored token unlocks again on reload
        Method load = UApp.class.getDeclaredMethod("loadVipState");
        // loadVipState is private, so it is called by reflection to re-read what the purchase
        // stored.
        load.setAccessible(true);
        load.invoke(UApp.instance);
        assertTrue(UApp.instance.isVipUnlocked());

        MainActivity next = start();
        assertEquals(View.GONE, next.findViewById(R.id.vipButton).getVisibility());
        ViewGroup ad = (ViewGroup) next.findViewById(R.id.ad_layout);
        // Passes when the ad layout is empty or holds something other than an AdView.
        assertFalse(ad.getChildCount() > 0 && ad.getChildAt(0) instanceof AdView);
    }

    @Test
    public void mainScreenAsksConsentAndShowsFormOnce()
    {
        ConsentInformation info = UApp.instance.consentInformation;
        // Consent information already exists before the main screen starts, and ads cannot be
        // requested yet.
        assertFalse(info.canRequestAds());

        MainActivity a = start();

        // the info update set consentFormRequested; showing the form gave consent
        assertTrue(UApp.instance.consentFormRequested);
        assertTrue(info.canRequestAds());
        // Once consent is given, the form is not shown a second time.
        assertFalse(a.maybeShowConsentForm());
    }
}
