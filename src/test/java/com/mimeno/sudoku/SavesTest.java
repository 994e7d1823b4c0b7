/*
 * Tests the saves screen against files written straight into the app's files directory in the
 * game's layout. Rows are listed newest first by modification time and show the level name, the id
 * and the save time. Tapping a row starts GameActivity with the file name, and deleting asks
 * first. open reaches the screen through the main screen and keeps the controller so a test can
 * pause and resume it.
 */
package com.mimeno.sudoku;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SavesTest
{
    ActivityController<SavesActivity> controller;
    ListView list;

    // as GameActivity writes it: the puzzle id, then the board's 81 shorts
    static File save(String name, int id, long time) throws IOException
    {
        // getFileStreamPath resolves the name in the app's private files directory, where the
        // screen finds the saves.
        File f = UApp.instance.getFileStreamPath(name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f)))
        {
            out.writeInt(id);
            // 162 zero bytes fill the 81 shorts of two bytes each.
            out.write(new byte[162]);
        }
        // The list order comes from this time, not from the file name.
        f.setLastModified(time);
        return f;
    }

    SavesActivity open()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.savesButton).performClick();
        controller = Robolectric.buildActivity(SavesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        list = controller.get().findViewById(R.id.savesList);
        return controller.get();
    }

    View row(int i)
    {
        return list.getAdapter().getView(i, null, list);
    }

    String text(int row, int id)
    {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    // deletes row 0: button 0 is Cancel, 1 Delete; taps wait out the dialog's 100 ms guard
    void delete(int button) throws InterruptedException
    {
        row(0).findViewById(R.id.deleteButton).performClick();
        Thread.sleep(150);
        Dialog d = ShadowDialog.getLatestDialog();
        ((ViewGroup) d.findViewById(R.id.dialog_buttons)).getChildAt(button).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void listsSavesNewestFirstAndOpensThem() throws IOException
    {
        long t = 1700000000000L;
        save("save_1.usudoku", 2000011, t);
        save("save_auto.usudoku", 5000022, t + 120000);
        save("save_2.usudoku", 7000033, t + 60000);
        SavesActivity a = open();
        // The order follows the times: the auto save at t + 120000, then save_2 at t + 60000, then
        // save_1 at t. Ids 5000022, 7000033 and 2000011 show as Very hard, Master and Easy.
        int[] ids = { 5000022, 7000033, 2000011 };
        String[] levels = { "Very hard", "Master", "Easy" };
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++)
        {
            assertEquals(levels[i], text(i, R.id.levelText));
            Date date = new Date(t + 120000 - 60000 * i);
            // The date line uses the default locale's medium date with a short time, so the
            // expected text is built the same way.
            assertEquals("Difficulty: " + ids[i] + "\n" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date), text(i, R.id.infoText));
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row(i).findViewById(R.id.completedBadge).getVisibility());
        }

        // a second tap starts nothing until the screen is back
        for (int n = 0; n < 2; n++)
        {
            // The second tap right after the first must not start a second game; pausing and
            // resuming re-arms the row, which the second pass of the loop checks.
            row(1).performClick();
            row(1).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), i.getComponent().getClassName());
            assertEquals("save_2.usudoku", i.getStringExtra("com.mimeno.sudoku.load_path"));
            assertNull(shadowOf(a).getNextStartedActivity());
            controller.pause().resume();
        }
    }

    @Test
    public void emptyViewWithoutSavesAndDeleteAsksFirst() throws Exception
    {
        assertEquals(View.VISIBLE, open().findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        File first = save("save_1.usudoku", 1000001, 2000);
        File second = save("save_2.usudoku", 1000002, 1000);
        SavesActivity a = open();

        // Rows sort newer first, so row 0 is save_1 with time 2000.
        delete(0);
        assertTrue(first.exists());
        assertEquals(2, list.getCount());

        delete(1);
        assertFalse(first.exists());
        assertEquals(1, list.getCount());
        assertTrue(text(0, R.id.infoText).startsWith("Difficulty: 1000002\n"));
        assertEquals(View.GONE, a.findViewById(R.id.emptyView).getVisibility());

        // Deleting the last save hides the list and shows the empty view again.
        delete(1);
        assertFalse(second.exists());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
    }
}
