/*
 * Loads a language list from a web service, then a latest-videos category and the video-on-demand
 * subcategories for the stored language, and builds a navigation drawer whose items swap
 * MainFragment pages into the container. It also drives playback on a Cast route through
 * MediaRouter control intents. Selecting a route starts a session. Play, pause, seek and stop
 * arrive as broadcasts from other components and become control requests. Status comes back as
 * result bundles or PendingIntent broadcasts and updates the session id, item id, player state and
 * stream position. State and position are sent out as broadcasts, and a one-second handler timer
 * extrapolates the position between status reports.
 */
package com.mirario.chromecastjwtv.activity;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.images.WebImage;
import com.mirario.chromecastjwtv.JWTV;
import com.mirario.chromecastjwtv.R;
import com.mirario.chromecastjwtv.constants.AppConstants;
import com.mirario.chromecastjwtv.fragment.MainFragment;
import com.mirario.chromecastjwtv.fragment.SearchFragment;
import com.mirario.chromecastjwtv.listeners.Utf8JsonRequest;
import com.mirario.chromecastjwtv.objects.Category;
import com.mirario.chromecastjwtv.objects.Language;
import com.mirario.chromecastjwtv.objects.Media;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Activity that handles the media route button, and allows the user to select
 * media and control a receiver application.
 * <p>
 * Requests are sent to the receiver via Intents. The active route is obtained
 * from the MediaRouter.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static ArrayList<Media> media = null;
    /**
     * Static, so it is the queue reachable as MainActivity.queue. onCreate replaces the default
     * Volley queue with a disk-cached one, and onDestroy stops it.
     */
    public static RequestQueue queue;
    /**
     * selectMedia and the play/pause receiver read selectedMedia.files.get(selectedFileID), so
     * selectedFileID must be a valid index into that list whenever either runs.
     */
    public static Media selectedMedia;
    public static int selectedFileID;
    /**
     * Created and shown by loadLanguages. closeProgressDialog dismisses it and resets it to null.
     */
    public static ProgressDialog mProgressDialog;
    public static Toolbar toolbar;
    /**
     * The drawer built when the category list arrives. It is null until then and is rebuilt on
     * each language change.
     */
    Drawer result;
    /**
     * Index of the drawer page shown. It is saved as "pageNumber" across recreation and
     * re-selected after the categories load.
     */
    int selectedPosition = 0;
    private static final String TAG = "ChromecastForJWTV";
    // Actions
    private static final String ACTION_RECEIVE_SESSION_STATUS_UPDATE = "com.google.android.gms.cast.samples.democastplayer.RECEIVE_SESSION_STATUS_UPDATE";
    private static final String ACTION_RECEIVE_MEDIA_STATUS_UPDATE = "com.google.android.gms.cast.samples.democastplayer.RECEIVE_MEDIA_STATUS_UPDATE";

	/*
     * Player state of receiver device
	 */
    public static final int PLAYER_STATE_NONE = 0;
    public static final int PLAYER_STATE_PLAYING = 1;
    public static final int PLAYER_STATE_PAUSED = 2;
    public static final int PLAYER_STATE_BUFFERING = 3;


    /**
     * Volume scale and the volume change applied per volume key press.
     */
    protected static final double MAX_VOLUME_LEVEL = 20.0;
    protected static final double VOLUME_INCREMENT = 0.05;

    // Tag of the media selection dialog fragment
    private static final String MEDIA_SELECTION_DIALOG_TAG = "media_selection";
    // amount added to the position when skipping forward or back, 5 seconds in milliseconds
    private static final int SKIP_INCREMENT = (int) TimeUnit.SECONDS.toMillis(5);

	/*
     * UI variables
	 */
    private MediaRouteSelector mMediaRouteSelector;
    /**
     * Interval of the timer that refreshes the playback position.
     */
    private static final int REFRESH_INTERVAL_MS = (int) TimeUnit.SECONDS.toMillis(1);

    /*
     * MRP runtime control APIs
     */
    private PendingIntent mSessionStatusUpdateIntent;
    /**
     * Set from the START_SESSION result. It is cleared when the session ends, is invalidated, is
     * ended by endSession, or the route is unselected. Most control intents carry it.
     */
    private String mSessionId;
    /**
     * Passed with PLAY and SYNC_STATUS so that item status updates are broadcast to
     * mMediaStatusBroadcastReceiver.
     */
    private PendingIntent mMediaStatusUpdateIntent;
    /**
     * Set only from a PAUSED, BUFFERING or PLAYING status report, and null otherwise. Play, pause,
     * stop, seek and volume requests are dropped while it is null.
     */
    private String mCurrentItemId;
    private long mStreamDuration;
    /**
     * Timestamp of the last status report, compared with SystemClock.elapsedRealtime in
     * onRefreshEvent. Zero means there is no report to extrapolate from.
     */
    private long mStreamPositionTimestamp;
    private long mLastKnownStreamPosition;
	/*
	 * Helper variables and flags
	 */
    // the stream position interpolation
    private boolean mStreamAdvancing;
    /**
     * Changed through setPlayerState so that each change is also broadcast.
     */
    private int mPlayerState;
    /**
     * Created in onCreate. It runs the refresh runnable, and onPause removes all its pending
     * callbacks.
     */
    protected Handler mHandler;

    /**
     * Toggled by MyMediaRouterCallback. The play/pause receiver uses it to choose between an
     * external player and the route.
     */
    private boolean mRouteSelected;
    /**
     * Set by the start-tracking broadcast and cleared by the stop-tracking broadcast. While true,
     * onRefreshEvent sends no positions, and each position broadcast carries the flag.
     */
    private boolean mIsUserSeeking;
    private MediaRouter mMediaRouter;

    /**
     * Registered with an active scan in onStart and removed in onStop.
     */
    private MediaRouter.Callback mMediaRouterCallback;
    /**
     * Null when no route is selected. sendIntentToRoute then drops every request.
     */
    private MediaRouter.RouteInfo mCurrentRoute;
    /**
     * Lets onRouteSelected recognise that the same route was selected again.
     */
    private String mLastRouteId;

    // MediaRouter Result Handler
    private interface ResultBundleHandler {
        void handleResult(Bundle result);
    }

    /**
     * Both status receivers are registered as not exported in onResume and unregistered in
     * onPause, so status arrives only while the activity is resumed.
     */
    private BroadcastReceiver mSessionStatusBroadcastReceiver;
    private IntentFilter mSessionStatusBroadcastIntentFilter;

    private BroadcastReceiver mMediaStatusBroadcastReceiver;
    private IntentFilter mMediaStatusBroadcastIntentFilter;

    //Remote Control Client (for lock screen controls)
    private RemoteControlClient mRemoteControlClient;

    /**
     * Refreshes the position and then re-posts itself, giving a loop that lasts until the
     * handler's callbacks are removed.
     */
    private Runnable mRefreshRunnable;

    //SharedPreferences
    private boolean mRelaunchApp;
    private boolean mStopAppWhenEndingSession;
    private String mReceiverApplicationId;

    /**
     * Shared by all media requests. It treats the result as a media status and refreshes button
     * state.
     */
    private ResultBundleHandler mMediaResultHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paper must be initialised before the network callbacks call Paper.put.
        Paper.init(this);
        setContentView(R.layout.activity_main);
        //Add Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Instantiate the cache
        Cache cache = new DiskBasedCache(getCacheDir(), AppConstants.diskCacheSize);
        queue = Volley.newRequestQueue(this);
        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());

        // Instantiate the RequestQueue with the disk cache and network. The queue made above is
        // already started, so it is stopped before it is replaced.
        queue.stop();
        queue = new RequestQueue(cache, network);
        // Start the queue
        queue.start();

        // The check only warns, and the activity continues.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this) == ConnectionResult.SERVICE_MISSING) {
            Toast.makeText(this, "Google Play Services required for Chromecast playback",
                    Toast.LENGTH_LONG).show();
        }

        // initialize the Handler
        mHandler = new Handler();

        // Configure Cast device discovery
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        mMediaRouteSelector = buildMediaRouteSelector();
        mMediaRouterCallback = new MyMediaRouterCallback();
        // listen for preference changes

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Unregistered in onDestroy. Until then, each preference change is mirrored by
        // onSharedPreferenceChanged.
        settings.registerOnSharedPreferenceChangeListener(this);
        // Defaults are false, false and null. A null receiver id makes getReceiverApplicationId
        // return the default media receiver.
        mRelaunchApp = settings.getBoolean("relaunch_app_pref", false);
        mStopAppWhenEndingSession =
                settings.getBoolean("stop_app_pref", false);
        mReceiverApplicationId = settings.getString(
                "receiver_application_id_pref",
                null);

        // Broadcasts the NONE state once at start, so listeners begin from a known state.
        setPlayerState(PLAYER_STATE_NONE);

        // initialize the playback controls
        setUpControls();

        // The first run happens one interval after startRefreshTimer. Each run schedules the next
        // until onPause clears the handler.
        mRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                onRefreshEvent();
                startRefreshTimer();
            }
        };

        //Intents to handle broadcasts from the MRP instance
        mSessionStatusBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Got a session status broadcast intent from the MRP: " + intent);
                // The extras of the broadcast are the status bundle the route attached to the
                // PendingIntent.
                processSessionStatusBundle(intent.getExtras());
            }
        };
        mSessionStatusBroadcastIntentFilter = new IntentFilter(ACTION_RECEIVE_SESSION_STATUS_UPDATE);
        // construct a PendingIntent to have SESSION_STATUS_UPDATE events sent by the MRP
        Intent sessionStatusIntent = new Intent(ACTION_RECEIVE_SESSION_STATUS_UPDATE);
        // When the activity was not started for a result, getCallingActivity is null and the
        // intent keeps only its action.
        sessionStatusIntent.setComponent(getCallingActivity());
        // Both PendingIntents use request code 0. They stay distinct because their actions differ,
        // and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        mSessionStatusUpdateIntent =
                PendingIntent.getBroadcast(this, 0, sessionStatusIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        mMediaStatusBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Got a media status broadcast intent from the MRP: " + intent);
                processMediaStatusBundle(intent.getExtras());
            }
        };
        mMediaStatusBroadcastIntentFilter = new IntentFilter(ACTION_RECEIVE_MEDIA_STATUS_UPDATE);
        // construct a pendingintent for the broadcast that will come from the MRP on status
        // updates
        Intent mediaStatusIntent = new Intent(ACTION_RECEIVE_MEDIA_STATUS_UPDATE);
        mediaStatusIntent.setComponent(getCallingActivity());
        mMediaStatusUpdateIntent =
                PendingIntent.getBroadcast(this, 0, mediaStatusIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Results of play, seek, pause, resume, stop and sync requests go through here, so a
        // result that carries item status updates state as a broadcast would.
        mMediaResultHandler = new ResultBundleHandler() {
            @Override
            public void handleResult(Bundle result) {
                processMediaStatusBundle(result);
                updateButtonStates();
            }
        };

        // Starts the load chain: languages, then the latest-videos category, then the
        // video-on-demand subcategories and the drawer.
        loadLanguages();
    }

    /**
     * Shows the MainFragment for a drawer position without adding to the back stack.
     * commitAllowingStateLoss lets this run after state is saved, and an IllegalStateException is
     * only logged.
     */
    public void onNavigationDrawerItemSelected(int position) {
        // Update the fragment by replacing fragments
        selectedPosition = position;
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MainFragment.newInstance(selectedPosition))
                    .commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The media route menu item provides the Cast button. Giving it the selector limits
        // discovery to routes that match the control category.
        MediaRouteActionProvider mediaRouteActionProvider =
                (MediaRouteActionProvider) MenuItemCompat.getActionProvider(
                        menu.findItem(R.id.media_route_menu_item));
        // Set the MediaRouteActionProvider selector for device discovery.
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);

        return true;
    }

    /**
     * Each handled case falls through to the superclass call, which returns that method's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Launch settings activity.
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.action_language:
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                // The language list is empty until the loadLanguages response has been parsed, so
                // the dialog is offered only after that.
                if (JWTV.languages.size() != 0) {
                    CharSequence items[] = new CharSequence[JWTV.languages.size()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = JWTV.languages.get(i).vernacular;
                    }
                    // "E" is the code used when no language has been chosen yet.
                    String language = settings.getString("language_string", "E");
                    try {
                        new MaterialDialog.Builder(MainActivity.this)
                                .title(R.string.action_language)
                                .items(items)
                                .itemsCallbackSingleChoice(Language.findLanguageLocationInList(JWTV.languages, language), new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                        // Both the index and the code are stored.
                                        // loadNavDrawerLanguage builds its URLs from the code
                                        // alone.
                                        settings.edit().putInt("language_select", which).apply();
                                        settings.edit().putString("language_string", JWTV.languages.get(which).code).apply();
                                        loadNavDrawerLanguage();
                                        return true;
                                    }
                                }).positiveText(R.string.ok).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, "Languages currently unavailable", Toast.LENGTH_LONG).show();
                }
                break;
            // Added to the back stack as "search", so Back returns to the previous page.
            case R.id.action_search:
                //Launch search
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, SearchFragment.newInstance())
                        .addToBackStack("search")
                        .commitAllowingStateLoss();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends two chained requests. The LatestVideos response resets the category list to that one
     * category and only then sends the VideoOnDemand request. The VideoOnDemand response appends
     * its subcategories, shows the selected page, builds the drawer and stores the list. This
     * order keeps LatestVideos at index 0.
     */
    private void loadNavDrawerLanguage() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String language = settings.getString("language_string", "E");
        // Example: with code "E" this is JWTV.baseURL + "E/VideoOnDemand?detailed=1".
        String url = JWTV.baseURL + language + "/VideoOnDemand?detailed=1";
        Response.Listener listener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    // Expects a "category" object with a "subcategories" array of objects holding
                    // "key" and "name". A missing field throws JSONException, which is logged, and
                    // then neither the page nor the drawer is updated.
                    JSONObject category = ((JSONObject) response).getJSONObject("category");
                    JSONArray jarray = category.getJSONArray("subcategories");
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject object = jarray.getJSONObject(i);
                        Category c = new Category();
                        c.Key = object.getString("key");
                        c.Name = object.getString("name");
                        JWTV.categorys.add(c);
                    }
                    // The page is replaced before the drawer exists and goes on the back stack
                    // under "VOD" plus the position.
                    try {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, MainFragment.newInstance(selectedPosition))
                                .addToBackStack("VOD" + selectedPosition)
                                .commitAllowingStateLoss();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    // Each item's identifier equals its index in JWTV.categorys, which is the
                    // position passed on to MainFragment.
                    PrimaryDrawerItem drawerItems[] = new PrimaryDrawerItem[JWTV.categorys.size()];
                    for (int i = 0; i < drawerItems.length; i++) {
                        drawerItems[i] = new PrimaryDrawerItem().withName(JWTV.categorys.get(i).Name).withIdentifier(i);
                    }
                    result = new DrawerBuilder()
                            .withActivity(MainActivity.this)
                            .withToolbar(toolbar)
                            .withDrawerWidthDp(240)
                            .addDrawerItems(drawerItems)
                            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                @Override
                                public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                    onNavigationDrawerItemSelected(position);
                                    // Returning false leaves the drawer's own click handling in
                                    // place.
                                    return false;
                                }
                            })
                            .build();
                    // drawerItems always has at least one entry here, the LatestVideos category
                    // added before the second request was sent. Selecting fires the click
                    // listener, so the selected page (kept across rotation) is selected again,
                    // clamped into the list as MainFragment clamps its section number.
                    result.setSelection(drawerItems[Math.min(selectedPosition, drawerItems.length - 1)]);
                    // The category list is stored under "categoryList" only after the drawer is
                    // built.
                    Paper.put("categoryList", JWTV.categorys);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Example: with code "E" this is JWTV.baseURL + "E/LatestVideos?detailed=1".
        String urlRecentVideos = JWTV.baseURL + language + "/LatestVideos?detailed=1";
        Response.Listener recentVideosListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    // Clearing here keeps repeated language changes from piling up categories. If
                    // this request fails, the previous list stays.
                    JWTV.categorys.clear();
                    JSONObject object = ((JSONObject) response).getJSONObject("category");
                    Category c = new Category();
                    c.Key = object.getString("key");
                    c.Name = object.getString("name");
                    JWTV.categorys.add(c);
                    // Captures the VideoOnDemand url and listener, so the second request is sent
                    // only after the first one succeeds.
                    Utf8JsonRequest request = new Utf8JsonRequest(Request.Method.GET, url, null, listener, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError e) {
                            Toast.makeText(MainActivity.this, "Internet not available", Toast.LENGTH_LONG).show();
                            Log.e(TAG, e.toString());
                        }
                    });
                    // Goes through the same disk-cached queue as the first request.
                    queue.add(request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Utf8JsonRequest request = new Utf8JsonRequest(Request.Method.GET, urlRecentVideos, null, recentVideosListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError e) {
                Toast.makeText(MainActivity.this, "Internet not available", Toast.LENGTH_LONG).show();
                Log.e(TAG, e.toString());
            }
        });
        queue.add(request);


    }


    /**
     * Shows a "Loading" dialog and fetches the language list from JWTV.langURL. On success it
     * refills JWTV.languages, loads the drawer for the stored language and stores the list under
     * "languageList".
     */
    private void loadLanguages() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading");

        if (mProgressDialog != null) {
            mProgressDialog.show();
        }

        String url = JWTV.langURL;
        Response.Listener listener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    // Cleared first, so a repeated load replaces the list instead of appending to
                    // it.
                    JWTV.languages.clear();
                    // Each entry needs all seven fields. A missing one throws, and the entries
                    // parsed before it stay in the list while the drawer load is skipped.
                    JSONArray jarray = ((JSONObject) response).getJSONArray("languages");
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject object = jarray.getJSONObject(i);
                        Language t = new Language();
                        t.isLangPair = object.getBoolean("isLangPair");
                        t.isSignLanguage = object.getBoolean("isSignLanguage");
                        t.locale = object.getString("locale");
                        t.isRTL = object.getBoolean("isRTL");
                        t.name = object.getString("name");
                        t.code = object.getString("code");
                        t.vernacular = object.getString("vernacular");
                        JWTV.languages.add(t);
                    }
                    // The drawer request is sent only after the languages are parsed, and before
                    // the list is written to storage.
                    loadNavDrawerLanguage();
                    Paper.put("languageList", JWTV.languages);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Utf8JsonRequest request = new Utf8JsonRequest(Request.Method.GET, url, null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError e) {
                Toast.makeText(MainActivity.this, "Internet not available", Toast.LENGTH_LONG).show();
                Log.e(TAG, e.toString());
            }
        });
        queue.add(request);
    }

    /**
     * Dismisses only a dialog that is showing. The finally block nulls the field even if dismiss
     * throws, so later calls do nothing.
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mProgressDialog = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onRestoreInstanceState and used by loadNavDrawerLanguage to re-select the
        // same page.
        outState.putInt("pageNumber", selectedPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selectedPosition = savedInstanceState.getInt("pageNumber");
    }

    /**
     * Builds a movie MediaInfo for the selected file: title, large image when present, the
     * progressive download URL as content id, the MP4 content type and a buffered stream type. It
     * then hands this to onPlayMedia. Does nothing while selectedMedia is null.
     */
    protected void selectMedia() {
        if (selectedMedia != null) {
            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            movieMetadata.putString(MediaMetadata.KEY_TITLE, selectedMedia.title);
            if (selectedMedia.images.wsr_lg != null)
                movieMetadata.addImage(new WebImage(Uri.parse(selectedMedia.images.wsr_lg)));
            onPlayMedia(new MediaInfo.Builder(selectedMedia.files.get(selectedFileID).progressiveDownloadURL)
                    .setContentType(getString(R.string.content_type_mp4))
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(movieMetadata)
                    .build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The active scan runs only between onStart and onStop, the time the router callback is
        // registered.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    @Override
    protected void onStop() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Sends a stop request when an item is loaded, before the listener and queue are torn
        // down.
        onStopClicked();
        // unregister the preference change listener
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        settings.unregisterOnSharedPreferenceChangeListener(this);
        // The queue's dispatcher threads end with the activity; onCreate starts a new queue.
        queue.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // A media selection dialog is dismissed so it does not outlive the pause.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(
                MEDIA_SELECTION_DIALOG_TAG);
        if (dialog != null) {
            ((DialogFragment) dialog).dismiss();
        }
        // we need to stop the timers as well as the handler updates
        try {
            // Passing null removes every pending callback and message, including the refresh
            // runnable.
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cancelRefreshTimer();
        try {
            // Pairs with the eight registrations in onResume.
            unregisterReceiver(mSessionStatusBroadcastReceiver);
            unregisterReceiver(mMediaStatusBroadcastReceiver);
            unregisterReceiver(ibcForwardReceiver);
            unregisterReceiver(ibcRewindReceiver);
            unregisterReceiver(mPlayPauseButtonReceiver);
            unregisterReceiver(mSeekBaronStopTrackingTouchReceiver);
            unregisterReceiver(mSeekBaronStartTrackingTouchReceiver);
            unregisterReceiver(stopPlaybackReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // we need to restart the timers as well as the refresh mechanism
        startRefreshTimer();
        updateButtonStates();
        // Not exported, so these receivers get only this app's broadcasts.
        ContextCompat.registerReceiver(this, mSessionStatusBroadcastReceiver, mSessionStatusBroadcastIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mMediaStatusBroadcastReceiver, mMediaStatusBroadcastIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Does nothing without a session. With one, it asks the route for the session's state
        // again after the pause.
        requestSessionStatus();
        // register the receivers for the playback control broadcasts
        ContextCompat.registerReceiver(this, ibcForwardReceiver, new IntentFilter(".ibcForwardListener"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, ibcRewindReceiver, new IntentFilter(".ibcRewindListener"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mPlayPauseButtonReceiver, new IntentFilter(".mPlayPauseButtonListener"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mSeekBaronStopTrackingTouchReceiver, new IntentFilter(".mSeekBaronStopTrackingTouchListener"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mSeekBaronStartTrackingTouchReceiver, new IntentFilter(".mSeekBaronStartTrackingTouchListener"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, stopPlaybackReceiver, new IntentFilter(".stopPlaybackBroadcast"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handled volume key events
        switch (keyCode) {
            // Both volume keys are consumed even with no route or item, so the device's own volume
            // does not change while this activity has focus.
            case KeyEvent.KEYCODE_VOLUME_UP:
                onVolumeChange(VOLUME_INCREMENT);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                onVolumeChange(-VOLUME_INCREMENT);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Requires both a loaded item and a route. Example: 0.05 × 20 = 1.0, cast to 1, or -1 for
     * volume down.
     */
    protected void onVolumeChange(double volumeIncrement) {
        // scale the increment and apply it to the current route
        if (mCurrentItemId != null && mCurrentRoute != null) {
            int delta = (int) (volumeIncrement * MAX_VOLUME_LEVEL);
            mCurrentRoute.requestUpdateVolume(delta);
        }
    }

    private BroadcastReceiver ibcForwardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "progress" extra is the seek bar's position, an int of whole seconds, with 0
            // when it is missing.
            int progress = intent.getIntExtra("progress", 0);
            // Example: progress 42 gives 47,000 ms. The position is broadcast first, with duration
            // -1, so listeners move at once, and then the seek request is sent.
            refreshPlaybackPosition(TimeUnit.SECONDS.toMillis(progress) + SKIP_INCREMENT, -1);
            Intent seekIntent = new Intent(MediaControlIntent.ACTION_SEEK);
            seekIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            seekIntent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, mCurrentItemId);
            seekIntent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION,
                    TimeUnit.SECONDS.toMillis(progress) + SKIP_INCREMENT);
            seekIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
            // The result goes to mMediaResultHandler, which treats it as a media status.
            sendIntentToRoute(seekIntent, mMediaResultHandler);
        }
    };

    private BroadcastReceiver ibcRewindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: progress 42 gives 37,000 ms, sent both as the broadcast position and as the
            // seek target.
            int progress = intent.getIntExtra("progress", 0);
            refreshPlaybackPosition(TimeUnit.SECONDS.toMillis(progress) - SKIP_INCREMENT, -1);
            Intent seekIntent = new Intent(MediaControlIntent.ACTION_SEEK);
            seekIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            seekIntent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, mCurrentItemId);
            seekIntent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION,
                    TimeUnit.SECONDS.toMillis(progress) - SKIP_INCREMENT);
            seekIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
            sendIntentToRoute(seekIntent, mMediaResultHandler);
        }
    };

    private BroadcastReceiver mPlayPauseButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // With the preference on and no route selected, the file's URL opens in any installed
            // app that handles "video/mp4", and the route is not used.
            if (settings.getBoolean("play_when_no_chromecast", false) && !mRouteSelected) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(MainActivity.selectedMedia.files.get(MainActivity.selectedFileID).progressiveDownloadURL), "video/mp4");
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "No video player found", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no player state, selectMedia first sends a PLAY request for the selected
                // file.
                if (mPlayerState == PLAYER_STATE_NONE) selectMedia();
                // PAUSED sends a resume. Any other state, including PLAYING, BUFFERING and NONE,
                // sends a pause, which onPauseClicked drops while no item id is known.
                if (mPlayerState == PLAYER_STATE_PAUSED) {
                    onPlayClicked();
                } else {
                    onPauseClicked();
                }
            }
        }
    };

    private BroadcastReceiver mSeekBaronStopTrackingTouchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 0);
            // Cleared before onSeekBarMoved, so its position broadcast carries false.
            mIsUserSeeking = false;
            // Example: progress 90 seeks to 90,000 ms.
            onSeekBarMoved(TimeUnit.SECONDS.toMillis(progress));
        }
    };

    private BroadcastReceiver mSeekBaronStartTrackingTouchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mIsUserSeeking = true;
        }
    };

    private BroadcastReceiver stopPlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets the local item, state and position. It sends nothing to the route.
            clearCurrentMediaItem();
        }
    };

    /**
     * Turns a MediaInfo into an ACTION_PLAY request carrying the content URI and type, the session
     * id and the media status PendingIntent. Title, artist or studio, and first image are copied
     * into the item metadata bundle. Returns at once for a null MediaInfo.
     */
    protected void onPlayMedia(MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return;
        }
        MediaMetadata metadata = mediaInfo.getMetadata();
        Log.d(TAG, "Casting " + metadata.getString(MediaMetadata.KEY_TITLE) + " ("
                + mediaInfo.getContentType() + ")");
        Intent playIntent = new Intent(MediaControlIntent.ACTION_PLAY);
        playIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        playIntent.setDataAndType(Uri.parse(mediaInfo.getContentId()), mediaInfo.getContentType());
        playIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        // Status updates for the new item come back through mMediaStatusBroadcastReceiver, and the
        // item id is learned from those reports or from the PLAY result.
        playIntent.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER,
                mMediaStatusUpdateIntent);

        // copy the cast metadata into the MRP item metadata bundle
        Bundle itemMetadata = new Bundle();
        String title = metadata.getString(MediaMetadata.KEY_TITLE);
        if (!TextUtils.isEmpty(title)) {
            itemMetadata.putString("android.media.metadata.TITLE", title);
        }
        List<WebImage> images = metadata.getImages();
        String artist = metadata.getString(MediaMetadata.KEY_ARTIST);
        // Studio is used only when no artist is set. From selectMedia neither is set, so only the
        // title and artwork keys are filled.
        if (artist == null) {
            artist = metadata.getString(MediaMetadata.KEY_STUDIO);
        }
        if (!TextUtils.isEmpty(artist)) {
            itemMetadata.putString("android.media.metadata.ARTIST", artist);
        }
        // Only the first image is sent. For selectMedia that is the large image when it exists.
        if (images != null && !images.isEmpty()) {
            Uri imageUrl = images.get(0).getUrl();
            if (imageUrl != null) {
                itemMetadata.putString("android.media.metadata.ARTWORK_URI", imageUrl.toString());
            }
        }
        playIntent.putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, itemMetadata);
        sendIntentToRoute(playIntent, mMediaResultHandler);
    }

    /**
     * Takes a position in milliseconds. Returns without broadcasting or seeking while no item is
     * loaded.
     */
    protected void onSeekBarMoved(long position) {
        if (mCurrentItemId == null)
            return;
        refreshPlaybackPosition(position, -1);
        Intent seekIntent = new Intent(MediaControlIntent.ACTION_SEEK);
        seekIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        seekIntent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, mCurrentItemId);
        seekIntent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, position);
        seekIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        sendIntentToRoute(seekIntent, mMediaResultHandler);
    }

    protected void onStartSessionClicked() {
        startSession();
    }

    protected void onEndSessionClicked() {
        endSession();
    }

    /**
     * Carries only the session id, not an item id. The guard keeps it from being sent before any
     * item is known.
     */
    protected void onPlayClicked() {
        if (mCurrentItemId == null)
            return;
        Intent playIntent = new Intent(MediaControlIntent.ACTION_RESUME);
        playIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        playIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        sendIntentToRoute(playIntent, mMediaResultHandler);
    }

    protected void onPauseClicked() {
        if (mCurrentItemId == null)
            return;
        Intent pauseIntent = new Intent(MediaControlIntent.ACTION_PAUSE);
        pauseIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        pauseIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        sendIntentToRoute(pauseIntent, mMediaResultHandler);
    }

    /**
     * Also called from onDestroy, and dropped there when no item is loaded.
     */
    protected void onStopClicked() {
        if (mCurrentItemId == null)
            return;
        Intent stopIntent = new Intent(MediaControlIntent.ACTION_STOP);
        stopIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        stopIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        sendIntentToRoute(stopIntent, mMediaResultHandler);
    }

    /*
     * MRP runtime control intent and results handling
     */
    private void startSession() {
        Intent startSessionIntent = new Intent(MediaControlIntent.ACTION_START_SESSION);
        startSessionIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        startSessionIntent.putExtra(MediaControlIntent.EXTRA_SESSION_STATUS_UPDATE_RECEIVER,
                mSessionStatusUpdateIntent);
        startSessionIntent.putExtra(CastMediaControlIntent.EXTRA_CAST_APPLICATION_ID,
                getReceiverApplicationId());
        startSessionIntent.putExtra(
                CastMediaControlIntent.EXTRA_CAST_RELAUNCH_APPLICATION,
                getRelaunchApp());
        startSessionIntent.putExtra(
                CastMediaControlIntent.EXTRA_DEBUG_LOGGING_ENABLED,
                true);
        if (getStopAppWhenEndingSession()) {
            startSessionIntent.putExtra(
                    CastMediaControlIntent.EXTRA_CAST_STOP_APPLICATION_WHEN_SESSION_ENDS,
                    true);
        }
        sendIntentToRoute(startSessionIntent, new ResultBundleHandler() {
            @Override
            public void handleResult(Bundle result) {
                mSessionId = result.getString(MediaControlIntent.EXTRA_SESSION_ID);
                Log.d(TAG, "Got a session ID of: " + mSessionId);
            }
        });
    }

    /**
     * Called when a session turns active. It asks the route to report the current item's status,
     * both as the result, through mMediaResultHandler, and to the media PendingIntent.
     */
    private void syncStatus() {
        Log.d(TAG, "Invoking SYNC_STATUS request");
        Intent syncIntent = new Intent(CastMediaControlIntent.ACTION_SYNC_STATUS);
        syncIntent.addCategory(CastMediaControlIntent.categoryForRemotePlayback());
        syncIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        syncIntent.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER,
                mMediaStatusUpdateIntent);
        sendIntentToRoute(syncIntent, mMediaResultHandler);
    }

    /**
     * A null handler means the result bundle of this request is not processed.
     */
    private void requestSessionStatus() {
        if (mSessionId == null) {
            return;
        }
        Intent getStatusIntent =
                new Intent(MediaControlIntent.ACTION_GET_SESSION_STATUS);
        getStatusIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        getStatusIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        sendIntentToRoute(getStatusIntent, null);
    }

    /**
     * mSessionId is nulled right after sending, before any result. From then on, session
     * broadcasts for the old id are ignored, and the result handler clears the item.
     */
    private void endSession() {
        if (mSessionId == null) {
            return;
        }
        Intent endSessionIntent = new Intent(MediaControlIntent.ACTION_END_SESSION);
        endSessionIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        endSessionIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        sendIntentToRoute(endSessionIntent, new ResultBundleHandler() {
            @Override
            public void handleResult(Bundle result) {
                MediaSessionStatus status = MediaSessionStatus
                        .fromBundle(result
                                .getBundle(MediaControlIntent.EXTRA_SESSION_STATUS));
                Log.d(TAG, "session state after ending session: "
                        + status.getSessionState());
                clearCurrentMediaItem();
            }
        });
        mSessionId = null;
    }

    /**
     * Sends only when a route is selected and supports the request. Otherwise the request is
     * logged and dropped, and the handler is never called. A successful result reaches the handler
     * only when its bundle is non-null. Errors show the route's message, or a fallback string, as
     * a toast.
     */
    private void sendIntentToRoute(final Intent intent, final ResultBundleHandler resultHandler) {
        String sessionId = intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
        Log.d(TAG, "sending intent to route: " + intent + ", session: " + sessionId);
        if (mCurrentRoute != null && mCurrentRoute.supportsControlRequest(intent)) {
            mCurrentRoute.sendControlRequest(intent,
                    new MediaRouter.ControlRequestCallback() {

                        @Override
                        public void onResult(Bundle bundle) {
                            Log.d(TAG, "got onResult for "
                                    + intent.getAction() + " with bundle " + bundle);
                            if (bundle != null) {
                                if (resultHandler != null) {
                                    resultHandler.handleResult(bundle);
                                }
                            } else {
                                Log.w(TAG, "got onResult with a null bundle");
                            }
                        }

                        @Override
                        public void onError(String error, Bundle data) {
                            if (error == null) {
                                error = getString(R.string.mrp_request_failed);
                            }
                            showErrorDialog(error);
                        }

                    });
        } else {
            Log.d(TAG, "route is null or doesn't support this request");
        }
    }

    /*
     * MRP intent results processing
     */
    private void processSessionStatusBundle(Bundle bundle) {
        Log.d(TAG, "processSessionStatusBundle()");
        String sessionId = bundle.getString(MediaControlIntent.EXTRA_SESSION_ID);
        MediaSessionStatus status =
                MediaSessionStatus.fromBundle(bundle
                        .getBundle(MediaControlIntent.EXTRA_SESSION_STATUS));
        int sessionState = status.getSessionState();
        Log.d(TAG, "got a session status update for session " + sessionId + ", state = "
                + sessionState + ", mSessionId=" + mSessionId);

        // This check comes after parsing, so the status is logged even for updates that are then
        // ignored.
        if (mSessionId == null) {
            return;
        }

        if (!mSessionId.equals(sessionId)) {
            Log.d(TAG, "Received status for unknown session: " + sessionId);
            return;
        }

        switch (sessionState) {
            case MediaSessionStatus.SESSION_STATE_ACTIVE:
                Log.d(TAG, "session " + sessionId + " is ACTIVE");
                syncStatus();
                break;
            case MediaSessionStatus.SESSION_STATE_ENDED:
                Log.d(TAG, "session " + sessionId + " is ENDED");
                mSessionId = null;
                clearCurrentMediaItem();
                break;
            case MediaSessionStatus.SESSION_STATE_INVALIDATED:
                Log.d(TAG, "session " + sessionId + " is INVALIDATED");
                mSessionId = null;
                clearCurrentMediaItem();
                break;
            default:
                Log.d(TAG, "Received unexpected session state: " + sessionState);
                break;
        }
        updateButtonStates();
    }

    /**
     * Reads the item id and item status from a status bundle. Terminal states clear the item.
     * Paused, buffering and playing states record the item id, duration, position and report time,
     * and set the player state. Example: PLAYING at 30,000 of 600,000 ms broadcasts that position
     * and duration and starts extrapolation.
     */
    private void processMediaStatusBundle(Bundle bundle) {
        Log.d(TAG, "processMediaStatusBundle()");

        String itemId = bundle.getString(MediaControlIntent.EXTRA_ITEM_ID);
        Log.d(TAG, "itemId = " + itemId);

        if (bundle.containsKey(MediaControlIntent.EXTRA_ITEM_METADATA)) {
            Bundle metadata =
                    bundle.getParcelable(MediaControlIntent.EXTRA_ITEM_METADATA);

            metadata.getString("android.media.metadata.TITLE");
            metadata.getString("android.media.metadata.ARTIST");

            if (metadata.containsKey("android.media.metadata.ARTWORK_URI")) {
                Uri.parse(metadata.getString("android.media.metadata.ARTWORK_URI"));
            }
        } else {
            Log.d(TAG, "status bundle had no metadata!");
        }

        // Without both an item id and an item status, only the metadata part above runs.
        if (itemId != null
                && bundle.containsKey(MediaControlIntent.EXTRA_ITEM_STATUS)) {
            MediaItemStatus itemStatus =
                    MediaItemStatus.fromBundle((Bundle) bundle
                            .getParcelable(MediaControlIntent.EXTRA_ITEM_STATUS));
            int playbackState = itemStatus.getPlaybackState();
            Log.d(TAG, "playbackState=" + playbackState);
            switch (playbackState) {
                case MediaItemStatus.PLAYBACK_STATE_CANCELED:
                case MediaItemStatus.PLAYBACK_STATE_ERROR:
                case MediaItemStatus.PLAYBACK_STATE_FINISHED:
                case MediaItemStatus.PLAYBACK_STATE_INVALIDATED:
                    // Clears the item and stops extrapolation. mStreamPositionTimestamp keeps its
                    // old value, but onRefreshEvent also requires an advancing stream and an item
                    // id.
                    clearCurrentMediaItem();
                    mStreamAdvancing = false;
                    break;

                case MediaItemStatus.PLAYBACK_STATE_PAUSED:
                case MediaItemStatus.PLAYBACK_STATE_BUFFERING:
                case MediaItemStatus.PLAYBACK_STATE_PLAYING:
                    // PAUSED maps to PAUSED, PLAYING to PLAYING and BUFFERING to BUFFERING. The
                    // NONE branch of the chain is not reached for these three cases.
                    setPlayerState(playbackState == MediaItemStatus.PLAYBACK_STATE_PAUSED
                            ? PLAYER_STATE_PAUSED
                            : playbackState == MediaItemStatus.PLAYBACK_STATE_PLAYING
                            ? PLAYER_STATE_PLAYING
                            : playbackState == MediaItemStatus.PLAYBACK_STATE_BUFFERING
                            ? PLAYER_STATE_BUFFERING
                            : PLAYER_STATE_NONE);

                    mCurrentItemId = itemId;
                    updateButtonStates();
                    mStreamDuration = itemStatus.getContentDuration();
                    mLastKnownStreamPosition = itemStatus.getContentPosition();
                    mStreamPositionTimestamp = itemStatus.getTimestamp();
                    Log.d(TAG,
                            "stream position now: " + mLastKnownStreamPosition);
                    // Paused and buffering reports store the position but leave extrapolation off.
                    mStreamAdvancing =
                            (playbackState == MediaItemStatus.PLAYBACK_STATE_PLAYING);

                    // A PLAYING report broadcasts its position with the real duration right away.
                    // Paused and buffering reports broadcast nothing here.
                    if (mStreamAdvancing) {
                        refreshPlaybackPosition(mLastKnownStreamPosition, mStreamDuration);
                    }
                    break;
                default:
                    Log.d(TAG, "Unexpected playback state: " + playbackState);
                    break;
            }

            Bundle extras = itemStatus.getExtras();
            if (extras != null) {
                if (extras.containsKey(MediaItemStatus.EXTRA_HTTP_STATUS_CODE)) {
                    Log.d(TAG,
                            "HTTP status: "
                                    + extras.getInt(MediaItemStatus.EXTRA_HTTP_STATUS_CODE));
                }

                if (extras.containsKey(MediaItemStatus.EXTRA_HTTP_RESPONSE_HEADERS)) {
                    Log.d(TAG,
                            "HTTP headers: "
                                    + extras.getBundle(MediaItemStatus.EXTRA_HTTP_RESPONSE_HEADERS));
                }
            }
        }
    }

    /**
     * Resets the extrapolation inputs and player state and broadcasts position and duration 0.
     * mCurrentItemId and mStreamDuration are left as they were.
     */
    private void clearStreamState() {
        mStreamAdvancing = false;
        mStreamPositionTimestamp = 0;
        mLastKnownStreamPosition = 0;
        setPlayerState(PLAYER_STATE_NONE);
        refreshPlaybackPosition(0, 0);
    }

    /**
     * Stream state is cleared before the route changes, so nothing from the old route is
     * extrapolated on the new one.
     */
    private void setSelectedRoute(MediaRouter.RouteInfo route) {
        clearStreamState();
        mCurrentRoute = route;
    }

    private void updateButtonStates() {
        boolean hasRoute = (mCurrentRoute != null);
        boolean hasSession = (mSessionId != null);
        boolean hasMedia = (mCurrentItemId != null);
    }

    /**
     * Implementation of the regular refresh timer bound to the UI thread
     */
    protected void onRefreshEvent() {
        // Needs a status report and no drag in progress.
        if (mStreamPositionTimestamp != 0 && !isUserSeeking()) {
            if (mStreamAdvancing && mCurrentItemId != null) {
                // Once the last reported position has reached the duration, the timer stops
                // updating the position until a new report arrives.
                if (mLastKnownStreamPosition < mStreamDuration) {
                    // The position is extrapolated from the last status report. Example: last
                    // known position 30,000 ms stamped at elapsed real time 100,000 ms, now
                    // 102,500 ms, gives 32,500 ms, which is capped at the stream duration.
                    long interpPos = SystemClock.elapsedRealtime() - mStreamPositionTimestamp;
                    interpPos += mLastKnownStreamPosition;
                    long newPos = (interpPos > mStreamDuration) ? mStreamDuration
                            : interpPos;
                    refreshPlaybackPosition(newPos, -1);
                }
            }
        }

        updateButtonStates();
    }

    /**
     * called when a route is selected by the user.
     */
    protected void onRouteSelected(MediaRouter.RouteInfo route) {
        setSelectedRoute(route);
        updateButtonStates();
        String routeId = route.getId();
        if (routeId.equals(mLastRouteId) && mSessionId != null) {
            // There is an ongoing remote session.
            Log.d(TAG, "Trying to rejoin previous session");
            requestSessionStatus();
            updateButtonStates();
        }
        mLastRouteId = routeId;
        // Records the connection in the log under its own tag.
        Log.i("TAG","Connected!");
        onStartSessionClicked();
    }

    /**
     * called when a route is unselected by the user. Clears the route, the
     * current media item and the session.
     */
    protected void onRouteUnselected(MediaRouter.RouteInfo route) {
        setSelectedRoute(null);
        clearCurrentMediaItem();
        mSessionId = null;
        updateButtonStates();
    }

    /**
     * Remote playback category for the configured receiver app, or for the default media receiver
     * when none is set.
     */
    protected String getControlCategory() {
        return CastMediaControlIntent.categoryForRemotePlayback(getReceiverApplicationId());
    }

    /*
     * Other methods
     */
    private void clearCurrentMediaItem() {
        refreshPlaybackPosition(0, 0);
        setPlayerState(PLAYER_STATE_NONE);
        mCurrentItemId = null;
        updateButtonStates();
    }

    private void setUpControls() {
        // The only control state kept here is the seeking flag, reset so position updates flow
        // from the start.
        mIsUserSeeking = false;

    }

    protected final void showErrorDialog(String errorString) {
        // Shown as a long toast, not a dialog.
        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
    }

    protected final void setPlayerState(int playerState) {
        mPlayerState = playerState;
        // Sent as an implicit broadcast, so any receiver registered for ".setPlayerStateBroadcast"
        // gets the new state.
        Intent intent = new Intent(".setPlayerStateBroadcast");
        intent.putExtra("mPlayerState", mPlayerState);
        sendBroadcast(intent);
    }

    protected final boolean getRelaunchApp() {
        return mRelaunchApp;
    }

    protected final boolean getStopAppWhenEndingSession() {
        return mStopAppWhenEndingSession;
    }

    protected final void refreshPlaybackPosition(long position, long duration) {
        // Callers pass duration -1 when they only move the position, 0 with position 0 to reset,
        // and the reported duration from a PLAYING status.
        Intent intent = new Intent(".refreshPlaybackPositionBroadcast");
        intent.putExtra("position", position);
        intent.putExtra("duration", duration);
        intent.putExtra("mIsUserSeeking", mIsUserSeeking);
        sendBroadcast(intent);
    }

    /**
     * Drops partial seconds and omits hours when they are zero. Example: 3,725,000 ms is 3,725 s,
     * which is 1 hour with 125 s left, or 2 minutes 5 seconds, giving "1:02:05". 65,000 ms gives
     * "1:05".
     */
    public static String formatTime(long milliseconds) {
        int seconds = (int) (milliseconds / 1000);
        int hours = seconds / 3600;
        int remainder = seconds % 3600;
        int remainder_minutes = remainder / 60;
        int remainder_seconds = remainder % 60;
        return hours > 0
                ? String.format("%d:%02d:%02d", hours, remainder_minutes, remainder_seconds)
                : String.format("%d:%02d", remainder_minutes, remainder_seconds);
    }

    /*
     * UI related helpers
     */
    private MediaRouteSelector buildMediaRouteSelector() {
        // The selector matches only routes that support the remote playback category for the
        // receiver id.
        return new MediaRouteSelector.Builder().addControlCategory(getControlCategory()).build();
    }

    /**
     * Sets mRouteSelected before forwarding each event, so the activity's handlers and the
     * play/pause receiver see the new value.
     */
    private class MyMediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteSelected: route=" + route);
            mRouteSelected = true;
            MainActivity.this.onRouteSelected(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteUnselected: route=" + route);
            mRouteSelected = false;
            MainActivity.this.onRouteUnselected(route);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        Log.d(TAG, "pref changed: " + key);
        // A media list URL change is logged and otherwise ignored.
        if ("media_list_url_pref".equals(key)) {
            // media list URL changes are ignored
        } else if ("relaunch_app_pref".equals(key)) {
            mRelaunchApp = sharedPreferences.getBoolean("relaunch_app_pref", false);
        } else if ("stop_app_pref".equals(key)) {
            mStopAppWhenEndingSession =
                    sharedPreferences.getBoolean("stop_app_pref",
                            false);
        } else if ("receiver_application_id_pref".equals(key)) {
            // A new receiver id applies to later sessions through getReceiverApplicationId. The
            // selector built in onCreate keeps its category.
            mReceiverApplicationId =
                    sharedPreferences.getString("receiver_application_id_pref",
                            null);
        }
    }

    protected final String getReceiverApplicationId() {
        // Null or empty both select the default media receiver.
        if (TextUtils.isEmpty(mReceiverApplicationId)) {
            return CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;
        } else {
            return mReceiverApplicationId;
        }
    }

    protected final void startRefreshTimer() {
        // Posts a single run. The runnable re-posts itself, so one call starts a repeating
        // one-second cycle.
        mHandler.postDelayed(mRefreshRunnable, REFRESH_INTERVAL_MS);
    }

    protected final void cancelRefreshTimer() {
        // Removes only the refresh runnable. Other handler messages stay.
        mHandler.removeCallbacks(mRefreshRunnable);
    }

    protected final boolean isUserSeeking() {
        return mIsUserSeeking;
    }
}
