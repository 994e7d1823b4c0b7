/*
 * Serves as the application-wide singleton for the Sudoku app. At startup it copies a bundled
 * asset archive into private storage, and openAsset later serves streams from that archive, or
 * from a downloaded archive when a path starts with "dlc:". It keeps the set of completed puzzle
 * ids on disk, wraps SharedPreferences, and builds the toasts, message popups, rating prompt and
 * VIP dialog. onCreate sets the static instance before anything else, so the static helpers only
 * work after it has run. VIP status comes from comparing a stored token with one recomputed from
 * the device id and the key string; the billing listener stores that token and relaunches the
 * foreground screen.
 */
package com.mimeno.sudoku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import billing.IapHelper;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import util.AssetArchive;
import util.ByteEncoder;
import app.gfx.Log;
import util.MemoryCache;
import app.gfx.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

@SuppressLint("InflateParams")
public class UApp extends Application
{
    /**
     * Product ids handed to IapHelper in onCreate; purchaseListener acts only on "vip".
     */
    static final String[] skus = new String[]{ "vip" };

    /**************************************************************************/

    static UApp instance = null;

    /**
     * Cached device id, null until the first getUuid call.
     */
    private static String uuid = null;
    /**
     * Loads the id saved under "uuid", or creates a random one and saves it, so later launches get
     * the same value. It is synchronized so two threads cannot each create and store a different
     * id. It reads through instance, so onCreate must have set it first.
     */
    static synchronized String getUuid()
    {
        if (uuid == null)
        {
            uuid = instance.getStringPref("uuid", null);
            if (uuid == null)
            {
                uuid = UUID.randomUUID().toString();
                // Saved at once so the VIP token, which is derived from this id, stays the same on
                // later runs.
                instance.putStringPref("uuid", uuid);
            }
        }
        return uuid;
    }

    /**************************************************************************/

    private BaseActivity currentActivity;
    /**
     * Holds -1 while a screen is in front; otherwise holds the time 3000 ms after the last screen
     * left.
     */
    private static long activityHoldUntil = 0;

    /**
     * Called when a screen comes to the front, making it the candidate for getForegroundActivity.
     */
    void onActivityEntered(BaseActivity a)
    {
        activityHoldUntil = -1;
        currentActivity = a;
    }

    /**
     * Clears the reference only if the leaving screen is still the current one. If screen B
     * entered before screen A reported leaving, B stays current.
     */
    void onActivityLeft(BaseActivity a)
    {
        activityHoldUntil = System.currentTimeMillis() + 3000; // 3000 ms

        if (currentActivity == a)
            currentActivity = null;
    }

    static void onMainActivityDestroyed()
    {
        Log.print("destroy main activity");
    }

    static void onActivityStart(Activity a)
    {
    }

    static void onActivityStop(Activity a)
    {
    }

    /**************************************************************************/

    private String locale;
    /**
     * Device language, used by getLanguage2 when the "lang" preference is empty.
     */
    private String systemLanguage;
    /**
     * Set only after extraction succeeds; openAsset uses it to report how long ago the assets were
     * extracted.
     */
    private long initTime;

    private boolean initialized = false;
    private boolean internalStorage = false;

    /**
     * Set by the purchase listener and consumed once by restartAfterPurchase. It stays set if no
     * resumed screen exists at purchase time.
     */
    private boolean pendingRestart;
    /**
     * Selects the "restored" toast text instead of the "done" text.
     */
    private boolean vipRestored;

    private boolean vipUnlocked = false;
    boolean isVipUnlocked() { return vipUnlocked; }

    /**
     * Archive opened from the extracted bundle; it stays null when extraction fails.
     */
    private AssetArchive assetCache = null;
    /**
     * Only one downloaded archive is kept open, and dlcCacheDir names the directory it came from.
     */
    private AssetArchive dlcCache = null;
    private String dlcCacheDir = null;

    /**
     * Non-null means extraction failed and onCreate returned early.
     */
    String assetError = null;
    String debugInfo = null;

    MemoryCache memoryCache = new MemoryCache(true);

    IapHelper iapHelper;

