/*
 * Builds a settings screen from an XML preference resource, turning each element into a Pref
 * subclass whose value is read from and written to UApp.instance preferences. reloadPrefs parses
 * the resource into allPrefs, lets the subclass adjust it in populatePrefs, then rebuildVisible
 * filters it into the lists that back the adapters. Taps on rows open or close categories, flip
 * switches, or open radio-list dialogs. Each change is stored at once and then runs the pref's
 * action. In two-pane mode, top-level rows fill the primary list and the children of the one open
 * category fill the secondary list.
 */
package com.mimeno.sudoku;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import app.gfx.StringUtils;

import com.mimeno.views.CorrectListView;

import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

/**
 * Subclasses must call setXmlRes before super.onCreate, because onCreate reads categoriesEnabled
 * to choose the layout and reloadPrefs parses xmlResId.
 */
public abstract class PreferenceScreenActivity extends BaseActivity {

	/**
	 * Resource parsed by every reloadPrefs call; it stays 0 until setXmlRes is called.
	 */
	private int xmlResId;
	/**
	 * When true, categories start collapsed and taps on their headers open or close them; when
	 * false, headers ignore taps and their children always show.
	 */
	private boolean categoriesEnabled;
	/**
	 * Fixed in onCreate; it is true only when categories are enabled and the twoPaneWidth
	 * dimension is nonzero.
	 */
	private boolean twoPane;
	/**
	 * Every parsed pref in document order, with each category header ahead of its children;
	 * rebuildVisible and findPrefByKey read from it.
	 */
	private ArrayList allPrefs = new ArrayList();
	/**
	 * The adapters hold these same list objects, so they are cleared and refilled in place and
	 * never replaced.
	 */
	private ArrayList visiblePrefs = new ArrayList();
	private ArrayList visibleSecondary = new ArrayList();
	/**
	 * A plain Pref only shows its title and summary and runs its action when tapped; subclasses
	 * override load and setDefault to bind to a stored value. parent is the enclosing category, or
	 * null at top level.
	 */
	protected static class Pref {
		String key;
		String title;
		String summary;
		int iconRes;
		boolean enabled = true;
		Runnable action;
		CategoryPref parent;
		String getSummaryText() { return summary; }
		void load() { }
		void setDefault(String value) { }
		void setEntries(Context context, String value) { }
		void setEntryValues(Context context, String value) { }
		void setAction(Runnable r) { action = r; }
	}
	protected static class CategoryPref extends Pref {
		boolean collapsed;
		CategoryPref(boolean collapsed) { this.collapsed = collapsed; }
	}
	protected static class CheckPref extends Pref {
		boolean defaultChecked;
		boolean checked;
		/**
		 * With no key the box is never read from storage and keeps its initial false, not
		 * defaultChecked.
		 */
		void load() { if (StringUtils.isEmpty(key)) return; checked = UApp.instance.getBoolPref(key, defaultChecked); }
		/**
		 * Only the string "true" makes the default checked; any other value, or a missing
		 * defaultValue attribute, leaves it false.
		 */
		void setDefault(String value) { defaultChecked = StringUtils.equals(value, "true"); }
		/**
		 * Returns early without a key or when the value is unchanged, so the action runs only on a
		 * real change, and only after the new value is stored.
		 */
		void setChecked(boolean value) { if (StringUtils.isEmpty(key)) return; if (checked == value) return; checked = value; UApp.instance.putBoolPref(key, value); if (action != null) action.run(); }
	}
	protected static class ListPref extends Pref {
		String defaultValue;
		int selectedIndex = -1;
		String[] entries;
		String[] entryValues;
		/**
		 * Shows the label of the selected entry; returns null when no stored value matched an
		 * entry value.
		 */
		String getSummaryText() { if (selectedIndex < 0 || selectedIndex >= entries.length) return null; return entries[selectedIndex]; }
		/**
		 * Maps the stored string back to an index. For example, stored "2" with entryValues
		 * {"1","2","3"} gives index 1 and summary entries[1]. A value with no match leaves -1.
		 */
		void load() { selectedIndex = -1; if (StringUtils.isEmpty(key)) return; String value = UApp.instance.getStringPref(key, defaultValue); for (int i = 0; i < entryValues.length; i++) { if (StringUtils.equals(value, entryValues[i])) { selectedIndex = i; break; } } }
		void setDefault(String value) { defaultValue = value; }
		/**
		 * A value that does not parse as a resource id gives 0, and the entries stay as they were.
		 */
		void setEntries(Context context, String value) { int resId = parseResId(value); loadEntries(context, resId); }
		void setEntryValues(Context context, String value) { int resId = parseResId(value); loadEntryValues(context, resId); }
		void loadEntries(Context context, int resId) { if (resId != 0) entries = context.getResources().getStringArray(resId); }
		void loadEntryValues(Context context, int resId) { if (resId != 0) entryValues = context.getResources().getStringArray(resId); }
		/**
		 * Indices outside entryValues are ignored; the stored value is entryValues[index], not the
		 * index itself.
		 */
		void select(int index) { if (StringUtils.isEmpty(key)) return; if (selectedIndex == index) return; if (index < 0 || index >= entryValues.length) return; selectedIndex = index; UApp.instance.putStringPref(key, entryValues[index]); if (action != null) action.run(); }
	}
	/**
	 * Stores an index into the static fonts list, so the stored number refers to whatever font
	 * sits at that position.
	 */
	public static class FontPref extends Pref {
		private int selectedIndex = -1;
		private int defaultIndex = -1;
		/**
		 * Returns an empty string, not null, when the index falls outside fonts, for example
		 * before fonts is filled.
		 */
		String getSummaryText() { if (selectedIndex < 0 || selectedIndex >= fonts.size()) return ""; return fonts.get(selectedIndex).name; }
		/**
		 * The stored int is used without a range check; getSummaryText and select apply the
		 * bounds.
		 */
		void load() { selectedIndex = -1; if (StringUtils.isEmpty(key)) return; selectedIndex = UApp.instance.getIntPref(key, defaultIndex); }
		/**
		 * A defaultValue that is not numeric leaves defaultIndex at -1.
		 */
		void setDefault(String value) { try { defaultIndex = Integer.parseInt(value); } catch (NumberFormatException e) { } }
		void select(int index) { if (StringUtils.isEmpty(key)) return; if (selectedIndex == index) return; if (index < 0 || index >= fonts.size()) return; selectedIndex = index; UApp.instance.putIntPref(key, index); if (action != null) action.run(); }
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// twoPane must be known before the layout is set, because it decides whether the secondary
		// pane and its adapter exist.
		twoPane = categoriesEnabled && getResources().getDimension(R.dimen.twoPaneWidth) != 0f;
		applyDefaults();
		// When this returns true, the method stops before any list or adapter is created.
		if (showErrorIfNeeded()) return;
		setContentLayout(R.layout.prefs_layout, true, true, true);

