/*
 * Runs when the user confirms a deletion. It deletes the save file and removes the slot from the
 * owning SavesActivity's list. It then refreshes the adapter and the empty-state view so both
 * match the shortened list.
 */
package com.mimeno.sudoku;

import android.view.View;

class ConfirmDeleteListener implements View.OnClickListener
{
    final DeleteButtonListener deleteListener;

    ConfirmDeleteListener(DeleteButtonListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(View v)
    {
        GameActivity.deleteSave(deleteListener.slot.fileName);
        deleteListener.adapter.activity.saves.remove(deleteListener.slot);

        deleteListener.adapter.notifyDataSetChanged();
        deleteListener.adapter.activity.updateEmptyView();
    }
}
