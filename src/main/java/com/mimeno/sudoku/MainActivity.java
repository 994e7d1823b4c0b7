/*
 * Runs the main menu. onStart rebuilds the layout when needed, fits a background image to the
 * view, and shows or hides the continue and VIP buttons. The new-game dialog picks a puzzle id and
 * generates a board off the UI thread. It hands the board to GameActivity through
 * UApp.instance.generatedBoard. The updatingDifficulty flag is shared by the spinner listener, the
 * text watcher and the generate button, so one handler's edits to another control do not re-enter.
 * backgroundBitmap is recycled and removed from the memory cache before each reload and in onStop.
 */
package com.mimeno.sudoku;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.gfx.Log;
import app.gfx.StringUtils;

import com.mimeno.views.SimpleSpinner;

public class MainActivity extends BaseActivity
{
    /**
     * Null until a layout is set. onStart nulls it again after a language change, which forces the
     * layout to be rebuilt.
     */
    private View contentRoot;
    private Bitmap backgroundBitmap = null;
    /**
     * Size recorded at the last global layout. Zero means nothing is recorded yet, so the first
     * layout pass only stores the size.
     */
    private int lastWidth, lastHeight;
    /**
     * Language code in use when the layout was last built. onStart compares it with the current
     * one.
     */
    private String currentLang;
    private boolean dirty = false;

    /**
     * Returns 0 for empty text, non-numeric text or a number outside int range, so callers never
     * see an exception.
     */
    private static int parseIntText(EditText et)
    {
        int value = 0;

        try
        {
            value = Integer.parseInt(et.getText().toString());
        }
        catch (NumberFormatException ignored)
        {
        }

        return value;
    }

    /**
     * Keeps the caret near its old spot. The new text length is the upper bound passed to
     * StringUtils.clamp, because setSelection past the end of the text would throw.
     */
    private static void setIntText(EditText et, int value)
    {
        int s = et.getSelectionEnd();
        String text = Integer.toString(value);
        et.setText(text);
        et.setSelection(StringUtils.clamp(s, 0, text.length()));
    }

