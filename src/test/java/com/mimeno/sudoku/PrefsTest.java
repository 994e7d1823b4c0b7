/*
 * Drives the settings screen reached from the main screen's settings button. Rows are rebuilt from
 * the list adapter and flattened to title|summary text, so whole screens can be compared. pick
 * taps a row and then an entry of the list dialog it opens. The tests check the rows shown, that
 * each change reaches the stored preferences and the window, that the privacy entries depend on
 * consent information, and that list preferences ignore bad indexes.
 */
package com.mimeno.sudoku;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.*;
import android.widget.*;

import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest
{
    PrefsActivity prefs;

    void open()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settingsButton).performClick();
        prefs = Robolectric.buildActivity(PrefsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static View row(ListView list, int i)
    {
        // With no view to reuse, the adapter builds a new row on every call, so a row read after a
        // change shows the current state.
        return list.getAdapter().getView(i, null, list);
    }

    View row(int i)
    {
        return row((ListView) prefs.findViewById(R.id.prefList), i);
    }

    static String text(View row, int id)
    {
        TextView v = row.findViewById(id);
        // Hidden views count as empty, which lets category rows and item rows share one format.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    // "title|summary" of each row
    String rows()
    {
        String s = "";
        for (int i = 0; i < ((ListView) prefs.findViewById(R.id.prefList)).getCount(); i++)
            s += text(row(i), R.id.categoryTitle) + text(row(i), R.id.itemTitle) + "|" + text(row(i), R.id.summaryText) + "\n";
        return s;
    }

    // taps a row, then a row of the list dialog it opens
    ListView pick(int setting, int pick)
    {
        row(setting).findViewById(R.id.itemArea).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.prefList);
        row(list, pick).performClick();
        assertFalse(d.isShowing());
        return list;
    }

    int fullscreen()
    {
        return prefs.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    @Test
    public void settingsShowRowsAndStoreChanges()
    {
        open();
        assertEquals("Language|System default\nFullscreen|On\nNumber font|System\n"
                + "Click sound|Play a sound on taps\nLock rotation|Keep the screen in its current orientation\n"
                + "Highlight same|Mark cells with the selected digit\nOther|\nPrivacy options|Change your consent choices\n", rows());

        Object lang = prefs.findPrefByKey("lang");
        pick(0, 1);
        assertEquals("en", UApp.instance.getStringPref("lang", null));
        // Changing the language replaces the preference objects, so the old lang object is no
        // longer the one found.
        assertNotSame(lang, prefs.findPrefByKey("lang"));
        assertTrue(rows().startsWith("Language|English\n"));

        assertNotEquals(0, fullscreen());
        pick(1, 0);
        assertEquals("0", UApp.instance.getStringPref("fullscreen_mode", null));
        assertEquals(0, fullscreen());

        // Font entry 3 is stored as 3 and summarised as N3, and each of the 5 entries shows the
        // digits as its sample.
        ListView fonts = pick(2, 3);
        assertEquals(5, fonts.getCount());
        for (int i = 0; i < 5; i++)
            assertEquals("123456789", text(row(fonts, i), R.id.radioButton));
        assertEquals(3, UApp.instance.getIntPref("font_usernums", 0));
        assertTrue(rows().contains("Number font|N3\n"));

        // click sound goes off, rotation lock on
        for (int i = 3; i < 5; i++)
        {
            View r = row(i);
            r.findViewById(R.id.itemArea).performClick();
            // The default passed matches each switch's starting state, click sound on and rotation
            // lock off, so one tap leaves false for row 3 and true for row 4.
            assertEquals(i == 4, UApp.instance.getBoolPref(i == 3 ? "click_sound_on" : "lock_rotation", i == 3));
            assertEquals(i == 4, ((CompoundButton) ((ViewGroup) r.findViewById(R.id.switchContainer)).getChildAt(0)).isChecked());
        }

        UApp.instance.consentInformation = UserMessagingPlatform.getConsentInformation(prefs);
        row(7).findViewById(R.id.itemArea).performClick();
        assertTrue(UApp.instance.consentInformation.canRequestAds());
    }

    @Test
    public void privacyRowGoesWithoutConsentInfo()
    {
        // consent not asked yet
        prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        // Six lines against the eight above: without consent information two lines go, whether the
        // screen is built directly or reached from the main screen.
        assertEquals(6, rows().split("\n").length);
        UApp.instance.consentInformation = null;
        open();
        assertEquals(6, rows().split("\n").length);
    }

    @Test
    public void listIgnoresOutOfRangePicksAndUnknownValues()
    {
        UApp.instance.putStringPref("fullscreen_mode", "7");
        open();
        // An unknown stored value gives an empty summary.
        assertTrue(rows().contains("Fullscreen|\n"));
        PreferenceScreenActivity.ListPref p = (PreferenceScreenActivity.ListPref) prefs.findPrefByKey("fullscreen_mode");
        // Both indexes are out of range for this list, so the stored 7 stays.
        p.select(2);
        p.select(-1);
        assertEquals("7", UApp.instance.getStringPref("fullscreen_mode", null));
    }
}
