/*
 * Lists saved games and lets the user open or delete one. Each onStart reloads the list from
 * GameActivity.listSaves. The first call sets the layout and adapter; later calls only notify the
 * adapter. Each row shows the slot's puzzle id, save time and localised difficulty, and opens
 * GameActivity with the slot's file as load path. Deletion goes to DeleteButtonListener, which
 * reaches back through the adapter to saves and updateEmptyView.
 */
package com.mimeno.sudoku;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("InflateParams")
public class SavesActivity extends BaseActivity
{
    /**
     * Set after a row starts a game so further taps are ignored. onResume clears it when this
     * screen returns.
     */
    boolean launching;
    SavesAdapter adapter;
    ListView listView;
    View containerView;
    /**
     * Raw list of GameActivity.SaveSlot, cast in getView. ConfirmDeleteListener removes entries
     * from it directly.
     */
    ArrayList saves;

    class SavesAdapter extends BaseAdapter
    {
        //owning activity, used by the delete listeners
        final SavesActivity activity = SavesActivity.this;

        @Override
        public int getCount()
        {
            return saves.size();
        }

        @Override
        public Object getItem(int i)
        {
            // Rows read their slot from saves by position, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup vg)
        {
            ViewHolder vh;

            // Rows are recycled. A view is inflated and its children cached in a ViewHolder tag
            // only when none is given; otherwise the cached holder is reused.
            if (v == null)
            {
                v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.save_item_layout, null);

                vh = new ViewHolder();

                vh.rootView = v;
                vh.infoText = v.findViewById(R.id.infoText);
                vh.levelText = v.findViewById(R.id.levelText);
                vh.autoSaveBadge = v.findViewById(R.id.completedBadge);
                vh.deleteButton = v.findViewById(R.id.deleteButton);

                v.setTag(vh);
            }
            else
            {
                vh = (ViewHolder)v.getTag();
            }

            final GameActivity.SaveSlot slot = (GameActivity.SaveSlot)saves.get(i);

            // The badge shows only for the autosave slot.
            vh.autoSaveBadge.setVisibility(slot.autoSave ? View.VISIBLE : View.GONE);

            String text = getString(R.string.difficultyLabel) + ": "
                    + slot.puzzleId;

            // savedTime is read as milliseconds since the epoch and shown as a medium date with a
            // short time.
            text += '\n' + DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(slot.savedTime));

            vh.infoText.setText(text);

            //localize difficulty names
            int level = CellIndex.clampedLevel(slot.puzzleId);
            String[] diffs = getResources().getStringArray(R.array.difficultyNames);
            String result;

            // The level is capped at the last name. For example, level 8 with seven names shows
            // the seventh.
            if (level >= diffs.length)
                level = diffs.length - 1;

            result = diffs[level];

            vh.levelText.setText(result);
            // Listeners are set on every bind, because a recycled row may have belonged to another
            // slot.
            vh.rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (launching)
                        return;

                    Intent i = new Intent(SavesActivity.this, GameActivity.class);
                    i.putExtra("com.mimeno.sudoku.load_path", slot.fileName);

                    startActivity(i);
                    launching = true;
                }
            });

            vh.deleteButton.setOnClickListener(new DeleteButtonListener(this, slot));

            return v;
        }

        class ViewHolder
        {
            private View rootView, deleteButton;
            private TextView infoText, levelText, autoSaveBadge;
        }
    }

    /**
     * Shows either the list or the empty placeholder. Call it after any change to saves.
     */
    final void updateEmptyView()
    {
        boolean enable = saves.isEmpty();

        listView.setVisibility(enable ? View.GONE : View.VISIBLE);
        findViewById(R.id.emptyView).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        applyDefaults();
        showErrorIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        launching = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        applyFullscreenFlag();

        // Reloaded on every start so saves made or removed in GameActivity appear.
        saves = GameActivity.listSaves();

        if (adapter == null)
        {
            setContentLayout(R.layout.saves_layout, true, true, false);
            containerView = findViewById(R.id.contentRoot);

            listView = findViewById(R.id.savesList);

            adapter = new SavesAdapter();
            listView.setAdapter(adapter);
        }
        else
            adapter.notifyDataSetChanged();

        updateEmptyView();

        applySoundEffects(findViewById(R.id.contentRoot));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
