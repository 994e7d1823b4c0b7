/*
 * Runs one sudoku game. onCreate picks the board: a recreated screen's auto-save, a save file, or
 * the freshly generated board. It then builds a BoardController for layout and touches and a
 * GlRenderer for drawing, and wires up the digit pad. Taps set the controller's lastCell, and pad
 * clicks go through enterDigit, which edits the cell, rechecks the board and may call onSolved.
 * The solved and autoSaved flags tie the lifecycle together: onPause writes the auto-save only for
 * an unsolved game, onSolved deletes it, and onSaveInstanceState hands autoSaved to the next
 * onCreate.
 */
package com.mimeno.sudoku;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.gfx.StringUtils;
import grid.Grid;

/**
 * The game screen. It plays the board handed over by the New game dialog (UApp.generatedBoard) or
 * the one read from the save file named by the load_path extra. A save file holds the puzzle id as
 * an int followed by Board.writeTo's 81 shorts; its time is the file's lastModified.
 */
public class GameActivity extends BaseActivity
{
    /**
     * Background images under img/ in the asset archive, picked by the renderer's theme index.
     */
    static final String[] BACKGROUNDS = {"game_back.jpg"};

    /**
     * The name matches the save_*.usudoku pattern that listSaves accepts, so the auto-save is
     * listed along with the manual saves.
     */
    static final String AUTO_SAVE = "save_auto.usudoku";
    /**
     * The intent extra that names a save file to open. Without it, the game uses
     * UApp.generatedBoard.
     */
    static final String LOAD_PATH = "com.mimeno.sudoku.load_path";

    /**
     * What the game needs of the board view. GlRenderer implements it.
     */
    interface BoardView
    {
        void refreshFrame();

        void releaseView();

        void pauseAnimation();

        void startAnimation();

        void setBackgroundTheme(int index);

        void invalidateBoard();

        void onAttached();

        View getView();

        int getHeight();

        int getWidth();

        void onPause();

        void onResume();
    }

    /**
     * One entry of listSaves. Only the leading int of the file is read to fill puzzleId, and
     * savedTime is the file's lastModified.
     */
    static class SaveSlot
    {
        String fileName;
        boolean autoSave;
        int puzzleId;
        long savedTime;
    }

    /**
     * Null only before onCreate has loaded a board. When loading fails, the screen finishes.
     */
    Sudoku.Board puzzle;
    boolean highlightSame;
    float density;
    Typeface titleFont, numberFont;

    BoardController controller;
    GlRenderer renderer;
    private ViewGroup digitPad;
    private CompoundButton notesSwitch;
    private boolean solved;
    /**
     * True while the auto-save holds this game: it was loaded from it or has written it.
     */
    private boolean autoSaved;

    /**
     * Lays the board out in the view and maps touches to cells. The renderer reads its fields on
     * every frame.
     */
    class BoardController
    {
        /**
         * Set by setViewSize on every layout change. cellWidth stays 0 until the first layout, and
         * onTouch ignores taps until then.
         */
        int viewWidth, viewHeight;
        int scrollX, scrollY;
        float cellWidth, cellHeight;
        float focusX, focusY;
        /**
         * The renderer divides texture coordinates by it: 1 maps one texture pixel to one screen
         * pixel.
         */
        float baseZoom = 1f;
        /**
         * lastCell is the selected cell. It is null until the first tap inside the grid, and
         * enterDigit does nothing while it is null.
         */
        StringUtils.Pos hoverCell, anchorCell, lastCell;
        /**
         * 0 means no animation is running, so the next tick uses a delta of 0.
         */
        private long lastTick;

        /**
         * The renderer draws the board from -0.25 to 9.25 cells, so 9.5 cells fit the shorter
         * side. The negative scroll offsets centre the 9x9 grid.
         */
        void setViewSize(int width, int height)
        {
            viewWidth = width;
            viewHeight = height;
            // For a 1080x1920 view, cellWidth = 1080 / 9.5 ≈ 113.68, so 9 cells span ≈ 1023.16
            // pixels.
            cellWidth = cellHeight = Math.min(width, height) / 9.5f;
            // Continuing the example: scrollX = round((1023.16 - 1080) / 2) = -28 and scrollY =
            // round((1023.16 - 1920) / 2) = -448. Adding these to touch coordinates puts grid
            // column 0 at x = 28.
            scrollX = Math.round((9 * cellWidth - width) / 2);
            scrollY = Math.round((9 * cellHeight - height) / 2);
        }

