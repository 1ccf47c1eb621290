/*
 * Plays a URL through PelbevikVideoView, the layout's mediaView, and reports state to the page
 * through the inherited send methods. play resets state, marks buffering and hands the URL and
 * four callbacks to the view. Once prepared, playback starts, track info is read on the UI thread
 * and a CountDownTimer polls the position every second. That poll reports the time, flags a freeze
 * when the position stops moving, and reports playing again once it moves. stop, errors and
 * release cancel the poll, and pause halts it until resume.
 */
package com.pelbevik.tv.moovitv.players;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

import com.pelbevik.tv.moovitv.AudioLanguage;
import com.pelbevik.tv.moovitv.MainActivity;
import com.pelbevik.tv.moovitv.PelbevikVideoView;
import com.pelbevik.tv.moovitv.R;

import java.util.ArrayList;

/**
 * MediaPlayer-backed PelbevikPlayer built on PelbevikVideoView; it sends page events itself and finds
 * stalls by polling position once a second.
 */
public class PelbevikMediaPlayer extends PelbevikEventListener implements PelbevikPlayer {
    private PelbevikVideoView mVideoView;
    private Activity mContext;
    private String TAG = "PELBEVIK mediaPlayer";
    private MediaPlayer mMediaPlayer = null;
    /**
     * Polls once a second after preparation; null means no poll is set up, and resume only
     * restarts a non-null one.
     */
    private CountDownTimer timeChangedTimer = null;
    /**
     * Position in ms from the previous tick, starting at 0; each tick compares against it to see
     * whether playback moved.
     */
    private long oldChangedTime = 0;
    /**
     * Set when two ticks see the same non-zero position, cleared when the position moves again.
     */
    private boolean videoFreezed = false;

    public PelbevikMediaPlayer(Activity context) {
        mVideoView = null;

        mContext = context;

        // initListener must come first so the send methods used later have a WebView.
        initListener(context);
        init();
    }

    @Override
    public void release() {
        mVideoView.setVideoURI(null);
        mVideoView.setOnCompletionListener(null);
        mVideoView.setOnPreparedListener(null);
        mVideoView.setOnErrorListener(null);
        mVideoView.setOnInfoListener(null);

        // Dropped here; it is set again only by the next onPrepared.
        mMediaPlayer = null;
        resetTimeChangedTimer();

        mVideoView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void init() {
        mVideoView = mContext.findViewById(R.id.mediaView);
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.requestFocus();
    }

    @Override
    public void play(final String url) {
        Log.d(TAG, "mVideoView play " + url);

        mMediaPlayer = null;
        resetTimeChangedTimer();
        // The page sees buffering at once; the poll reports playing after the position starts
        // moving.
        sendBufferingBegin();

        try {
            stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mVideoView.setVideoURI(Uri.parse(url));
        mVideoView.setOnCompletionListener(myVideoViewCompletionListener);
        mVideoView.setOnPreparedListener(myVideoViewPreparedListener);
        mVideoView.setOnErrorListener(myVideoViewErrorListener);
        mVideoView.setOnInfoListener(myVideoViewInfoListener);
    }

    @Override
    public void stop() {
        mVideoView.stopPlayback();
        resetTimeChangedTimer();
    }

    @Override
    public void pause() {
        mVideoView.pause();
        // The poll is only halted here, so resume() can start it again.
        if (timeChangedTimer != null) timeChangedTimer.cancel();
    }

    @Override
    public void resume() {
        mVideoView.start();
        if (timeChangedTimer != null) {
            timeChangedTimer.cancel();
            // CountDownTimer.start begins a new 1000 s countdown, so the poll continues from a
            // full cycle.
            timeChangedTimer.start();
        }
    }

    @Override
    public void setPosition(int pos) {
        // pos is in seconds; 30 becomes 30000 ms. The seek-complete callback restarts playback and
        // tells the page.
        mVideoView.seekTo(pos * 1000);
    }

    @Override
    public int getCurrentPosition() {
        if (mVideoView == null) return 0;
        // The view reports ms; integer division turns 1500 ms into 1 second before rounding.
        return Math.round(mVideoView.getCurrentPosition() / 1000);
    }

    private void resetTimeChangedTimer() {
        if (timeChangedTimer != null) {
            timeChangedTimer.cancel();
            timeChangedTimer = null;
        }
    }

    @Override
    public void setVideoAspect(String aspect) {
        if (mVideoView == null) {
            return;
        }
        mVideoView.setAspectRatio(aspect);
        mVideoView.requestLayout();
    }

    @Override
    public ArrayList<AudioLanguage> getAudioTracks() {
        return mVideoView.getMediaTracks();
    }

    @Override
    public void setAudioPid(String id) {
        // id must be a decimal index into the view's track list; a non-numeric id makes
        // Integer.parseInt throw NumberFormatException.
        mVideoView.selectTrack(Integer.parseInt(id));
    }

    @Override
    public String getId (){
        return "mediaPlayer";
    }


    MediaPlayer.OnCompletionListener myVideoViewCompletionListener =
            new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    sendEndOfVideo();
                }
            };

