/*
 * All work happens on one mutable board held in fields: cells, plus row, column and box digit
 * masks that set and unset keep in step. generate runs the attempts. fillRandom leaves a full grid
 * on the board, and removeIfUnique may leave one cell emptied. solve, countFills and
 * countAutoHints leave the board as they found it. fills is a counter that only solve increments
 * and only countFills resets.
 */
package generator;

import java.util.Random;

/**
 * Builds sudoku puzzles with exactly one solution. The same seed always gives the same puzzle.
 *
 * Difficulty scale: the number of cell fills that a solver makes to solve the puzzle, fills undone
 * by backtracking included. The solver always fills the empty cell with the fewest candidates (the
 * first such cell row by row), tries its digits in ascending order and stops at the first
 * solution, so a puzzle solved by singles alone needs one fill per empty cell. Auto-hints are the
 * empty cells that have a single candidate at the start.
 *
 * An attempt fills a whole grid at random, then removes givens in a random order while the puzzle
 * keeps one solution, down to a minimal puzzle. The first puzzle on the way with a fill count in
 * [minFilled, maxFilled] and at least minAutoHints auto-hints is taken. When no attempt reaches
 * one, the puzzle nearest to the range is taken.
 */
public class PuzzleGenerator {
    /**
     * Nine low bits, one for each digit index 0..8.
     */
    private static final int ALL = 0x1FF;
    private static final int[] ROW = new int[81];
    private static final int[] COL = new int[81];
    private static final int[] BOX = new int[81];

    static {
        for (int i = 0; i < 81; i++) {
            ROW[i] = i / 9;
            COL[i] = i % 9;
            // For example, cell 40 (row 4, column 4) gives (40 / 27) * 3 + 4 / 3 = 3 + 1 = box 4,
            // the centre box.
            BOX[i] = (i / 27) * 3 + (i % 9) / 3;
        }
    }

    // Bit d for digit d, 0 for an empty cell.
    private final int[] cells = new int[81];
    /**
     * Each mask holds the bits of the digits already placed in that row, column or box.
     */
    private final int[] rowUsed = new int[9];
    private final int[] colUsed = new int[9];
    private final int[] boxUsed = new int[9];
    private int fills;

