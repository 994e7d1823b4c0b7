package com.mimeno.sudoku;

import android.view.View;

import b3.Strings;

/**
 * Asks for confirmation first. Cancel does nothing; Delete passes the work to
 * ConfirmDeleteListener, which reaches the activity through adapter.activity.
 */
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
        db.setTitleRes(Strings.deleteSaveTitle);
        db.addButtonRes(Strings.cancelLabel, null);
        db.addButtonRes(Strings.deleteLabel, new ConfirmDeleteListener(this));
        db.show(true);
    }
}
