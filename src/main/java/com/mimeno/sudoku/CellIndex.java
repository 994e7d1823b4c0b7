/*
 * Packs a level and a position into one int as (level + 1) * 1000000 + position, and splits such
 * ids back apart; encode and normalize clamp the level to 0..6 and the position to 0..999999
 * first.
 */
package com.mimeno.sudoku;

import app.gfx.StringUtils;

public abstract class CellIndex
{
    static int levelOf(int id)
    {
        return id / 1000000 - 1;
    }

    static int positionPart(int id)
    {
        // Negative ids have position 0.
        if (id < 0)
            return 0;
        return id % 1000000;
    }

    static int encode(int level, int position)
    {
        level = StringUtils.clamp(level, 0, 6);
        position = StringUtils.clamp(position, 0, 999999);
        // Example: level 2, position 345 gives 3 * 1000000 + 345 = 3000345.
        return ((level + 1) * 1000000) + position;
    }

    static int clampLevel(int level)
    {
        return StringUtils.clamp(level, 0, 6);
    }

    static int clampedLevel(int id)
    {
        return StringUtils.clamp(levelOf(id), 0, 6);
    }

    static int normalize(int id)
    {
        return encode(clampedLevel(id), positionPart(id));
    }
}