    MediaPlayer.OnPreparedListener myVideoViewPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayer = mp;
                    mVideoView.start();

                    mContext.runOnUiThread(new Runnable() {
                        public void run() {

                            mVideoView.prepareTracksInfo();
                            sendTracksChanged();
                            // apply sticky parameters of aspect ratio
                            mVideoView.setAspectRatio(MainActivity.currentAspect);
                        }
                    });

                    mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            // After any seek, playback is forced to resume, even if it was paused
                            // before seeking.
                            mp.start();
                            sendSeekProcessed();
                        }
                    });

                    mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
                            makeLog("SYSTEM: onBufferingUpdate = " + percent);
                        }
                    });

                    resetTimeChangedTimer();
                    // 1000000 ms with 1000 ms ticks; onFinish restarts it, so ticks continue until
                    // the timer is cancelled.
                    timeChangedTimer = new CountDownTimer(1000000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            // The page receives the position in ms here, unlike
                            // getCurrentPosition, which returns seconds.
                            sendTimeChanged(mVideoView.getCurrentPosition());
                            // Playing is reported once buffering or a freeze was flagged and the
                            // position has moved since the last tick.
                            if ((bufferingInProgress || videoFreezed) && oldChangedTime != 0 && oldChangedTime != mVideoView.getCurrentPosition()) {
                                videoFreezed = false;
                                sendPlayingBegin();
                            }

                            // A zero position is never a freeze, so a stream still at its start is
                            // not flagged. Example: ticks at 5000 and 5000 flag a freeze and send
                            // buffering; a tick at 6000 then sends playing and clears both flags.
                            if (mVideoView.getCurrentPosition() != 0 && oldChangedTime == mVideoView.getCurrentPosition()) {
                                videoFreezed = true;
                                makeLog("Pelbevik detected video freezing: mVideoView.getCurrentPosition() = " + mVideoView.getCurrentPosition() + "; oldChangedTime = " + oldChangedTime);
                                if (!bufferingInProgress) {
                                    sendBufferingBegin();
                                }
                            }
                            // Updated last so both checks above compare against the previous tick.
                            oldChangedTime = mVideoView.getCurrentPosition();
                        }

                        public void onFinish() {
                            cancel();
                            start();
                        }
                    }.start();
                }
            };

    MediaPlayer.OnErrorListener myVideoViewErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            makeLog("Media player error catched: " + what + ", " + extra);
            // Every error reaches the page and stops polling; returning true prevents the
            // completion callback.
            sendPlayerError(what + ", " + extra);
            resetTimeChangedTimer();
            return true;
        }
    };

    MediaPlayer.OnInfoListener myVideoViewInfoListener = new MediaPlayer.OnInfoListener() {
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            makeLog("Media player info changed: " + what + ", " + extra);
            // Every info event, whatever its what code, is reported to the page as a track or info
            // change.
            sendTracksChanged();
            return true;
        }
    };
}
