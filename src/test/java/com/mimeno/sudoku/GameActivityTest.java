/*
 * Drives GameActivity under Robolectric. Boards come from Sudoku.Board.generate with a fixed id
 * and are handed over the way the New game dialog does it. Taps use the inverse of
 * BoardController's touch mapping, and pad presses click the real buttons. An independent
 * backtracking solver supplies the answers used to finish games. Private renderer state is read by
 * reflection.
 */
package com.mimeno.sudoku;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.gfx.StringUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest
{
    static final int ID = 3000345; // level 2: 100 points
    ActivityController<GameActivity> ac;

    static void idle()
    {
        // Runs tasks posted to the main looper, so layout, clicks and dialogs have finished before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    GameActivity open(Intent intent)
    {
        // setup() takes the activity through create, start and resume.
        ac = Robolectric.buildActivity(GameActivity.class, intent).setup();
        idle();
        return ac.get();
    }

    /** Hands the board over as the New game dialog does. */
    GameActivity newGame(Sudoku.Board b)
    {
        UApp.instance.generatedBoard = b;
        return open(new Intent());
    }

    static Sudoku.Board generate()
    {
        Sudoku.Board b = new Sudoku.Board();
        b.generate(ID);
        return b;
    }

    static int empty(Sudoku.Board b, int from)
    {
        // Returns the first non-given index at or after from. At least one must exist.
        while (b.cells[from].fixed)
            from++;
        return from;
    }

    static void tap(GameActivity a, int i)
    {
        GameActivity.BoardController c = a.controller;
        // Taps the centre of cell i by undoing onTouch's mapping. With cellWidth ≈ 113.68 and
        // scrollX -28, cell 0 gives x ≈ 84.84, and (84.84 - 28) / 113.68 = 0.5 maps back to column
        // 0.
        float x = (i % 9 + 0.5f) * c.cellWidth - c.scrollX, y = (i / 9 + 0.5f) * c.cellHeight - c.scrollY;
        // The arguments are downTime, eventTime, action, x, y and metaState.
        a.renderer.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
    }

    /** Digit 1..9, or 0 for erase. */
    static void pad(GameActivity a, int digit)
    {
        // Digit d clicks pad child d - 1, and 0 clicks erase.
        if (digit == 0)
            a.findViewById(R.id.gameEraseButton).performClick();
        else
            ((ViewGroup) a.findViewById(R.id.gameDigitPad)).getChildAt(digit - 1).performClick();
        idle();
    }

    static int[] solution(Sudoku.Board b)
    {
        int[] g = new int[81];
        for (int i = 0; i < 81; i++)
            g[i] = b.cells[i].fixed ? b.cells[i].getDigitIndex() + 1 : 0;
        assertTrue(solve(g));
        return g;
    }

    static boolean solve(int[] g)
    {
        // Plain backtracking: it fills the first empty cell with 1..9 and fills g in place on
        // success.
        for (int i = 0; i < 81; i++)
        {
            if (g[i] != 0)
                continue;
            // The value under test is written into g[i], so fits checks it in place.
            for (g[i] = 1; g[i] <= 9; g[i]++)
                if (fits(g, i) && solve(g))
                    return true;
            // The cell is reset on failure so earlier cells can try their next digit.
            g[i] = 0;
            return false;
        }
        return true;
    }

    static boolean fits(int[] g, int i)
    {
        // box is the index of the top-left cell of i's box. For example, i = 40 gives 27 + 3 = 30.
        int r = i / 9, c = i % 9, box = r / 3 * 27 + c / 3 * 3;
        for (int k = 0; k < 9; k++)
        {
            // The k-th cell of the row, the column and the box. box + k / 3 * 9 + k % 3 walks the
            // 3x3 block row by row.
            int[] others = {r * 9 + k, k * 9 + c, box + k / 3 * 9 + k % 3};
            for (int o : others)
                if (o != i && g[o] == g[i])
                    return false;
        }
        return true;
    }

    static Object field(Object o, String name) throws Exception
    {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String dialogText(int id)
    {
        TextView t = ShadowDialog.getLatestDialog().findViewById(id);
        // A missing view gives "", so contains and equals checks fail instead of throwing.
        return t == null ? "" : t.getText().toString();
    }

    /** Fails when the text's lines are cut off by the height its view was given. */
    static void assertFits(int id)
    {
        TextView t = ShadowDialog.getLatestDialog().findViewById(id);
        assertTrue(t.getLineCount() > 0);
        // Compares the laid-out text height with the view's height minus its padding.
        assertTrue(t.getText() + " is cut off", t.getLayout().getHeight() <= t.getHeight() - t.getTotalPaddingTop() - t.getTotalPaddingBottom());
    }

    @Test
    public void touchAndPadPlaceDigitsNotesAndEraseButGivensStay()
    {
        Sudoku.Board b = generate();
        GameActivity a = newGame(b);
        // e is the first empty cell and f the first given.
        int e = empty(b, 0), f = 0;
        while (!b.cells[f].fixed)
            f++;
        Sudoku.Cell cell = b.cells[e];

        tap(a, e);
        assertEquals(e % 9, a.controller.lastCell.col);
        assertEquals(e / 9, a.controller.lastCell.row);
        pad(a, 5);
        // Digit 5 is stored as bit 4.
        assertEquals(1 << 4, cell.value);
        assertFalse(cell.hint);

        a.findViewById(R.id.gameNotesSwitch).performClick();
        pad(a, 3);
        // In notes mode the placed 5 stays as a candidate bit next to the new note 3.
        assertEquals(1 << 4 | 1 << 2, cell.value);
        assertTrue(cell.hint);
        pad(a, 5);
        assertEquals(1 << 2, cell.value);
        pad(a, 0);
        assertTrue(cell.isEmpty());

        // Erasing a given and entering a digit on it must both leave it unchanged.
        int given = b.cells[f].value;
        tap(a, f);
        pad(a, 0);
        pad(a, 9);
        assertEquals(given, b.cells[f].value);
        assertTrue(b.cells[f].fixed);
    }

    @Test
    public void frameOutlinesTheSelectionAndMarksDuplicatesAndSameDigits() throws Exception
    {
        Sudoku.Board b = generate();
        GameActivity a = newGame(b);
        // g scans from the start of e's row to its first given. This assumes the row has one, and
        // placing g's digit in e then duplicates it in that row.
        int e = empty(b, 0), g = e - e % 9;
        while (!b.cells[g].fixed)
            g++;

        tap(a, e);
        pad(a, b.cells[g].getDigitIndex() + 1);

        // Reads the renderer's inner frame state by reflection: the selected-cell marker and the
        // per-cell highlight flags.
        Object frame = field(field(a.renderer, "renderer"), "back");
        StringUtils.Pos marker = (StringUtils.Pos) field(frame, "lastCell");
        Sudoku.Cell[] cells = (Sudoku.Cell[]) field(frame, "cells");
        assertTrue((Boolean) field(frame, "hasLastCell") && (Boolean) field(frame, "showMarks"));
        assertEquals(e, marker.row * 9 + marker.col);
        // Both cells in the duplicate pair are highlighted, and the given is also marked as a
        // peer.
        assertTrue(cells[e].highlighted && cells[g].highlighted && cells[g].peerHighlighted);
    }

    @Test
    public void solvingRecordsCompletionStatsScoreAndLeavesNoAutoSave()
    {
        Sudoku.Board b = generate();
        int[] sol = solution(b);
        GameActivity a = newGame(b);
        // Pausing writes the auto-save for the new game, and resuming carries on playing.
        ac.pause().resume();
        assertTrue(GameActivity.hasAutoSave());

        ViewGroup digits = a.findViewById(R.id.gameDigitPad);
        for (int i = 0; i < 81; i++)
        {
            if (b.cells[i].fixed)
                continue;
            // A digit's button stays enabled until its ninth correct placement.
            assertTrue(digits.getChildAt(sol[i] - 1).isEnabled());
            tap(a, i);
            pad(a, sol[i]);
        }

        UApp app = UApp.instance;
        assertTrue(app.isCompleted(ID));
        // The existing ID comment gives the expected level-2 count and the 100 points.
        assertEquals(1, app.getIntPref("stats_complete_n2", 0));
        assertEquals(100, app.getIntPref("total_score", 0));
        assertTrue(dialogText(R.id.messageText).contains("100"));
        assertFits(R.id.messageTitle);
        assertFits(R.id.messageText);
        assertFalse(digits.getChildAt(0).isEnabled());
        // onSolved deleted the auto-save, and pausing a solved game writes none.
        assertFalse(GameActivity.hasAutoSave());
        ac.pause();
        assertFalse(GameActivity.hasAutoSave());
    }

    @Test
    public void ratePromptAppearsOnTheSixthSolve()
    {
        Sudoku.Board b = generate();
        int[] sol = solution(b);
        int last = 80;
        // last is the final non-given cell, so every cell after it is a given.
        while (b.cells[last].fixed)
            last--;

        for (int n = 1; n <= 6; n++)
        {
            Sudoku.Board game = new Sudoku.Board();
            game.copyFrom(b);
            for (int i = 0; i < last; i++)
                game.cells[i].setValue(sol[i] - 1, true, true, false);
            GameActivity a = newGame(game);
            tap(a, last);
            pad(a, sol[last]);
            // The rate prompt must be absent on the first five solves and appear on the sixth.
            assertEquals(n == 6, dialogText(R.id.title).equals(a.getString(R.string.rateTitle)));
        }
        assertFits(R.id.title);
        assertEquals(6, UApp.instance.getIntPref("stats_complete_n2", 0));
    }

    @Test
    public void leavingAutoSavesAndContinueRestoresTheBoardExactly()
    {
        Sudoku.Board b = generate();
        GameActivity a = newGame(b);
        // n is the next empty cell after e. e gets a placed 7, and n gets notes 2 and 4.
        int e = empty(b, 0), n = empty(b, e + 1);
        tap(a, e);
        pad(a, 7);
        a.findViewById(R.id.gameNotesSwitch).performClick();
        tap(a, n);
        pad(a, 2);
        pad(a, 4);
        short[] left = b.snapshot();
        // The pause writes the auto-save before the activity is destroyed.
        ac.pause().stop().destroy();

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View cont = m.findViewById(R.id.continueButton);
        assertEquals(View.VISIBLE, cont.getVisibility());
        cont.performClick();

        // Opens whatever intent the Continue button started, which is expected to load the
        // auto-save.
        GameActivity g = open(shadowOf(m).getNextStartedActivity());
        assertEquals(ID, g.puzzle.seed);
        assertArrayEquals(left, g.puzzle.snapshot());
    }

    @Test
    public void saveActionWritesAListedFileThatReopensTheGame()
    {
        Sudoku.Board b = generate();
        GameActivity a = newGame(b);
        tap(a, empty(b, 0));
        pad(a, 1);
        a.findViewById(R.id.gameSaveButton).performClick();

        ArrayList<GameActivity.SaveSlot> saves = GameActivity.listSaves();
        // No pause has run, so no auto-save exists and only the manual save is listed.
        assertEquals(1, saves.size());
        GameActivity.SaveSlot slot = saves.get(0);
        assertFalse(slot.autoSave);
        assertEquals(ID, slot.puzzleId);

        // The extra key is the literal value of LOAD_PATH.
        GameActivity g = open(new Intent().putExtra("com.mimeno.sudoku.load_path", slot.fileName));
        assertArrayEquals(b.snapshot(), g.puzzle.snapshot());
    }

    @Test
    public void numbersAreDrawnInTheChosenFont()
    {
        // Font index 0 yields Typeface.DEFAULT, while index 3 must load a different typeface and
        // apply it to the pad buttons.
        assertSame(Typeface.DEFAULT, newGame(generate()).numberFont);
        UApp.instance.putIntPref("font_usernums", 3);
        GameActivity a = newGame(generate());
        assertNotSame(Typeface.DEFAULT, a.numberFont);
        assertSame(a.numberFont, ((Button) ((ViewGroup) a.findViewById(R.id.gameDigitPad)).getChildAt(0)).getTypeface());
    }
}
