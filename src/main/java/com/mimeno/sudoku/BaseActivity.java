/*
 * Abstract base activity that gives every screen the same setup: window styling (recents label and
 * color, status bar color, fullscreen flag), locale and title, an orientation lock read from
 * preferences, an optional bottom bar of icon buttons, a banner ad and the GDPR consent flow
 * through the User Messaging Platform. Subclasses call setContentLayout, which styles the window,
 * inflates the layout, inserts the bottom bar, calls the onContentReady hook, sets the content and
 * then loads the ad unless the user is VIP. Lifecycle callbacks pause, resume and destroy the ad
 * view and report to UApp, and onStart rereads the click-sound and rotation preferences. Consent
 * runs as requestConsentInfo, then loadConsentForm, then onConsentFormLoaded, sharing state in
 * UApp.instance. The static helpers take an Activity so other activities can apply the same
 * styling.
 */
package com.mimeno.sudoku;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.gfx.Log;
import app.gfx.StringUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Locale;

public abstract class BaseActivity extends Activity {
    /**
     * When false, applyOrientation ignores the lock_rotation preference and keeps rotation free.
     */
    boolean allowOrientationLock = false;
    String title = null;
    /**
     * Mode last applied by applyOrientation: 0 for free rotation, 1 for locked. It starts at 0, so
     * the first call with the lock off changes nothing.
     */
    int orientationMode = 0;

    /**
     * Banner created by loadAd. It is null when no banner exists or when creating one failed.
     * removeAdView detaches it, destroys it and clears it.
     */
    private AdView adView;
    /**
     * Bar inflated by addBottomBar. setContentLayout resets it to null, and the icon and padding
     * methods return early while it is null.
     */
    private LinearLayout bottomBar;
    /**
     * True between onStart and onStop.
     */
    private boolean started;
    /**
     * True from the end of onResume until onPause. It stays false when onResume returns early for
     * a purchase restart. isScreenResumed exposes it.
     */
    private boolean resumed;

    // gdpr
    boolean showConsentOnLoad;
    /**
     * Guards maybeShowConsentForm so a second form is not requested while one is open.
     * onShowIfReadyResult clears it.
     */
    boolean consentRequesting;

    /**
     * A null error is the normal outcome and is not logged.
     */
    private static void logShowOnLoadResult(FormError error) {
        if (error != null) {
            String message = String.format("gdpr showOnLoad: %s: %s", error.getErrorCode(), error.getMessage());
            Log.debug(message);
        }
    }

    /**
     * Shows the form only when showConsentOnLoad is set. The flag is cleared before show, so a
     * later load does not show the form again unless a caller sets the flag again.
     */
    private void onConsentFormLoaded(ConsentForm form) {
        Log.debug("consent form loaded");

        if (showConsentOnLoad) {
            Log.debug("show on load");
            showConsentOnLoad = false;

            form.show(this, error -> logShowOnLoadResult(error));
        }
    }

    private static void logLoadConsentFormError(FormError error) {
        String message = String.format("gdpr loadConsentForm error: %s: %s", error.getErrorCode(), error.getMessage());
        Log.debug(message);
    }

    /**
     * Success callback of requestConsentInfoUpdate. When ads can already be requested, no form is
     * loaded. Otherwise the loaded form goes to onConsentFormLoaded and a load failure is only
     * logged.
     */
    private void loadConsentForm() {
        // Set before the consent check, so requestConsentInfo stops asking even when this
        // returns early.
        UApp.instance.consentFormRequested = true;

        if (UApp.instance.consentInformation.canRequestAds()) {
            return;
        }

        UserMessagingPlatform.loadConsentForm(this,
                form -> onConsentFormLoaded(form),
                error -> logLoadConsentFormError(error));
    }

    private static void logRequestConsentError(FormError error) {
        String message = String.format("gdpr requestConsentError: %s: %s", error.getErrorCode(), error.getMessage());
        Log.debug(message);
    }

