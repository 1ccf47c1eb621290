/*
 * Drives the three playback back ends through the page bridge and checks what reaches the page as
 * recorded javascript:Device URLs. Each test picks a back end with setPlayer. It then either plays
 * a stream served from ROOT (ExoPlayer HLS) or feeds events straight into the player's listeners,
 * reached by reflection, idling the looper so posted work runs. VlcEngine shadows LibVLC's Java
 * MediaPlayer so no native engine runs. DecoderWithTracks is a MediaPlayer subclass with a fixed
 * track list that is passed to the VideoView's prepared listener.
 */
package com.pelbevik.tv.moovitv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoSize;
import com.pelbevik.tv.moovitv.players.PelbevikExoPlayer;
import com.pelbevik.tv.moovitv.players.PelbevikExoPlayerEventListener;
import com.pelbevik.tv.moovitv.players.PelbevikMediaPlayer;
import com.pelbevik.tv.moovitv.players.PelbevikVlcPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@Config(shadows = PlayersTest.VlcEngine.class)
public class PlayersTest extends AppTestBase {
    /**
     * The path /hls/master.m3u8 matches the file exoPlaysHlsAndListsItsAudio writes to ROOT/hls,
     * which the server on the proxy port serves.
     */
    static final String STREAM = "http://cdn.iptv-provider.example/hls/master.m3u8";
    /**
     * The getAudioTracks JSON expected for two tracks. The ids depend on the back end, while the
     * names are numbered from 1 in list order.
     */
    static final String TRACKS = "[{\"id\":\"%s\",\"name\":\"Дорожка 1\"},{\"id\":\"%s\",\"name\":\"Дорожка 2\"}]";

    // LibVLC's native engine as the test feeds it: two audio tracks besides "Disable", the chosen track and aspect,
    // a 120 s stream and its position as a fraction
    @Implements(org.videolan.libvlc.MediaPlayer.class)
    public static class VlcEngine {
        /**
         * The start values show whether the code ever called each setter. position is a fraction
         * of getLength.
         */
        int audioTrack = -1;
        String aspect = "unset";
        float position;

        @Implementation
        protected long getLength() {
            return 120000;
        }

        @Implementation
        protected void setPosition(float position) {
            this.position = position;
        }

        @Implementation
        protected float getPosition() {
            return position;
        }

        @Implementation
        protected org.videolan.libvlc.MediaPlayer.TrackDescription[] nativeGetAudioTracks() {
            // The -1 entry comes first, and the tests expect it to be left out: only ids 1 and 3
            // appear in getAudioTracks.
            return new org.videolan.libvlc.MediaPlayer.TrackDescription[] {track(-1, "Disable"), track(1, "eng"), track(3, "rus")};
        }

        static org.videolan.libvlc.MediaPlayer.TrackDescription track(int id, String name) {
            // Builds each description through the static factory that native code uses, called by
            // reflection.
            return ReflectionHelpers.callStaticMethod(org.videolan.libvlc.MediaPlayer.class, "createTrackDescriptionFromNative",
                    ClassParameter.from(int.class, id), ClassParameter.from(String.class, name));
        }

        @Implementation
        protected boolean nativeSetAudioTrack(int id) {
            audioTrack = id;
            return true;
        }

        @Implementation
        protected void nativeSetAspectRatio(String aspect) {
            this.aspect = aspect;
        }
    }

    // The platform decoder, with a track list of video, audio, subtitle, audio
    static class DecoderWithTracks extends MediaPlayer {
        /**
         * Stays at -1 until selectTrack is called, so the assertion sees the index that
         * setAudioPid passed on.
         */
        int selected = -1;

        @Override
        public TrackInfo[] getTrackInfo() {
            int[] types = {TrackInfo.MEDIA_TRACK_TYPE_VIDEO, TrackInfo.MEDIA_TRACK_TYPE_AUDIO,
                    TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, TrackInfo.MEDIA_TRACK_TYPE_AUDIO};
            TrackInfo[] tracks = new TrackInfo[types.length];
            for (int i = 0; i < types.length; i++) {
                // TrackInfo's constructor taking a type and a MediaFormat is reached by
                // reflection. Only the type is read by prepareTracksInfo.
                tracks[i] = ReflectionHelpers.callConstructor(TrackInfo.class, ClassParameter.from(int.class, types[i]),
                        ClassParameter.from(MediaFormat.class, new MediaFormat()));
            }
            return tracks;
        }