    /**
     * Fills puzzle[81] row by row with 0 for an empty cell and digit+1 (1..9) for a given, and
     * returns the attempts used, at most maxAttempts (at least 1 is made).
     */
    public int generate(char[] puzzle, int seed, int minFilled, int maxFilled, int minAutoHints,
                        int maxAttempts) {
        // All randomness comes from this generator, so equal seeds and arguments replay the same
        // draws and give the same puzzle.
        Random random = new Random(seed);
        int[] order = new int[81];
        int bestDistance = Integer.MAX_VALUE;
        int attempt = 0;

        // A maxAttempts of 0 or less still runs one attempt.
        while (attempt < Math.max(1, maxAttempts)) {
            attempt++;
            clear();
            fillRandom(random);
            for (int i = 0; i < 81; i++) {
                order[i] = i;
            }
            // A Fisher–Yates shuffle gives a uniformly random removal order for this attempt.
            for (int i = 80; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }

            for (int i = 0; i < 81; i++) {
                // When a removal would allow another solution, that given stays and the next cell
                // is tried. Each successful removal yields a smaller puzzle to score.
                if (!removeIfUnique(order[i])) continue;

                int count = countFills();
                // With minFilled 50 and maxFilled 60, a count of 45 scores 5, 70 scores 10, and 55
                // scores 0.
                int distance = count < minFilled ? minFilled - count
                        : count > maxFilled ? count - maxFilled : 0;
                // With minAutoHints 3 and one hint present, 2 are missing.
                int missing = Math.max(0, minAutoHints - countAutoHints());
                // Fill distance first, missing auto-hints break ties.
                distance = distance * 100 + Math.min(missing, 99);
                // A fill distance of 5 with 2 hints missing scores 502, which beats 600. Only a
                // strictly lower score replaces the kept puzzle, so on a tie the earlier one
                // stays.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    for (int c = 0; c < 81; c++) {
                        // A cell holds bit d, and the trailing-zero count recovers d. For example,
                        // 0x10 gives 4, which is stored as the value 5.
                        puzzle[c] = (char) (cells[c] == 0 ? 0 : Integer.numberOfTrailingZeros(cells[c]) + 1);
                    }
                    // An exact match returns at once. Otherwise removal goes on to look for a
                    // better puzzle.
                    if (distance == 0) return attempt;
                }
            }
        }
        // The first removal from a full grid always succeeds, because the peers leave only the
        // removed digit. So puzzle has always been written by the time this returns.
        return attempt;
    }

    private void clear() {
        for (int i = 0; i < 81; i++) {
            cells[i] = 0;
        }
        for (int i = 0; i < 9; i++) {
            rowUsed[i] = 0;
            colUsed[i] = 0;
            boxUsed[i] = 0;
        }
    }

    /**
     * The cell must be empty and its digit absent from its units. unset uses cells[cell] to know
     * which bit to clear.
     */
    private void set(int cell, int bit) {
        cells[cell] = bit;
        rowUsed[ROW[cell]] |= bit;
        colUsed[COL[cell]] |= bit;
        boxUsed[BOX[cell]] |= bit;
    }

    private void unset(int cell) {
        // Clearing just this bit is correct because a digit occurs at most once in each unit.
        int keep = ~cells[cell];
        cells[cell] = 0;
        rowUsed[ROW[cell]] &= keep;
        colUsed[COL[cell]] &= keep;
        boxUsed[BOX[cell]] &= keep;
    }

    private int candidates(int cell) {
        // Candidates are the digits no unit uses. For example, if the units use bits 0..2, the
        // result is 0x1F8.
        return ~(rowUsed[ROW[cell]] | colUsed[COL[cell]] | boxUsed[BOX[cell]]) & ALL;
    }

    // The empty cell with the fewest candidates, the first such row by row; -1 when none is empty.
    private int fewestCandidates() {
        int best = -1;
        // 10 is above the largest possible count of 9, so the first empty cell is always taken.
        int bestCount = 10;
        for (int i = 0; i < 81; i++) {
            if (cells[i] != 0) continue;
            int count = Integer.bitCount(candidates(i));
            if (count < bestCount) {
                best = i;
                bestCount = count;
                // A cell with no candidates is a dead end, and no other cell can beat it, so the
                // scan stops.
                if (count == 0) break;
            }
        }
        return best;
    }

    // Completes the grid with digits tried in a random order; the result stays on the board.
    private boolean fillRandom(Random random) {
        int cell = fewestCandidates();
        // No empty cell is left, so the grid is complete.
        if (cell < 0) return true;
        int free = candidates(cell);
        while (free != 0) {
            // To pick the k-th set bit, the lowest bit is cleared k times and then the lowest
            // remaining bit is isolated. For example, free 0b10110 with pick 1 becomes 0b10100,
            // and the result is 0b100.
            int pick = random.nextInt(Integer.bitCount(free));
            int bit = free;
            for (int k = 0; k < pick; k++) {
                bit &= bit - 1;
            }
            bit &= -bit;
            free &= ~bit;
            set(cell, bit);
            if (fillRandom(random)) return true;
            // The digit is undone and another one drawn. false tells the caller to backtrack.
            unset(cell);
        }
        return false;
    }

    // Counts solutions up to limit; the board is left as it was.
    private int solve(int limit) {
        int cell = fewestCandidates();
        // A board with no empty cell counts as one solution.
        if (cell < 0) return 1;
        int found = 0;
        // free & -free takes digits lowest first. Passing limit - found keeps the total from
        // exceeding limit.
        for (int free = candidates(cell); free != 0 && found < limit; free &= free - 1) {
            set(cell, free & -free);
            // Every placement counts, including those later undone by backtracking.
            fills++;
            found += solve(limit - found);
            unset(cell);
        }
        return found;
    }

    // Empties the cell unless another digit there would also lead to a solution.
    private boolean removeIfUnique(int cell) {
        // The digit is removed, then each other candidate is tried. If any of them leads to a
        // solution, the puzzle would have a second one.
        int bit = cells[cell];
        unset(cell);
        for (int other = candidates(cell) & ~bit; other != 0; other &= other - 1) {
            set(cell, other & -other);
            boolean solvable = solve(1) > 0;
            unset(cell);
            if (solvable) {
                set(cell, bit);
                return false;
            }
        }
        // The cell stays empty, since only the removed digit fits there.
        return true;
    }

    private int countFills() {
        fills = 0;
        // solve(1) on the current givens follows the fixed lowest-digit order, so the count is
        // repeatable for a given puzzle.
        solve(1);
        return fills;
    }

    private int countAutoHints() {
        int count = 0;
        for (int i = 0; i < 81; i++) {
            // Counts empty cells that have exactly one candidate given the current givens alone.
            if (cells[i] == 0 && Integer.bitCount(candidates(i)) == 1) count++;
        }
        return count;
    }
}
