/*
 * Plays one event stream in a view inflated into the base activity's content frame. Cloud URLs use
 * a timeline player and other URLs use a plain GStreamer player. onCreate reads the URL, cloud
 * flag and title from the intent; onResume builds a fresh player unless the device is flagged
 * incompatible, and onPause disposes it, so each return to the foreground starts playback again.
 * One button pauses or resumes, and after end-of-stream it rebuilds the player. The update
 * listener is given to the player and also called by the button; it hides the loading bar and
 * updates the shared _isPlaying and _restart flags and the button image on the UI thread.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.codec.PlayerBase;
import com.zentaro.ipcviewer.common.codec.PlayerFactory;
import com.zentaro.ipcviewer.common.codec.PlayerGStreamer;
import com.zentaro.ipcviewer.common.codec.TimelineGStreamer;
import com.zentaro.ipcviewer.common.delegates.OnStreamUpdate;

/**
 * Activity to play an event stream.
 *
 */
public class EventPlayerActivity extends BaseActivity {

    /**
     * view for the stream
     */
    private RelativeLayout _uiPlayerView;

    /**
     * Created in onCreate on the main thread and handed to every player that startPlayer builds.
     */
    private Handler _hdl;

    private PlayerBase _player;

    private ProgressBar _loadingIndicator;

    /**
     * Decides whether the button pauses or resumes; set true when a player is built because
     * playback starts on its own.
     */
    private boolean _isPlaying;

    private ImageButton _eventButton;

    /**
     * Set by the listener on end-of-stream, so the next button press rebuilds the player instead
     * of toggling pause.
     */
    private boolean _restart;

    private String _url;

    /**
     * Chooses TimelineGStreamer when true and PlayerGStreamer when false in startPlayer.
     */
    private boolean _isCloudUrl;

    private String _viewTitle;

    /**
     * URL and header text are read through getExtras(), which is null when the intent carries no
     * extras, so callers must set at least one extra.
     */
    public static final String EXTRA_URL = "eventURL";

    public static final String EXTRA_IS_CLOUD_URL = "isCloudUrl";

    public static final String EXTRA_HEADER_TEXT = "eventHeaderText";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);

        getLayoutInflater().inflate(R.layout.activity_event_player_view, contentFrameLayout);

        _uiPlayerView = (RelativeLayout) findViewById(R.id.eventPlayerContainer);
        _loadingIndicator =
                (ProgressBar) findViewById(R.id.timelineLoadingBar);

        // Stays visible until the listener receives its first playing-state report.
        startLoadingBar(true);

        _eventButton = (ImageButton) findViewById(R.id.eventButton);
        _eventButton.setOnClickListener(eventButtonClicked);

        _url = getIntent().getExtras().getString(EXTRA_URL);
        _isCloudUrl = getIntent().getBooleanExtra(EXTRA_IS_CLOUD_URL, false);
        _viewTitle = getIntent().getExtras().getString(EXTRA_HEADER_TEXT);

        _hdl= new Handler();
        _isPlaying = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On a flagged device the error closes the activity and no player is built, but the title
        // below is still set.
        if (PlayerFactory.isGstreamerNotCompatible()) {
            ErrorHelper.reportErrorAndClose(this, R.string.Stream_Error_Title,
                    R.string.Stream_NotSupported_Device, "");
        } else {
            this.startPlayer();
        }

        this.setTitle(_viewTitle);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Nulled so that the restart path and the next onResume never act on a disposed player.
        if (_player != null) {
            _player.dispose();
            _player = null;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so the view does not shift
     * when it hides.
     */
    private void startLoadingBar(boolean show) {
        // hide/show loading-bar
        int visibility =
                (show) ? View.VISIBLE : View.INVISIBLE;
        _loadingIndicator.setVisibility(visibility);
    }

    private void startPlayer() {
        try {

            // create player and start it
            if(_isCloudUrl) {
                _player =
                        new TimelineGStreamer(this, _hdl, _uiPlayerView,_url);
            } else {
                _player =
                        new PlayerGStreamer(this, _hdl, _uiPlayerView,_url);
            }

            _player.setUpdateListener(updateListener);
            _isPlaying = true; //playback has been started with autoplay
            // Clears any end-of-stream mark from an earlier player, so the button pauses rather
            // than rebuilding.
            _restart = false;

        } catch (Exception | LinkageError e) {
            // Any failure while building the player, a missing GStreamer library included, closes
            // the activity with the generic stream error.
            ErrorHelper.reportErrorAndClose(this, R.string.Stream_Error_Title,
                    R.string.Stream_Error, "");
        }
    }

    private View.OnClickListener eventButtonClicked
            = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Restart is checked first: after end-of-stream, _isPlaying can still be true and
            // would otherwise only pause the finished player.
            if(_restart) {
                _restart = false;
                if (_player != null) {
                    _player.dispose();
                    _player = null;
                }
                startPlayer();
            } else if (_isPlaying) {
                _player.pause();
                // Called directly so the icon and _isPlaying change at once, without waiting for a
                // report from the player.
                updateListener.onUpdatePlayingState(PlayerBase.STATE_PAUSED);
            } else {
                _player.play();
                updateListener.onUpdatePlayingState(PlayerBase.STATE_PLAYING);
            }
        }
    };

    // listener to update gui in stream-life-cycle
    OnStreamUpdate updateListener = new OnStreamUpdate() {
        @Override
        public void onUpdateMillis(int currentSecond, int sequenceIndex) {
        }

        @Override
        public void onUpdatePlayingState(final int playingState) {
            // The player may report from another thread, and views may only be touched on the UI
            // thread.
            EventPlayerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventPlayerActivity.this.startLoadingBar(false);

                    if (playingState == PlayerBase.STATE_PAUSED) {
                        // Already on the UI thread here, so runOnUiThread runs this inner block
                        // immediately.
                        EventPlayerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _isPlaying = false;
                                _eventButton.setImageResource(R.drawable.timeplaybutton);
                            }
                        });
                    } else if (playingState == PlayerBase.STATE_PLAYING) {
                        EventPlayerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _isPlaying = true;
                                _eventButton.setImageResource(R.drawable.timestopbutton);
                            }
                        });
                    } else if(playingState == PlayerBase.STATE_EOS) {
                        // End-of-stream leaves _isPlaying and the button image unchanged; only the
                        // next button press reacts to it.
                        Log.i("EventPlayer","EOS");
                        _restart = true;
                    }
                }
            });
        }
    };
}
