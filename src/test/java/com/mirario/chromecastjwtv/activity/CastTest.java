/*
 * Robolectric tests that drive MainActivity against a stub Chromecast route and compare what
 * reaches the device with what the player shows. selectChromecast opens the toolbar's route
 * chooser, picks the listed route and waits until the stub has a session. The tests then open a
 * video through MediaAdapterTest.openVideo and press the player controls. They check the stub's
 * recorded item, state, position and volume against the seek bar, the time labels and the play
 * icon. Time passes only when idleFor advances the main looper, so all timing follows the
 * simulated clock.
 */
package com.mirario.chromecastjwtv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.mirario.chromecastjwtv.R;
import com.mirario.chromecastjwtv.adapter.MediaAdapterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.ChromecastProvider;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * Runs the main-looper tasks that fall due within the given time and moves the simulated clock
     * forward by that much.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Picks the Chromecast in the toolbar's route button and waits for its session. */
    static ChromecastProvider selectChromecast(MainActivity activity) {
        // The route button is reached through the action provider attached to the toolbar's route
        // menu item.
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(
                MainActivity.toolbar.getMenu().findItem(R.id.media_route_menu_item));
        // The button is created asynchronously, so the test waits for it before clicking.
        Start.waitFor(() -> provider.getMediaRouteButton() != null);
        provider.getMediaRouteButton().performClick();
        idleFor(300);
        // The chooser dialog opened by the click is expected to list the stub's route first;
        // clicking that row starts a selection that the stub answers with a session id.
        ListView routes = ShadowDialog.getLatestDialog().findViewById(androidx.mediarouter.R.id.mr_chooser_list);
        assertEquals(ChromecastProvider.ROUTE_NAME, Start.texts(routes, androidx.mediarouter.R.id.mr_chooser_route_name).get(0));
        routes.performItemClick(routes.getChildAt(0), 0, routes.getItemIdAtPosition(0));
        Start.waitFor(() -> Start.chromecast.sessionId != null);
        // A short idle lets the activity handle the new session before callers start issuing
        // commands.
        idleFor(100);
        return Start.chromecast;
    }

    /**
     * Resource id that the button's current drawable was created from, so the play and pause state
     * can be compared with R.drawable ids.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void castTheChosenVideoAndControlIt() throws Exception {
        // Both preferences are set before launch; the assertions after the route is selected check
        // that the stub received relaunch and stop-on-end.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("relaunch_app_pref", true).putBoolean("stop_app_pref", true).commit();
        MainActivity activity = (MainActivity) Start.launch().get();
        MediaAdapterTest.openVideo(activity, R.id.cardList, "A Friend's Help", 1);
        ChromecastProvider device = selectChromecast(activity);
        // No receiver id preference is set, so the default media receiver is requested.
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, device.applicationId);
        assertTrue(device.relaunch && device.stopOnEnd);

        ImageButton play = activity.findViewById(R.id.ibcPlay);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        TextView position = activity.findViewById(R.id.stream_position);
        TextView duration = activity.findViewById(R.id.stream_duration);
        // Status times count deep sleep, as elapsed real time does and uptime does not.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1));
        play.performClick();
        // The duration label turns to 1:35 once the device reports a 95 second item, and the seek
        // bar maximum is that length in seconds.
        Start.waitFor(() -> "1:35".equals(duration.getText().toString()));
        assertEquals(Start.service.url() + "videos/e1_360p.mp4", device.itemUri.toString());
        assertEquals("A Friend's Help", device.itemMetadata.getString("android.media.metadata.TITLE"));
        assertEquals(Start.service.url() + "images/e1_wsr_lg.jpg", device.itemMetadata.getString("android.media.metadata.ARTWORK_URI"));
        assertEquals(R.drawable.ic_action_pause, icon(play));
        assertEquals(95, seekBar.getMax());
        // No status comes while playing: the position moves by the once-a-second refresh.
        idleFor(2500);
        // Progress and label are whole seconds: 2.5 s of idling plus the small advances made by
        // the waits reach the third second.
        Start.waitFor(() -> seekBar.getProgress() == 3 && "0:03".equals(position.getText().toString()));

        play.performClick();
        // Pause and resume are each checked on both sides: the device's playback state and the
        // button's icon.
        Start.waitFor(() -> device.state == MediaItemStatus.PLAYBACK_STATE_PAUSED && icon(play) == R.drawable.ic_action_play);
        play.performClick();
        Start.waitFor(() -> device.state == MediaItemStatus.PLAYBACK_STATE_PLAYING && icon(play) == R.drawable.ic_action_pause);

        // Each wait moves the clock a little, so the skips are measured from where the bar stands.
        int at = seekBar.getProgress();
        // Forward and rewind each move 5 seconds from where the bar stands; the device position in
        // milliseconds must fall within that whole second.
        activity.findViewById(R.id.ibcForward).performClick();
        Start.waitFor(() -> seekBar.getProgress() == at + 5);
        assertTrue(device.position() >= (at + 5) * 1000 && device.position() < (at + 6) * 1000);
        activity.findViewById(R.id.ibcRewind).performClick();
        Start.waitFor(() -> seekBar.getProgress() == at);
        assertTrue(device.position() >= at * 1000 && device.position() < (at + 1) * 1000);

        // The seek bar's listener is fetched by reflection to simulate a drag: start tracking, set
        // 60, stop tracking, after which the device must sit within the 60th second.
        SeekBar.OnSeekBarChangeListener drag = ReflectionHelpers.getField(seekBar, "mOnSeekBarChangeListener");
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(60);
        drag.onStopTrackingTouch(seekBar);
        Start.waitFor(() -> device.position() >= 60000 && device.position() < 61000);

        // A volume key while an item is loaded goes to the device, whose stub volume is expected
        // to reach 11.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Start.waitFor(() -> device.volume == 11);

        // The device reaches the end: the player empties, and a skip it now refuses shows its error.
        idleFor(36000);
        // The 36 s idle from the 60 s seek runs past the 95 s duration, so the stub has already
        // dropped its item.
        assertNull(device.itemId);
        Start.waitFor(() -> "--:--".equals(duration.getText().toString()) && seekBar.getMax() == 0);
        activity.findViewById(R.id.ibcForward).performClick();
        Start.waitFor(() -> ShadowToast.showedToast("Unknown item: null"));

        // Leaving the player clears the item: the volume keys no longer reach the device.
        play.performClick();
        // Playing again loads a fresh item, so the back press that follows leaves the player while
        // an item is active.
        Start.waitFor(() -> device.itemId != null);
        activity.onBackPressed();
        idleFor(100);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idleFor(100);
        // The volume stays at 11, so the volume-down key was not sent to the device.
        assertEquals(11, device.volume);

        // Unselecting the route clears route, item and session: play reaches no device.
        MediaRouter.getInstance(activity).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        idleFor(100);
        // The device's item id is recorded after the unselect; playing the same video again must
        // leave it unchanged, which shows no load reached the device.
        String item = device.itemId;
        MediaAdapterTest.openVideo(activity, R.id.cardList, "A Friend's Help", 1);
        activity.findViewById(R.id.ibcPlay).performClick();
        idleFor(100);
        assertEquals(item, device.itemId);
    }

    /** A status update as the device sends it, through the app's receiver for that action. */
    private static void statusUpdate(MainActivity activity, String kind, Bundle status) {
        // The intent is restricted to the app's own package, and the 100 ms idle lets the
        // broadcast be delivered before the caller continues.
        activity.sendBroadcast(new Intent("com.google.android.gms.cast.samples.democastplayer.RECEIVE_" + kind + "_STATUS_UPDATE")
                .setPackage(activity.getPackageName()).putExtras(status));
        idleFor(100);
    }

    @Test
    public void statusForAnotherSessionIsIgnoredAndThePositionStopsAtTheEnd() throws Exception {
        MainActivity activity = (MainActivity) Start.launch().get();
        MediaAdapterTest.openVideo(activity, R.id.cardList, "A Friend's Help", 1);
        ChromecastProvider device = selectChromecast(activity);
        ImageButton play = activity.findViewById(R.id.ibcPlay);
        TextView position = activity.findViewById(R.id.stream_position);
        play.performClick();
        Start.waitFor(() -> device.itemId != null && icon(play) == R.drawable.ic_action_pause);

        // An ended session status carrying another sender's session id; the pause that follows
        // still reaching the device shows the status was ignored.
        Bundle ended = new Bundle();
        ended.putString(MediaControlIntent.EXTRA_SESSION_ID, "session-of-another-sender");
        ended.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS,
                new MediaSessionStatus.Builder(MediaSessionStatus.SESSION_STATE_ENDED).build().asBundle());
        statusUpdate(activity, "SESSION", ended);
        play.performClick();
        Start.waitFor(() -> device.state == MediaItemStatus.PLAYBACK_STATE_PAUSED);

        // The status says playing at 94 of 95 seconds; after 3 s of refreshes the position label
        // stops at 1:35 instead of running past the duration.
        Bundle nearTheEnd = new Bundle();
        nearTheEnd.putString(MediaControlIntent.EXTRA_ITEM_ID, device.itemId);
        nearTheEnd.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_PLAYING)
                .setContentPosition(94000).setContentDuration(95000).build().asBundle());
        statusUpdate(activity, "MEDIA", nearTheEnd);
        idleFor(3000);
        assertEquals("1:35", position.getText().toString());
    }

    @Test
    public void formatTimeShowsHoursOnlyWhenThereAreSome() {
        // 3725000 ms is 1 h 2 min 5 s; 65999 ms is cut down to 65 s, which shows as 1:05, rather
        // than being rounded up to 1:06.
        assertEquals("1:02:05", MainActivity.formatTime(3725000));
        assertEquals("1:05", MainActivity.formatTime(65999));
        assertEquals("0:00", MainActivity.formatTime(0));
    }
}