    /**
     * Copied into PreferenceScreenActivity.fonts during onCreate; the first entry has no font
     * file.
     */
    PreferenceScreenActivity.FontInfo[] fonts = new PreferenceScreenActivity.FontInfo[]
    {
        new PreferenceScreenActivity.FontInfo("System", null, 1.0F),
        new PreferenceScreenActivity.FontInfo("N1", "chowfun.ttf", 1.0F),
        new PreferenceScreenActivity.FontInfo("N2", "lemon_yellow_sun_mod.ttf", 1.0F),
        new PreferenceScreenActivity.FontInfo("N3", "bienchen_mod.ttf", 1.0F),
        new PreferenceScreenActivity.FontInfo("N4", "mycho.ttf", 1.0F),
    };

    Sudoku.Board generatedBoard;

    boolean languageChanged = false;
    boolean storageChecked = false;

    boolean settingsChanged;
    boolean themeChanged;

    /**************************************************************************/

    Random random = new Random();
    /**
     * Kept in step with completedIds by markCompleted. The list keeps insertion order for saving,
     * while the set answers lookups.
     */
    ArrayList completedList = new ArrayList();
    HashSet completedIds = new HashSet();

    public boolean isCompleted(int id)
    {
        // The int is boxed to Integer, which matches the Integers stored by markCompleted.
        return completedIds.contains(id);
    }

    /**
     * Rebuilds both collections from the file. A missing file leaves them empty. If a read fails,
     * including end-of-file before the 0 terminator, the ids read so far are kept.
     */
    private void loadCompleteList()
    {
        completedList.clear();
        completedIds.clear();

        if (!instance.getFileStreamPath("complete_list.dat").exists())
            return;

        try
        {
            InputStream sIn = instance.openFileInput("complete_list.dat");
            try
            {
                DataInputStream in = new DataInputStream(sIn);
                while (true)
                {
                    // Ids are read until 0, the terminator saveCompleteList writes, so an id of 0
                    // ends the list.
                    int id = in.readInt();
                    if (id == 0)
                        break;

                    // Goes through markCompleted so an id repeated in the file is stored once.
                    markCompleted(id);
                }
            }
            finally
            {
                sIn.close();
            }
        }
        catch (IOException e)
        {
            return;
        }
    }

    public void markCompleted(int id)
    {
        // add returns false for an id already present; marking 7 twice leaves the list as [7].
        if (completedIds.add(id))
            completedList.add(id);
    }

    /**
     * Writes to a temporary file and then renames it, so a failed write leaves the previous
     * complete_list.dat in place. Errors are ignored.
     */
    public void saveCompleteList()
    {
        try
        {
            OutputStream sOut = instance.openFileOutput("complete_list.tmp", Context.MODE_PRIVATE);
            try
            {
                DataOutputStream out = new DataOutputStream(sOut);

                for (int i = 0; i < completedList.size(); ++i)
                    out.writeInt((Integer) completedList.get(i));
                // Terminator that loadCompleteList stops at.
                out.writeInt(0);

                out.flush();
            }
            finally
            {
                sOut.close();
            }

            // renameFile removes the old .dat first; if the rename fails, the temporary file
            // remains and the old list is gone.
            renameFile("complete_list.tmp", "complete_list.dat");
        }
        catch (IOException ignored)
        {
        }
    }

    /**************************************************************************/

    String getLanguage2()
    {
        // A missing or empty "lang" preference falls back to the device language.
        String language = getStringPref("lang", "");
        if (TextUtils.isEmpty(language))
            language = systemLanguage;

        return language;
    }

