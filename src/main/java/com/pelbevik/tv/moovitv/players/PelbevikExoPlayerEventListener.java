/*
 * Receives ExoPlayer callbacks and forwards them as page events through the inherited send
 * methods, while calling back into PelbevikExoPlayer for the track list and resize mode. Entering
 * buffering with playWhenReady set starts a one-shot Timer. Reaching ready, pausing or going idle
 * cancels it, and if it fires first the page gets a timeout error. loadingTimeout is public
 * because PelbevikExoPlayer.stop cancels it directly.
 */
package com.pelbevik.tv.moovitv.players;

import android.app.Activity;
import android.util.Log;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Maps ExoPlayer callbacks onto the page events of PelbevikEventListener and runs the 30 s buffering
 * watchdog.
 */
public class PelbevikExoPlayerEventListener extends PelbevikEventListener implements Player.Listener {
    private String TAG = "PELBEVIK exoEventListener";

    private Activity mContext;
    public Timer loadingTimeout;
    private PelbevikExoPlayer mPlayer;

    public PelbevikExoPlayerEventListener(Activity activity) {
        mContext = activity;
        initListener(activity);
    }

    public void setPelbevikPlayer(PelbevikExoPlayer player) {
        // Must be called before the player delivers size or track events, since those handlers use
        // mPlayer.
        mPlayer = player;
    }

    public void release() {
        resetLoadingTimeout();
    }


    /**
     * Cancelling and then nulling lets later checks treat null as no watchdog pending.
     */
    public void resetLoadingTimeout() {
        if (loadingTimeout != null) {
            loadingTimeout.cancel();
        }
        loadingTimeout = null;
    }

    @Override
    public void onPlayerError(final PlaybackException error) {
        makeLog("Exo player error catched: type " + error.errorCode + ", descr: " + error.toString());

        // Every error is logged to the page, but only network timeouts not caused by falling
        // behind the live window, failed connections and bad HTTP status codes are reported as
        // playback errors; other codes are not reported as errors here.
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT && !error.toString().contains("BehindLiveWindowException")) {
            sendPlayerError(error.toString());
        }
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
            sendPlayerError(error.toString());
        }
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            sendPlayerError(error.toString());
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Log.d(TAG, "ExoEvent:onTimelineChanged:" + timeline + " reason:" + reason);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Log.d(TAG, "ExoEvent:onPositionDiscontinuity reason = " + reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "ExoEvent:onPlaybackParametersChanged ");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, final int playbackState) {
        Log.d(TAG, "onPlayerStateChanged: playWhenReady = " + playWhenReady
                + " & playbackState = " + playbackState);
        // A player that becomes ready ends buffering on the page and cancels the watchdog.
        if (playWhenReady && playbackState == Player.STATE_READY) {
            sendPlayingBegin();
            resetLoadingTimeout();
        } else if (playWhenReady && playbackState == Player.STATE_ENDED) {
            sendEndOfVideo();
        } else if (playWhenReady && playbackState == Player.STATE_BUFFERING) {
            sendBufferingBegin();
            resetLoadingTimeout();
            loadingTimeout = new Timer();

            loadingTimeout.schedule(new TimerTask() {
                @Override
                public void run() {

                    // The TimerTask runs on the Timer's own thread; the report is moved to the UI
                    // thread because WebView calls must run there.
                    mContext.runOnUiThread(new Runnable() {
                        public void run() {
                            sendPlayerError("Timeout error: video was not loaded in 30 sec.");
                        }
                    });
                }
            }, 30000);

        } else {
            // Paused, or idle after an error or stop: no buffering is awaited.
            resetLoadingTimeout();
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);

        Log.d(TAG,"onVideoSizeChanged. new sizes: " + videoSize.height + " x " + videoSize.width + "; ratio = " + videoSize.pixelWidthHeightRatio);
        // Zero sizes are skipped to avoid dividing by zero. 1920x1080 gives 1.78 and keeps the
        // fixed-height mode; 2560x1080 gives 2.37 and switches to fixed width.
        if (videoSize.height != 0 && videoSize.width != 0){
            float aspectRatio = (float) videoSize.width / (float) videoSize.height;
            if (aspectRatio > 1.8f) {
                Log.d(TAG,"onVideoSizeChanged. set RESIZE_MODE_FIXED_WIDTH");
                mPlayer.setVideoAspect("fixed_width");
            } else {
                Log.d(TAG,"onVideoSizeChanged. set RESIZE_MODE_FIXED_HEIGHT");
                mPlayer.setVideoAspect("original");
            }
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Log.d(TAG, "onTracksChanged");
        // The track list is rebuilt before the page is told, so getAudioTracks already returns the
        // new list when the event is sent.
        mPlayer.prepareAudioTracks();
        sendTracksChanged();
    }
}
