/*
 * Shows the now-playing screen for one media item and does not control playback itself. Button
 * taps and seek-bar drags become app-wide broadcasts, some carrying the seek-bar progress. Three
 * receivers, registered between onResume and onPause, take in control setup, play/pause state and
 * position and duration updates. The item shown is held in static fields that newInstance fills,
 * so every instance shares it. A Wi-Fi lock is taken when the view is built; in onStop it is
 * released and a stop-playback broadcast is sent.
 */
package com.mirario.chromecastjwtv.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.mirario.chromecastjwtv.R;
import com.mirario.chromecastjwtv.activity.MainActivity;
import com.mirario.chromecastjwtv.objects.Media;

import java.util.concurrent.TimeUnit;

public class PlayerFragment extends Fragment {

    @BindView(R.id.ibcRewind)
    ImageButton ibcRewind;
    @BindView(R.id.ibcForward)
    ImageButton ibcForward;
    @BindView(R.id.ivcImage)
    ImageView ivcImage;

    @BindView(R.id.tvcTitle)
    TextView tvcTitle;

    @BindView(R.id.ibcPlay)
    ImageButton mPlayPauseButton;

    @BindView(R.id.seekBar)
    SeekBar mSeekBar;
    @BindView(R.id.stream_position)
    TextView mStreamPositionTextView;
    @BindView(R.id.stream_duration)
    TextView mStreamDurationTextView;
    /**
     * Created and acquired in onCreateView and released in onStop; each rebuild of the view
     * replaces it with a new lock object.
     */
    WifiManager.WifiLock wifiLock;
    /**
     * Intent actions sent through the activity context: the setup-controls, refresh-position and
     * set-player-state actions are received here, and the other six are sent from here.
     */
    public static final String BROADCAST_SETUPCONTROLS = ".setupControlsBroadcast";
    public static final String BROADCAST_refreshPlaybackPosition = ".refreshPlaybackPositionBroadcast";
    public static final String BROADCAST_SETPLAYERSTATE = ".setPlayerStateBroadcast";
    public static final String BROADCAST_mSeekBaronStopTrackingTouch = ".mSeekBaronStopTrackingTouchListener";
    public static final String BROADCAST_mSeekBaronStartTrackingTouch = ".mSeekBaronStartTrackingTouchListener";
    public static final String BROADCAST_mPlayPauseButton = ".mPlayPauseButtonListener";
    public static final String BROADCAST_ibcRewind = ".ibcRewindListener";
    public static final String BROADCAST_ibcForward = ".ibcForwardListener";
    public static final String BROADCAST_STOPPLAYBACK = ".stopPlaybackBroadcast";
    /**
     * Static, so newInstance sets them for every instance; a later newInstance call also changes
     * the item any existing fragment would show on its next view build.
     */
    static Media MediaItem;
    static int FileID;


