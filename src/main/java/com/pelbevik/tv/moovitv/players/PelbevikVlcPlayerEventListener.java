/*
 * Turns LibVLC MediaPlayer events into app notifications, using the send methods, mContext and
 * bufferingInProgress it inherits from PelbevikEventListener. It runs three timers. A 10 s load
 * timeout starts on media change. Another timer applies the aspect 500 ms after playback begins. A
 * 2 s freeze check is rearmed on every time change. Freeze detection compares each reported
 * playback time with the previous one. Timer tasks move to the UI thread with runOnUiThread before
 * they send, except the aspect task, which calls the player directly. release cancels all timers
 * and drops the player reference.
 */
package com.pelbevik.tv.moovitv.players;

import com.pelbevik.tv.moovitv.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.MediaPlayer;

class PelbevikVlcPlayerEventListener extends PelbevikEventListener implements MediaPlayer.EventListener {

    private Timer loadingTimeout;
    private Timer aspectTimeout;
    private Timer freezeTimeout;
    private PelbevikVlcPlayer mPlayer;
    /**
     * Last TimeChanged value in milliseconds; 0 means none has been seen yet. init creates a new
     * listener for each play, so this starts at 0 for each URL.
     */
    private long oldChangedTime=0;
    /**
     * Set when a time value repeats, and cleared once the time moves on.
     */
    private boolean videoFreezed=false;

    public void setPelbevikPlayer(PelbevikVlcPlayer player){
        mPlayer = player;
    }

    public void release() {
        setPelbevikPlayer(null);
        resetLoadingTimer();
        resetAspectTimer();
        resetFreezeTimer();
    }

    /**
     * cancel stops future runs but does not interrupt a task that is already running. Nulling the
     * field makes repeated resets do nothing.
     */
    public void resetLoadingTimer() {
        if(loadingTimeout != null){
            loadingTimeout.cancel();
        }
        loadingTimeout = null;
    }

    public void resetAspectTimer() {
        if(aspectTimeout != null){
            aspectTimeout.cancel();
        }
        aspectTimeout = null;
    }

    public void resetFreezeTimer(){
        if(freezeTimeout != null){
            freezeTimeout.cancel();
        }
        freezeTimeout = null;
    }

    /**
     * This runs both on Playing and when buffering or a freeze ends. Each resume therefore sends
     * playing-begin again, rebuilds the track list and reapplies the aspect.
     */
    private void processAfterPlayActions() {
        sendPlayingBegin();
        resetLoadingTimer();
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing to do if the player was released before this runnable ran.
                if (mPlayer == null) return;
                mPlayer.prepareAudioTracks();
                sendTracksChanged();
                resetAspectTimer();
                // The aspect task runs on the timer thread 500 ms later, using
                // MainActivity.currentAspect as it is at that moment.
                aspectTimeout = new Timer();
                aspectTimeout.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if(mPlayer!=null){
                                mPlayer.setVideoAspect(MainActivity.currentAspect);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        });
    }

    /**
     * The whole switch is wrapped in a try, so an exception from any handler is printed and never
     * thrown back into the libVLC callback.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        try {

            switch (event.type) {
                case MediaPlayer.Event.Playing:

                    processAfterPlayActions();

                    break;

                case MediaPlayer.Event.EndReached:

                    sendEndOfVideo();

                    break;



                case MediaPlayer.Event.MediaChanged:

                    // A new media starts a 10 second load timeout; the playing branch cancels it, and
                    // so do release() and another open.
                    resetLoadingTimer();
                    loadingTimeout = new Timer();
                    loadingTimeout.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        sendPlayerError("Timeout error: video was not loaded in 10 sec.");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }, 10000);

                    break;

                case MediaPlayer.Event.Buffering:
                    // This check stops repeated Buffering events from sending begin again while
                    // the inherited flag is set.
                    if(!bufferingInProgress) {
                        sendBufferingBegin();
                    }


                    break;

                // Vout, Paused, Stopped and PositionChanged are received but ignored.
                case MediaPlayer.Event.Vout:
                    break;
                case MediaPlayer.Event.Paused:
                    break;
                case MediaPlayer.Event.Stopped:
                    break;

                // Example: if the previous time was 5000 and 5000 arrives again, the freeze flag
                // is set and buffering begin is sent unless buffering is already in progress. If
                // 5250 arrives next, the flag clears and processAfterPlayActions runs.
                case MediaPlayer.Event.TimeChanged:


                    sendTimeChanged(event.getTimeChanged());

                    // Buffering, or a flagged freeze, ends once the playback time moves on from
                    // a nonzero value.
                    if((bufferingInProgress || videoFreezed) && oldChangedTime!=0 && oldChangedTime!=event.getTimeChanged()){
                        videoFreezed=false;
                        processAfterPlayActions();//buffering ended
                    }

                    if(event.getTimeChanged()!=0 && oldChangedTime==event.getTimeChanged()) {
                        videoFreezed=true;
                        makeLog("Pelbevik detected video freezing: event.getTimeChanged() = "+event.getTimeChanged()+"; oldChangedTime = "+oldChangedTime);
                        if(!bufferingInProgress) {
                            sendBufferingBegin();
                        }
                    }

                    // The freeze timer is rearmed on every TimeChanged. If no new event comes
                    // within 2 s, it sends the last known time again. It is not armed for the
                    // first event, while oldChangedTime is still 0.
                    resetFreezeTimer();

                    if(oldChangedTime!=0){
                        freezeTimeout = new Timer();
                        freezeTimeout.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            sendTimeChanged(oldChangedTime);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }, 2000);//check for video freezing
                    }

                    // The new time is stored only after the comparisons above, so they see the
                    // previous value.
                    oldChangedTime=event.getTimeChanged();

                    break;
                // On error the freeze and loading timers are cancelled; an aspect timer keeps
                // running.
                case MediaPlayer.Event.EncounteredError:
                    sendPlayerError("Vlc error");
                    resetFreezeTimer();
                    resetLoadingTimer();
                    break;
                case MediaPlayer.Event.PositionChanged:


                    break;
                default:
                    // Any event type not listed above is only logged, by its numeric type.
                    makeLog("Vlc event catched: "+event.type);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
