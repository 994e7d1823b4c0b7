/*
 * Covers the stats dialog, the long-press labels, the about screen and the error screen, all
 * reached from the main screen. Preferences and UApp fields are set before the main screen is
 * built, so it starts in the state under test. The helpers read the texts of a dialog or an
 * activity and the latest toast, and return the intent a click starts.
 */
package com.mimeno.sudoku;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class StatsAboutErrorTest
{
    static String text(Object in, int id)
    {
        // Anything that is not a Dialog is cast to Activity.
        TextView v = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
        return v.getText().toString();
    }

    static String toast()
    {
        // Expects the toast to be built with a TextView as its view.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    static Intent clicked(Activity a, int id)
    {
        a.findViewById(id).performClick();
        // Returns null when the click starts nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    static MainActivity main()
    {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AboutActivity about()
    {
        // The about screen is built from the intent that the main screen's about button starts.
        return Robolectric.buildActivity(AboutActivity.class, clicked(main(), R.id.aboutButton)).setup().get();
    }

    @Test
    public void statsShowStoredCountsAndCloseOnTap()
    {
        UApp.instance.putIntPref("stats_complete_n0", 2);
        UApp.instance.putIntPref("stats_complete_n6", 5);
        UApp.instance.putIntPref("total_score", 42);
        main().findViewById(R.id.statsButton).performClick();

        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Very easy\nEasy\nMedium\nHard\nVery hard\nExpert\nMaster\nTotal", text(d, R.id.statsText));
        // Levels with no stored count show 0, and the total 7 is 2 + 5; the score shows on its own
        // line.
        assertEquals("2\n0\n0\n0\n0\n0\n5\n7", text(d, R.id.totalText));
        assertEquals("Score: 42", text(d, R.id.scoreText));
        d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // A tap inside the dialog, down and then up 50 ms later at the same point, closes it.
        d.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
        assertFalse(d.isShowing());
    }

    @Test
    public void barIconShowsItsLabelOnLongPress()
    {
        main().findViewById(R.id.statsButton).performLongClick();
        assertEquals("Stats", toast());
    }

    @Test
    public void aboutShowsVersionAndStartsIntents()
    {
        AboutActivity a = about();
        assertEquals("Version 1.0", text(a, R.id.versionText));
        assertEquals("Rate / Privacy", text(a, R.id.voteButton));

        assertEquals("http://developer.example/sudoku_katana", clicked(a, R.id.siteButton).getDataString());
        assertEquals("https://developer.example/sudoku_katana/privacy/", clicked(a, R.id.privacyButton).getDataString());
        assertEquals("market://details?id=com.mimeno.sudoku", clicked(a, R.id.voteButton).getDataString());
        assertEquals(-1, UApp.instance.getIntPref("vote_state", 0));
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent mail = clicked(a, R.id.mailButton).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // no app takes the mail
        shadowOf(a.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, and the app reports it as a toast.
        a.findViewById(R.id.mailButton).performClick();
        assertEquals("No e-mail app found", toast());

        a.findViewById(R.id.okButton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aboutMarksVipOnlyWhenUnlocked()
    {
        UApp.instance.unlockVip();
        assertEquals("Version 1.0 (VIP)", text(about(), R.id.versionText));
    }

    @Test
    public void assetErrorLeadsToErrorScreen()
    {
        UApp.instance.assetError = "Cannot open the archive";
        // With assetError set before creation, the main screen starts ErrorActivity instead.
        Intent i = shadowOf(main()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), i.getComponent().getClassName());
        ErrorActivity e = Robolectric.buildActivity(ErrorActivity.class, i).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Cannot open the archive", text(d, R.id.title));
        // The error screen stays open while its dialog shows; it finishes only after the dismissal
        // and the work posted after it have run.
        assertFalse(e.isFinishing());
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(e.isFinishing());
    }

    @Test
    public void errorScreenClosesAtOnceWithoutError()
    {
        // Without an asset error, the error screen finishes during setup.
        assertTrue(Robolectric.buildActivity(ErrorActivity.class).setup().get().isFinishing());
    }
}
