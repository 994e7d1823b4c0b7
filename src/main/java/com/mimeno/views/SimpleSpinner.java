/*
 * A Spinner that builds its own ArrayAdapter from a string array using the platform's stock item
 * and drop-down layouts. setPos and getPos are thin wrappers that select by index.
 */
package com.mimeno.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * A spinner over a plain array of texts, addressed by position.
 */
public class SimpleSpinner extends Spinner
{
    public SimpleSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setArray(String[] items)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    public void setPos(int position)
    {
        setSelection(position);
    }

    public int getPos()
    {
        // Returns AdapterView.INVALID_POSITION (-1) when nothing is selected, as happens with an
        // empty array.
        return getSelectedItemPosition();
    }
}