    /**
     * Sets the label and color the recents list shows for this task. Below API 21 it does nothing.
     */
    public static void applyTaskDescription(Activity activity) {
        // this sets title at recent apps list
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String label = activity.getString(R.string.app_name);
            int color = activity.getResources().getColor(R.color.primary);
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                    label, null, color
            );
            activity.setTaskDescription(taskDescription);
        }
    }

    /**
     * Called from applyActivityStyle, which setContentLayout runs before the content is inflated.
     */
    static void applyWindowStyle(Activity activity) {
        applyTaskDescription(activity);
        applyStatusBar(activity, activity.getWindow());
        setFullscreenFlag(activity.getWindow());
    }

    /**
     * Brings the locale in line with UApp's language. If the default Locale's language differs, it
     * is replaced, and updateConfigLocale then makes resource lookups use that language. A
     * titleResId of -1 leaves the title as it is, 0 means the app name, and any other value is set
     * as given.
     */
    static void applyLocaleAndTitle(Activity activity, int titleResId) {
        UApp.instance.onLocaleChanged();

        if (!StringUtils.equals(Locale.getDefault().getLanguage(), UApp.instance.getLanguage2())) {
            Locale.setDefault(new Locale(UApp.instance.getLanguage2()));
        }
        updateConfigLocale(activity);

        applyTaskDescription(activity);

        if (titleResId != -1) {
            if (titleResId == 0) {
                titleResId = R.string.app_name;
            }

            activity.setTitle(titleResId);
        }
    }

    // Orientation
    static int applyOrientation(Activity activity, int fromMode, boolean allowOrientationLock) {
        // Reads the preference as mode 1 when locked and 0 when free. Mode 1 is forced back to 0
        // when the lock is not allowed. When the mode has not changed, the method returns early,
        // so setRequestedOrientation runs only on a change.
        boolean toLocked = UApp.instance.getBoolPref("lock_rotation", false);
        int toMode = toLocked ? 1 : 0;

        if (!allowOrientationLock && toMode == 1) {
            toMode = 0;
        }

        if (fromMode == toMode) {
            return fromMode;
        }

        // UNSPECIFIED gives rotation back to the system.
        int requestedOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        if (toMode != 0) {
            // Locking keeps whichever orientation the screen has now, but uses the sensor variant
            // so it can still flip 180 degrees. Example: fromMode 0, pref true, lock allowed,
            // device in landscape gives SENSOR_LANDSCAPE and returns 1.
            boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            if (toMode != 1) {
                landscape = false;
            }

            requestedOrient = landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        activity.setRequestedOrientation(requestedOrient);
        return toMode;
    }

    private void updateOrientation() {
        // Stores the applied mode so the next onStart compares against it.
        orientationMode = applyOrientation(this, orientationMode, allowOrientationLock);
    }

    /**
     * Writes the title into the TextView with id title under rootView. A null title falls back to
     * the app name. With a null rootView or no such TextView, nothing is set.
     */
    public static void setTitleText(Activity activity, LinearLayout rootView, CharSequence title) {
        if (title == null) {
            title = activity.getString(R.string.app_name);
        }

        if (rootView != null) {
            View titleView = rootView.findViewById(R.id.title);

            if (titleView != null && titleView instanceof TextView) {
                ((TextView)titleView).setText(title);
            }
        }
    }

    /**
     * Acts only when the resource configuration's language differs from UApp's. It builds a new
     * Configuration from the current one and passes it to updateConfiguration.
     */
    static void updateConfigLocale(Activity activity) {
        Resources res = activity.getResources();
        if (!StringUtils.equals(res.getConfiguration().locale.getLanguage(), UApp.instance.getLanguage2())) {
            Log.debug("update config lang");
            Configuration conf = new Configuration(res.getConfiguration());
            conf.locale = new Locale(UApp.instance.getLanguage2());
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    // Fullscreen flag
    static void setFullscreenFlag(Window window) {
        // The mask is always FLAG_FULLSCREEN, so passing 0 clears the flag and the window leaves
        // fullscreen when the preference is off.
        window.setFlags(isFullscreenMode() ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Shared by every bottom bar icon. It forwards the clicked view's id to onViewClicked.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClicked(v.getId());
        }
    };

    /**
     * The Integer tag is the string resource id that addImageButton sets. That text is shown as a
     * toast near the top of the screen, left of the icon. It returns true for any view, so a long
     * press never also counts as a click.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {
        @SuppressWarnings("deprecation")
        @Override
        public boolean onLongClick(View v) {
            Object tag = v.getTag();

            if (tag instanceof Integer) {
                int messageId = (Integer)tag;

                // show a toast above
                float density = getResources().getDisplayMetrics().density;

                int location[] = new int[2]; // x, y
                v.getLocationOnScreen(location);

                // Example with density 2: an icon at screen x 300px gives a toast at x 200px. If
                // bar_height resolves to 96px, y is 106px, or 56px in fullscreen mode.
                int x = location[0] - (int)(50.f * density); // dp -> px
                int y = (int)(getResources().getDimension(R.dimen.bar_height) + 5.f * density); // dp -> px

                if (isFullscreenMode()) {
                    y -= (int)(25.f * density); // dp -> px
                }

                Toast toast = UApp.makeToast(BaseActivity.this, messageId, false);
                toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);

                toast.show();
            }

            return true;
        }
    };

    /**
     * Hook for bottom bar icon clicks. The default ignores them.
     */
    void onViewClicked(int viewId) {
        // override me :P
    }

    /**
     * Called by setContentLayout after the bottom bar exists and before setContentView, so
     * subclasses can add icons here. It is not called when no bar is added.
     */
    void onContentReady() {
        // override me :P
    }

    /**
     * Subclasses return false to stop loadAd from creating a banner.
     */
    boolean isAdEnabled() {
        return true;
    }

    /**
     * The VIP check comes first. loadAd then checks isAdEnabled.
     */
    void loadAdIfEnabled() {
        if (UApp.instance.isVipUnlocked()) {
            return;
        }

        loadAd();
    }

    void loadAd() {
        if (!isAdEnabled()) {
            return;
        }

        // Drops any earlier banner so repeated calls do not stack ads inside ad_layout.
        removeAdView();

        LinearLayout adViewLayout = findViewById(R.id.ad_layout);
        // A layout without ad_layout gets no ad.
        if (adViewLayout == null) {
            return;
        }

        try {
            final AdSize adSize;

            // Determine the screen size to pick the ad size.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Landscape uses the fixed BANNER size. Portrait asks for an anchored adaptive banner
            // as wide as the screen in dp. Example: 1080px at density 2.75 gives 392dp.
            boolean landscape = displayMetrics.widthPixels > displayMetrics.heightPixels;

            if (landscape) {
                adSize = AdSize.BANNER;
            } else {
                float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
                adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) screenWidthDp);
            }

            int adWidth = adSize.getWidthInPixels(this);
            int adHeight = adSize.getHeightInPixels(this);
            Log.debug("w: " + adWidth + " h: " +adHeight);

            int bottomMargin = 0;
            Object tag = adViewLayout.getTag();

            // A layout opts into 5dp of extra bottom space through this tag string. The container
            // grows by that margin, and the banner gets the same bottom margin.
            if (tag != null && tag instanceof String &&
                    StringUtils.equals((String) tag, "com.mimeno.insertBottomMargin")) {
                bottomMargin = (int) (getResources().getDisplayMetrics().density * 5.0F); // 5dp
            }

            // tune adView banner layout (size)
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    adWidth, adHeight + bottomMargin);
            // Sizes the container to the exact ad width and height plus the margin.
            adViewLayout.setLayoutParams(params);

            // tune ad banner zone insets
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = bottomMargin;

            AdRequest adRequest = buildAdRequest();

            // Set the adSize (AdSize) and adUnitId (String) on the AdView.
            adView = new AdView(this);
            adView.setAdSize(adSize);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            // The banner is attached to the container before loading starts.
            adViewLayout.addView(adView, params);

            // Start loading the ad.
            adView.loadAd(adRequest);
        } catch (Exception e) {
            // On any failure adView is cleared, so onPause, onResume and removeAdView skip it.
            UApp.instance.logException(e, false);
            adView = null;
        }
    }

    /**
     * noPadding gives 0 on all sides, otherwise bar_padding. It expects bar_content to exist in
     * the bar layout.
     */
    void setBottomBarPadding(boolean noPadding) {
        if (bottomBar == null) {
            return;
        }

        int padding = noPadding ? 0 : (int)getResources().getDimension(R.dimen.bar_padding);
        View container = bottomBar.findViewById(R.id.bar_content);
        container.setPadding(padding, padding, padding, padding);
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Runs at most once per bar, because a non-null bottomBar returns early. The bar becomes child
     * 0 of rootView, ahead of the layout's own views.
     */
    private void addBottomBar(LinearLayout rootView, boolean hasBackButton, boolean noPadding) {
        if (bottomBar != null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        bottomBar = (LinearLayout)inflater.inflate(R.layout.bottom_bar, null);

        int height = (int)getResources().getDimension(R.dimen.bar_height);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);

        bottomBar.setLayoutParams(layoutParams);

        setBottomBarPadding(noPadding);

        // add back button
        View backBtnContainer = bottomBar.findViewById(R.id.back_container);
        // INVISIBLE rather than GONE keeps the back button's slot, so the rest of the bar does not
        // shift.
        backBtnContainer.setVisibility(hasBackButton ? View.VISIBLE : View.INVISIBLE);

        if (hasBackButton) {
            View backBtn = bottomBar.findViewById(R.id.back_button);

            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // The back button's click sound follows click_sound_on at the time the bar is built.
            backBtn.setSoundEffectsEnabled(
                    UApp.instance.getBoolPref("click_sound_on", true));
        }

        rootView.addView(bottomBar, 0);
    }

    // Add an icon with onClick to bottombar
    ImageView addIconView(int id, int drawableResId, int titleResId) {
        return addImageButton(id, drawableResId, titleResId, true);
    }

    /**
     * Returns null when no bar exists. The icon is bar_icon_width wide and as tall as the bar.
     * Clicks go through clickListener to onViewClicked with this id. A titleResId of 0 skips the
     * long-press toast. show false adds the icon as GONE so the caller can reveal it later.
     */
    ImageView addImageButton(int id, int drawableResId,
                             int titleResId, boolean show) {
        if (bottomBar == null) {
            return null;
        }

        ImageView imageView = new ImageView(this);
        imageView.setId(id);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(drawableResId);
        imageView.setBackgroundResource(R.drawable.bar_icon_background);

        int width = (int)getResources().getDimension(R.dimen.bar_icon_width);
        int padding = (int)getResources().getDimension(R.dimen.bar_icon_padding);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                width, LinearLayout.LayoutParams.MATCH_PARENT));

        imageView.setOnClickListener(clickListener);

        if (titleResId != 0) {
            imageView.setTag(Integer.valueOf(titleResId));
            imageView.setOnLongClickListener(longClickListener);
        }

        if (!show) {
            imageView.setVisibility(View.GONE);
        }

        imageView.setFocusable(true);
        bottomBar.addView(imageView);

        return imageView;
    }

    void applyActivityStyle() {
        applyWindowStyle(this);
    }

    void applyDefaults() {
        applyLocaleAndTitle(this, 0);
    }

    /**
     * Order matters. The bar is added only when the root is a LinearLayout, so for other roots
     * onContentReady is never called. Sound settings reach the bar after onContentReady, so icons
     * added there are included. The ad loads after setContentView because loadAd finds ad_layout
     * through the activity.
     */
    void setContentLayout(int layoutResId, boolean addBottomBar, boolean hasBackButton, boolean noPadding) {
        bottomBar = null;

        applyActivityStyle();

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(layoutResId, null);

        if (addBottomBar) {
            if (rootView != null && rootView instanceof LinearLayout) {
                addBottomBar((LinearLayout) rootView, hasBackButton, noPadding);

                onContentReady();

                applySoundEffects(bottomBar);
            }
        }

        setContentView(rootView);

        loadAdIfEnabled();
    }

    public boolean isScreenResumed() {
        return resumed;
    }

    /** Called when leaving the activity */
    @Override
    protected void onPause() {
        // Cleared first, so isScreenResumed is false for the rest of the pause.
        resumed = false;

        if (adView != null) {
            try {
                // could throw exception
                adView.pause();
            } catch (Exception e) {
                UApp.instance.logException(e, false);
            }
        }

        UApp.instance.onActivityLeft(this);

        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    protected void onResume() {
        super.onResume();

        UApp.instance.onActivityEntered(this);

        // When UApp restarts after a purchase, the ad is not resumed and resumed stays false.
        if (UApp.instance.restartAfterPurchase(this))
            return;

        if (adView != null) {
            try {
                // could throw exception
                adView.resume();
            } catch (Exception e) {
                UApp.instance.logException(e, false);
            }
        }

        resumed = true;
    }

    /** Called before the activity is destroyed */
    @Override
    protected void onDestroy() {
        // The banner is destroyed before the activity itself.
        removeAdView();
        Log.debug("- destroy " + getLocalClassName());
        super.onDestroy();
    }

    private void removeAdView() {
        if (adView != null) {
            ViewGroup rootView = (ViewGroup)adView.getParent();
            if (rootView != null) {
                rootView.removeView(adView);
            }

            try {
                adView.destroy();
            } catch (Exception e) {
                UApp.instance.logException(e, false);
            }

            adView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar home button closes the screen.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.debug("- start " + getLocalClassName());

        // Click sound and orientation are reread on every start, because the preferences may have
        // changed on another screen.
        UApp.onActivityStart(this);

        // sound may be toggled
        UApp.instance.clickSoundOn = UApp.instance.getBoolPref("click_sound_on", true);

        // apply right orientation
        updateOrientation();

        started = true;
    }

    /** Called when the activity is no longer visible */
    @Override
    protected void onStop() {
        started = false;

        UApp.onActivityStop(this);

        Log.debug("- stop " + getLocalClassName());
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.debug("- create " + getLocalClassName());

        // sound may be toggled
        UApp.instance.clickSoundOn = UApp.instance.getBoolPref("click_sound_on", true);
    }

    /**
     * When UApp has an asset error, this screen is replaced by ErrorActivity and the method
     * returns true, so the caller can stop its setup.
     */
    boolean showErrorIfNeeded() {
        // if has an error
        if (UApp.instance.assetError == null) {
            return false;
        }

        Intent errorIntent = new Intent(this, ErrorActivity.class);
        startActivity(errorIntent);
        finish();

        return true;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Every title change also goes to the bottom bar. Before setContentLayout builds a bar,
        // bottomBar is null and only the window title changes.
        if (title == null) {
            title = getString(R.string.app_name);
        }

        super.setTitle(title);

        // show the title in the bottom bar too
        setTitleText(this, bottomBar, title);
    }

    /**
     * Returns true only when a form was actually requested. That needs consent info to exist, a
     * form to have been requested earlier, ads not yet allowed, a form available and no request
     * already open.
     */
    boolean maybeShowConsentForm() {
        if (UApp.instance.consentInformation == null || !UApp.instance.consentFormRequested) {
            return false;
        }

        if (UApp.instance.consentInformation.canRequestAds()) {
            return false;
        }

        if (!UApp.instance.consentInformation.isConsentFormAvailable()) {
            return false;
        }

        if (consentRequesting) {
            return false;
        }

        consentRequesting = true;

        UserMessagingPlatform.showPrivacyOptionsForm(
                this,
                error -> onShowIfReadyResult(error));

        return true;
    }

    /**
     * Clears the guard whether or not the form failed, so a later call can try again.
     */
    private void onShowIfReadyResult(FormError error) {
        consentRequesting = false;

        if (error != null) {
            Log.debug(String.format("gdpr showIfReady: %s: %s", error.getErrorCode(), error.getMessage()));
        }
    }

    /**
     * Runs at most until the consent form has been requested, because loadConsentForm sets
     * consentFormRequested.
     * It is skipped entirely for VIP users.
     */
    void requestConsentInfo() {
        if (UApp.instance.isVipUnlocked()) {
            return;
        }

        if (UApp.instance.consentInformation == null) {
            return;
        }

        if (UApp.instance.consentFormRequested) {
            return;
        }

        // Marks the user as not under the age of consent. On success loadConsentForm runs. A
        // failure is only logged and consentFormRequested stays false, so the next call asks
        // again.
        ConsentRequestParameters.Builder requestParamsBuilder =
                new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false);

        ConsentRequestParameters consentRequestParams = requestParamsBuilder.build();
        UApp.instance.consentInformation.requestConsentInfoUpdate(
                this,
                consentRequestParams,
                () -> loadConsentForm(),
                error -> logRequestConsentError(error));
    }

    /**
     * Does nothing until a consent form has been requested once. Only errors are logged.
     */
    void showPrivacyOptions() {
        if (UApp.instance.consentInformation == null || !UApp.instance.consentFormRequested) {
            return;
        }

        UserMessagingPlatform.showPrivacyOptionsForm(
                this,
                error -> logShowRevokeResult(error));
    }

    private static void logShowRevokeResult(FormError error) {
        if (error != null) {
            String message = String.format("gdpr showRevoke: %s: %s", error.getErrorCode(), error.getMessage());
            Log.debug(message);
        }
    }

    /**
     * Walks the whole view tree depth first. A null root is ignored.
     */
    static void setSoundEffectsRecursive(View viewParent, boolean enabled) {
        if (viewParent == null) {
            return;
        }

        viewParent.setSoundEffectsEnabled(enabled);

        if (viewParent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) viewParent;
            for (int i = 0, c = group.getChildCount(); i < c; i++) {
                View viewChild = group.getChildAt(i);
                setSoundEffectsRecursive(viewChild, enabled);
            }
        }
    }

    // Apply the click sound setting to the whole view tree
    static void applySoundEffects(View rootView) {
        setSoundEffectsRecursive(rootView, UApp.instance.clickSoundOn);
    }

    static boolean isFullscreenMode() {
        // The preference is parsed as an int with default 1. Any value of 1 or more means
        // fullscreen.
        return UApp.instance.getParsedIntPref("fullscreen_mode", 1) >= 1;
    }

    /**
     * Lets a subclass reapply the current fullscreen preference to its own window.
     */
    void applyFullscreenFlag() {
        setFullscreenFlag(getWindow());
    }

    // tint support
    static void applyStatusBar(Activity activity, Window window) {
        // Only on API 21 and above, where the window can draw the status bar in the status_bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(activity.getResources().getColor(R.color.status_bar));
        }
    }
}
