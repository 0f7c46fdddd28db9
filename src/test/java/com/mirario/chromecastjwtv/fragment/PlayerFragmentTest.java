/*
 * Robolectric tests of the player screen. With the preference to play without a Chromecast set,
 * the play button hands the chosen video's file to an outside player through an ACTION_VIEW
 * intent, and shows a toast when no activity can take that intent. Opened with no item, the player
 * shows a dialog whose negative button leaves the player.
 */
package com.mirario.chromecastjwtv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mirario.chromecastjwtv.R;
import com.mirario.chromecastjwtv.activity.MainActivity;
import com.mirario.chromecastjwtv.adapter.MediaAdapterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    @Test
    public void withoutAChromecastPlayOpensALocalPlayer() throws Exception {
        MainActivity activity = (MainActivity) Start.launch().get();
        // commit() writes the preference at once, before the video is opened, so the player reads
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("play_when_no_chromecast", true).commit();
        MediaAdapterTest.openVideo(activity, R.id.cardList, "Mountain Morning", 1);
        activity.findViewById(R.id.ibcPlay).performClick();
        // The click's work is posted to the main looper, so it is run before the started intent is
        // checked.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The expected address is the stub server's base address plus the path of the chosen 720p
        // file.
        assertEquals(Start.service.url() + "videos/e2_720p.mp4", started.getDataString());
        assertEquals("video/mp4", started.getType());

        // With checkActivities on, Robolectric fails a start whose intent no activity resolves,
        // and none is registered for video/mp4; the second click therefore fails, and the toast is
        // the app's answer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.ibcPlay).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("No video player found"));
    }

    @Test
    public void withoutAnItemThePlayerOffersToGoBack() throws Exception {
        MainActivity activity = (MainActivity) Start.launch().get();
        // The fragment gets a null item, and the back-stack entry gives the dialog's negative
        // button a screen to go back to.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PlayerFragment.newInstance(null, 0)).addToBackStack("player").commit();
        ShadowLooper.idleMainLooper();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.getActionButton(DialogAction.NEGATIVE).getVisibility());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Going back removes the player, so the container holds another fragment or none.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PlayerFragment);
    }
}