        boolean onTouch(MotionEvent event)
        {
            // Only ACTION_DOWN selects a cell. Every event is still consumed by returning true, so
            // moves and ups are swallowed too.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN || cellWidth <= 0)
                return true;

            // floor instead of a cast keeps taps left of or above the grid negative. For example,
            // x = 0 gives (0 - 28) / 113.68 → -1, which inBounds rejects.
            int col = (int) Math.floor((event.getX() + scrollX) / cellWidth);
            int row = (int) Math.floor((event.getY() + scrollY) / cellHeight);

            if (puzzle.inBounds(col, row))
            {
                lastCell = new StringUtils.Pos();
                lastCell.col = col;
                lastCell.row = row;
                // The peer highlight is refreshed immediately so the new selection shows without
                // waiting for a digit entry.
                puzzle.highlightPeers(selectedPosition());
                renderer.invalidateBoard();
            }
            return true;
        }

        /**
         * Moves every cell's animation on by the time since the last tick. The clock restarts
         * once nothing runs, so a later animation starts from zero.
         */
        boolean tick()
        {
            long now = SystemClock.uptimeMillis();
            // Ticks at 1000 ms and 1016 ms give a delta of 0.016 s. The first tick after an idle
            // spell moves nothing.
            float delta = lastTick == 0 ? 0 : (now - lastTick) / 1000f;
            boolean running = false;

            for (Sudoku.Cell cell : puzzle.cells)
            {
                if (cell.advanceOpening(delta))
                    running = true;
            }

            // The clock is kept only while some cell reports it is still animating.
            lastTick = running ? now : 0;
            return running;
        }
    }

    /**
     * Converts the controller's column/row Pos into a Grid.Position(x = column, y = row). It
     * returns null before any cell is selected.
     */
    private Grid.Position selectedPosition()
    {
        StringUtils.Pos cell = controller.lastCell;
        if (cell == null)
            return null;

        return new Grid.Position(cell.col, cell.row);
    }

    static boolean hasAutoSave()
    {
        // Checks the app-private files directory, the same place openFileOutput writes to.
        return UApp.instance.getFileStreamPath(AUTO_SAVE).exists();
    }

    static void deleteAutoSave()
    {
        deleteSave(AUTO_SAVE);
    }

    static void deleteSave(String fileName)
    {
        UApp.instance.deleteFile(fileName);
    }

    /**
     * Every save file, newest first. Files that cannot be read are left out.
     */
    static ArrayList<SaveSlot> listSaves()
    {
        ArrayList<SaveSlot> saves = new ArrayList<SaveSlot>();
        String[] names = UApp.instance.fileList();

        for (String name : names)
        {
            // Only files named save_*.usudoku count, which includes the auto-save.
            if (!name.startsWith("save_") || !name.endsWith(".usudoku"))
                continue;

            try
            {
                DataInputStream in = new DataInputStream(UApp.instance.openFileInput(name));
                SaveSlot slot = new SaveSlot();
                try
                {
                    // Only the puzzle id is read. The board data after it is not checked here.
                    slot.puzzleId = in.readInt();
                }
                finally
                {
                    in.close();
                }

                slot.fileName = name;
                // The auto-save is flagged so callers can tell it apart from manual saves.
                slot.autoSave = name.equals(AUTO_SAVE);
                slot.savedTime = UApp.instance.getFileStreamPath(name).lastModified();
                saves.add(slot);
            }
            catch (IOException ignored)
            {
            }
        }

        Collections.sort(saves, new Comparator<SaveSlot>()
        {
            @Override
            public int compare(SaveSlot a, SaveSlot b)
            {
                // b is compared against a for a descending order. Collections.sort is stable, so
                // files with equal times keep the order fileList gave.
                return Long.compare(b.savedTime, a.savedTime);
            }
        });
        return saves;
    }

