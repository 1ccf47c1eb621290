/*
 * Extends VideoView so the player code can reach the MediaPlayer behind it and choose the measured
 * size by aspect. setOnPreparedListener wraps the caller's listener so the MediaPlayer is captured
 * first. prepareTracksInfo then reads its audio tracks into AudioLanguage entries, which
 * getMediaTracks returns and selectTrack switches by index. setAspectRatio stores the aspect that
 * onMeasure applies on the next measure pass. Track calls depend on the prepared callback having
 * run.
 */
package com.pelbevik.tv.moovitv;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.ArrayList;

/**
 * The VideoView that PelbevikMediaPlayer drives: it keeps the MediaPlayer that VideoView hands to
 * its prepared listener, for the audio tracks, and measures itself by the chosen aspect.
 */
public class PelbevikVideoView extends VideoView {
    private MediaPlayer mMediaPlayer = null;
    private ArrayList<AudioLanguage> mediaTracks = new ArrayList<AudioLanguage>();
    private String mAspect = MainActivity.ASPECT_ORIGINAL;

    public PelbevikVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The player is stored before the caller's listener runs, so that listener can
                // already call prepareTracksInfo. The player is captured even when the listener is
                // null.
                mMediaPlayer = mp;
                if (listener != null) listener.onPrepared(mp);
            }
        });
    }

    // One entry per audio track: the id is its index in the MediaPlayer's track list
    public void prepareTracksInfo() {
        // The list is replaced, not cleared, so a list returned earlier by getMediaTracks keeps
        // its old entries. Before preparation the list stays empty.
        mediaTracks = new ArrayList<AudioLanguage>();
        if (mMediaPlayer == null) return;

        MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                AudioLanguage audioLanguage = new AudioLanguage();
                // With track types video, audio, subtitle, audio, the ids are 1 and 3 and the
                // names carry the numbers 1 and 2.
                audioLanguage.id = Integer.toString(i);
                audioLanguage.name = "Дорожка " + (mediaTracks.size() + 1);
                mediaTracks.add(audioLanguage);
            }
        }
    }

    public ArrayList<AudioLanguage> getMediaTracks() {
        return mediaTracks;
    }

    public void selectTrack(int index) {
        mMediaPlayer.selectTrack(index);
    }

    public void setAspectRatio(String aspect) {
        // Takes effect only when the view is next measured; nothing here requests a new layout.
        mAspect = aspect;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        switch (mAspect) {
            case MainActivity.ASPECT_4_3:
                // Fits the largest 4:3 box into the given space. For 1000x1000 the width is
                // min(1000, 1333) = 1000 and the height is min(1000, 750) = 750.
                setMeasuredDimension(Math.min(width, height * 4 / 3), Math.min(height, width * 3 / 4));
                break;
            case MainActivity.ASPECT_AUTO:
                // The same fit for 16:9. For 1000x1000 the height is 1000*9/16 = 562 after integer
                // division.
                setMeasuredDimension(Math.min(width, height * 16 / 9), Math.min(height, width * 9 / 16));
                break;
            case MainActivity.ASPECT_FIXED_WIDTH:
            case MainActivity.ASPECT_HUGE:
            case MainActivity.ASPECT_WIDE:
                setMeasuredDimension(width, height);
                break;
            default:
                // original: VideoView keeps the video's own ratio
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
