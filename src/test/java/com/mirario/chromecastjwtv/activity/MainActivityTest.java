package com.mirario.chromecastjwtv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.Menu;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.mirario.chromecastjwtv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsToolbarMenuAndLatestList() throws Exception {
        // A phone with the Play Store but without Play Services: the app warns and goes on.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        MainActivity activity = (MainActivity) Start.launch().get();
        Menu menu = MainActivity.toolbar.getMenu();
        assertTrue(MenuItemCompat.getActionProvider(menu.findItem(R.id.media_route_menu_item)) instanceof MediaRouteActionProvider);
        assertNotNull(menu.findItem(R.id.action_search));
        assertTrue(ShadowToast.showedToast("Google Play Services required for Chromecast playback"));
    }

    @Test
    public void settingsFromTheMenuReachTheActivity() throws Exception {
        MainActivity activity = (MainActivity) Start.launch().get();
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, activity.getReceiverApplicationId());
        MainActivity.toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            keys.add(screen.getPreference(i).getKey());
        assertEquals(List.of("relaunch_app_pref", "stop_app_pref", "receiver_application_id_pref",
                "play_auto_select", "auto_select_list", "play_when_no_chromecast"), keys);

        ((EditTextPreference) screen.findPreference("receiver_application_id_pref")).setText("4F8B3483");
        ((CheckBoxPreference) screen.findPreference("stop_app_pref")).setChecked(true);
        assertEquals("4F8B3483", activity.getReceiverApplicationId());
        assertTrue(activity.getStopAppWhenEndingSession());
        assertFalse(activity.getRelaunchApp());
    }
}