    /**
     * Returns null when the file is missing or short.
     */
    private static Sudoku.Board readSave(String fileName)
    {
        try
        {
            // A missing file throws FileNotFoundException, and a file too short for readInt or
            // readFrom throws EOFException. Both reach the catch below and give null.
            InputStream sIn = UApp.instance.openFileInput(fileName);
            try
            {
                DataInputStream in = new DataInputStream(sIn);
                Sudoku.Board board = new Sudoku.Board();
                // The first int of the file is the puzzle id, read in the same order writeSave
                // writes it.
                board.seed = in.readInt();
                board.readFrom(in);
                return board;
            }
            finally
            {
                // Runs on both the return and the exception path, so the file is always closed.
                sIn.close();
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Writes the layout readSave and listSaves expect: the seed int, then Board.writeTo. Returns
     * false after logging when an IOException occurs.
     */
    private boolean writeSave(String fileName)
    {
        try
        {
            // MODE_PRIVATE replaces an existing file of the same name, so the auto-save is
            // overwritten each time.
            OutputStream sOut = UApp.instance.openFileOutput(fileName, MODE_PRIVATE);
            try
            {
                DataOutputStream out = new DataOutputStream(sOut);
                out.writeInt(puzzle.seed);
                puzzle.writeTo(out);
                out.flush();
            }
            finally
            {
                sOut.close();
            }
            return true;
        }
        catch (IOException e)
        {
            UApp.instance.logException(e, false);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before applyDefaults, which follows it.
        allowOrientationLock = true;
        applyDefaults();

        // When showErrorIfNeeded reports an error, the screen stops here before a puzzle or
        // renderer exists. onResume, onPause and onDestroy check for null because of this.
        if (showErrorIfNeeded())
            return;

        // Null for a new game, which then uses the generated board.
        String path = getIntent().getStringExtra(LOAD_PATH);

        // A recreated screen (rotation) goes on from the auto-save that its onPause wrote.
        if (savedInstanceState != null && savedInstanceState.getBoolean(AUTO_SAVE))
            path = AUTO_SAVE;

        // readSave gives null for a missing or unreadable file, and generatedBoard may also be
        // null. Either way the screen closes.
        puzzle = (path != null) ? readSave(path) : UApp.instance.generatedBoard;
        if (puzzle == null)
        {
            finish();
            return;
        }

        // Only a game loaded from the auto-save starts with autoSaved true. A new game sets it on
        // its first successful onPause.
        autoSaved = AUTO_SAVE.equals(path);
        // A board that was saved already solved stays locked against edits.
        solved = puzzle.isSolved();
        // Conflicts are marked before the first frame, so a loaded board shows its duplicates
        // immediately.
        puzzle.checkAllUnits();

        UApp app = UApp.instance;
        highlightSame = app.getBoolPref("highlight_same", true);

        // The stored index is clamped to the fonts array. For example, 7 with four fonts gives
        // index 3.
        PreferenceScreenActivity.FontInfo font =
                app.fonts[StringUtils.clamp(app.getIntPref("font_usernums", 0), 0, app.fonts.length - 1)];
        // An entry without fontPath uses the default typeface. Otherwise the font is loaded from
        // the APK assets.
        numberFont = (font.fontPath != null) ? Typeface.createFromAsset(getAssets(), font.fontPath) : Typeface.DEFAULT;
        titleFont = Typeface.DEFAULT_BOLD;
        density = getResources().getDisplayMetrics().density;

        setContentLayout(R.layout.game_layout, true, true, false);

        // The title shows the difficulty name for the seed's level, then the seed itself.
        int level = CellIndex.clampedLevel(puzzle.seed);
        setTitle(getResources().getStringArray(R.array.difficultyNames)[level] + " " + puzzle.seed);

        controller = new BoardController();
        // The controller must exist before this line, because the renderer is given it here and
        // reads its fields while drawing.
        renderer = new GlRenderer(this, this, controller);

        View boardView = renderer.getView();
        // Recomputes cell size and offsets on every size change, such as a rotation or the first
        // layout, and redraws.
        boardView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                controller.setViewSize(right - left, bottom - top);
                renderer.invalidateBoard();
            }
        });
        ((FrameLayout) findViewById(R.id.gameBoard)).addView(boardView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        View.OnClickListener padListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The erase button's id is tested first. Digit buttons map by child index 0..8 to
                // digits 1..9. digitPad is read at click time, after it is assigned below.
                enterDigit(v.getId() == R.id.gameEraseButton ? -1 : digitPad.indexOfChild(v));
            }
        };

        // Every child is cast to Button, so the pad must hold only the digit buttons, in order
        // 1..9.
        digitPad = findViewById(R.id.gameDigitPad);
        for (int i = 0; i < digitPad.getChildCount(); i++)
        {
            Button button = (Button) digitPad.getChildAt(i);
            button.setTypeface(numberFont);
            button.setOnClickListener(padListener);
        }
        findViewById(R.id.gameEraseButton).setOnClickListener(padListener);
        notesSwitch = findViewById(R.id.gameNotesSwitch);

        // Disables digits that are already complete on a loaded board before the screen is shown.
        updatePad();
        applySoundEffects(findViewById(R.id.contentRoot));

        // Index 0 selects the only entry of BACKGROUNDS.
        renderer.setBackgroundTheme(0);
    }