		primaryList = findViewById(R.id.prefList);
		primaryAdapter = new PrefAdapter(visiblePrefs);
		primaryList.setAdapter(primaryAdapter);
		// In single-pane mode secondaryList and secondaryAdapter stay null, so every use of them
		// is guarded by twoPane.
		findViewById(R.id.secondaryPane).setVisibility(twoPane ? View.VISIBLE : View.GONE);
		if (twoPane) {
			secondaryList = findViewById(R.id.secondaryList);
			secondaryAdapter = new PrefAdapter(visibleSecondary);
			secondaryList.setAdapter(secondaryAdapter);
		}
		// The first parse runs only after the adapters exist, since reloadPrefs ends by notifying
		// them.
		reloadPrefs();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The pref lists are not parsed again or rebuilt here.
		applyDefaults();
	}

	/**
	 * Called after each parse and before the visible lists are rebuilt, so the subclass can look
	 * prefs up by key, attach actions, disable or remove them.
	 */
	protected abstract void populatePrefs();

	/**
	 * Linear scan that returns the first match in document order.
	 */
	protected Pref findPrefByKey(String key) {
		for (Iterator it = allPrefs.iterator(); it.hasNext();) { Pref p = (Pref)it.next(); if (StringUtils.equals(p.key, key)) return p; }
		return null;
	}
	/**
	 * Refreshes only the backing lists; the adapters are notified by whoever calls
	 * refreshAdapters, as reloadPrefs does right after populatePrefs.
	 */
	protected void removePref(Pref pref) {
		if (pref == null) return;
		if (!allPrefs.remove(pref)) return;
		rebuildVisible();
	}
	protected void setXmlRes(int resId, boolean categoriesEnabled) {
		this.xmlResId = resId;
		this.categoriesEnabled = categoriesEnabled;
	}
	/**
	 * In two-pane mode, passing false notifies only the secondary adapter; single-pane always
	 * notifies the primary one.
	 */
	protected void refreshAdapters(boolean rebuildVisible) {
		if (twoPane) {
			if (rebuildVisible) primaryAdapter.notifyDataSetChanged();
			secondaryAdapter.notifyDataSetChanged();
		} else {
			primaryAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * A full rebuild: the earlier Pref objects and their actions are dropped, so populatePrefs has
	 * to attach actions again on every call.
	 */
	protected void reloadPrefs() {
		applyDefaults();
		loadXml(xmlResId, false);
		if (twoPane) {
			// in two-pane mode the first category is shown in the secondary pane
			for (Iterator it = allPrefs.iterator(); it.hasNext();) { Pref pref = (Pref)it.next(); if (pref instanceof CategoryPref) { ((CategoryPref)pref).collapsed = false; break; } }
		}
		populatePrefs();
		rebuildVisible();
		refreshAdapters(true);
	}

	/**
	 * A category with collapsed true hides its children, and false shows them. With categories
	 * enabled, every category starts collapsed.
	 */
	private void loadXml(int resId, boolean refresh) {
		// Cleared first, so a failed parse leaves only the prefs read before the failure.
		allPrefs.clear();
		XmlResourceParser parser = getResources().getXml(resId);
		if (parser == null) return;
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					// Only elements inside PreferenceScreen are read; the inner loop runs to
					// END_DOCUMENT, which also ends the outer loop.
					if (tag.equals("PreferenceScreen")) {
						eventType = parser.next();
						Pref pref = null;
						CategoryPref parentCat = null;
						// cats counts open category tags. Because leaf end tags are skipped, any
						// end tag seen while cats > 0 closes the innermost category. For
						// <PreferenceCategory><CheckBoxPreference/></PreferenceCategory>, the
						// category start sets cats to 1 and makes it parentCat; the checkbox gets
						// that parent; the category end sets cats to 0 and parentCat back to null.
						int cats = 0;
						while (eventType != XmlPullParser.END_DOCUMENT) {
							if (eventType == XmlPullParser.END_TAG) {
								if (cats > 0) {
									cats--;
									if (parentCat != null) parentCat = parentCat.parent;
								}
							} else if (eventType == XmlPullParser.START_TAG) {
								tag = parser.getName();
								if (tag.equals("Preference")) pref = new Pref();
								else if (tag.equals("PreferenceCategory")) { pref = new CategoryPref(categoriesEnabled); cats++; }
								else if (tag.equals("CheckBoxPreference")) pref = new CheckPref();
								else if (tag.equals("ListPreference")) pref = new ListPref();
								else if (tag.equals("FontPreference")) pref = new FontPref();
								else throw new Exception("unknown preference: " + tag);
								// parent is set before parentCat moves, so a category's parent is
								// the enclosing category and not itself.
								pref.parent = parentCat;
								if (pref instanceof CategoryPref) parentCat = (CategoryPref)pref;

								// Unknown attributes are ignored, and entries, entryValues and
								// defaultValue do nothing on pref types that do not override them.
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									String name = parser.getAttributeName(i);
									if (name.equals("key")) pref.key = parser.getAttributeValue(i);
									else if (name.equals("title")) pref.title = resolveText(this, parser.getAttributeValue(i));
									else if (name.equals("summary")) pref.summary = resolveText(this, parser.getAttributeValue(i));
									else if (name.equals("defaultValue")) pref.setDefault(parser.getAttributeValue(i));
									else if (name.equals("entries")) pref.setEntries(this, parser.getAttributeValue(i));
									else if (name.equals("entryValues")) pref.setEntryValues(this, parser.getAttributeValue(i));
									else if (name.equals("icon")) pref.iconRes = parseResId(parser.getAttributeValue(i));
								}
								// load runs after every attribute is read, so key, default and
								// entryValues are already known.
								pref.load();
								allPrefs.add(pref);
								// non-category elements are closed right away, skip their end tag
								if (!(pref instanceof CategoryPref)) parser.next();
							}
							eventType = parser.next();
						}
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) { e.printStackTrace(); }
		finally { parser.close(); }

		// With refresh true, the visible lists and adapters are updated right away; reloadPrefs
		// passes false and does this itself after populatePrefs.
		if (refresh) {
			rebuildVisible();
			refreshAdapters(true);
		}
	}

	/**
	 * Two-pane: top-level prefs go to the primary list, and children of the one category whose
	 * collapsed flag is false go to the secondary list. Children of other categories are not shown.
	 */
	private void rebuildVisible() {
		visiblePrefs.clear();
		// In single-pane mode the secondary list is left untouched and stays empty.
		if (twoPane) visibleSecondary.clear();
		for (Iterator it = allPrefs.iterator(); it.hasNext();) {
			Pref pref = (Pref)it.next();
			if (twoPane) {
				CategoryPref parent = pref.parent;
				if (parent == null) visiblePrefs.add(pref);
				else if (!parent.collapsed) visibleSecondary.add(pref);
			} else {
				// Single pane: a child shows right after its category header only while that
				// category's collapsed flag is false.
				CategoryPref parent = pref.parent;
				if (parent == null || !parent.collapsed) visiblePrefs.add(pref);
			}
		}
	}

	// resource references are given as "@<numeric id>"
	private static int parseResId(String value) {
		// For example, "@2131165184" gives 2131165184, plain "Sound" gives 0, and "@string/x"
		// fails to parse and gives 0.
		if (StringUtils.isEmpty(value)) return 0;
		if (value.charAt(0) == '@') try { return Integer.parseInt(value.substring(1)); } catch (NumberFormatException e) { }
		return 0;
	}
	private static String resolveText(Context context, String value) {
		int resId = parseResId(value);
		if (resId != 0) return context.getString(resId);
		return value;
	}
	/**
	 * Disabled icons are multiplied by half-transparent white, which keeps their colour and
	 * roughly halves their opacity. Enabled icons clear the filter, so a recycled view does not
	 * keep the dimming.
	 */
	private void applyIconTint(Pref pref, ImageView iconView) {
		if (iconView == null) return;
		if (pref.enabled) {
			iconView.setColorFilter(null);
		} else {
			iconView.setColorFilter(0x80FFFFFF, PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * Rows carry their Pref as the view tag, set in PrefAdapter.getView; views without a Pref tag
	 * are ignored.
	 */
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag == null || !(tag instanceof Pref)) return;
			Pref pref = (Pref)tag;
			if (!pref.enabled) return;
			if (pref instanceof CategoryPref) {
				// With categories disabled, headers are plain labels and do not react.
				if (!categoriesEnabled) return;
				CategoryPref cat = (CategoryPref)pref;
				if (twoPane) {
					// Two-pane works as an accordion: exactly one category is open, and tapping
					// the open one keeps it open.
					for (Iterator it = allPrefs.iterator(); it.hasNext();) { Pref p = (Pref)it.next(); if (p != cat && p instanceof CategoryPref) ((CategoryPref)p).collapsed = true; }
					cat.collapsed = false;
				} else {
					cat.collapsed = !cat.collapsed;
				}
				rebuildVisible();
				refreshAdapters(true);
				// collapsed is now false, meaning the children are visible. Scrolling prefers the
				// second child and falls back to the first. If the row after the header is not its
				// child, nothing scrolls.
				if (!twoPane && !cat.collapsed) {
					// scroll so the items of the opened category come into view
					for (int i = 0; i < visiblePrefs.size(); i++) {
						if (visiblePrefs.get(i) == cat) {
							if (i+2 < visiblePrefs.size() && ((Pref)visiblePrefs.get(i+2)).parent == cat) { primaryList.scrollToItem(i+2); break; }
							if (i+1 < visiblePrefs.size() && ((Pref)visiblePrefs.get(i+1)).parent == cat) { primaryList.scrollToItem(i+1); break; }
							break;
						}
					}
					
				}
			} else if (pref instanceof CheckPref) {
				// Tapping the row flips the stored value and then mirrors it on the switch. If the
				// pref has no key, setChecked does nothing and the switch is set back to the
				// unchanged value.
				CheckPref cp = (CheckPref)pref;
				ViewGroup switchContainer = v.findViewById(R.id.switchContainer);
				// The switch is the only child, created in getView.
				CompoundButton btnSwitch = (CompoundButton)switchContainer.getChildAt(0);
				cp.setChecked(!cp.checked);
				// Detached so the programmatic update is not fed back through checkChangeListener.
				btnSwitch.setOnCheckedChangeListener(null);
				btnSwitch.setChecked(cp.checked);
				btnSwitch.setOnCheckedChangeListener(checkChangeListener);
			} else if (pref instanceof ListPref) {
				// Rows come from ListAdapter, and choosing one dismisses the dialog; the cancel
				// button only closes it.
				final DialogBuilder dlg = new DialogBuilder(PreferenceScreenActivity.this);
				dlg.setTitle(pref.title);
				dlg.setTitleBold();
				dlg.setTitlePadding();
				View content = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_dialog_layout, null);
				((ListView)content.findViewById(R.id.prefList)).setAdapter(new ListAdapter(dlg, (ListPref)pref));
				dlg.setContent(content, false);
				dlg.setContentWeight();
				dlg.addButtonRes(R.string.cancel, null);
				dlg.show(true);
			} else if (pref instanceof FontPref) {
				// Same dialog as for lists, but its rows preview each font through FontAdapter.
				final DialogBuilder dlg = new DialogBuilder(PreferenceScreenActivity.this);
				dlg.setTitle(pref.title);
				dlg.setTitleBold();
				dlg.setTitlePadding();
				View content = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_dialog_layout, null);
				((ListView)content.findViewById(R.id.prefList)).setAdapter(new FontAdapter(dlg, (FontPref)pref));
				dlg.setContent(content, false);
				dlg.setContentWeight();
				dlg.addButtonRes(R.string.cancel, null);
				dlg.show(true);
			} else {
				// Plain prefs only run their action, if one was attached.
				if (pref.action != null) pref.action.run();
			}
		}
	};

	private CorrectListView primaryList;
	private PrefAdapter primaryAdapter;
	/**
	 * Both stay null in single-pane mode.
	 */
	private CorrectListView secondaryList;
	private PrefAdapter secondaryAdapter;
	/**
	 * Renders one of the shared visible lists; getItem returns null because rows read the list
	 * directly.
	 */
	private class PrefAdapter extends BaseAdapter {
		ArrayList prefs;
		PrefAdapter(ArrayList prefs) { this.prefs = prefs; }
		public int getCount() { return prefs.size(); }
		public Object getItem(int index) { return null; }
		public long getItemId(int index) { return index; }
		public View getView(int index, View rowView, ViewGroup parent) {
			if (rowView == null) {
				rowView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pref_row_layout, null);
				// Sound effects are set only when a row is inflated, so recycled rows keep the
				// setting from when they were created.
				setSoundEffectsRecursive(rowView, UApp.instance.clickSoundOn);
			}
			Pref pref = (Pref)prefs.get(index);
			boolean isCat = pref instanceof CategoryPref;

			View catArea = rowView.findViewById(R.id.categoryArea);
			View itemArea = rowView.findViewById(R.id.itemArea);

			// Category and item rows share one layout with separate title views; the area that is
			// not used is hidden.
			TextView txtTitle = rowView.findViewById(isCat ? R.id.categoryTitle : R.id.itemTitle);
			TextView txtSummary = rowView.findViewById(R.id.summaryText);

			catArea.setVisibility(isCat ? View.VISIBLE : View.GONE);
			// The highlight marks the open category, and only in two-pane mode.
			if (isCat) catArea.setSelected(twoPane && !((CategoryPref)pref).collapsed);
			itemArea.setVisibility(isCat ? View.GONE : View.VISIBLE);
			txtTitle.setText(pref.title);
			txtTitle.setTextColor(getResources().getColor(pref.enabled ? R.color.textEnabled : R.color.textDisabled));

			String summary = pref.getSummaryText();
			if (StringUtils.isEmpty(summary)) {
				txtSummary.setVisibility(View.GONE);
			} else {
				txtSummary.setText(summary);
				txtSummary.setVisibility(View.VISIBLE);
			}

			boolean hasSwitch = pref instanceof CheckPref;
			LinearLayout switchContainer = rowView.findViewById(R.id.switchContainer);
			if (hasSwitch) {
				CompoundButton btnSwitch;
				// The switch is created once per row view and reused: a Switch on Lollipop and
				// later, a CheckBox before that.
				if (switchContainer.getChildCount() == 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						btnSwitch = new Switch(PreferenceScreenActivity.this);
					} else {
						btnSwitch = new CheckBox(PreferenceScreenActivity.this);
					}
					btnSwitch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					switchContainer.addView(btnSwitch);
				} else {
					btnSwitch = (CompoundButton)switchContainer.getChildAt(0);
				}
				btnSwitch.setTag(pref);
				// Detached before setChecked so that binding a recycled row does not write the
				// preference or run its action.
				btnSwitch.setOnCheckedChangeListener(null);
				btnSwitch.setChecked(((CheckPref)pref).checked);
				// Skips the toggle animation when a recycled row shows a different state.
				btnSwitch.jumpDrawablesToCurrentState();
				btnSwitch.setEnabled(pref.enabled);
				btnSwitch.setOnCheckedChangeListener(pref.enabled ? checkChangeListener : null);
			}
			switchContainer.setVisibility(hasSwitch ? View.VISIBLE : View.GONE);

			ImageView iconView = rowView.findViewById(isCat ? R.id.categoryIcon : R.id.itemIcon);
            if (pref.iconRes != 0) {
				iconView.setImageResource(pref.iconRes);
				applyIconTint(pref, iconView);
			}
			// INVISIBLE rather than GONE keeps titles aligned whether or not a row has an icon.
			iconView.setVisibility(pref.iconRes == 0 ? View.INVISIBLE : View.VISIBLE);

			itemArea.setEnabled(pref.enabled);
			// Taps on categories go through catArea and taps on items through itemArea; disabled
			// items get no listener, and categories always do.
			itemArea.setTag(isCat ? null : pref);
			itemArea.setOnClickListener(isCat || !pref.enabled ? null : rowClickListener);
			catArea.setTag(isCat ? pref : null);
			catArea.setOnClickListener(isCat ? rowClickListener : null);

			// A category divider goes above the next header, and a row divider goes between two
			// item rows. For [Cat A, x, y, Cat B], x gets a row divider, y a category divider, and
			// Cat A none.
			boolean categoryDivider = index < prefs.size() - 1 && prefs.get(index+1) instanceof CategoryPref;
			View catDivider = rowView.findViewById(R.id.categoryDivider);
			catDivider.setVisibility(categoryDivider ? View.VISIBLE : View.GONE);
			View rowDivider = rowView.findViewById(R.id.rowDivider);
			boolean regDivider = !isCat && index < prefs.size() - 1 && !categoryDivider;
			rowDivider.setVisibility(regDivider ? View.VISIBLE : View.GONE);

			return rowView;
		}
	}

	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is the CheckPref set on this switch in getView.
			CheckPref cp = (CheckPref)buttonView.getTag();
			cp.setChecked(isChecked);
		}
	};

	/**
	 * One radio row per entry, with the row at selectedIndex checked.
	 */
	private class ListAdapter extends BaseAdapter {
    	DialogBuilder dialog;
    	ListPref pref;
    	ListAdapter(DialogBuilder dialog, ListPref pref) { this.dialog = dialog; this.pref = pref; }
    	public int getCount() { return pref.entries.length; }
    	public Object getItem(int index) { return null; }
    	public long getItemId(int index) { return index; }
    	public View getView(int index, View rowView, ViewGroup parent) {
    		if (rowView == null) {
    			rowView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.radio_row_layout, null);
				setSoundEffectsRecursive(rowView, UApp.instance.clickSoundOn);
			}

    		String item = pref.entries[index];

    		RadioButton rb = rowView.findViewById(R.id.radioButton);
    		rb.setText(item);
    		rb.setChecked(index == pref.selectedIndex);

    		// The row index travels in the tag to clickListener.
    		rowView.setTag(Integer.valueOf(index));
    		rowView.setOnClickListener(clickListener);

    		return rowView;
    	}
    	View.OnClickListener clickListener = new View.OnClickListener() { public void onClick(View view) {
			dialog.dismiss();
			int index = ((Integer)view.getTag()).intValue();
			pref.select(index);
			// Stores the choice and runs its action through select, then refreshes so the row's
			// summary shows the new entry.
			refreshAdapters(false);
		} };
    }

	/**
	 * Each row previews its own font at baseTextSize times sizeScale; for example, 16 with a scale
	 * of 1.25 gives 20 sp.
	 */
	private class FontAdapter extends BaseAdapter {
    	DialogBuilder dialog;
    	FontPref pref;
    	FontAdapter(DialogBuilder dialog, FontPref pref) { this.dialog = dialog; this.pref = pref; }
    	public int getCount() { return fonts.size(); }
    	public Object getItem(int index) { return null; }
    	public long getItemId(int index) { return index; }
    	public View getView(int index, View rowView, ViewGroup parent) {
    		if (rowView == null) {
    			rowView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.radio_row_layout, null);
				setSoundEffectsRecursive(rowView, UApp.instance.clickSoundOn);
			}

    		RadioButton rb = rowView.findViewById(R.id.radioButton);
    		FontInfo fi = fonts.get(index);
    		rb.setTypeface((fi.fontPath != null) ? Typeface.createFromAsset(getAssets(), fi.fontPath) : Typeface.DEFAULT);
    		rb.setTextSize(baseTextSize * fi.sizeScale);
    		// previewText, when set, replaces each font's name as the sample text.
    		rb.setText((previewText != null) ? previewText : fi.name);
    		rb.setChecked(index == pref.selectedIndex);

    		rowView.setTag(Integer.valueOf(index));
    		rowView.setOnClickListener(clickListener);

    		return rowView;
    	}
    	View.OnClickListener clickListener = new View.OnClickListener() { public void onClick(View view) {
			dialog.dismiss();
			int index = ((Integer)view.getTag()).intValue();
			pref.select(index);
			refreshAdapters(false);
		} };
    }

    /**
     * A null fontPath means Typeface.DEFAULT; otherwise it is an asset path.
     */
    public static class FontInfo {
		public String name;
		public String fontPath;
		public float sizeScale;
		public FontInfo(String name, String fontPath, float sizeScale) {
			this.name = name;
			this.fontPath = fontPath;
			this.sizeScale = sizeScale;
		}
	}
    /**
     * Shared by every FontPref. It has to be filled before a font dialog opens; when it is empty
     * the dialog has no rows and the summary is empty.
     */
    public static ArrayList<FontInfo> fonts = new ArrayList<FontInfo>();
	/**
	 * Passed to setTextSize, so the unit is sp.
	 */
	public static float baseTextSize = 16f;
	/**
	 * When null, each font row shows the font's name.
	 */
	public static String previewText;

}
