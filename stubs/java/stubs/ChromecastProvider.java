/*
 * Stand-in for a Chromecast (no such device here): an androidx MediaRouteProvider that publishes
 * one route, "Living Room TV", with variable volume, and answers the app's remote-playback requests
 * as a cast device does. It keeps one session and one item; answers each request with session and
 * item status bundles; sends status updates through the PendingIntents the requests carry;
 * advances the position by its own clock while playing, with the file's duration taken from the
 * video service stand-in's catalogue, and finishes the item at its end; and answers a request for an
 * unknown session or item with an error. The start registers it with MediaRouter.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.LinkedHashSet;
import java.util.Set;

public class ChromecastProvider extends MediaRouteProvider {
    public static final String ROUTE_NAME = "Living Room TV";
    private static final int MAX_VOLUME = 20;

    private final VideoService service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish = this::finishItem;
    // The cast categories that the apps' selectors ask for, each with its receiver application id.
    private final Set<String> castCategories = new LinkedHashSet<>();
    private int sessions;
    private int items;

    // What the device shows: the volume, the session and the receiver application it runs, the item.
    public int volume = 10;
    public String sessionId;
    public String applicationId;
    public boolean relaunch;
    public boolean stopOnEnd;
    public String itemId;
    public Uri itemUri;
    public Bundle itemMetadata;
    public int state;
    private long position;
    private long timestamp;
    private long duration;
    private PendingIntent sessionReceiver;
    private PendingIntent itemReceiver;

    public ChromecastProvider(Context context, VideoService service) {
        super(context);
        this.service = service;
        publish();
    }

    /** The item's position in milliseconds, advanced by the clock while playing. */
    public long position() {
        if (state != MediaItemStatus.PLAYBACK_STATE_PLAYING)
            return position;
        return Math.min(duration, position + SystemClock.elapsedRealtime() - timestamp);
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        // A cast category is the remote-playback name, a slash, the receiver id and options.
        String castRemotePlayback = CastMediaControlIntent.categoryForRemotePlayback().split("/")[0] + "/";
        if (request != null) {
            for (String category : request.getSelector().getControlCategories()) {
                if (category.startsWith(castRemotePlayback))
                    castCategories.add(category);
            }
        }
        publish();
    }

    private void publish() {
        IntentFilter remote = new IntentFilter();
        remote.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        for (String action : new String[]{MediaControlIntent.ACTION_START_SESSION, MediaControlIntent.ACTION_GET_SESSION_STATUS,
                MediaControlIntent.ACTION_END_SESSION, MediaControlIntent.ACTION_PAUSE, MediaControlIntent.ACTION_RESUME,
                MediaControlIntent.ACTION_SEEK, MediaControlIntent.ACTION_STOP, MediaControlIntent.ACTION_GET_STATUS})
            remote.addAction(action);
        IntentFilter play = new IntentFilter(MediaControlIntent.ACTION_PLAY);
        play.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        play.addDataScheme("http");
        play.addDataScheme("https");
        try {
            play.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        IntentFilter sync = new IntentFilter(CastMediaControlIntent.ACTION_SYNC_STATUS);
        sync.addCategory(CastMediaControlIntent.categoryForRemotePlayback());
        MediaRouteDescriptor.Builder route = new MediaRouteDescriptor.Builder("chromecast", ROUTE_NAME)
                .setDescription("Chromecast")
                .addControlFilter(remote)
                .addControlFilter(play)
                .addControlFilter(sync)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(MAX_VOLUME)
                .setVolume(volume)
                .setEnabled(true);
        for (String category : castCategories) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(category);
            route.addControlFilter(filter);
        }
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route.build()).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return new RouteController() {
            @Override
            public void onSetVolume(int volume) {
                setVolume(volume);
            }

            @Override
            public void onUpdateVolume(int delta) {
                setVolume(volume + delta);
            }

            @Override
            public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
                return handle(intent, callback);
            }
        };
    }

    private void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(MAX_VOLUME, volume));
        publish();
    }

    private boolean handle(Intent intent, MediaRouter.ControlRequestCallback callback) {
        String action = intent.getAction();
        String session = intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
        if (action.equals(MediaControlIntent.ACTION_START_SESSION)) {
            startSession(intent);
            Bundle started = status(sessionId, MediaSessionStatus.SESSION_STATE_ACTIVE);
            answer(callback, started);
            notify(sessionReceiver, started);
            return true;
        }
        // A play without a session id plays in the current session, or in a new one.
        if (session == null && action.equals(MediaControlIntent.ACTION_PLAY))
            session = sessionId != null ? sessionId : startSession(intent);
        if (session == null || !session.equals(sessionId)) {
            refuse(callback, "Unknown session: " + session);
            return true;
        }
        switch (action) {
            case MediaControlIntent.ACTION_GET_SESSION_STATUS:
                answer(callback, status(sessionId, MediaSessionStatus.SESSION_STATE_ACTIVE));
                return true;
            case MediaControlIntent.ACTION_END_SESSION:
                clearItem();
                sessionId = null;
                Bundle ended = status(session, MediaSessionStatus.SESSION_STATE_ENDED);
                answer(callback, ended);
                notify(sessionReceiver, ended);
                return true;
            case CastMediaControlIntent.ACTION_SYNC_STATUS:
                if (intent.hasExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER))
                    itemReceiver = intent.getParcelableExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER);
                answer(callback, status(sessionId, MediaSessionStatus.SESSION_STATE_ACTIVE));
                return true;
            case MediaControlIntent.ACTION_PLAY:
                itemId = "item-" + (++items);
                itemUri = intent.getData();
                itemMetadata = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA);
                itemReceiver = intent.getParcelableExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER);
                // Unlike a real cast device, which gets the length from the media it loads, this
                // stub takes it from the catalogue. An address the catalogue lacks gives 0, so the
                // finish task posted below runs at once and the item ends right after it starts.
                duration = Math.round(service.durationOf(itemUri.toString()) * 1000);
                position = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0);
                state = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                break;
            default:
                String item = intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID);
                if (itemId == null || (intent.hasExtra(MediaControlIntent.EXTRA_ITEM_ID) && !itemId.equals(item))) {
                    refuse(callback, "Unknown item: " + item);
                    return true;
                }
                position = position();
                if (action.equals(MediaControlIntent.ACTION_PAUSE))
                    state = MediaItemStatus.PLAYBACK_STATE_PAUSED;
                else if (action.equals(MediaControlIntent.ACTION_RESUME))
                    state = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                else if (action.equals(MediaControlIntent.ACTION_STOP))
                    state = MediaItemStatus.PLAYBACK_STATE_CANCELED;
                else if (action.equals(MediaControlIntent.ACTION_SEEK))
                    position = Math.max(0, Math.min(duration,
                            intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0)));
        }
        timestamp = SystemClock.elapsedRealtime();
        Bundle status = status(sessionId, MediaSessionStatus.SESSION_STATE_ACTIVE);
        answer(callback, status);
        notify(itemReceiver, status);
        if (state == MediaItemStatus.PLAYBACK_STATE_CANCELED)
            clearItem();
        handler.removeCallbacks(finish);
        if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING)
            handler.postDelayed(finish, duration - position);
        return true;
    }

    // A device answers across the network: the answer comes after the request has returned.
    private void answer(MediaRouter.ControlRequestCallback callback, Bundle result) {
        handler.post(() -> callback.onResult(result));
    }

    private void refuse(MediaRouter.ControlRequestCallback callback, String error) {
        handler.post(() -> callback.onError(error, null));
    }

    private String startSession(Intent intent) {
        clearItem();
        sessionId = "session-" + (++sessions);
        sessionReceiver = intent.getParcelableExtra(MediaControlIntent.EXTRA_SESSION_STATUS_UPDATE_RECEIVER);
        applicationId = intent.getStringExtra(CastMediaControlIntent.EXTRA_CAST_APPLICATION_ID);
        relaunch = intent.getBooleanExtra(CastMediaControlIntent.EXTRA_CAST_RELAUNCH_APPLICATION, false);
        stopOnEnd = intent.getBooleanExtra(CastMediaControlIntent.EXTRA_CAST_STOP_APPLICATION_WHEN_SESSION_ENDS, false);
        return sessionId;
    }

    private void finishItem() {
        position = duration;
        state = MediaItemStatus.PLAYBACK_STATE_FINISHED;
        timestamp = SystemClock.elapsedRealtime();
        notify(itemReceiver, status(sessionId, MediaSessionStatus.SESSION_STATE_ACTIVE));
        clearItem();
    }

    private void clearItem() {
        handler.removeCallbacks(finish);
        itemId = null;
        itemUri = null;
        itemMetadata = null;
    }

    /** The session's status, with the item's while there is one. */
    private Bundle status(String session, int sessionState) {
        Bundle status = new Bundle();
        status.putString(MediaControlIntent.EXTRA_SESSION_ID, session);
        status.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS, new MediaSessionStatus.Builder(sessionState).build().asBundle());
        if (itemId != null) {
            status.putString(MediaControlIntent.EXTRA_ITEM_ID, itemId);
            status.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, new MediaItemStatus.Builder(state)
                    .setContentPosition(position())
                    .setContentDuration(duration)
                    .setTimestamp(SystemClock.elapsedRealtime())
                    .build().asBundle());
            status.putBundle(MediaControlIntent.EXTRA_ITEM_METADATA, itemMetadata);
        }
        return status;
    }

    private void notify(PendingIntent receiver, Bundle status) {
        if (receiver == null)
            return;
        try {
            receiver.send(getContext(), 0, new Intent().putExtras(status));
        } catch (PendingIntent.CanceledException e) {
            // The app that gave it is gone; it gets no more updates.
        }
    }
}
