/*
 * A ListView subclass whose scrollToItem selects an adapter position, and the list then scrolls to
 * show that row.
 */
package com.mimeno.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that can bring a row to the top.
 */
public class CorrectListView extends ListView
{
    public CorrectListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void scrollToItem(int position)
    {
        setSelection(position);
    }
}