    private void updateBackground()
    {
        final ImageView imageView = findViewById(R.id.backgroundView);
        final View paddedView = findViewById(R.id.paddedView);

        // Posted to the view's queue, so the sizes are read when the runnable runs rather than
        // during this call.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                Log.debug("setupBk");

                int iw, ih;

                int screenWidth = imageView.getWidth();
                int screenHeight = imageView.getHeight();

                // The previous bitmap is recycled and dropped from the cache before a new one is
                // loaded, so repeated calls do not pile up bitmaps.
                if (backgroundBitmap != null)
                {
                    backgroundBitmap.recycle();
                    UApp.instance.memoryCache.remove(backgroundBitmap);
                }

                backgroundBitmap = UApp.loadBitmapOrDefault("img/main_back.jpg", 1);

                iw = backgroundBitmap.getWidth();
                ih = backgroundBitmap.getHeight();

                boolean landscape = (screenWidth > screenHeight);
                int tw, th;

                float scale;
                float tx, ty;

                Matrix matrix = new Matrix();

                // In landscape the image is turned a quarter turn counter-clockwise, so its target
                // width and height become the image's height and width.
                if (landscape)
                {
                    th = iw;
                    tw = ih;

                    matrix.postRotate(-90);
                }
                else
                {
                    tw = iw;
                    th = ih;
                }

                //object fit
                scale = (float)screenHeight / (float)th;

                // Scale first fits the height and shrinks further if the width would overflow, so
                // the whole image shows. Example: a 1000x2000 image on a 720x1280 view gives
                // 1280/2000 = 0.64. 1000*0.64 = 640 fits within 720, so 0.64 stays.
                if ((float)tw * scale > (float)screenWidth)
                    scale = (float)screenWidth / (float)tw;

                // Below 0.95 the bitmap is resampled once to the target size and then drawn at
                // scale 1; with 0.64 above, it becomes 640x1280. Smaller reductions are left to
                // the matrix.
                if (scale < 0.95f)
                {
                    int sw = (int)((float)iw * scale);
                    int sh = (int)((float)ih * scale);

                    // Each side is kept at one pixel or more, because createScaledBitmap rejects
                    // sizes of zero or less.
                    if (sw < 1)
                        sw = 1;

                    if (sh < 1)
                        sh = 1;

                    if (sw != iw && sh != ih)
                    {
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(backgroundBitmap, sw, sh, true);
                        backgroundBitmap.recycle();
                        backgroundBitmap = scaledBitmap;
                    }

                    // The sizes and the landscape swap are recomputed for the resampled image so
                    // the centering below uses its real size.
                    iw = sw;
                    ih = sh;

                    scale = 1.0f;

                    if (!landscape)
                    {
                        tw = iw;
                        th = ih;
                    }
                    else
                    {
                        tw = ih;
                        th = iw;
                    }
                }

                UApp.instance.memoryCache.add(backgroundBitmap);

                //center
                tx = ((float)screenWidth - (float)tw * scale) * 0.5f;
                // Like tx, ty is half the spare space on its axis. A negative value means
                // overflow, split evenly on both sides. In the 720x1280 example, tx = (720-640)/2
                // = 40 and ty = 0.
                ty = ((float)screenHeight - (float)th * scale) * 0.5f;

                //fit to landscape
                if (landscape)
                {
                    // The -90 rotation about the origin leaves the image above y = 0. Adding the
                    // scaled rotated height moves it back into view, and tx is kept from going
                    // negative.
                    if (tx < 0.0f)
                        tx = 0.0f;

                    ty += (float)th * scale;
                }

                // post* calls are applied in call order: rotate, then scale, then translate.
                // Translating before scaling would scale the offsets too.
                matrix.postScale(scale, scale);
                matrix.postTranslate(tx, ty);

                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageMatrix(matrix);
                imageView.setImageBitmap(backgroundBitmap);

                // Half of the height left over once paddedView's width takes the target aspect
                // ratio. For a 640x1280 target, a 720x1600 view gives 1600-1440 = 160, so 80 top
                // and bottom. A 720x1400 view gives -40, which becomes 0.
                int padding = paddedView.getHeight() - (paddedView.getWidth() * th) / tw;

                if (padding > 0)
                    padding /= 2;
                else
                    padding = 0;

                paddedView.setPadding(0, padding, 0, padding);
            }
        });
    }

    private void showNewGameDialog()
    {
        // Clears any earlier board so onPostExecute never starts a stale one.
        UApp.instance.generatedBoard = null;

        final Dialog dialog = new Dialog(MainActivity.this);

        // Window flags and the no-title feature are set before setContentView, because
        // requestWindowFeature must come before content is added.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View newGameView = inflater.inflate(R.layout.new_game_layout, null);
        final SimpleSpinner spinner = newGameView.findViewById(R.id.difficultySpinner);
        final EditText sidEdit = newGameView.findViewById(R.id.sidEdit);
        final View generateButton = newGameView.findViewById(R.id.generateButton);
        final View progressView = newGameView.findViewById(R.id.progressView);

        // A one-element array lets the anonymous listeners and the task replace the id, which a
        // captured local variable cannot allow.
        final int[] sid = new int[1];

        int level = CellIndex.clampLevel(UApp.instance.getIntPref("difficulty_lvl", 0));

        sid[0] = 0;

        // Tries up to 100000 random ids at the stored level and stops at the first one UApp does
        // not report as completed. If every try is completed, the last one is kept. The random
        // part ranges from 0 to 999999.
        for (int n = 0; n < 100000; ++n)
        {
            sid[0] = CellIndex.encode(level, UApp.instance.random.nextInt(1000000));

            if (!UApp.instance.isCompleted(sid[0]))
                break;
        }

        spinner.setArray(getResources().getStringArray(R.array.difficultyNames));
        spinner.setPos(level);
        sidEdit.append(Integer.toString(sid[0]));

        // The generate button leaves the flag set to block further edits, so it must be cleared
        // here for the new dialog.
        updatingDifficulty = false;

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id)
            {
                // Ignores selections caused by the text watcher's own setPos. While this handler
                // rewrites the text, the flag stays set so the watcher skips that change.
                if (updatingDifficulty)
                    return;

                updatingDifficulty = true;

                int lvl = CellIndex.clampLevel(position);

                Log.debug("lvl_changed: " + lvl);

                UApp.instance.putIntPref("difficulty_lvl", lvl);

                int typedSid = parseIntText(sidEdit);

                // When the typed id's level differs from the selected one, its position part is
                // kept and re-encoded with the new level.
                if (CellIndex.levelOf(typedSid) != lvl)
                {
                    typedSid = CellIndex.encode(lvl, CellIndex.positionPart(typedSid));
                    setIntText(sidEdit, typedSid);
                }

                updatingDifficulty = false;
            }

            @Override
            public void onNothingSelected(AdapterView parent)
            {
            }
        });

        sidEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (updatingDifficulty)
                    return;

                updatingDifficulty = true;

                int typedSid = parseIntText(sidEdit);

                Log.debug("text_changed: " + typedSid);

                // Values below 1000000, including 0 from empty or invalid text, leave the spinner
                // and text unchanged.
                if (typedSid >= 1000000)
                {
                    int lvl = CellIndex.clampedLevel(typedSid);

                    if (spinner.getPos() != lvl)
                        spinner.setPos(lvl);

                    // When the clamped level differs from the id's own level, the id is rewritten
                    // with the clamped level. The flag stops that rewrite from re-entering this
                    // watcher.
                    if (lvl != CellIndex.levelOf(typedSid))
                    {
                        typedSid = CellIndex.encode(lvl, CellIndex.positionPart(typedSid));
                        setIntText(sidEdit, typedSid);
                    }
                }

                updatingDifficulty = false;
            }
        });

        generateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // After a click the flag is never cleared, so later clicks and edits are ignored
                // until the dialog is rebuilt.
                if (updatingDifficulty)
                    return;

                updatingDifficulty = true;

                // The level always comes from the spinner and the other part from the typed text,
                // so a mismatched entry is normalised before generating.
                sid[0] = CellIndex.encode(spinner.getPos(), CellIndex.positionPart(parseIntText(sidEdit)));

                setIntText(sidEdit, sid[0]);

                Log.debug("final_sid: " + sid[0]);

                progressView.setVisibility(View.VISIBLE);
                generateButton.setEnabled(false);
                spinner.setEnabled(false);
                sidEdit.setEnabled(false);
                // Inputs and cancelling are switched off while the board generates, so the dialog
                // closes only through onPostExecute or onCancelled.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        // Runs off the UI thread. The board is handed over through
                        // UApp.instance.generatedBoard.
                        Sudoku.Board b = new Sudoku.Board();
                        b.generate(sid[0]);

                        UApp.instance.generatedBoard = b;
                        return null;
                    }

                    @Override
                    protected void onCancelled()
                    {
                        // A cancelled task drops the board so no game starts.
                        UApp.instance.generatedBoard = null;
                        dialog.dismiss();
                        super.onCancelled();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        dialog.dismiss();

                        // A game starts only when a board was produced. The autosave is deleted
                        // first, and the intent carries no load path.
                        if (UApp.instance.generatedBoard != null)
                        {
                            GameActivity.deleteAutoSave();
                            startGame(false);
                        }
                    }
                };

                asyncTask.execute();
            }
        });

        dialog.setContentView(newGameView);
        dialog.show();
    }

    private void showStatsDialog()
    {
        // Every touch goes to a GestureDetector before normal dispatch, so a single tap anywhere
        // dismisses the dialog.
        final Dialog dialog = new Dialog(MainActivity.this)
        {
            final GestureDetector detector = new GestureDetector(MainActivity.this, new GestureDetector.OnGestureListener()
            {
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    dismiss();
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e)
                {
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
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
            });

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev)
            {
                detector.onTouchEvent(ev);
                return super.dispatchTouchEvent(ev);
            }
        };

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View statsView = inflater.inflate(R.layout.stats_layout, null);

        String[] difficultyNames = getResources().getStringArray(R.array.difficultyNames);
        String text = "";
        String textValues = "";

        int total = 0;

        // Lists at most seven difficulties, fewer if the name array is shorter. Each count is read
        // from a pref keyed by its index, such as stats_complete_n2, and added to the total.
        for (int n = 0; n < 7 && n < difficultyNames.length; ++n)
        {
            text += difficultyNames[n] + '\n';
            int v = UApp.instance.getIntPref("stats_complete_n" + n, 0);
            textValues += Integer.toString(v) + '\n';
            total += v;
        }

        text += getString(R.string.totalLabel);
        textValues += Integer.toString(total);

        ((TextView)statsView.findViewById(R.id.statsText)).setText(text);
        ((TextView)statsView.findViewById(R.id.totalText)).setText(textValues);

        text = getString(R.string.scoreLabel) + ": " + UApp.instance.getIntPref("total_score", 0);

        ((TextView)statsView.findViewById(R.id.scoreText)).setText(text);

        dialog.setContentView(statsView);
        dialog.show();
    }

    private void startGame(boolean continueGame)
    {
        Intent intent = new Intent(MainActivity.this, GameActivity.class);

        // Only a continued game passes a load path, and it names the autosave file.
        if (continueGame)
            intent.putExtra("com.mimeno.sudoku.load_path", "save_auto.usudoku");

        startActivity(intent);
    }

    private void updateTotalScore()
    {
        String text = getString(R.string.scoreLabel) + ": "
                + UApp.instance.getIntPref("total_score", 0);

        ((TextView)findViewById(R.id.totalScoreText)).setText(text);
    }

    /**
     * Guard shared by the new-game dialog's three handlers. showNewGameDialog clears it, and the
     * generate button leaves it set.
     */
    private boolean updatingDifficulty;

    @Override
    void onViewClicked(int viewId)
    {
        // Ids not listed here are ignored.
        if (viewId == R.id.websiteButton)
            UApp.instance.openWebsite(MainActivity.this);
        else if (viewId == R.id.settingsButton)
            startActivity(new Intent(MainActivity.this, PrefsActivity.class));
        else if (viewId == R.id.statsButton)
            showStatsDialog();
        else if (viewId == R.id.savesButton)
            openSaves();
    }

    @Override
    void onContentReady()
    {
        addIconView(R.id.websiteButton, R.drawable.website_icon, R.string.websiteLabel);
        addIconView(R.id.savesButton, R.drawable.saves_icon, R.string.savesLabel);
        addIconView(R.id.statsButton, R.drawable.stats_icon, R.string.statsLabel);
        addIconView(R.id.settingsButton, R.drawable.settings_icon, R.string.settingsLabel);
    }

    public void openSaves()
    {
        startActivity(new Intent(MainActivity.this, SavesActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickAbout(View v)
    {
        startActivity(new Intent(MainActivity.this, AboutActivity.class));
    }

    public void onClickContinue(View v)
    {
        // Clears any generated board before starting with the autosave path.
        UApp.instance.generatedBoard = null;

        startGame(true);
    }

    public void onClickNewGame(@SuppressWarnings("unused") View v)
    {
        showNewGameDialog();
    }

    public void onClickVIP(@SuppressWarnings("unused") View v)
    {
        UApp.showVipDialog(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        applyDefaults();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stored so onStart can tell whether the language changed while the activity was away.
        currentLang = UApp.instance.getLanguage2();

        requestConsentInfo();
    }

    @Override
    public void onDestroy()
    {
        UApp.onMainActivityDestroyed();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clears the request set at the end of onStart.
        showConsentOnLoad = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        UApp.instance.iapHelper.onResume();
    }

    @Override
    protected void onStart()
    {
        Log.debug("onStart");

        super.onStart();

        applyDefaults();

        // When an error is shown, no layout is set and the rest of start-up is skipped.
        if (showErrorIfNeeded())
            return;

        final UApp app = UApp.instance;
        app.generatedBoard = null;

        String lang = app.getLanguage2();

        // Nulling contentRoot forces the layout below to be set again with the new language's
        // strings.
        if (!currentLang.equals(lang))
        {
            //we changed locale, need to reload content
            contentRoot = null;
            currentLang = lang;
        }

        if (contentRoot == null)
        {
            // Zeroed so the listener's first pass only records a size.
            lastWidth = 0;
            lastHeight = 0;

            setContentLayout(R.layout.main_layout, true, false, true);
            contentRoot = findViewById(R.id.contentRoot);

            contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    int width = contentRoot.getWidth();
                    int height = contentRoot.getHeight();

                    // Once a size is recorded, a zero size is ignored. A width change reloads the
                    // ad, and any size change redraws the background.
                    if (lastWidth != 0 && lastHeight != 0)
                    {
                        if (width == 0 || height == 0)
                            return;

                        if (width != lastWidth)
                        {
                            Log.debug("reset ad");
                            loadAdIfEnabled();
                        }

                        if (width != lastWidth || height != lastHeight)
                            updateBackground();
                    }

                    lastWidth = width;
                    lastHeight = height;
                }
            });
        }
        else
            applyFullscreenFlag();

        // Runs on every start, because onStop releases the bitmap.
        updateBackground();

        // Debug info is shown once and then cleared.
        if (!TextUtils.isEmpty(UApp.instance.debugInfo))
        {
            DialogBuilder.create(this, UApp.instance.debugInfo);
            UApp.instance.debugInfo = null;
        }

        boolean hasAutoSave = GameActivity.hasAutoSave();

        // Continue appears only when an autosave exists.
        findViewById(R.id.continueButton).setVisibility(hasAutoSave ? View.VISIBLE : View.GONE);

        updateTotalScore();

        boolean enableVip = !UApp.instance.isVipUnlocked();
        findViewById(R.id.vipButton).setVisibility(enableVip ? View.VISIBLE : View.GONE);

        applySoundEffects(findViewById(R.id.contentRoot));

        // showConsentOnLoad is set only when maybeShowConsentForm returns false.
        if (!maybeShowConsentForm())
            showConsentOnLoad = true;
    }

    @Override
    protected void onStop()
    {
        Log.debug("onStop");

        // The view is detached from the bitmap before recycling so it never draws a recycled
        // bitmap.
        if (backgroundBitmap != null)
        {
            ImageView iv = findViewById(R.id.backgroundView);

            if (iv != null)
                iv.setImageBitmap(null);

            backgroundBitmap.recycle();
            UApp.instance.memoryCache.remove(backgroundBitmap);
            backgroundBitmap = null;
        }

        super.onStop();
    }
}
