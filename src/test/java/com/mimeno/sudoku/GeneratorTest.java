/*
 * Checks generated puzzles with a small backtracking solver kept in the test, apart from the board
 * code. Each board is copied into grid as bit masks. The solver's placement count for a first
 * solution must fall in the level's range, and the empty cells that start with a single candidate
 * must reach the level's minimum. A second solve capped at two must find exactly one solution, and
 * the stored solution, written back through the board, must leave it solved.
 */
package com.mimeno.sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeneratorTest {
    // LEVEL_RANGES: fill count range and auto-hint minimum per level.
    private static final int[][] RANGES = {{22, 35, 4}, {45, 55, 4}, {100, 199, 0},
            {200, 299, 0}, {500, 699, 0}, {800, 1099, 0}, {1200, 2000, 0}};
    /**
     * Each cell holds a single-bit digit mask, or 0 when empty, at index row * 9 + column; cell
     * values are copied in as they are, so they use the same masks.
     */
    private final int[] grid = new int[81];
    private final int[] solution = new int[81];
    private int fills;

    private int candidates(int cell) {
        int r = cell / 9, c = cell % 9, used = 0;
        for (int k = 0; k < 9; k++) {
            // The third term walks the 3x3 box: for cell 40 (row 4, column 4) it visits rows 3 to
            // 5 and columns 3 to 5 as k runs from 0 to 8.
            used |= grid[r * 9 + k] | grid[k * 9 + c] | grid[(r / 3 * 3 + k / 3) * 9 + c / 3 * 3 + k % 3];
        }
        return ~used & 0x1FF;
    }

    // Fewest candidates first (first such cell row by row), digits ascending: the stated scale.
    private int solve(int limit) {
        int best = -1;
        for (int i = 0; i < 81; i++) {
            if (grid[i] == 0 && (best < 0 || Integer.bitCount(candidates(i)) < Integer.bitCount(candidates(best)))) best = i;
        }
        if (best < 0) {
            System.arraycopy(grid, 0, solution, 0, 81);
            return 1;
        }
        int found = 0;
        // free & -free takes the lowest untried digit and free &= free - 1 clears it. The cell
        // goes back to 0 after each try, so grid returns to the givens. A cell with no candidates
        // skips the loop and returns 0.
        for (int free = candidates(best); free != 0 && found < limit; free &= free - 1) {
            grid[best] = free & -free;
            fills++;
            found += solve(limit - found);
            grid[best] = 0;
        }
        return found;
    }

    @Test
    public void sameIdGivesSamePuzzle() {
        Sudoku.Board a = new Sudoku.Board();
        Sudoku.Board b = new Sudoku.Board();
        a.generate(5000123);
        b.generate(5000123);
        assertArrayEquals(a.snapshot(), b.snapshot());
    }

    @Test
    public void everyLevelGivesUniquePuzzlesInItsRange() {
        for (int level = 0; level < 7; level++) {
            for (int id = 0; id < 3; id++) {
                Sudoku.Board board = new Sudoku.Board();
                board.generate(CellIndex.encode(level, id * 7919));
                int hints = 0;
                for (int i = 0; i < 81; i++) {
                    Sudoku.Cell cell = board.cells[i];
                    assertTrue(cell.fixed ? cell.hasSingleValue() : cell.isEmpty());
                    grid[i] = cell.value;
                }
                for (int i = 0; i < 81; i++) {
                    // Counts the empty cells the givens already force to a single digit.
                    if (grid[i] == 0 && Integer.bitCount(candidates(i)) == 1) hints++;
                }
                fills = 0;
                solve(1);
                String at = "level " + level + " fills " + fills + " hints " + hints;
                assertTrue(at, fills >= RANGES[level][0] && fills <= RANGES[level][1]);
                assertTrue(at, hints >= RANGES[level][2]);
                // solve(2) runs after the fill check because it adds to fills too; a result of 1
                // means no second solution exists, and it leaves the same solution in solution.
                assertEquals(at, 1, solve(2));
                // The givens, read back through the board, complete to a solved board.
                for (int i = 0; i < 81; i++) {
                    if (!board.cells[i].fixed) board.cells[i].setValue(Sudoku.Cell.bitIndex(solution[i]), true, true, false);
                }
                assertTrue(at, board.isSolved());
            }
        }
    }
}
