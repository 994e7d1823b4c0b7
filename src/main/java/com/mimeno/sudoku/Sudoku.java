/*
 * Models a Sudoku board as 81 cells, each holding a bitmask of digits: one set bit is a placed
 * digit and several set bits are pencil notes. Board fills itself from a seed through
 * PuzzleGenerator and marks the generated givens as fixed. It finds duplicates, conflicts and the
 * solved state by walking rows, columns and 3x3 blocks with one shared stepping scheme. Each cell
 * packs into a 16-bit word, either for data streams or for in-memory short arrays. Cells also
 * carry a small animation state that callers advance frame by frame through advanceOpening.
 */
package com.mimeno.sudoku;

import generator.PuzzleGenerator;
import grid.Grid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Sudoku {
    /**
     * Holds per-level bounds that generate passes in order to PuzzleGenerator.generate as its
     * minFilled, maxFilled and minAutoHints arguments.
     */
    private static class LevelRange {
        int minFilled;
        int maxFilled;
        int minAutoHints;

        LevelRange(int minFilled, int maxFilled, int minAutoHints) {
            this.minFilled = minFilled;
            this.maxFilled = maxFilled;
            this.minAutoHints = minAutoHints;
        }
    }

    static final int[] LEVEL_LIMITS = {10, 50, 100, 200, 400, 700, 1_000};
    /**
     * Indexed by CellIndex.clampedLevel(seed) in generate, so its length bounds the level indices
     * that call may return.
     */
    static final LevelRange[] LEVEL_RANGES = new LevelRange[] {
            new LevelRange(22, 35, 4),
            new LevelRange(45, 55, 4),
            new LevelRange(100, 199, 0),
            new LevelRange(200, 299, 0),
            new LevelRange(500, 699, 0),
            new LevelRange(800, 1099, 0),
            new LevelRange(1_200, 2_000, 0)
    };

    /**
     * Bit d of value stands for digit index d (0..8), so a placed digit 5 (index 4) is stored as 1
     * << 4 = 16, while notes for indices 0 and 2 are 0b101.
     */
    public static class Cell {
        int value;
        boolean fixed;
        boolean conflict;
        boolean highlighted;
        boolean peerHighlighted;
        boolean hint;
        float progress;
        int previousValue;
        boolean previousHint;
        CellState state = CellState.DONE;

        static boolean hasBit(int mask, int bit) {
            return (mask & (1 << bit)) != 0;
        }

        /**
         * Returns the index of the highest set bit by counting right shifts until the mask
         * empties. For mask 0b100 the loop sees 2, then 1, so count is 2. For mask 1 the result is
         * 0, and for an empty mask it is -1.
         */
        static int bitIndex(int mask) {
            if (mask == 0) return -1;
            int count = 0;
            for (int m = mask; (m = (m >>> 1)) != 0; ) {
                count++;
            }
            return count;
        }

        static boolean isEmptyMask(int mask) {
            return mask == 0;
        }

        static boolean isSingleDigit(int mask) {
            return (mask != 0) && Grid.isSingleBit(mask);
        }

        /**
         * True only for a nonzero mask that Grid.isSingleBit rejects, which is how a cell holding
         * notes differs from a cell holding one placed digit.
         */
        static boolean isMultiMask(int mask) {
            return (mask != 0) && !isSingleDigit(mask);
        }

        boolean hasCandidate(int digit) {
            return hasBit(value, digit);
        }

        int getDigitIndex() {
            return bitIndex(value);
        }

        boolean isEmpty() {
            return isEmptyMask(value);
        }

        boolean hasMultipleValues() {
            return isMultiMask(value);
        }

        boolean hasSingleValue() {
            return isSingleDigit(value);
        }

        /**
         * A negative digit clears the cell. With removeOtherNotes the cell becomes exactly that
         * digit, or empty. Otherwise the digit's bit is toggled into the existing notes. Returns
         * whether value or hint changed, and only a real change starts the opening animation.
         */
        boolean setValue(int digit, boolean enable, boolean removeOtherNotes, boolean animated) {
            final int oldValue = value;
            final boolean oldHint = hint;

            // The state before the edit is recorded on every call, including calls that change
            // nothing.
            previousValue = oldValue;
            previousHint = oldHint;

            if (digit < 0) {
                value = 0;
                hint = false;
            } else {
                final int bit = (1 << digit);

                if (removeOtherNotes) {
                    value = enable ? bit : 0;
                    hint = !enable && (value != 0);
                } else {
                    // Example: old notes 0b0010 with digit 0 enabled gives 0b0011 and hint true.
                    // Disabling digit 1 on 0b0010 gives 0, so hint becomes false.
                    value = enable
                            ? (oldValue | bit)
                            : (oldValue & ~bit);
                    hint = (value != 0);
                }
            }

            boolean changed = (value != oldValue) || (hint != oldHint);
            if (animated && changed) {
                state = CellState.OPENING;
                progress = 0.3f;
            }

            return changed;
        }

        /**
         * Counts progress down by deltaTime for every state except DONE, so LOCKED cells also time
         * out this way. It returns true on each frame that was still animating, including the one
         * that reaches zero and switches to DONE.
         */
        boolean advanceOpening(float deltaTime) {
            if (state == CellState.DONE) return false;

            progress -= deltaTime;
            if (progress <= 0f) {
                progress = 0f;
                state = CellState.DONE;
            }
            return true;
        }

        // bit15 fixed, bit14 conflict, bit13 hint, bits0..11 value mask
        private short pack() {
            short packed = (short) (value & 0x0FFF);
            if (fixed) packed |= 0x8000;
            if (conflict) packed |= (1 << 14);
            if (hint) packed |= (1 << 13);
            return packed;
        }

        private void unpack(short packed) {
            // The short is sign-extended to int when bit 15 is set, but the 0x0FFF mask and the
            // 0x8000 test both read the correct bits anyway.
            value = packed & 0x0FFF;
            fixed = (packed & 0x8000) != 0;
            conflict = (packed & (1 << 14)) != 0;
            hint = (packed & (1 << 13)) != 0;
        }


        /**
         * Has an effect only on cells already flagged as conflicting, and starts a 0.40 countdown
         * in the LOCKED state.
         */
        void markLocked() {
            if (conflict) {
                state = CellState.LOCKED;
                progress = 0.40f;
            }
        }

        void copyFrom(Cell other) {
            value = other.value;
            fixed = other.fixed;
            conflict = other.conflict;
            highlighted = other.highlighted;
            peerHighlighted = other.peerHighlighted;
            hint = other.hint;
            state = other.state;
            progress = other.progress;
            previousValue = other.previousValue;
            previousHint = other.previousHint;
        }
    }

    /**
     * Cells are stored row-major: index = row * 9 + col, so (col 4, row 2) is cell 22.
     */
    public static class Board {
        public Cell[] cells = new Cell[81];
        public int seed;
        public int attempts;

        Board() {
            for (int i = 0; i < cells.length; i++) {
                cells[i] = new Cell();
            }
        }

        /**
         * Leaves state, progress and the previous-value fields untouched, so a running animation
         * keeps going across a reset.
         */
        public void reset() {
            for (int i = 0; i < cells.length; i++) {
                Cell cell = cells[i];
                cell.value = 0;
                cell.fixed = false;
                cell.conflict = false;
                cell.highlighted = false;
                cell.peerHighlighted = false;
                cell.hint = false;
            }
        }

        /**
         * Fixed cells keep their digits and flags. Every other cell is emptied and its animation
         * is stopped.
         */
        public void clearUserEntries() {
            for (int i = 0; i < cells.length; i++) {
                Cell cell = cells[i];
                if (!cell.fixed) {
                    cell.value = 0;
                    cell.conflict = false;
                    cell.state = CellState.DONE;
                    cell.hint = false;
                }
            }
        }

        void copyFrom(Board other) {
            seed = other.seed;
            attempts = other.attempts;
            for (int i = 0; i < cells.length; i++) {
                cells[i].copyFrom(other.cells[i]);
            }
        }

        /**
         * The generator fills a char array with 0 for empty cells and 1..9 for givens. Givens are
         * converted to digit index value - 1 and set without animation before being marked fixed.
         * The count the generator returns is stored in attempts.
         */
        public void generate(int requestedSeed) {
            reset();
            seed = CellIndex.normalize(requestedSeed);
            int levelIndex = CellIndex.clampedLevel(seed);
            LevelRange range = LEVEL_RANGES[levelIndex];
            PuzzleGenerator generator = new PuzzleGenerator();
            char[] puzzle = new char[81];
            attempts = generator.generate(puzzle, seed, range.minFilled, range.maxFilled,
                    range.minAutoHints, 200);

            for (int i = 0; i < puzzle.length; i++) {
                int value = puzzle[i];
                if (value == 0) continue;

                Cell cell = cells[i];
                cell.setValue(value - 1, true, true, false);
                cell.fixed = true;
            }
        }

        /**
         * Sets bit d when at least nine cells hold exactly digit index d. With ignoreHighlighted,
         * cells flagged as duplicates are not counted, so a digit placed ten times with two
         * clashing copies counts eight and is not reported as complete.
         */
        public int completedDigitMask(boolean ignoreHighlighted) {
            int mask = 0;
            for (int digit = 0; digit < 9; digit++) {
                int digitMask = 1 << digit;
                int count = 0;

                for (int i = 0; i < cells.length; i++) {
                    Cell cell = cells[i];
                    if (!cell.hasSingleValue()) continue;
                    if (cell.getDigitIndex() != digit) continue;
                    if (ignoreHighlighted && cell.highlighted) continue;
                    count++;
                }

                if (count >= 9) mask |= digitMask;
            }
            return mask;
        }

        public Cell getCell(int col, int row) {
            return cells[(row * 9) + col];
        }

        public Cell getCellAt(Grid.Position position) {
            return cells[(position.y * 9) + position.x];
        }

        /**
         * Highlights are cleared first so that flags from earlier edits do not linger. The loops
         * then visit all 27 units: 9 rows, 9 columns and 9 blocks.
         */
        public void checkAllUnits() {
            for (int i = 0; i < cells.length; i++) {
                cells[i].highlighted = false;
            }

            for (int unitType = 0; unitType < 3; unitType++) {
                for (int idx = 0; idx < 9; idx++) {
                    markDuplicates(unitType, idx);
                }
            }
        }

        /**
         * Keeps an OR of the single digits seen so far in the unit. When a digit repeats, every
         * cell in the unit holding it is highlighted, including the first one seen. Cells holding
         * notes are skipped.
         */
        private void markDuplicates(int unitType, int idx) {
            int x;
            int y;
            int limitX;
            int dx;
            int dy;

            if (unitType == 0) {
                // row
                x = 0;
                y = idx;
                limitX = Integer.MAX_VALUE;
                dx = 1;
                dy = 0;
            } else if (unitType == 1) {
                // column
                x = idx;
                y = 0;
                limitX = Integer.MAX_VALUE;
                dx = 0;
                dy = 1;
            } else {
                // block
                x = 3 * (idx % 3);
                y = 3 * (idx / 3);
                limitX = x + 3;
                dx = 1;
                dy = 0;
            }

            int mask = 0;
            for (int i = 0; i < 9; i++) {
                Cell cell = getCell(x, y);
                if (cell.hasSingleValue()) {
                    final int value = cell.value;
                    if ((mask & value) != 0) {
                        highlightDigit(unitType, idx, value);
                    }
                    mask |= value;
                }

                x += dx;
                if (x >= limitX) {
                    x -= 3;
                    y += 1;
                } else {
                    y += dy;
                }
            }
        }

        private void highlightDigit(int unitType, int idx, int value) {
            int x;
            int y;
            int limitX;
            int dx;
            int dy;

            if (unitType == 0) {
                x = 0;
                y = idx;
                limitX = Integer.MAX_VALUE;
                dx = 1;
                dy = 0;
            } else if (unitType == 1) {
                x = idx;
                y = 0;
                limitX = Integer.MAX_VALUE;
                dx = 0;
                dy = 1;
            } else {
                x = 3 * (idx % 3);
                y = 3 * (idx / 3);
                limitX = x + 3;
                dx = 1;
                dy = 0;
            }

            for (int i = 0; i < 9; i++) {
                Cell cell = getCell(x, y);
                // An exact mask comparison, so cells with several notes that include the digit are
                // not highlighted.
                if (cell.value == value) {
                    cell.highlighted = true;
                }

                x += dx;
                if (x >= limitX) {
                    x -= 3;
                    y += 1;
                } else {
                    y += dy;
                }
            }
        }

        /**
         * Returns a mask of the digits that already appear as a placed digit elsewhere in the
         * active cell's row, column or block. The block index is x / 3 + (y / 3) * 3, so (7, 4)
         * gives block 5, the same numbering the unit walk uses.
         */
        public int conflictingDigits(Grid.Position active) {
            if (active == null) return 0;

            int result = 0;
            for (int i = 0; i < 9; i++) {
                int digit = (1 << i);
                boolean conflict = hasConflict(0, active.y, digit, active)
                        || hasConflict(1, active.x, digit, active)
                        || hasConflict(2, (active.x / 3) + ((active.y / 3) * 3), digit, active);
                if (conflict) result |= digit;
            }
            return result;
        }

        /**
         * The except position is skipped so that the active cell is not counted against itself.
         * except must be non-null. Matching uses equality with the whole mask, so note cells never
         * count as a conflict.
         */
        private boolean hasConflict(int unitType, int idx, int digit, Grid.Position except) {
            int x;
            int y;
            int limitX;
            int dx;
            int dy;

            if (unitType == 0) {
                // row
                x = 0;
                y = idx;
                limitX = Integer.MAX_VALUE;
                dx = 1;
                dy = 0;
            } else if (unitType == 1) {
                // column
                x = idx;
                y = 0;
                limitX = Integer.MAX_VALUE;
                dx = 0;
                dy = 1;
            } else {
                // block
                x = 3 * (idx % 3);
                y = 3 * (idx / 3);
                limitX = x + 3;
                dx = 1;
                dy = 0;
            }

            for (int i = 0; i < 9; i++) {
                if ((x != except.x) || (y != except.y)) {
                    if (getCell(x, y).value == digit) return true;
                }

                x += dx;
                if (x >= limitX) {
                    x -= 3;
                    y += 1;
                } else {
                    y += dy;
                }
            }

            return false;
        }

        /**
         * A unit is valid only when all nine cells hold a single digit and no digit repeats. Nine
         * distinct single bits therefore fill every digit exactly once. Any empty or note cell
         * fails the unit.
         */
        private boolean isUnitValid(int unitType, int idx) {
            int x;
            int y;
            int limitX;
            int dx;
            int dy;

            if (unitType == 0) {
                // row
                x = 0;
                y = idx;
                limitX = Integer.MAX_VALUE;
                dx = 1;
                dy = 0;
            } else if (unitType == 1) {
                // column
                x = idx;
                y = 0;
                limitX = Integer.MAX_VALUE;
                dx = 0;
                dy = 1;
            } else {
                // block
                x = 3 * (idx % 3);
                y = 3 * (idx / 3);
                limitX = x + 3;
                dx = 1;
                dy = 0;
            }

            int mask = 0;
            for (int i = 0; i < 9; i++) {
                Cell cell = getCell(x, y);
                if (!cell.hasSingleValue()) return false;

                final int value = cell.value;
                if ((mask & value) != 0) return false;

                mask |= value;
                x += dx;
                if (x >= limitX) {
                    x -= 3;
                    y += 1;
                } else {
                    y += dy;
                }
            }

            return true;
        }

        /**
         * Returns early at the first incomplete or duplicated unit among the 27.
         */
        public boolean isSolved() {
            for (int unit = 0; unit < 3; unit++) {
                for (int idx = 0; idx < 9; idx++) {
                    if (!isUnitValid(unit, idx)) return false;
                }
            }
            return true;
        }

        /**
         * Empty and note cells are never reported as conflicting. A placed digit conflicts when
         * the same single digit sits in any of its three units.
         */
        public boolean isConflicting(Grid.Position active) {
            if (active == null) return false;

            Cell cell = getCellAt(active);
            if (!cell.hasSingleValue()) return false;

            if (hasConflict(0, active.y, cell.value, active)) return true;
            if (hasConflict(1, active.x, cell.value, active)) return true;
            if (hasConflict(2, (active.x / 3) + ((active.y / 3) * 3), cell.value, active)) return true;
            return false;
        }

        /**
         * Flags are cleared even when position is null. This marks every cell on the board holding
         * the selected digit, not just those in its units.
         */
        public void highlightPeers(Grid.Position position) {
            for (Cell cell : cells) {
                cell.peerHighlighted = false;
            }
            if (position == null) return;

            Cell selected = getCellAt(position);
            // An empty or note cell as the selection leaves every peer flag cleared.
            if (!selected.hasSingleValue()) return;
            int value = selected.value;

            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 9; col++) {
                    Cell cell = getCell(col, row);
                    if (cell.value != value) continue;
                    cell.peerHighlighted = true;
                }
            }
        }

        public boolean inBounds(int col, int row) {
            return col >= 0 && col < 9 && row >= 0 && row < 9;
        }

        /**
         * Reads 81 shorts in cell order, matching the format that writeTo produces. An IOException
         * partway through leaves the earlier cells already overwritten.
         */
        public void readFrom(DataInputStream input) throws IOException {
            for (Cell cell : cells) {
                cell.unpack(input.readShort());
            }
        }

        /**
         * Expects at least 81 entries in the packed format produced by snapshot.
         */
        public void restoreFrom(short[] packedCells) {
            for (int i = 0; i < cells.length; i++) {
                cells[i].unpack(packedCells[i]);
            }
        }

        public void writeTo(DataOutputStream output) throws IOException {
            for (Cell cell : cells) {
                output.writeShort(cell.pack());
            }
        }

        /**
         * Returns a new array on each call, so later edits to the board do not change a snapshot
         * already taken.
         */
        public short[] snapshot() {
            short[] snapshot = new short[cells.length];
            for (int i = 0; i < cells.length; i++) {
                snapshot[i] = cells[i].pack();
            }
            return snapshot;
        }
    }

    public static class Snapshot {
        int difficulty;
        short[] cellData;
        int filled;
    }

    /**
     * DONE is the resting state. setValue moves a cell to OPENING and markLocked moves it to
     * LOCKED, and advanceOpening brings both back to DONE.
     */
    enum CellState {
        DONE,
        OPENING,
        HINT,
        LOCKED
    }
}
