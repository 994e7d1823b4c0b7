/*
 * Drives the new-game dialog from the main screen. The helpers open it and keep its spinner and id
 * field, type an id, and run a full generation. A generation locks the dialog and shows progress,
 * then ends with GameActivity started and the board left in UApp.instance.generatedBoard. The
 * tests check that the difficulty spinner and the id field follow each other, and that one id
 * always yields the same board.
 */
package com.mimeno.sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.mimeno.views.SimpleSpinner;

import java.io.File;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewGameDialogTest
{
    private MainActivity activity;
    private Dialog dialog;
    private SimpleSpinner spinner;
    private EditText sidEdit;

    private void open()
    {
        activity.findViewById(R.id.newGameButton).performClick();
        // The fields point at the newest dialog, so open must run again before the helpers act on
        // a later dialog.
        dialog = ShadowDialog.getLatestDialog();
        spinner = dialog.findViewById(R.id.difficultySpinner);
        sidEdit = dialog.findViewById(R.id.sidEdit);
    }

    private void type(String text)
    {
        sidEdit.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Sudoku.Board generate(String text) throws Exception
    {
        open();
        type(text);
        View button = dialog.findViewById(R.id.generateButton);
        button.performClick();
        // While generating, the button, the spinner and cancelling are all turned off.
        assertFalse(button.isEnabled() || spinner.isEnabled() || shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressView).getVisibility());
        Intent started = null;
        // Generation does not finish within the click, so this waits in 10 ms steps for up to
        // about 10 seconds, running posted work each time; if nothing starts, started stays null
        // and the next line fails.
        for (int n = 0; n < 1000 && started == null; n++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(dialog.isShowing());
        return UApp.instance.generatedBoard;
    }

    @Test
    public void idAndLevelStayInStep()
    {
        UApp.instance.putIntPref("difficulty_lvl", 3);
        UApp.instance.random = new Random(7);
        // The first id a fresh Random(7) draws with nextInt(1000000), encoded for level 3, is
        // marked completed while the app's random uses the same seed; the id the dialog offers
        // must still differ from it.
        int done = CellIndex.encode(3, new Random(7).nextInt(1000000));
        UApp.instance.markCompleted(done);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open();

        assertEquals(7, spinner.getCount());
        assertEquals(3, spinner.getPos());
        int id = Integer.parseInt(sidEdit.getText().toString());
        assertEquals(3, CellIndex.levelOf(id));
        assertNotEquals(done, id);

        spinner.setPos(5);
        shadowOf(Looper.getMainLooper()).idle();
        // Changing the level keeps the position part of the id and replaces only the level.
        assertEquals(CellIndex.encode(5, CellIndex.positionPart(id)), Integer.parseInt(sidEdit.getText().toString()));

        type("2000123");
        // A typed id moves the spinner to its level without the spinner rewriting the text; 123
        // then leaves both as they were.
        assertEquals(1, spinner.getPos());
        assertEquals("2000123", sidEdit.getText().toString());

        type("123");
        assertEquals(1, spinner.getPos());
        assertEquals("123", sidEdit.getText().toString());
    }

    @Test
    public void generateStartsTheGameWithTheIdsBoard() throws Exception
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File autoSave = new File(activity.getFilesDir(), "save_auto.usudoku");
        assertTrue(autoSave.createNewFile());

        Sudoku.Board first = generate("5000123");
        // Starting a new game removes the existing auto save.
        assertFalse(autoSave.exists());
        assertEquals(5000123, first.seed);
        assertArrayEquals(first.snapshot(), generate("5000123").snapshot());
    }
}
