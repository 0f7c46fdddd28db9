/*
 * Robolectric tests of MainActivity's start-up, its behaviour when the media server cannot be
 * reached, the language dialog and the settings screen. Most tests start through Start.launch and
 * read the drawer and card list through Start.texts. The unreachable-server test instead points
 * JWTV at a local port and clears the language list before building the activity itself. Static
 * state such as MainActivity.toolbar and JWTV's fields is read directly from the classes.
 */
package com.mirario.chromecastjwtv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.mikepenz.materialdrawer.R.id.material_drawer_name;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.mirario.chromecastjwtv.JWTV;
import com.mirario.chromecastjwtv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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
        // The package is added through the shadow package manager, so only the store exists and
        // the Play Services check fails.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        MainActivity activity = (MainActivity) Start.launch().get();
        Menu menu = MainActivity.toolbar.getMenu();
        assertTrue(MenuItemCompat.getActionProvider(menu.findItem(R.id.media_route_menu_item)) instanceof MediaRouteActionProvider);
        assertNotNull(menu.findItem(R.id.action_search));
        assertTrue(ShadowToast.showedToast("Google Play Services required for Chromecast playback"));

        // The first dialog shown is the loading dialog, which has already been dismissed by the
        // time launch returns.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Loading", shadowOf(loading).getMessage().toString());
        assertFalse(loading.isShowing());
        assertEquals("Latest Videos", activity.getSupportActionBar().getTitle());
        // The drawer names follow JWTV.categorys: Latest Videos first, then the subcategories.
        assertEquals(List.of("Latest Videos", "Children", "Movies", "Music"), Start.texts(activity.result.getSlider(), material_drawer_name));
        assertEquals(List.of("Coming Soon", "Mountain Morning", "A Friend's Help", "Songs of the Sea",
                "The Quiet Harbour", "Kindness Counts"), Start.texts(activity.findViewById(R.id.cardList), R.id.tvTitle));
        // The third card is the 95 second video, whose length is shown as 1m 35s.
        assertEquals("1m 35s", Start.texts(activity.findViewById(R.id.cardList), R.id.tvLength).get(2));
    }

    @Test
    public void withoutTheServiceTheUserIsTold() throws Exception {
        Start.host();
        // All addresses are rebuilt from the local port and the language list is emptied, so
        // nothing loaded by an earlier test can hide the failed requests.
        JWTV.setServerURL("http://127.0.0.1:1/");
        JWTV.languages.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.waitFor(() -> ShadowToast.showedToast("Internet not available"));
        // With no languages loaded, the language menu item shows a toast instead of a dialog.
        MainActivity.toolbar.getMenu().performIdentifierAction(R.id.action_language, 0);
        assertTrue(ShadowToast.showedToast("Languages currently unavailable"));
    }

    @Test
    public void languageChoiceReloadsDrawerAndList() throws Exception {
        MainActivity activity = (MainActivity) Start.launch().get();
        MainActivity.toolbar.getMenu().performIdentifierAction(R.id.action_language, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // English is preselected at index 0; clicking row 1 and confirming picks español.
        assertEquals(List.of("English", "español"), dialog.getItems());
        assertEquals(0, dialog.getSelectedIndex());

        // The dialog's rows are laid out asynchronously, so the test waits for row 1's holder
        // before clicking it.
        Start.waitFor(() -> dialog.getRecyclerView().findViewHolderForAdapterPosition(1) != null);
        dialog.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Start.waitFor(() -> "Videos recientes".equals(activity.getSupportActionBar().getTitle()));
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // The choice is stored both as its index in the list and as the language code, S here.
        assertEquals(1, settings.getInt("language_select", 0));
        assertEquals("S", settings.getString("language_string", null));
        // The drawer may refresh after the title does, so its Spanish names are waited for before
        // the full order is compared.
        Start.waitFor(() -> Start.texts(activity.result.getSlider(), material_drawer_name).contains("Niños"));
        assertEquals(List.of("Videos recientes", "Niños", "Películas", "Música"), Start.texts(activity.result.getSlider(), material_drawer_name));
        Start.waitFor(() -> Start.texts(activity.findViewById(R.id.cardList), R.id.tvTitle).contains("Próximamente"));
    }

    @Test
    public void settingsFromTheMenuReachTheActivity() throws Exception {
        MainActivity activity = (MainActivity) Start.launch().get();
        // With no preference set, the activity reports the default media receiver id.
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, activity.getReceiverApplicationId());
        MainActivity.toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            keys.add(screen.getPreference(i).getKey());
        // Keys are collected in the order the settings screen lists them.
        assertEquals(List.of("relaunch_app_pref", "stop_app_pref", "receiver_application_id_pref",
                "play_auto_select", "auto_select_list", "play_when_no_chromecast"), keys);

        ((EditTextPreference) screen.findPreference("receiver_application_id_pref")).setText("4F8B3483");
        ((CheckBoxPreference) screen.findPreference("stop_app_pref")).setChecked(true);
        // Values set through the Preference objects are read back through the activity's getters;
        // relaunch is never set in this test and reads false.
        assertEquals("4F8B3483", activity.getReceiverApplicationId());
        assertTrue(activity.getStopAppWhenEndingSession());
        assertFalse(activity.getRelaunchApp());
    }
}
