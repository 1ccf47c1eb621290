/*
 * Wraps LibVLC behind the PelbevikPlayer interface so the app can play a URL, pause, seek, pick
 * audio tracks and set the aspect ratio. init builds the LibVLC instance, its MediaPlayer and an
 * event listener, then attaches video output to the activity's vlcView surface. play tears this
 * whole stack down with release, rebuilds it with init, and then opens the URL as a Media. The
 * listener calls back into prepareAudioTracks and setVideoAspect once playback begins. The context
 * must be a MainActivity, since init and play cast it.
 */
package com.pelbevik.tv.moovitv.players;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.pelbevik.tv.moovitv.AudioLanguage;
import com.pelbevik.tv.moovitv.MainActivity;
import com.pelbevik.tv.moovitv.R;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PelbevikVlcPlayer implements PelbevikPlayer {

    public LibVLC mLibVlc = null;
    public MediaPlayer mMediaPlayer=null;
    public IVLCVout vlcVout = null;
    public SurfaceView mVideoSurface = null;

    /**
     * Filled by prepareAudioTracks; it stays null until that first runs, and getAudioTracks
     * returns it as is.
     */
    private ArrayList<AudioLanguage> mediaTracks;
    private Activity mContext;
    private String TAG = "PELBEVIK vlcPlayer";
    private Media mMedia=null;

    private PelbevikVlcPlayerEventListener mPelbevikVlcPlayerEventListener;

    public PelbevikVlcPlayer(Activity context) {
        mContext =context;
    }

    /**
     * Releases parts in order: media, video views, listener, MediaPlayer, then LibVLC. Each step
     * has its own try, so a failure does not stop the later ones. Each released field is set to
     * null, so a second call skips those steps.
     */
    @Override
    public void release()
    {
        try {
            if(mMedia != null){
                mMedia.release();
                mMedia = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if(vlcVout != null){
                vlcVout.detachViews();
                vlcVout = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing the listener's player reference makes its pending UI runnables and aspect timer
        // task skip the player.
        try {
            if(mPelbevikVlcPlayerEventListener!=null){
                mPelbevikVlcPlayerEventListener.release();
                mPelbevikVlcPlayerEventListener=null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if(mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer=null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if(mLibVlc != null){
                mLibVlc.release();
                mLibVlc = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        // mVideoSurface is only assigned in init, so before the first init this throws and the
        // exception is caught here.
        try {
            mVideoSurface.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * LibVLC must exist before the MediaPlayer that takes it. The listener is attached before play
     * sets any media, so the MediaChanged event reaches it and starts the load timeout.
     */
    @Override
    public void init() {
        // Create LibVLC
        ArrayList<String> options = new ArrayList<String>();

        // These options are fixed when LibVLC is built, so changing them only takes effect after
        // the next init.
        options.add("--aout=opensles");
        options.add("--audio-time-stretch");
        options.add("--adaptive-logic=highest");



        mLibVlc = new LibVLC(mContext,options);
        mMediaPlayer = new MediaPlayer(mLibVlc);

        mPelbevikVlcPlayerEventListener=new PelbevikVlcPlayerEventListener();
        mPelbevikVlcPlayerEventListener.initListener(mContext);
        mPelbevikVlcPlayerEventListener.setPelbevikPlayer(this);
        mMediaPlayer.setEventListener(mPelbevikVlcPlayerEventListener);

        // Seting up video output
        vlcVout = mMediaPlayer.getVLCVout();
        // The surface is made visible here and hidden again in release.
        mVideoSurface = mContext.findViewById(R.id.vlcView);
        mVideoSurface.setVisibility(View.VISIBLE);
        vlcVout.setVideoView(mVideoSurface);
        // attachViews takes the activity, so the cast fails for any other Activity type.
        vlcVout.attachViews((MainActivity)mContext);
        mVideoSurface.setFocusable(true);
        mVideoSurface.requestFocus();
        // Pushes the current window size to the video output; it does nothing if the decor view
        // has no size yet.
        updateVideoSurfaces();
    }


    /**
     * Runs stop, release and init in turn, so each URL gets a fresh LibVLC, MediaPlayer and
     * listener. Failures in release or init are logged to the page and do not end the call.
     */
    @Override
	public void play(String url){
        Log.d(TAG, "vlcPlayer play "+url);

        try {
            stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // loadUrl runs the JavaScript in the web view, so these messages go to the page's Logger
        // object.
        try {
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('release player')");
            release();
        } catch (Exception e) {
            e.printStackTrace();
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('Android error 2: "+e.toString()+"')");
        }

        try {
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('init player')");
            init();
        } catch (Exception e) {
            e.printStackTrace();
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('Android error 3: "+e.toString()+"')");
        }

        if(mMedia!=null){
            mMedia.release();
        }

        // If init threw before LibVLC was created, mLibVlc is null and nothing is played.
        if(mLibVlc!=null){
            mMedia = new Media(mLibVlc, Uri.parse(url));
            mMediaPlayer.setMedia(mMedia);
            mMediaPlayer.play();
        }
	}

    @Override
	public void stop() {
        try {
            if(mMediaPlayer!=null){
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    @Override
	public void pause() {
        if(mMediaPlayer!=null){
            mMediaPlayer.pause();
        }
	}

    @Override
	public void resume() {
        if(mMediaPlayer!=null){
            // On a paused player, play continues from the current point.
            mMediaPlayer.play();
        }
	}

	private int getDuration() {
        int msec=0;
        if(mMediaPlayer!=null){
            // getLength gives milliseconds as a long; the int cast holds lengths up to about 24.8
            // days (2^31 ms).
            msec=(int)mMediaPlayer.getLength();
        }
		return msec;
	}

    @Override
	public void setPosition(int sec) {
       if(mMediaPlayer!=null){
           // Seeks by fraction of total length: 30 s into a 120000 ms stream gives 0.25. If
           // the length is still 0 the division yields Infinity or NaN.
           mMediaPlayer.setPosition( (float)sec*1000/getDuration());
       }
	}

    @Override
	public int getCurrentPosition() {
        int msec=0;
        if(mMediaPlayer!=null){
            // The position is a 0..1 fraction scaled back to milliseconds, so 0.25 of 120000 gives
            // 30000, returned as 30 s. It reads 0 while the length is unknown.
            msec=(int) (mMediaPlayer.getPosition()*getDuration());
        }
        // Integer division drops the remainder, so 30999 ms reports as 30 s.
        return msec / 1000;
	}
	/************ Used for seting up  videosurfaces    **************/

	
	public void updateVideoSurfaces() {


        // These are the decor view's size in pixels, which is 0 until the view has been laid out.
        int sw = mContext.getWindow().getDecorView().getWidth();
        int sh = mContext.getWindow().getDecorView().getHeight();


        // sanity check
        if (sw * sh == 0) {
            return;
        }


        Log.d(TAG,"sw = "+sw+" sh="+sh);

        try {
            if(vlcVout!=null) {
                vlcVout.setWindowSize(sw, sh);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}




    /**
     * Only "original" and "auto" are handled; any other string leaves the aspect and scale as they
     * were. Nothing happens before init or after release, because the guard requires the player,
     * LibVLC and video output to exist.
     */
    @Override
	public void setVideoAspect(String aspectRatio) {

        if(mContext!=null && mMediaPlayer!=null && mLibVlc!=null && vlcVout!=null) {


            // width and h are used only in the log line below.
            int width = mContext.getWindow().getDecorView().getWidth();
            int h = mContext.getWindow().getDecorView().getHeight();


            Log.d(TAG, "aspect: width = " + width + "; h = " + h);

            switch (aspectRatio) {

                case "original":
                    mMediaPlayer.setAspectRatio(null);
                    mMediaPlayer.setScale(0);
                    break;
                case "auto":
                    mMediaPlayer.setAspectRatio("16:9");
                    mMediaPlayer.setScale(0);
                    break;
            }

        }

    }

    /**
     * Builds a new list on each call. Tracks with an id of 0 or less are left out. The kept tracks
     * get names numbered from 1 in order, so ids -1, 1 and 2 yield names ending in 1 for id 1 and
     * 2 for id 2.
     */
    public void prepareAudioTracks(){

        if(mMediaPlayer == null){
            return;
        }

        mediaTracks=new ArrayList<AudioLanguage>();

        MediaPlayer.TrackDescription[] audioTracks=mMediaPlayer.getAudioTracks();
        if(audioTracks!=null){

            int j=1;
            for(int i=0; i<audioTracks.length; i++){
                if(audioTracks[i].id>0){
                    AudioLanguage audioLanguage=new AudioLanguage();
                    audioLanguage.id=Integer.toString(audioTracks[i].id);
                    audioLanguage.name="Дорожка "+j;
                    mediaTracks.add(audioLanguage);
                    Log.d(TAG,"Detected mediaTrack "+audioLanguage.id+"; "+audioLanguage.name);
                    j++;
                }
            }

        }

    }

    @Override
    public ArrayList<AudioLanguage> getAudioTracks(){
        return mediaTracks;
    }

    @Override
    public void setAudioPid(String pid){
        if(mMediaPlayer!=null){
            // pid must be a numeric track id as stored by prepareAudioTracks; a non-numeric string
            // throws NumberFormatException to the caller.
            mMediaPlayer.setAudioTrack(Integer.parseInt(pid));
        }
    }

    @Override
    public String getId(){
        return "vlcPlayer";
    }

}
