/*
 * Handles a save row's delete button by showing a confirmation dialog. Cancel gets no listener.
 * Delete gets a ConfirmDeleteListener, which later reads this object's adapter and slot to do the
 * removal.
 */
package com.mimeno.sudoku;

import android.view.View;


class DeleteButtonListener implements View.OnClickListener
{
    final SavesActivity.SavesAdapter adapter;
    final GameActivity.SaveSlot slot;

    DeleteButtonListener(SavesActivity.SavesAdapter adapter, GameActivity.SaveSlot slot)
    {
        this.adapter = adapter;
        this.slot = slot;
    }

    @Override
    public void onClick(View v)
    {
        DialogBuilder db = new DialogBuilder(adapter.activity);
        db.setTitleRes(R.string.deleteSaveTitle);
        db.addButtonRes(R.string.cancelLabel, null);
        db.addButtonRes(R.string.deleteLabel, new ConfirmDeleteListener(this));
        db.show(true);
    }
}
