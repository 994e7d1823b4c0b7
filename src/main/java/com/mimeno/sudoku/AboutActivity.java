/*
 * Shows the about screen. onCreate applies the shared defaults and stops early when
 * showErrorIfNeeded reports an error; otherwise it sets the layout and fills in the version text.
 * The click handlers either close the screen or pass this activity to UApp to open the website,
 * the privacy policy, the store page or a mail draft. Each handler has the public void (View) form
 * that a layout onClick attribute requires.
 */
package com.mimeno.sudoku;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


public class AboutActivity extends BaseActivity
{
    public void onClickOk(View v)
    {
        finish();
    }

    public void onClickSite(View v)
    {
        UApp.instance.openWebsite(this);
    }

    public void onClickPrivacy(View v)
    {
        UApp.instance.openPrivacyPolicy(this);
    }

    public void onClickVote(@SuppressWarnings("unused") View v)
    {
        UApp.openStorePage(this);
    }

    public void onClickMail(@SuppressWarnings("unused") View v)
    {
        UApp.sendEmail(this, getResources().getString(R.string.emailAddress),
                getResources().getString(R.string.emailSubject), null, null, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        applyDefaults();

        // When this returns true, no layout is set, so the findViewById calls below never run
        // against a missing layout.
        if (showErrorIfNeeded())
            return;

        setContentLayout(R.layout.about_layout, true, true, true);

        String version = getResources().getString(R.string.versionLabel);

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The label is followed by a space and the installed version name. In VIP mode a
            // parenthesised VIP label is added after it.
            version += ' ' + pInfo.versionName;

            if (UApp.instance.isVipUnlocked())
                version += " (" + getResources().getString(R.string.vipLabel) + ')';
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, the text keeps only the bare label and the screen still
            // opens.
            e.printStackTrace();
        }

        ((TextView)findViewById(R.id.versionText)).setText(version);
        ((Button)findViewById(R.id.voteButton)).setText(getString(R.string.voteLabel) + " / " + getString(R.string.privacyLabel));

        // Runs after the layout is set, so it can reach the whole content tree.
        applySoundEffects(findViewById(R.id.contentRoot));
    }
}