    void onLocaleChanged()
    {
        String name = getLanguage2();
        // Compares against the cached locale, so refreshLocale runs only on a real change, for
        // example "en" to "de".
        if (!name.equals(locale))
        {
            locale = name;
            Log.print("new locale: " + locale);
            refreshLocale(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The device language is updated first so getLanguage2 sees it when no "lang" preference
        // is set.
        systemLanguage = newConfig.locale.getLanguage();
        onLocaleChanged();
    }

    private void refreshLocale(boolean start)
    {
    }

    /**************************************************************************/

    static boolean sendEmail(Context ctx, String email, String subject, CharSequence content, Uri attachmentUri, boolean rfc822)
    {
        // The "message/rfc822" type limits the chooser to mail apps, while "text/plain" lets any
        // share target accept it. Returns false and shows a toast when nothing can handle the
        // intent.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        if (rfc822)
            sendIntent.setType("message/rfc822");
        else
            sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        if (attachmentUri != null)
            sendIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);

        try
        {
            ctx.startActivity(Intent.createChooser(sendIntent, null));
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            showToast(ctx, R.string.noEmailApp, false);
            return false;
        }
    }

    /**************************************************************************/

    public void openPrivacyPolicy(Context ctx)
    {
        // Failures to open the page are ignored.
        try
        {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/sudoku_katana/privacy/")));
        } catch (Exception e) { }
    }

    public void openWebsite(Context ctx)
    {
        try
        {
            String url = "http://" + getString(R.string.website);
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) { }
    }

    boolean restartAfterPurchase(final BaseActivity a)
    {
        // Returns true when a pending purchase was handled. The flag is cleared before acting, so
        // the toast and relaunch happen once.
        if (!pendingRestart)
            return false;

        pendingRestart = false;

        showToastText(this, getString(vipRestored ? R.string.purchaseRestored : R.string.purchaseDone), false);
        try
        {
            // The launch intent with CLEAR_TOP brings the app's launch screen back to the top,
            // closing the screens above it. Errors are ignored, and the method still returns true.
            Intent launchIntent = a.getBaseContext().getPackageManager().getLaunchIntentForPackage(a.getBaseContext().getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a.startActivity(launchIntent);
        }
        catch (Throwable t) { }
        return true;
    }

    /**
     * Called by IapHelper. It ignores other skus and repeated reports once VIP is already
     * unlocked.
     */
    private final IapHelper.PurchaseListener purchaseListener = new IapHelper.PurchaseListener()
    {
        @Override
        public void onPurchased(String sku, boolean restored)
        {
            if (StringUtils.equals(sku, "vip"))
            {
                if (isVipUnlocked())
                    return;

                UApp.instance.unlockVip();

                // Set even without a resumed screen, so a later caller of restartAfterPurchase can
                // finish the restart.
                pendingRestart = true;
                vipRestored = restored;

                BaseActivity a = getForegroundActivity();
                if (a != null)
                    restartAfterPurchase(a);
            }
        }

        @Override
        public void onPurchaseRevoked(String sku)
        {
        }
    };

    /**
     * Stores the token that loadVipState checks, along with the value 2 under the second key.
     */
    void unlockVip()
    {
        putStringPref("pref0x1a5f78a2", computeVipToken());
        putIntPref("pref0x1a5f78a3", 2);
        vipUnlocked = true;
    }

    private void loadVipState()
    {
        // VIP becomes true only when the stored token equals the one recomputed now. A token saved
        // under a different uuid does not match.
        vipUnlocked = false;

        String token = getStringPref("pref0x1a5f78a2", null);
        if (token == null)
            return;

        if (!token.equals(computeVipToken()))
            return;

        vipUnlocked = true;
    }

    /**
     * Copies each uuid char's low 8 bits into a byte array, then folds every key char into those
     * bytes in turn, cycling the position. With a 36-char uuid, a key longer than 36 chars
     * revisits each position several times. The result depends only on the uuid and the key, so it
     * repeats on every call.
     */
    private String computeVipToken()
    {
        String key = buildPublicKey();
        String uuid = UApp.getUuid();

        int l = uuid.length();
        byte[] b = new byte[l];
        for (int i = 0; i < uuid.length(); ++i)
            b[i] = (byte)uuid.charAt(i);

        // mix every key character into the device id bytes, wrapping around
        int j = 0;
        for (int i = 0; i < key.length(); ++i)
        {
            // The shifts run on the byte widened to int, and the cast keeps the low 8 bits. For
            // example, byte 0x41 with char 0x4D gives 0x0C ^ 0x410 ^ 0x08 = 0x414, stored as 0x14.
            b[j] = (byte)(b[j] ^ key.charAt(i) ^ (b[j] << 4) ^ (b[j] >>> 3));
            if (++j >= l)
                j = 0;
        }

        return ByteEncoder.encode(b);
    }

    /**
     * The same string is passed to IapHelper and used in computeVipToken, so changing it changes
     * every stored token's expected value.
     */
    String buildPublicKey()
    {
        String head = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu2/s"
                + "HHhz3dYLIdZ27AAQAtQ9atsuKwJoDII2"
                + "LD1OYOz2Ah3CV9TrUB9ITO1gW3";
        String middle = "wRMvutTTqG95DmWvpiaao7DOgJ3zX8ZiKwbnJfAnmSSF"
                + "h3ARy9M8BFMvoRBnQy3TK7XJ+tdnxw/ZRLTx7wdK6u+QO5NsiUXxqLR"
                + "TAVZFJH4K5T+l2McJYTKOmMrOxqtGJINgI1MIZcGk1D51NAk";

        // These appends must stay in this order; the final string is head, then middle, then the
        // literal tail.
        head += "bQbqDDehB3r7oFM8F6ZZ0k98pke0V";
        middle += "f3d0+km+D77zH";
        head += "7NFy5hZOXGVlURPCOcHRdbStPuTsZ96UYe+289tMAE9gFdqPJAP";

        // the key is stored in pieces with "iJ" masked as "ZZ"
        return String.format(head + "%s%s", middle, "WpjD93FOVsm5je9TwYP1Xbbq//046PVmfPONTvUwIDAQAB").replace("ZZ", "iJ");
    }

    /*----------------------------------------------------------------------------*/

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come first because getUuid, the preference helpers and the static helpers all reach
        // the app through instance.
        instance = this;
        Log.setEnabled(false);
        Log.setTag("sudoku");

        Log.print("*** start app com.mimeno.sudoku ***");

        systemLanguage = Locale.getDefault().getLanguage();
        UApp.getUuid(); // make sure the device id exists

        // handle unhandled exceptions
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Chains to the handler installed before. Main-thread and GL-thread failures go to that
        // handler, or exit with status 2 if there is none; all other threads are only logged.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                String threadName = t.getName();
                Log.print("exception!!! in thread: " + threadName + " : " + e.getLocalizedMessage());

                boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
                boolean isGlThread = threadName.startsWith("GL") || threadName.startsWith("gl");

                // exceptions of other threads are swallowed
                if (isMainThread || isGlThread)
                {
                    if (defaultHandler != null)
                        defaultHandler.uncaughtException(t, e);
                    else
                        System.exit(2);
                }
            }
        });

        // Runs before logEvent so the start event records "vip" or "std".
        loadVipState();
        logEvent("app_start", isVipUnlocked() ? "vip" : "std");

        // Seeds the cached locale so later onLocaleChanged calls react only to differences.
        locale = getLanguage2();

        // On failure onCreate returns early. The locale refresh, completion list, fonts, iapHelper
        // and consent information are all skipped, and both stay null.
        extractAssets();
        if (assetError != null)
            return;

        refreshLocale(true);
        loadCompleteList();

        // Settings for the preference screen's font preview.
        PreferenceScreenActivity.baseTextSize = 20;
        PreferenceScreenActivity.previewText = "123456789";

        PreferenceScreenActivity.fonts.clear();
        for (PreferenceScreenActivity.FontInfo f: fonts)
            PreferenceScreenActivity.fonts.add(f);

        setupFeatures();

        IapHelper.tag = "sudoku";
        IapHelper.debug = false;
        // Uses the same key string that computeVipToken mixes in.
        iapHelper = new IapHelper(this, buildPublicKey(), skus, null, null, purchaseListener);

        // initialize consent manager
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
    }

    public void setupFeatures()
    {
    }

    /**
     * Stays null when onCreate returned early after an asset error.
     */
    ConsentInformation consentInformation;
    /**
     * Set once consent info has been asked for and the consent form requested.
     */
    boolean consentFormRequested;
    /**
     * The click sound setting, read again whenever a screen is created or started.
     */
    boolean clickSoundOn;

    void logAssetError(String error, boolean once)
    {
    }

    void logException(Throwable e, boolean once)
    {
    }

    void logEvent(String event, String properties)
    {
    }

    /**************************************************************************/

    private static class DlcPath
    {
        /**
         * Filled in by resolveDlcPath: a file name inside the archive, the archive's directory
         * name, and the archive itself.
         */
        String fileName;
        String dirName;
        AssetArchive assetCache;
    }

    /**
     * Splits a path such as "dlc:pack/img.png" after lowercasing into directory "pack" and file
     * "img.png". Throws when there is no slash, either part is empty, or no download directory is
     * configured.
     */
    private void resolveDlcPath(String path, DlcPath ret) throws IOException
    {
        path = path.toLowerCase(Locale.US);

        int p = path.indexOf('/');
        if (p == -1)
            throw new IOException("invalid path: " + path);

        // Starts at 4 to skip the "dlc:" prefix that openAsset checked.
        ret.dirName = path.substring(4, p);
        ret.fileName = path.substring(p + 1);

        if (TextUtils.isEmpty(ret.dirName) || TextUtils.isEmpty(ret.fileName))
            throw new IOException("invalid path: " + path);

        // getDownloadDir returns null for mode 0 or when external storage is unavailable.
        File dst = instance.getDownloadDir();
        if (dst == null)
            throw new IOException("file storage not accessible");

        // reuse the archive opened last time
        if (dlcCacheDir != null && dlcCacheDir.equals(ret.dirName))
        {
            ret.assetCache = dlcCache;
            return;
        }

        dst = new File(dst, ret.dirName);
        // Same constructor argument as the bundled archive in extractAssets.
        ret.assetCache = dlcCache = new AssetArchive(dst, 442464319);
        dlcCacheDir = ret.dirName;
    }

    /**************************************************************************/

    static BitmapFactory.Options newBitmapOptions()
    {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPurgeable = true;
        o.inInputShareable = true;
        // Decodes at the file's pixel size, without density scaling.
        o.inScaled = false;

        return o;
    }

    /**
     * Deletes an existing target first so the rename replaces it. Throws if the rename fails,
     * leaving the source file in place.
     */
    static void renameFile(String from, String to) throws IOException
    {
        File origin = instance.getFileStreamPath(from);
        File dest = new File(origin.getParent(), to);

        if (dest.exists())
            instance.deleteFile(to);

        if (!origin.renameTo(dest))
            throw new IOException("rename failed");
    }

    static Bitmap loadBitmap(String fileName, int sampleSize) throws IOException
    {
        InputStream sIn = openAsset(fileName);
        BitmapFactory.Options o = UApp.newBitmapOptions();
        // A sample size of 2, for example, decodes at half the width and height.
        o.inSampleSize = sampleSize;
        // BitmapFactory returns null for data it cannot decode, so callers may get null here.
        Bitmap b = BitmapFactory.decodeStream(sIn, null, o);
        sIn.close();

        return b;
    }

    /**
     * Only I/O failures fall back to the bundled default image; a null decode result is returned
     * as-is.
     */
    static Bitmap loadBitmapOrDefault(String fileName, int sampleSize)
    {
        try
        {
            return loadBitmap(fileName, sampleSize);
        }
        catch (IOException e)
        {
            return BitmapFactory.decodeResource(instance.getResources(), R.drawable.default_image);
        }
    }

    /**
     * A "dlc:" path goes to the downloaded archive; any other path goes to the extracted bundle.
     * IOExceptions pass through unchanged. Any other exception, such as one from a null assetCache
     * after a failed extraction, is logged and turned into an IOException.
     */
    static InputStream openAsset(String file) throws IOException
    {
        InputStream sIn = null;
        try
        {
            if (file.startsWith("dlc:"))
            {
                DlcPath p = new DlcPath();
                instance.resolveDlcPath(file, p);
                return p.assetCache.open(p.fileName);
            }

            try
            {
                sIn = instance.assetCache.open(file);
            }
            catch (IOException e)
            {
                // Builds a diagnostic naming the storage type and how long ago extraction ran. For
                // example, a failure 90 s after init reports "minute+".
                String s = "assets corrupred: ";
                s += (instance.internalStorage) ? "int, " : "ext, ";

                // time passed since the assets were extracted
                long now = System.currentTimeMillis();
                if (now > instance.initTime + 3600*1000)
                    s += "hour+";
                else if (now > instance.initTime + 10*60*1000)
                    s += "10_minute+";
                else if (now > instance.initTime + 60*1000)
                    s += "minute+";
                else if (now > instance.initTime + 1000)
                    s += "second+";
                else  s += "less second";
                s += " sz:" + instance.assetCache.size();
                s += " " + e.getMessage();

                instance.logAssetError(s, false);
                Log.print(s);

                // The original exception is rethrown, so callers see the archive's own message.
                throw e;
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            instance.logException(e, false);
            throw new IOException("asset exception: " + file);
        }

        // A null stream from the archive is reported as "asset not found".
        if (sIn != null)
            return sIn;

        IOException e = new IOException("asset not found: " + file);
        instance.logException(e, false);
        throw e;
    }

    /**
     * Copies the bundled assets.dl into internal storage on each launch, then opens it as an
     * archive. The copied flag separates the two kinds of failure. A copy failure gives a storage
     * message with the required size, while a failure opening the copy gives the exception text.
     */
    private void extractAssets()
    {
        long start = System.currentTimeMillis();
        boolean copied = false;
        try
        {
            Log.print("extract data");

            File dstFile;
            File dir = getFilesDir();
            if (dir != null)
            {
                dstFile = new File(dir, "assets.dl");
                StringUtils.copy(getAssets().open("assets.dl"), new FileOutputStream(dstFile));
            }
            else
                throw new IOException("no dir");

            copied = true;
            // An exception here comes after the copy, so the "Extracting assets failed" message is
            // used.
            assetCache = new AssetArchive(dstFile, 442464319);

            initTime = System.currentTimeMillis();
            internalStorage = true;
        }
        catch (IOException e)
        {
            logException(e, false);
            if (copied)
            {
                assetError = "Extracting assets failed: " + e.getMessage();
            }
            else
            {
                // advice
                assetError = "File storage not accessible or have no space.";
                try
                {
                    AssetFileDescriptor s = getAssets().openFd("assets.dl");
                    long m = s.getLength();
                    s.close();

                    // Integer division rounds down, so 2.5 MB shows "~2mb", and Math.max raises
                    // anything under 1 MB to 1.
                    assetError += "\nRequired ~" + Math.max(m / 1024 / 1024, 1) + "mb";
                }
                catch (IOException ignored) { }
            }
        }

        Log.print("init assets time: " + (System.currentTimeMillis() - start));
    }

    File getDownloadDir()
    {
        File dst = null;
        // "download_dst" selects the directory: 0 means none, 1 means the external app directory
        // when available, and any other value means internal storage.
        int dstMode = getIntPref("download_dst", 0);
        if (dstMode == 0)
            dst = null;
        else if (dstMode == 1)
        {
            if (StringUtils.isExternalStorageAvailable())
                dst = getExternalFilesDir(null);
            else
                dst = null;
        }
        else
            dst = getFilesDir();
        return dst;
    }

    /**************************************************************************/

    BaseActivity getForegroundActivity()
    {
        // Returns the current screen only while it is resumed and not finishing; otherwise returns
        // null.
        if (currentActivity != null &&
            !currentActivity.isFinishing() &&
             currentActivity.isScreenResumed())
            return currentActivity;

        return null;
    }

    /**************************************************************************/

    static void openStorePage(final Context ctx)
    {
        try
        {
            // Tries the store app's scheme first and falls back to the web store page when no app
            // handles it. A failure of both is ignored.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mimeno.sudoku")));
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            try
            {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mimeno.sudoku")));
            }
            catch (android.content.ActivityNotFoundException anfe2) { }
        }

        // Set even if neither page could be opened, which stops further rating prompts.
        instance.putIntPref("vote_state", -1); // voted
    }

    static void showVotePrompt(final Context c)
    {
        // Negative states stop the prompt: -1 after opening the store and -2 after "never".
        int state = instance.getIntPref("vote_state", 0);
        if (state < 0)
        {
            // already voted or declined
        }
        else
        {
            // no prompt for the languages listed in resources
            String[] langs = c.getResources().getStringArray(R.array.noVoteLanguages);
            // Languages in the resource list return without touching the counter.
            String lang2 = instance.getLanguage2();
            for (String lang: langs)
            {
                if (lang2.equals(lang))
                    return;
            }

            // Each call counts one. Once the count passes 5 and the waiting time has passed, the
            // prompt shows and the count resets to 0. For example, at state 5 the call makes it 6
            // and shows the prompt if the time allows; if not, the count keeps rising until it
            // does.
            ++state;
            instance.putIntPref("vote_state", state);

            if (state > 5)
            {
                long time = instance.getLongPref("vote_time", 0);
                long now = System.currentTimeMillis();
                if (now >= time)
                {
                    // do show the prompt!
                    instance.putIntPref("vote_state", 0);

                    // Next allowed time, 86,400,000 ms from now.
                    time = now + 1000 * 60 * 60 * 24; // once a day
                    instance.putLongPref("vote_time", time);

                    final DialogBuilder builder = new DialogBuilder(c);
                    builder.setTitleRes(R.string.rateTitle);
                    builder.setVerticalButtons();

                    builder.addButtonRes(R.string.rateNow, new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // openStorePage records state -1.
                            UApp.openStorePage(c);
                        }
                    });

                    builder.addButtonRes(R.string.later, new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // ask again later
                        }
                    });

                    builder.addButtonRes(R.string.never, new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            instance.putIntPref("vote_state", -2);
                            // declined
                        }
                    });

                    builder.show(true);
                }
            }
        }
    }

    /**************************************************************************/

    static void showVipDialog(final Activity activity)
    {
        // Returns without showing anything once VIP is unlocked.
        if (instance.isVipUnlocked())
            return; // already

        final DialogBuilder builder = new DialogBuilder(activity);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View form = inflater.inflate(R.layout.vip_dialog, null);

        BaseActivity.applySoundEffects(form);

        TextView title = form.findViewById(R.id.vipTitle);
        TextView desc = form.findViewById(R.id.vipDescription);
        final TextView price = form.findViewById(R.id.vipPrice);

        title.setText(R.string.vipTitle);
        desc.setText(R.string.vipDescription);

        builder.setContent(form, false);
        builder.setVerticalButtons();

        final View buyBtn = builder.addButtonRes(R.string.buy, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                instance.iapHelper.purchase(activity, "vip");
            }
        });
        buyBtn.setEnabled(false); // wait for state!

        // Enables buying only after the inventory reports a non-empty price while the builder is
        // ready to show; otherwise the button stays disabled.
        instance.iapHelper.requestDetails(new IapHelper.InventoryListener()
        {
            @Override
            public void onInventoryReady()
            {
                String value = instance.iapHelper.getPrice("vip");
                if (!StringUtils.isEmpty(value) && builder.isReadyToShow())
                {
                    price.setText(value);
                    buyBtn.setEnabled(true);
                }
            }
        });

        builder.show(true);
    }

    /**
     * When closeOnTouch is true, the OK button dismisses the popup and taps elsewhere on it do
     * nothing. When it is false, the OK button is hidden and a single tap anywhere dismisses it.
     * Back and outside touches cancel it in both cases.
     */
    static Dialog showMessageDialog(final Activity a, CharSequence message, CharSequence title, final boolean closeOnTouch, final boolean large, boolean links)
    {
        LayoutInflater inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View content = inflater.inflate(R.layout.message_popup, null);

        TextView titleView = content.findViewById(R.id.messageTitle);
        TextView messageView = content.findViewById(R.id.messageText);
        View okBtn = content.findViewById(R.id.okButton);

        if (TextUtils.isEmpty(title))
            titleView.setVisibility(View.GONE);
        else
            titleView.setText(title);

        if (TextUtils.isEmpty(message))
            messageView.setVisibility(View.GONE);
        else
        {
            messageView.setText(message);
            if (large)
                messageView.setTextSize(14);
        }
        if (links)
        {
            // Makes links in the message text clickable.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        final Dialog dialog = new Dialog(a)
        {
            GestureDetector gestureDetector;
            {
                gestureDetector = new GestureDetector(a, new GestureDetector.OnGestureListener()
                {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e)
                    {
                        // Plays the click sound through the content view before closing.
                        content.playSoundEffect(SoundEffectConstants.CLICK);
                        dismiss();
                        return true;
                    }

                    @Override
                    public boolean onDown(MotionEvent e)
                    {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e)
                    {
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                    {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e)
                    {
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                    {
                        return false;
                    }
                });
            }

            public boolean dispatchTouchEvent(MotionEvent event)
            {
                // The detector is fed only when closeOnTouch is false. super still dispatches
                // every event, so child views receive touches too.
                if (!closeOnTouch)
                    gestureDetector.onTouchEvent(event);

                return super.dispatchTouchEvent(event);
            }
        };

        if (closeOnTouch)
        {
            okBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    dialog.dismiss();
                }
            });
        }
        else
        {
            okBtn.setVisibility(View.GONE); // hide
        }

         // Fullscreen
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before setContentView, as Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Transparent so only the popup layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(content);

        dialog.show();
        return dialog;
    }

    /**************************************************************************/

    static Toast showToast(Context context, int id, boolean longDuration)
    {
        Toast toast = makeToast(context, id, longDuration);
        toast.show();
        return toast;
    }

    static Toast showToastText(Context context, String message, boolean longDuration)
    {
        Toast toast = makeToastText(context, message, longDuration);
        toast.show();
        return toast;
    }

    static Toast makeToast(Context context, int id, boolean longDuration)
    {
        // Resolves the string resource, then builds the toast the same way as for plain text.
        return makeToastText(context, context.getString(id, longDuration), longDuration);
    }

    static Toast makeToastText(Context context, String message, boolean longDuration)
    {
        // Uses a custom view: white text with a black shadow on the toast background drawable.
        Toast toast = new Toast(context);
        toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

        TextView tv = new TextView(context);
        tv.setText(message);
        tv.setTextColor(Color.WHITE);
        tv.setShadowLayer(2, 0, 0, Color.BLACK);
        tv.setBackgroundResource(R.drawable.toast_background);

        toast.setView(tv);

        return toast;
    }

    /**************************************************************************/

    void putIntAsString(String name, int value)
    {
        // Stores the number as text, which getParsedIntPref reads back.
        SharedPreferences.Editor e = getPrefs().edit();
        e.putString(name, String.valueOf(value));
        // Every setter uses commit, which writes to disk before returning, so a value is saved
        // before a relaunch such as the one after a purchase.
        e.commit();
    }

    boolean getBoolPref(String name, boolean def)
    {
        SharedPreferences p = getPrefs();
        return p.getBoolean(name, def);
    }

    int getIntPref(String name, int def)
    {
        SharedPreferences p = getPrefs();
        return p.getInt(name, def);
    }

    int getParsedIntPref(String name, int def)
    {
        // A missing, empty or non-numeric value gives def; for example, "12" gives 12 and "abc"
        // gives def.
        SharedPreferences p = getPrefs();
        String sVal = p.getString(name, "");
        if (TextUtils.isEmpty(sVal))
            return def;

        try
        {
            return Integer.parseInt(sVal);
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    long getLongPref(String name, long def)
    {
        SharedPreferences p = getPrefs();
        return p.getLong(name, def);
    }

    String getStringPref(String name, String def)
    {
        SharedPreferences p = getPrefs();
        return p.getString(name, def);
    }

    void putBoolPref(String name, boolean value)
    {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putBoolean(name, value);
        e.commit();
    }

    void putIntPref(String name, int value)
    {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putInt(name, value);
        e.commit();
    }

    void putLongPref(String name, long value)
    {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putLong(name, value);
        e.commit();
    }

    void putStringPref(String name, String value)
    {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putString(name, value);
        e.commit();
    }

    SharedPreferences getPrefs()
    {
        // All preference helpers share this one private file named "Prefs".
        return getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }
}
