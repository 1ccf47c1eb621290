/*
 * Bridges player state to the hosting page. Each send method logs, may update the shared
 * bufferingInProgress flag, and runs a JavaScript call on the page's Device or Logger object
 * through the WebView. initListener must run first, because it is the only place mWebView is set;
 * it also sends the device's decoder list to the page. Subclasses read bufferingInProgress to
 * decide whether playback has resumed.
 */
package com.pelbevik.tv.moovitv.players;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;
import android.webkit.WebView;

import com.pelbevik.tv.moovitv.MainActivity;

public class PelbevikEventListener {
    private String TAG = "PELBEVIK eventListener";
    protected Activity mContext;
    protected WebView mWebView;
    /**
     * True from sendBufferingBegin until the next sendPlayingBegin; PelbevikMediaPlayer's position
     * poll reads it.
     */
    protected boolean bufferingInProgress = false;

    public PelbevikEventListener() {
    }

    // Escapes text so it stays inside a single-quoted JavaScript string literal
    private static String escapeJs(String text) {
        if (text == null) {
            return null;
        }
        // Backslashes are doubled first so the ones added for quotes and line breaks are not
        // doubled again; it's becomes it\'s. A null input gives null, which the caller's
        // concatenation turns into the text null.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void makeLog(String msg) {
        mWebView.loadUrl("javascript:Logger.log('" + escapeJs(msg) + "')");
    }

    private String logCodecs() {
        StringBuilder builder = new StringBuilder();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            // Only decoders are listed, each written as name: type; type; with no separator
            // between codecs.
            if (!mediaCodecInfo.isEncoder()) {
                builder.append(mediaCodecInfo.getName()).append(": ");

                String[] types = mediaCodecInfo.getSupportedTypes();
                for (String type : types) {
                    builder.append(type).append("; ");
                }
            }
        }
        return "CODECS: " + builder;
    }

    public void initListener(Activity context) {
        mContext = context;
        // The cast requires context to be a MainActivity; any other Activity throws
        // ClassCastException here.
        mWebView = ((MainActivity) context).mWebView;
        String url = "javascript:Logger.log('" + logCodecs() + "')";
        mWebView.loadUrl(url);
    }

    public void sendSeekProcessed() {
        Log.d(TAG, "Seek compleated");
        mWebView.loadUrl("javascript:Device.onSeekCompleated()");
    }

    public void sendPlayerError(String extra) {
        Log.d(TAG, "Stream error: " + extra);
        mWebView.loadUrl("javascript:Device.onVideoError('" + escapeJs(extra) + "')");
    }

    public void sendPlayingBegin() {
        Log.d(TAG, "Start playback");
        bufferingInProgress = false;
        mWebView.loadUrl("javascript:Device.onPlayingBegin()");
    }

    public void sendEndOfVideo() {
        Log.d(TAG, "End of video");
        mWebView.loadUrl("javascript:Device.onVideoEnded()");
    }

    public void sendBufferingBegin() {
        Log.d(TAG, "Buffering start");
        bufferingInProgress = true;
        mWebView.loadUrl("javascript:Device.onBufferingBegin()");
    }

    public void sendTracksChanged() {
        Log.d(TAG, "Tracks changed");
        mWebView.loadUrl("javascript:Device.onInfoChanged()");
    }

    public void sendTimeChanged(long pos) {
        Log.d(TAG, "play time changed to " + pos);
        mWebView.loadUrl("javascript:Device.onTimeChanged(" + pos + ")");
    }

}