    @Override
    void onContentReady()
    {
        addIconView(R.id.gameSaveButton, R.drawable.saves_icon, R.string.gameSaveLabel);
    }

    @Override
    void onViewClicked(int viewId)
    {
        if (viewId == R.id.gameSaveButton)
        {
            // The current time in milliseconds makes each manual save a new file instead of
            // replacing an earlier one. The toast appears only after a successful write.
            if (writeSave("save_" + System.currentTimeMillis() + ".usudoku"))
                UApp.showToast(this, R.string.gameSaved, false);
        }
    }

    /**
     * digit is 0..8 for the pad's 1..9, or -1 to erase. Givens and a solved board do not change.
     */
    private void enterDigit(int digit)
    {
        StringUtils.Pos pos = controller.lastCell;
        if (solved || pos == null)
            return;

        Sudoku.Cell cell = puzzle.getCell(pos.col, pos.row);
        // Givens are never edited, not even by erase.
        if (cell.fixed)
            return;

        // Erase clears the cell. In notes mode, the second argument is true when the digit is not
        // yet a candidate and false when it is, so a press toggles that note. The tests show this:
        // after 5 is placed, note 3 gives bits 4 and 2, and pressing 5 again leaves only bit 2.
        // Otherwise the digit is placed.
        if (digit < 0)
            cell.setValue(-1, false, true, true);
        else if (notesSwitch.isChecked())
            cell.setValue(digit, !cell.hasCandidate(digit), false, true);
        else
            cell.setValue(digit, true, true, true);

        // After each change the board is re-marked for conflicts, the peer highlight is redone,
        // pad buttons are updated and the board is redrawn, in that order.
        puzzle.checkAllUnits();
        puzzle.highlightPeers(selectedPosition());
        updatePad();
        renderer.invalidateBoard();

        // The solved check runs last so the final board is already drawn. Later calls return early
        // because onSolved sets solved.
        if (puzzle.isSolved())
            onSolved();
    }

    /**
     * A digit placed nine times, duplicates not counted, is done and its button disabled.
     */
    private void updatePad()
    {
        // Bit i of the mask stands for digit i + 1, and that matches pad child i.
        int done = puzzle.completedDigitMask(true);
        for (int i = 0; i < digitPad.getChildCount(); i++)
            digitPad.getChildAt(i).setEnabled(!Sudoku.Cell.hasBit(done, i));
    }

    /**
     * Runs once per game. Points are the level's entry in Sudoku.LEVEL_LIMITS.
     */
    private void onSolved()
    {
        // Set first, so a pause during the dialogs below writes no auto-save, and enterDigit
        // refuses further edits.
        solved = true;

        UApp app = UApp.instance;
        int id = puzzle.seed;
        // The points and the stats key come from the same clamped level. Level 2 updates
        // stats_complete_n2.
        int level = CellIndex.clampedLevel(id);
        int points = Sudoku.LEVEL_LIMITS[level];

        // The completion list is saved immediately, so it does not depend on a later lifecycle
        // call.
        app.markCompleted(id);
        app.saveCompleteList();
        app.putIntPref("stats_complete_n" + level, app.getIntPref("stats_complete_n" + level, 0) + 1);
        app.putIntPref("total_score", app.getIntPref("total_score", 0) + points);

        // The auto-save is deleted only when it holds this game. Any other game's auto-save is
        // left alone.
        if (autoSaved)
        {
            deleteAutoSave();
            autoSaved = false;
        }

        // The message text is formatted with the points earned.
        UApp.showMessageDialog(this, getString(R.string.gameSolvedText, points),
                getString(R.string.gameSolvedTitle), true, false, false);
        UApp.showVotePrompt(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // renderer is null when onCreate stopped early.
        if (renderer != null)
            renderer.onResume();
    }

    /**
     * Leaving an unsolved game writes the auto-save.
     */
    @Override
    protected void onPause()
    {
        // The renderer is paused before the save is written and before super.onPause runs.
        if (renderer != null)
            renderer.onPause();

        // A solved game or a failed write leaves autoSaved unchanged.
        if (puzzle != null && !solved && writeSave(AUTO_SAVE))
            autoSaved = true;

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the AUTO_SAVE string as its key. onCreate reads it back to reload the
        // auto-save after the screen is recreated.
        outState.putBoolean(AUTO_SAVE, autoSaved);
    }

    @Override
    protected void onDestroy()
    {
        // The view is released only when onCreate got as far as building the renderer.
        if (renderer != null)
            renderer.releaseView();

        super.onDestroy();
    }
}
