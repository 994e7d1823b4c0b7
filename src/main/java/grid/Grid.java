/*
 * Static helpers shared by the board code: a bit-mask test and a mutable column/row position.
 */
package grid;

public abstract class Grid {
    /**
     * True when mask has at most one bit set. Callers test for 0 themselves.
     */
    public static boolean isSingleBit(int mask) {
        // Clearing the lowest set bit leaves 0 only for 0 or a single bit. For example, 4 gives 0,
        // and 6 gives 4.
        return (mask & (mask - 1)) == 0;
    }

    /**
     * A cell of the 9x9 board: x is the column, y the row.
     */
    public static class Position {
        public int x;
        public int y;

        public Position(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