    /**
     * Attaches the same four listeners that onCreateView attaches, so each setup broadcast
     * replaces them with equivalent ones.
     */
    private BroadcastReceiver setupControlsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ibcForward.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BROADCAST_ibcForward);
                    // Progress is in whole seconds, the unit the position receiver gives the seek
                    // bar, so the rewind and forward broadcasts carry the current position in
                    // seconds.
                    intent.putExtra("progress", mSeekBar.getProgress());
                    getActivity().sendBroadcast(intent);
                }
            });
            ibcRewind.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BROADCAST_ibcRewind);
                    intent.putExtra("progress", mSeekBar.getProgress());
                    getActivity().sendBroadcast(intent);
                }
            });
            mPlayPauseButton.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BROADCAST_mPlayPauseButton);
                    getActivity().sendBroadcast(intent);
                }
            });

            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Intent intent = new Intent(BROADCAST_mSeekBaronStopTrackingTouch);
                    intent.putExtra("progress", mSeekBar.getProgress());
                    getActivity().sendBroadcast(intent);
                    // Secondary progress marks where the drag began and is cleared once the final
                    // position has been sent.
                    mSeekBar.setSecondaryProgress(0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The start-of-drag broadcast carries no extras, only the action.
                    Intent intent = new Intent(BROADCAST_mSeekBaronStartTrackingTouch);
                    getActivity().sendBroadcast(intent);
                    mSeekBar.setSecondaryProgress(seekBar.getProgress());
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                }

            });
        }
    };
    private BroadcastReceiver setPlayerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to paused, so the button shows play; any state other than
            // playing or paused leaves the icon unchanged.
            int playerState = intent.getIntExtra("mPlayerState", MainActivity.PLAYER_STATE_PAUSED);
            switch (playerState) {
                case MainActivity.PLAYER_STATE_PAUSED:
                    mPlayPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play));
                    break;
                case MainActivity.PLAYER_STATE_PLAYING:
                    mPlayPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause));
                    break;
            }
        }
    };
    private BroadcastReceiver refreshPlaybackPositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras are milliseconds and default to 0, which shows the no_time text.
            long position = intent.getLongExtra("position", 0);
            long duration = intent.getLongExtra("duration", 0);

            boolean isUserSeeking = intent.getBooleanExtra("mIsUserSeeking", false);
            // While the sender reports the user is dragging, positions are ignored so the thumb is
            // not pulled away from the finger.
            if (!isUserSeeking) {
                if (position == 0) {
                    mStreamPositionTextView.setText(R.string.no_time);
                    mSeekBar.setProgress(0);
                } else if (position > 0) {
                    // The bar works in whole seconds: 95500 ms gives progress 95. A negative
                    // position leaves the bar as it is but is still passed to formatTime below.
                    mSeekBar.setProgress((int) TimeUnit.MILLISECONDS.toSeconds(position));
                }
                // A position of 0 keeps the no_time text set above.
                if (position != 0) {
                    mStreamPositionTextView.setText(MainActivity.formatTime(position));
                }
            }
            // A zero duration sets max to 0; a negative one changes nothing. During a drag the
            // duration text still updates but the max does not, so the range under the finger
            // stays fixed.
            if (duration == 0) {
                mStreamDurationTextView.setText(R.string.no_time);
                mSeekBar.setMax(0);
            } else if (duration > 0) {
                mStreamDurationTextView.setText(MainActivity.formatTime(duration));
                if (!isUserSeeking) {
                    mSeekBar.setMax((int) TimeUnit.MILLISECONDS.toSeconds(duration));
                }
            }
        }
    };


    /**
     * Arguments go into static fields instead of a Bundle, and statics start empty in a new
     * process; in that case onCreateView shows the media error dialog.
     */
    public static PlayerFragment newInstance(Media media, int fileID) {
        PlayerFragment fragment = new PlayerFragment();
        MediaItem = media;
        FileID = fileID;

        return fragment;
    }

    public PlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_player, container, false);
        ButterKnife.bind(this, v);

        // Without an item, the dialog's only button pops this fragment off the back stack; the
        // setup below still runs, skipping the parts that need the item.
        if (MediaItem == null) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.titleMediaError)
                    .content(R.string.messageMediaError)
                    .negativeText(R.string.back)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The activity can be gone by the time the dialog button is tapped.
                            if (getActivity()!=null){
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    })
                    .show();
        }

        if (MediaItem != null){
            if (getActivity() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(MediaItem.title);
            }
        }
        if (MediaItem != null) {
            tvcTitle.setText(MediaItem.title);
        }
        if (MediaItem != null) {
            // thumbnail(0.1f) first shows a copy at a tenth of the size while the full image
            // loads, and fitCenter scales it to fit inside ivcImage.
            Glide
                    .with(this)
                    .load(MediaItem.images.wsr_lg)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .into(ivcImage);
        }

        // The Wi-Fi manager comes from the application context so it holds no reference to the
        // activity.
        WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // High-performance mode keeps the Wi-Fi radio fully active while streaming; the string
        // only labels the lock.
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ChromecastJWTVWifiLock");
        wifiLock.acquire();

        // Wired here so the controls work before any setup broadcast arrives.
        ibcForward.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BROADCAST_ibcForward);
                intent.putExtra("progress", mSeekBar.getProgress());
                getActivity().sendBroadcast(intent);
            }
        });
        ibcRewind.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BROADCAST_ibcRewind);
                intent.putExtra("progress", mSeekBar.getProgress());
                getActivity().sendBroadcast(intent);
            }
        });
        mPlayPauseButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BROADCAST_mPlayPauseButton);
                getActivity().sendBroadcast(intent);
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intent intent = new Intent(BROADCAST_mSeekBaronStopTrackingTouch);
                intent.putExtra("progress", mSeekBar.getProgress());
                getActivity().sendBroadcast(intent);
                mSeekBar.setSecondaryProgress(0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Intent intent = new Intent(BROADCAST_mSeekBaronStartTrackingTouch);
                getActivity().sendBroadcast(intent);
                mSeekBar.setSecondaryProgress(seekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers exist only while resumed, so updates sent while paused are dropped. Each
        // registration must be matched in onPause, because unregistering a receiver that is not
        // registered throws.
        getActivity().registerReceiver(setupControlsReceiver, new IntentFilter(BROADCAST_SETUPCONTROLS));
        getActivity().registerReceiver(setPlayerStateReceiver, new IntentFilter(BROADCAST_SETPLAYERSTATE));
        getActivity().registerReceiver(refreshPlaybackPositionReceiver, new IntentFilter(BROADCAST_refreshPlaybackPosition));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(setupControlsReceiver);
        getActivity().unregisterReceiver(setPlayerStateReceiver);
        getActivity().unregisterReceiver(refreshPlaybackPositionReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A reference-counted lock throws if released more times than acquired, so release only
        // while it is held.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
        // Playback is asked to stop whenever this fragment stops, including when the app goes to
        // the background.
        Intent intent = new Intent(BROADCAST_STOPPLAYBACK);
        getActivity().sendBroadcast(intent);
    }


}
