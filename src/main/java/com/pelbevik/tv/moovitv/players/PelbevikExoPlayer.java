/*
 * Plays a stream URL through ExoPlayer inside the layout's exoView and reports its state to the
 * page through a PelbevikExoPlayerEventListener. init builds a track selector, a player with
 * extension renderers enabled, and a fresh listener that points back at this object. play tears
 * all of that down and calls init again before preparing a UDP or HLS source. The listener calls
 * prepareAudioTracks when tracks change, filling mediaTracks, and setAudioPid then steers the
 * track selector by language. Positions cross this class in seconds and are converted to the
 * player's milliseconds.
 */
package com.pelbevik.tv.moovitv.players;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.pelbevik.tv.moovitv.AudioLanguage;
import com.pelbevik.tv.moovitv.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * ExoPlayer-backed PelbevikPlayer; play() rebuilds the whole player, so the exoPlayer and listener
 * fields change on every call.
 */
public class PelbevikExoPlayer implements PelbevikPlayer {
    private static String TAG = "PELBEVIK exoPlayer";
    private Activity mContext;
    private PlayerView mVideoView;
    private SimpleExoPlayer exoPlayer = null;
    private PelbevikExoPlayerEventListener mPelbevikExoPlayerEventListener;
    /**
     * Filled by prepareAudioTracks; it stays null until the first track change, so getAudioTracks
     * can return null.
     */
    public ArrayList<AudioLanguage> mediaTracks = null;
    /**
     * Kept so setAudioPid can change the preferred audio language of the current player; replaced
     * on each init.
     */
    private DefaultTrackSelector mTrackSelector;

    public PelbevikExoPlayer(Activity activity) {
        mContext = activity;
        init();
    }

    @Override
    public void release() {

        // Leaves exoPlayer and the listener null, so init must run again before stop, pause,
        // resume or setPosition are called.
        exoPlayer.release();
        exoPlayer = null;

        // Cancels the listener's pending buffering watchdog so it cannot report a timeout for a
        // released player.
        mPelbevikExoPlayerEventListener.release();
        mPelbevikExoPlayerEventListener=null;

        mVideoView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void init() {
        mTrackSelector = new DefaultTrackSelector(mContext);

        Log.d("Check", "FFMPEG status: " + FfmpegLibrary.isAvailable());

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);
        // Extension renderers, such as the FFmpeg decoders checked above, are added after the
        // built-in renderers of the same type.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        exoPlayer = new SimpleExoPlayer.Builder(mContext, renderersFactory).setTrackSelector(mTrackSelector).build();

        // Creating the listener also runs initListener, so the page receives the decoder list
        // again on every init.
        mPelbevikExoPlayerEventListener = new PelbevikExoPlayerEventListener(mContext);
        mPelbevikExoPlayerEventListener.setPelbevikPlayer(this);

        exoPlayer.addListener(mPelbevikExoPlayerEventListener);


        mVideoView = mContext.findViewById(R.id.exoView);
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setPlayer(exoPlayer);
        mVideoView.requestFocus();

    }

    @Override
    public void play(final String url) {
        Log.d(TAG, "exoPlayer play " + url);

        long startPlayingTime = new Date().getTime();
        Log.d(TAG, "Start release player " + startPlayingTime);

        // Stop and rebuild are guarded separately, so an exception from stop still lets the old
        // player be released and a new one built.
        try {
            stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            exoPlayer.release();
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }

        long endPlayingTime = new Date().getTime();

        Log.d(TAG, "End release player " + endPlayingTime + " == " + (endPlayingTime - startPlayingTime));
        if (url.matches("udp:(.*)")) {
            DataSource.Factory dataSourceFactory = buildDataSourceFactory();
            MediaSource mediaSource = new DefaultMediaSourceFactory(mContext)
                    .setDataSourceFactory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url));

