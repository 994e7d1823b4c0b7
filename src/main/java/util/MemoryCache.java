/*
 * A synchronized list of distinct bitmaps. add stores a bitmap only while enabled and never adds
 * it twice, and remove drops it if present.
 */
package util;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Keeps the bitmaps that are on screen, so they can be told apart from released ones.
 */
public class MemoryCache
{
    private final boolean enabled;
    private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public MemoryCache(boolean enabled)
    {
        this.enabled = enabled;
    }

    public synchronized void add(Bitmap bitmap)
    {
        if (enabled && bitmap != null && !bitmaps.contains(bitmap))
            bitmaps.add(bitmap);
    }

    public synchronized void remove(Bitmap bitmap)
    {
        // Works whether or not the cache is enabled. Removing an absent bitmap changes nothing.
        bitmaps.remove(bitmap);
    }
}
