package com.mimeno.sudoku;

import android.view.View;

class ConfirmDeleteListener implements View.OnClickListener
{
    final DeleteButtonListener adapter;

    ConfirmDeleteListener(DeleteButtonListener adapter)
    {
        this.adapter = adapter;
    }

    /**
     * Deletes the file first, then removes the slot from the activity's list, then refreshes both
     * the list and the empty view.
     */
    @Override
    public void onClick(View v)
    {
        GameActivity.deleteSave(adapter.slot.fileName);
        adapter.adapter.activity.saves.remove(adapter.slot);

        adapter.adapter.notifyDataSetChanged();
        adapter.adapter.activity.updateEmptyView();
    }
};