        @Override
        public void selectTrack(int index) {
            selected = index;
        }

        /**
         * Left empty, so a start call on this object has no effect.
         */
        @Override
        public void start() {
        }
    }

    @Before
    public void originalAspect() {
        // currentAspect is static, so a value set by an earlier test would otherwise carry into
        // the next test's measurements.
        MainActivity.currentAspect = MainActivity.ASPECT_ORIGINAL;
    }

    String last() {
        // Throws on an empty list, so it is called only after some URL has been loaded.
        return urls().get(urls().size() - 1);
    }

    long errors() {
        // Counts every onVideoError call, repeats included, whatever its arguments.
        return urls().stream().filter(url -> url.startsWith("javascript:Device.onVideoError(")).count();
    }

    static int exactly(int size) {
        // EXACTLY specs make getDefaultSize return the given size, so onMeasure's results can be
        // traced from 1000x1000.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void setPlayerSwitchesBackEndAndShowsItsName() throws Exception {
        TextView name = activity.findViewById(R.id.playerNotificator);
        bridge().setPlayer("exoPlayer");
        PelbevikExoPlayer exo = (PelbevikExoPlayer) activity.mPlayer;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exoView).getVisibility());
        assertEquals("exoPlayer", name.getText().toString());
        // Choosing the current back end again keeps the same instance, as assertSame checks.
        bridge().setPlayer("exoPlayer");
        assertSame(exo, activity.mPlayer);

        bridge().setPlayer("mediaPlayer");
        assertTrue(activity.mPlayer instanceof PelbevikMediaPlayer);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.exoView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mediaView).getVisibility());
        assertEquals("mediaPlayer", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        // The back end's name is shown and then hidden on a timer, so real time must pass before
        // GONE is seen.
        waitFor("name hidden", () -> name.getVisibility() == View.GONE);
    }

    @Test
    public void exoPlaysHlsAndListsItsAudio() throws Exception {
        // Each media playlist holds one 10 s segment and ends with EXT-X-ENDLIST. The master lists
        // two audio renditions in group aud, so two audio tracks are offered.
        String list = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg.ts\n#EXT-X-ENDLIST\n";
        for (String name : new String[] {"video", "en", "ru"}) {
            write(new File(ROOT, "hls/" + name + ".m3u8"), list.getBytes(StandardCharsets.UTF_8));
        }
        write(new File(ROOT, "hls/master.m3u8"), ("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"ru\",NAME=\"Russian\",URI=\"ru.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\"\nvideo.m3u8\n")
                .getBytes(StandardCharsets.UTF_8));

        bridge().setPlayer("exoPlayer");
        bridge().play(STREAM);
        waitForUrl("javascript:Device.onBufferingBegin()");
        waitForUrl("javascript:Device.onInfoChanged()");
        // For ExoPlayer the track ids are the rendition languages en and ru, not indexes.
        assertEquals(String.format(TRACKS, "en", "ru"), bridge().getAudioTracks());

        // The selection shows up as the track selector's first preferred audio language, not as a
        // track index.
        bridge().setAudioPid("ru");
        DefaultTrackSelector selector = ReflectionHelpers.getField(activity.mPlayer, "mTrackSelector");
        assertEquals("ru", selector.getParameters().preferredAudioLanguages.get(0));
    }

    @Test
    public void exoEventsReachThePage() {
        bridge().setPlayer("exoPlayer");
        PelbevikExoPlayerEventListener events = ReflectionHelpers.getField(activity.mPlayer, "mPelbevikExoPlayerEventListener");

        // Buffering while playWhenReady is true starts loadingTimeout, and reaching ready clears
        // it. Buffering with playWhenReady false leaves it null as well.
        events.onPlayerStateChanged(true, Player.STATE_BUFFERING);
        assertEquals("javascript:Device.onBufferingBegin()", last());
        assertNotNull(events.loadingTimeout);
        events.onPlayerStateChanged(true, Player.STATE_READY);
        assertEquals("javascript:Device.onPlayingBegin()", last());
        assertNull(events.loadingTimeout);
        events.onPlayerStateChanged(true, Player.STATE_ENDED);
        assertEquals("javascript:Device.onVideoEnded()", last());
        events.onPlayerStateChanged(true, Player.STATE_BUFFERING);
        events.onPlayerStateChanged(false, Player.STATE_BUFFERING);
        assertNull(events.loadingTimeout);

        // Each of the three network errors reaches the page. The BehindLiveWindowException message
        // and the decoding failure add no further page error, so the count stays 3.
        events.onPlayerError(new PlaybackException("timeout", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT));
        events.onPlayerError(new PlaybackException("failed", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
        events.onPlayerError(new PlaybackException("status", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
        assertEquals(3, errors());
        events.onPlayerError(new PlaybackException("BehindLiveWindowException", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT));
        events.onPlayerError(new PlaybackException("decoder", null, PlaybackException.ERROR_CODE_DECODING_FAILED));
        assertEquals(3, errors());
    }

    @Test
    public void exoAspects() {
        bridge().setPlayer("exoPlayer");
        PlayerView view = activity.findViewById(R.id.exoView);
        PelbevikExoPlayerEventListener events = ReflectionHelpers.getField(activity.mPlayer, "mPelbevikExoPlayerEventListener");

        // 1920x800 (2.4:1) gives fixed width, while 1280x720 (16:9) gives fixed height.
        events.onVideoSizeChanged(new VideoSize(1920, 800));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, view.getResizeMode());
        events.onVideoSizeChanged(new VideoSize(1280, 720));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, view.getResizeMode());

        // Page aspect names map to resize modes: auto zooms, while wide and huge both fill. The
        // last chosen name is kept in the static currentAspect.
        bridge().setAspect("auto");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        bridge().setAspect("wide");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        bridge().setAspect("huge");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        assertEquals("huge", MainActivity.currentAspect);
    }

    @Test
    public void mediaPlayerPlaysThroughTheVideoView() {
        // Set before setPlayer and never passed through setAspect, yet the measurement below is
        // 4:3. The back end takes its aspect from currentAspect.
        MainActivity.currentAspect = MainActivity.ASPECT_4_3;
        bridge().setPlayer("mediaPlayer");
        bridge().play(STREAM);
        PelbevikVideoView view = activity.findViewById(R.id.mediaView);
        assertEquals(STREAM, shadowOf(view).getVideoURIString());
        assertEquals("javascript:Device.onBufferingBegin()", last());

        DecoderWithTracks decoder = new DecoderWithTracks();
        // Calling the recorded prepared listener runs PelbevikVideoView's wrapper, which keeps
        // this decoder for the track calls.
        shadowOf(view).getOnPreparedListener().onPrepared(decoder);
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        assertTrue(urls().contains("javascript:Device.onInfoChanged()"));
        // The decoder's tracks are video, audio, subtitle, audio, so the audio ids are their
        // indexes 1 and 3.
        assertEquals(String.format(TRACKS, "1", "3"), bridge().getAudioTracks());
        bridge().setAudioPid("3");
        assertEquals(3, decoder.selected);

        // 4:3 at 1000x1000 measures 1000 wide and 1000*3/4 = 750 high.
        view.measure(exactly(1000), exactly(1000));
        assertEquals(750, view.getMeasuredHeight());
    }

    @Test
    public void mediaPlayerControls() {
        bridge().setPlayer("mediaPlayer");
        bridge().play(STREAM);
        PelbevikVideoView view = activity.findViewById(R.id.mediaView);

        bridge().pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(view).getCurrentVideoState());
        bridge().resume();
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        // Cleared so that last() sees only what setPosition sends.
        urls().clear();
        // Seconds from the page become 30000 ms on the view. getPosition then answers 31, one more
        // than the seconds set.
        bridge().setPosition(30);
        assertEquals(30000, view.getCurrentPosition());
        assertEquals("javascript:Device.onBufferingBegin()", last());
        assertEquals(31, bridge().getPosition());
        bridge().stop();
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
    }

    @Test
    public void mediaPlayerEventsReachThePage() {
        bridge().setPlayer("mediaPlayer");
        bridge().play(STREAM);
        PelbevikVideoView view = activity.findViewById(R.id.mediaView);
        MediaPlayer decoder = new DecoderWithTracks();
        shadowOf(view).getOnPreparedListener().onPrepared(decoder);
        shadowOf(Looper.getMainLooper()).idle();

        // Each seek is followed by one second of looper time. 5000 sends the time, then 6000 sends
        // playing, the unchanged 6000 sends buffering, and 7000 sends playing again.
        int[] positions = {5000, 6000, 6000, 7000};
        String[] sent = {"onTimeChanged(5000)", "onPlayingBegin()", "onBufferingBegin()", "onPlayingBegin()"};
        for (int i = 0; i < positions.length; i++) {
            view.seekTo(positions[i]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("javascript:Device." + sent[i], last());
        }
        // After pause and resume, the next position is reported as a time again: 8000 gives
        // onTimeChanged(8000).
        bridge().pause();
        bridge().resume();
        view.seekTo(8000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Device.onTimeChanged(8000)", last());

        shadowOf(view).getOnCompletionListener().onCompletion(decoder);
        assertEquals("javascript:Device.onVideoEnded()", last());
        // Each of the three errors reaches the page, and the last one's what and extra become the
        // quoted '100, 0' argument.
        shadowOf(view).getOnErrorListener().onError(decoder, -1004, 0);
        shadowOf(view).getOnErrorListener().onError(decoder, 1, -110);
        shadowOf(view).getOnErrorListener().onError(decoder, 100, 0);
        assertEquals(3, errors());
        assertEquals("javascript:Device.onVideoError('100, 0')", last());

        // The info listener is read from VideoView's own field; buffering start sends
        // onInfoChanged.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(view, "mOnInfoListener");
        info.onInfo(decoder, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("javascript:Device.onInfoChanged()", last());
        // The seek-complete listener was registered on this decoder, so it is read from the
        // decoder's shadow.
        MediaPlayer.OnSeekCompleteListener seekDone = ReflectionHelpers.getField(shadowOf(decoder), "seekCompleteListener");
        seekDone.onSeekComplete(decoder);
        assertEquals("javascript:Device.onSeekCompleated()", last());
    }

    @Test
    public void mediaPlayerAspects() {
        bridge().setPlayer("mediaPlayer");
        PelbevikVideoView view = activity.findViewById(R.id.mediaView);
        // Measured at 1000x1000: 4:3 gives 750 high, auto gives 1000*9/16 = 562 after integer
        // division, and wide keeps the full 1000.
        String[] aspects = {"4:3", "auto", "wide"};
        int[] heights = {750, 562, 1000};
        for (int i = 0; i < aspects.length; i++) {
            bridge().setAspect(aspects[i]);
            view.measure(exactly(1000), exactly(1000));
            assertEquals(aspects[i], 1000, view.getMeasuredWidth());
            assertEquals(aspects[i], heights[i], view.getMeasuredHeight());
        }
    }

    @Test
    public void vlcPlaysAndItsEventsReachThePage() throws Exception {
        bridge().setPlayer("vlcPlayer");
        bridge().play(STREAM);
        PelbevikVlcPlayer player = (PelbevikVlcPlayer) activity.mPlayer;
        assertEquals(STREAM, player.mMediaPlayer.getMedia().getUri().toString());
        Object events = ReflectionHelpers.getField(player, "mPelbevikVlcPlayerEventListener");

        // Raw event codes in this order first set loadingTimeout and then clear it. The page gets
        // onPlayingBegin, and onInfoChanged last.
        vlcEvent(player, 256, 0);
        vlcEvent(player, 274, 1);
        assertNotNull(ReflectionHelpers.getField(events, "loadingTimeout"));
        vlcEvent(player, 260, 0);
        assertNull(ReflectionHelpers.getField(events, "loadingTimeout"));
        assertTrue(urls().contains("javascript:Device.onPlayingBegin()"));
        assertEquals("javascript:Device.onInfoChanged()", last());

        // The same event type arrives three times with times 1000, 1000 and 2000. The first sends
        // onTimeChanged(1000), the repeat sends onBufferingBegin, and the change sends
        // onPlayingBegin followed by onInfoChanged.
        String[] sent = {"onTimeChanged(1000)", "onBufferingBegin()", "onInfoChanged()"};
        long[] times = {1000, 1000, 2000};
        for (int i = 0; i < times.length; i++) {
            urls().clear();
            vlcEvent(player, 267, times[i]);
            assertEquals("javascript:Device." + sent[i], last());
        }
        assertTrue(urls().contains("javascript:Device.onPlayingBegin()"));

        vlcEvent(player, 259, 0);
        assertEquals("javascript:Device.onBufferingBegin()", last());
        vlcEvent(player, 265, 0);
        assertEquals("javascript:Device.onVideoEnded()", last());
        // The error event that follows another first event sends the fixed 'Vlc error' argument
        // and leaves loadingTimeout null.
        vlcEvent(player, 256, 0);
        vlcEvent(player, 266, 0);
        assertEquals("javascript:Device.onVideoError('Vlc error')", last());
        assertNull(ReflectionHelpers.getField(events, "loadingTimeout"));
    }

    @Test
    public void vlcAudioTracksAndAspects() {
        bridge().setPlayer("vlcPlayer");
        bridge().play(STREAM);
        PelbevikVlcPlayer player = (PelbevikVlcPlayer) activity.mPlayer;
        vlcEvent(player, 260, 0);
        VlcEngine engine = org.robolectric.shadow.api.Shadow.extract(player.mMediaPlayer);

        // The -1 entry from nativeGetAudioTracks is left out, so the ids are 1 and 3 and the names
        // are numbered by position.
        assertEquals(String.format(TRACKS, "1", "3"), bridge().getAudioTracks());
        bridge().setAudioPid("3");
        assertEquals(3, engine.audioTrack);

        bridge().setAspect("auto");
        // auto reaches LibVLC as the string 16:9, and original clears the ratio with null.
        assertEquals("16:9", engine.aspect);
        bridge().setAspect("original");
        assertNull(engine.aspect);

        // 30 s of the shadow's 120 s length is the fraction 0.25. A fraction of 0.5 is 60 s, and
        // getPosition answers 61.
        bridge().setPosition(30);
        assertEquals(0.25f, engine.position, 0.0001f);
        engine.position = 0.5f;
        assertEquals(61, bridge().getPosition());
    }

    @Test
    public void videoSurfaceAspectScalesThePlayers() {
        View players = activity.findViewById(R.id.playerLayout);
        // A 4:3 surface scales the player layout vertically to about 0.7031, and 16:9 brings the
        // scale back to 1.
        bridge().setVideoSurfaceAspect("4:3");
        assertEquals(0.7031f, players.getScaleY(), 0.0001f);
        bridge().setVideoSurfaceAspect("16:9");
        assertEquals(1f, players.getScaleY(), 0.0001f);
    }

    // Delivers an event the way LibVLC's native engine does
    static void vlcEvent(PelbevikVlcPlayer player, int type, long arg) {
        // dispatchEventFromNative takes the type, two longs and a float, and only the first long
        // carries arg here. The looper is then idled so posted handling reaches the page before
        // the caller asserts.
        ReflectionHelpers.callInstanceMethod(player.mMediaPlayer, "dispatchEventFromNative",
                ClassParameter.from(int.class, type), ClassParameter.from(long.class, arg),
                ClassParameter.from(long.class, 0L), ClassParameter.from(float.class, 0f));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
