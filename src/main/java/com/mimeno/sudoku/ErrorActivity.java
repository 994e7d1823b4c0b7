/*
 * Shows the asset error stored in UApp over the error layout and closes itself once that dialog is
 * dismissed. With no stored error, it finishes at once.
 */
package com.mimeno.sudoku;

import android.content.DialogInterface;
import android.os.Bundle;


public class ErrorActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (UApp.instance.assetError == null)
        {
            finish();
            // Returning right after finish skips setting a layout that would never be shown.
            return;
        }

        setContentLayout(R.layout.error_layout, true, false, true);

        DialogBuilder.create(this, UApp.instance.assetError).setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                finish();
            }
        });
    }
}
