/*
 * Settings screen built from the settings XML. populatePrefs attaches actions: a language change
 * reloads the list, a full-screen mode change reapplies the flag, and the user-numbers font pref
 * reruns UApp feature setup. The privacy options entry stays only when consent information exists,
 * the consent form was requested and privacy options are required. Otherwise the entry and its
 * category are removed.
 */
package com.mimeno.sudoku;

import android.os.Bundle;

import com.google.android.ump.ConsentInformation;


public class PrefsActivity extends PreferenceScreenActivity
{
    /**
     * Opens the privacy options and is set as the privacy pref's action.
     */
    public class GdprRunnable implements Runnable
    {
        @Override
        public void run()
        {
            showPrivacyOptions();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The XML resource is set before super.onCreate so it is already in place when the base
        // onCreate runs.
        setXmlRes(R.xml.settings, false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void populatePrefs()
    {
        findPrefByKey("lang").setAction(new Runnable()
        {
            @Override
            public void run()
            {
                reloadPrefs();
            }
        });

        // Entries and values are loaded from parallel arrays, so both must keep the same order.
        ListPref fullScreenPref = (ListPref)findPrefByKey("fullscreen_mode");
        fullScreenPref.loadEntries(this, R.array.fullscreenEntries);
        fullScreenPref.loadEntryValues(this, R.array.fullscreenValues);
        fullScreenPref.setAction(new Runnable()
        {
            @Override
            public void run()
            {
                applyFullscreenFlag();
            }
        });

        findPrefByKey("font_usernums").setAction(new Runnable()
        {
            @Override
            public void run()
            {
                UApp.instance.setupFeatures();
            }
        });

        Pref gdprPref = findPrefByKey("GDPR_ITM");

        UApp app = UApp.instance;
        ConsentInformation ci = app.consentInformation;
        boolean needsGDPR = false;

        // The privacy entry stays only when the consent form was requested and the privacy options
        // are REQUIRED. Otherwise the entry and its category are removed.
        if (ci != null && app.consentFormRequested)
        {
            if (ci.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
                needsGDPR = true;
        }

        if (needsGDPR)
            gdprPref.setAction(new GdprRunnable());
        else
        {
            removePref(gdprPref);
            removePref(findPrefByKey("category_other"));
        }
    }
}
