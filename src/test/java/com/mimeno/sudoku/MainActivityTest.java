/*
 * Starts the main screen under Robolectric with native graphics and checks its first state. Assets
 * must load without error and the number fonts must be found, and the background image must
 * decode. The main buttons must show with a zero score and no continue button, an ad view must sit
 * in the ad layout, and the consent form must have been requested.
 */
package com.mimeno.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    @Test
    public void startShowsMainScreen()
    {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted during setup before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(UApp.instance.assetError);
        assertEquals(5, PreferenceScreenActivity.fonts.size());

        // the background comes from img/main_back.jpg in the archive, a solid 0x3C6E91
        Bitmap back = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.backgroundView)).getDrawable()).getBitmap();
        int pixel = back.getPixel(back.getWidth() / 2, back.getHeight() / 2);
        // In the ARGB pixel the low byte is blue and bits 16 to 23 are red; green is not checked,
        // and a tolerance under 8 allows for lossy JPEG decoding.
        assertTrue(Math.abs((pixel & 0xFF) - 0x91) < 8 && Math.abs(((pixel >> 16) & 0xFF) - 0x3C) < 8);

        for (int id : new int[] { R.id.websiteButton, R.id.savesButton, R.id.statsButton, R.id.settingsButton })
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());

        assertEquals("Score: 0", ((TextView) a.findViewById(R.id.totalScoreText)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.newGameButton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.continueButton).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.vipButton).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.aboutButton).getVisibility());
        assertTrue(((ViewGroup) a.findViewById(R.id.ad_layout)).getChildAt(0) instanceof AdView);

        // consent was requested on create: the form load set consentFormRequested
        assertTrue(UApp.instance.consentFormRequested);
    }
}