            if (exoPlayer != null) {
                exoPlayer.prepare(mediaSource);
            }
        } else {
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, "moovitv"));
            // Lets the TS reader treat non-IDR keyframes as sync points, and the true flag exposes
            // CEA-608 captions even when the playlist does not declare them.
            DefaultHlsExtractorFactory defaultHlsExtractorFactory = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true);

            // This is the MediaSource representing the media to be played.
            HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .setExtractorFactory(defaultHlsExtractorFactory)
                    .createMediaSource(MediaItem.fromUri(url));

            if (exoPlayer != null) {
                exoPlayer.prepare(hlsMediaSource);
            }
        }

        // Playback starts as soon as the prepared source is ready; the listener then reports
        // buffering or playing to the page.
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    private DataSource.Factory buildDataSourceFactory() {
        //UDP
        return new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                // Each source gets a new UDP reader that takes packets of up to 3000 bytes and
                // waits up to 100000 ms for data.
                return new UdpDataSource(3000, 100000);
            }
        };
    }

    @Override
    public void stop() {
        // The pending 30 s buffering watchdog is cancelled first so stopping does not later report
        // a timeout to the page.
        if (mPelbevikExoPlayerEventListener.loadingTimeout != null) {
            mPelbevikExoPlayerEventListener.loadingTimeout.cancel();
            mPelbevikExoPlayerEventListener.loadingTimeout = null;
        }
        mVideoView.setVisibility(View.INVISIBLE);
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.stop();
    }

    @Override
    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void resume() {
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void setPosition(int pos) {
        // pos is in seconds; 90 becomes a seek to 90000 ms, and playback resumes after the seek.
        exoPlayer.seekTo(pos * 1000);
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public int getCurrentPosition() {
        if (exoPlayer == null) return 0;
        // The millisecond position is divided as a long before rounding, so 2999 ms gives 2
        // seconds.
        return Math.round((exoPlayer.getCurrentPosition() / 1000));
    }

    @Override
    public void setVideoAspect(String aspect) {
        try {
            Log.d(TAG, "exo player setVideoAspect " + aspect);

            // Stays -1 for an unknown name, which matches no case below and leaves the resize mode
            // unchanged; a null aspect throws in the switch and is caught below.
            int currentRatio = -1;

            switch (aspect) {
                case "original":
                    currentRatio = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                    break;
                case "auto":
                    currentRatio = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                    break;
                case "wide":
                    currentRatio = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                    break;
                case "fixed_width":
                    currentRatio = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
                    break;
            }

            // The name maps to an intermediate constant that is then swapped: original ends as
            // FIXED_HEIGHT, auto as ZOOM, wide as FILL and fixed_width as FIXED_WIDTH.
            switch (currentRatio) {
                case AspectRatioFrameLayout.RESIZE_MODE_FIT:
                    mVideoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                    break;
                case AspectRatioFrameLayout.RESIZE_MODE_ZOOM:
                    mVideoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                case AspectRatioFrameLayout.RESIZE_MODE_FILL:
                    mVideoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    break;
                case AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH:
                    mVideoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void prepareAudioTracks() {
        mediaTracks = new ArrayList<>();
        int trackNumber = 1;
        // Only groups whose first format has an audio MIME type and a non-null id and language are
        // kept; labels count only kept groups, so the first kept track is 1 even if it is the
        // third group.
        for (int i = 0; i < exoPlayer.getCurrentTrackGroups().length; i++) {
            String type = exoPlayer.getCurrentTrackGroups().get(i).getFormat(0).sampleMimeType;
            String language = exoPlayer.getCurrentTrackGroups().get(i).getFormat(0).language;
            String formatId = exoPlayer.getCurrentTrackGroups().get(i).getFormat(0).id;
            Log.d(TAG, exoPlayer.getCurrentTrackGroups().get(i).getFormat(0).toString());
            if (type.contains("audio") && formatId!=null && language!=null) {
                AudioLanguage audioLanguage = new AudioLanguage();
                // The language code is stored as the id because setAudioPid passes it to the track
                // selector as a preferred language.
                audioLanguage.id = language;
                audioLanguage.name = "Дорожка " + trackNumber;
                mediaTracks.add(audioLanguage);
                Log.d(TAG, "Detected mediaTrack " + audioLanguage.id + "; " + audioLanguage.name);
                trackNumber++;
            }
        }
    }

    @Override
    public ArrayList<AudioLanguage> getAudioTracks() {
        return mediaTracks;
    }

    @Override
    public void setAudioPid(String id) {

        // id is a language code taken from mediaTracks; the selector picks a matching audio track
        // on the running player without rebuilding it.
        DefaultTrackSelector.Parameters params = mTrackSelector.getParameters().buildUpon()
                .setPreferredAudioLanguage(id).build();
        mTrackSelector.setParameters(params);
    }

    @Override
    public String getId (){
        return "exoPlayer";
    }
}
