/*
 * Bridges a WebView page to native playback, audio volume, device identity and persisted settings,
 * and exposes these methods to the page's JavaScript. The constructor borrows the player and
 * WebView from the hosting MainActivity. Methods that touch the player, views or activity post
 * their work with runOnUiThread, because bridge calls arrive off the UI thread; getPosition also
 * waits for its posted read before returning. Settings, the cached device id and the loading-logo
 * details share one SharedPreferences file, so getMacAddress, doLogout, getSettings, saveSettings
 * and saveCustomLoadingLogo all read or write the same store.
 */
package com.pelbevik.tv.moovitv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.pelbevik.tv.moovitv.players.PelbevikExoPlayer;
import com.pelbevik.tv.moovitv.players.PelbevikMediaPlayer;
import com.pelbevik.tv.moovitv.players.PelbevikPlayer;
import com.pelbevik.tv.moovitv.players.PelbevikVlcPlayer;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.FutureTask;

public class PelbevikJavaInterface {
    private String TAG = "PELBEVIK javaInterface";

    private Activity mContext;
    private WebView mWebView;
    private PelbevikPlayer mPlayer;
    private AudioManager audioManager;
    /**
     * Last player position read by getPosition; play resets it to 0 so a read that fails right
     * after a new stream reports the start.
     */
    private int videoPosition = 0;
    /**
     * Top of the device's music-stream volume scale, used to turn 0–100 page volumes into stream
     * steps and back; stays 100 if the constructor cannot read it.
     */
    private int maxMediaVolume = 100;
    private SharedPreferences mSharedCache;

    private static final String pelbevikCommonCache = "common";
    /**
     * Also serves as the SharedPreferences file name, so every key below lives in one private
     * store.
     */
    public static final String pelbevikCache = "com.pelbevik.tv.moovitv.cache.";
    public static final String pelbevikVideoEngine = "videoEngine";
    public static final String pelbevikBackColorCache = "backColor";
    public static final String pelbevikCustomLogoCache = "customLogo";
    /**
     * Key of the device id that getMacAddress computes once and reuses until doLogout removes it.
     */
    private static final String pelbevikCachedUUID = "pelbevikCachedUUID";
    private static final String pelbevikLoginCache = "login";
    private static final String pelbevikPasswordCache = "passwd";

    public PelbevikJavaInterface(Activity context) {
        mContext = context;

        // The casts mean the given activity must be a MainActivity; these are copies of its
        // references, which setPlayer later refreshes.
        mPlayer = ((MainActivity) mContext).mPlayer;
        mWebView = ((MainActivity) mContext).mWebView;

        mSharedCache = mContext.getSharedPreferences(pelbevikCache, Context.MODE_PRIVATE);
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        try {
            maxMediaVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            maxMediaVolume = 100;
        }
    }

    /**
     * Swaps the playback engine by name ("exoPlayer", "mediaPlayer" or "vlcPlayer") on the UI
     * thread; asking for the engine already in use does nothing.
     */
    @android.webkit.JavascriptInterface
    public void setPlayer(final String player) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (mPlayer == null || !mPlayer.getId().equals(player)) {
                    Log.d(TAG, "setPlayer " + player);

                    // The old engine is released before its replacement is built.
                    if (mPlayer != null) mPlayer.release();

                    if (player.equals("exoPlayer")) {
                        ((MainActivity) mContext).mPlayer = new PelbevikExoPlayer(mContext);
                    } else if (player.equals("mediaPlayer")) {
                        ((MainActivity) mContext).mPlayer = new PelbevikMediaPlayer(mContext);
                    } else if (player.equals("vlcPlayer")) {
                        ((MainActivity) mContext).mPlayer = new PelbevikVlcPlayer(mContext);
                    }

                    // Re-reads MainActivity's field so this bridge and the activity keep pointing
                    // at the same player.
                    mPlayer = ((MainActivity) mContext).mPlayer;
                    ((MainActivity) mContext).showPlayerChangeNotification();
                }
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void play(final String url) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "play " + url);

                mPlayer.play(url);
                videoPosition = 0;
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void stop() {
        if (mContext == null) return;
        try {
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    if (mPlayer != null) mPlayer.stop();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @android.webkit.JavascriptInterface
    public void pause() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                mPlayer.pause();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void resume() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                mPlayer.resume();
            }
        });
    }

    /**
     * Seeks only for positive values, so 0 or a negative position is ignored.
     */
    @android.webkit.JavascriptInterface
    public void setPosition(final int position) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (position > 0) {
                    Log.d(TAG, "seekTo " + position * 1000);
                    mPlayer.setPosition(position);

                    // Tells the page that buffering has started, because a seek normally triggers
                    // a rebuffer.
                    mWebView.loadUrl("javascript:Device.onBufferingBegin()");
                }
            }
        });
    }

    /**
     * Blocks the calling bridge thread until the UI thread has sampled the player. If the read
     * throws or the player is null, the previous videoPosition is used.
     */
    @android.webkit.JavascriptInterface
    public int getPosition() {
        // The read runs on the UI thread and is awaited, so the position returned is current.
        FutureTask<Void> read = new FutureTask<Void>(new Runnable() {
            public void run() {
                if (mPlayer != null) {
                    Log.d(TAG, "getCurrentPosition() = " + mPlayer.getCurrentPosition());

                    videoPosition = mPlayer.getCurrentPosition();
                }
            }
        }, null);
        mContext.runOnUiThread(read);
        try {
            read.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is offset by one, so a stream sitting at position 0 reports 1.
        return videoPosition + 1;
    }

    @android.webkit.JavascriptInterface
    public void performUpdate(int size, String url) {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).performUpdate(size, url);
        }
    }

    /**
     * Maps a 0–100 page volume onto the stream's steps, for example 50 with a maximum of 15 gives
     * round(7.5) = 8. Failures from the audio service are swallowed.
     */
    @android.webkit.JavascriptInterface
    public void setVolume(final int volume) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (audioManager != null) {
                    try {
                        int updatedVolume = Math.round(maxMediaVolume * (volume / 100f));

                        Log.d(TAG, "Set stream music volume = " + volume + "; max = " + maxMediaVolume + " => " + updatedVolume);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, updatedVolume, 0);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Converts the stream step back to 0–100, for example step 8 of 15 gives round(53.33) = 53, so
     * a set-then-get round trip can drift by a few points. After release() it returns 0.
     */
    @android.webkit.JavascriptInterface
    public int getVolume() {
        if (audioManager != null) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int volume = Math.round((currentVolume / (float) maxMediaVolume) * 100f);

            Log.d(TAG, "Get stream music volume = " + currentVolume + "; max = " + maxMediaVolume + " => " + volume);
            return volume;
        }

        return 0;
    }

    /**
     * Builds a lowercase identifier of the form manufacturer_model. For manufacturer "Foo" and
     * model "Box-2 Pro" the steps give "Foo_Box-2 Pro", then "foo_box2_pro".
     */
    @android.webkit.JavascriptInterface
    public String getDeviceModel() {
        String manufacturer = null;
        String[] ignoredModels = new String[]{"allwinner", "amlogic", "android", "droidlogic", "mediatek", "rockchip"};

        // The manufacturer is dropped when it is empty, is one of the listed names, or already
        // appears inside the model name, to avoid duplicating it.
        if (!Build.MANUFACTURER.equals("") &&
                !Arrays.asList(ignoredModels).contains(Build.MANUFACTURER.toLowerCase()) &&
                !Build.MODEL.toLowerCase().contains(Build.MANUFACTURER.toLowerCase())) {
            manufacturer = Build.MANUFACTURER;
        }

        return (((manufacturer == null) ? "" : manufacturer + "_") + Build.MODEL).replace(" ", "_").replace("-", "").toLowerCase();
    }

    @android.webkit.JavascriptInterface
    public String getFirmwareVersion() {
        // For example SDK_INT 28 with release "9" yields "SDK28_9".
        return "SDK" + Build.VERSION.SDK_INT + "_" + Build.VERSION.RELEASE;
    }

    /**
     * Returns a stable device id. A cached value wins; otherwise the id is taken from network
     * hardware addresses, then from the serial if enumeration throws, and finally from a random
     * UUID. The result is stored so later calls return the same id.
     */
    @JavascriptInterface
    public String getMacAddress() {
        String mac = mSharedCache.getString(pelbevikCachedUUID, "");

        if (!mac.equals("")) {
            Log.d(TAG, "uuid found in cache. Take it = " + mac);
            return mac;
        }

        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String iface = networkInterface.getName();
                byte[] macBytes = networkInterface.getHardwareAddress();

                if (macBytes != null) {
                    StringBuilder macText = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits plus a colon; the trailing
                        // colon is trimmed below, giving a form like "0A:1B:2C:3D:4E:5F".
                        macText.append(String.format("%02X:", b));
                    }

                    if (macText.length() > 0) {
                        macText.deleteCharAt(macText.length() - 1);
                    }

                    Log.d(TAG, "iface = " + iface + "; mac = " + macText.toString());

                    // eth0 wins over everything, wlan0 over any other interface
                    if (mac.equals("") || iface.equals("wlan0")) {
                        mac = macText.toString();
                    }

                    if (iface.equals("eth0")) {
                        mac = macText.toString();

                        // Stopping at eth0 keeps any interface listed after it from overriding the
                        // wired address.
                        break;
                    }
                } else {
                    Log.d(TAG, "iface = " + iface + " has no mac addresses");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            mac = Build.SERIAL;
            Log.d(TAG, "Error detecting mac address. SERIAL = " + mac);
        }

        if (mac.equals("")) {
            // Used only when no interface reported an address and the serial path did not run or
            // gave nothing. Because it is cached below, the random id stays fixed until doLogout.
            mac = UUID.randomUUID().toString();
            Log.d(TAG, "Generate random uuid = " + mac);
        }

        SharedPreferences.Editor editor = mSharedCache.edit();
        editor.putString(pelbevikCachedUUID, mac);
        editor.apply();

        Log.d(TAG, "MAC of this device = " + mac);

        return mac;
    }

    /**
     * Only clears the cached device id, so the next getMacAddress call recomputes it from the
     * interfaces or a new random UUID.
     */
    @android.webkit.JavascriptInterface
    public void doLogout() {
        Log.d(TAG, "Reset pelbevik cached UUID");

        SharedPreferences.Editor editor = mSharedCache.edit();
        editor.remove(pelbevikCachedUUID);
        editor.apply();
    }

    /**
     * Returns the JSON string saved by saveSettings. Without it, a string is assembled from the
     * separate login, password and engine keys, and null is returned when no login exists either.
     */
    @android.webkit.JavascriptInterface
    public String getSettings() {
        String jsonString = mSharedCache.getString(pelbevikCommonCache, null);
        if (null == jsonString) {
            // fall back to the settings stored by older versions, as URL-encoded JSON
            String login = mSharedCache.getString(pelbevikLoginCache, null);
            String pass = mSharedCache.getString(pelbevikPasswordCache, null);
            int videoEngine = mSharedCache.getInt(pelbevikVideoEngine, 0);

            if (login != null) {
                jsonString = "%7B%22abonement%22%3A%22" + login + "%22";

                // Stored engine 1 maps to the VLC engine name and every other value, including the
                // default 0, maps to "mediaPlayer".
                String videoEngineStr = videoEngine == 1 ? "vlcPlayer" : "mediaPlayer";

                jsonString += "%2C%22videoPlayer%22%3A%22" + videoEngineStr + "%22";
                if (null != pass) jsonString += "%2C%22password%22%3A%22" + pass + "%22";
                jsonString += "%7D";
            }
        }
        Log.d(TAG, "return settings string, found = " + (jsonString != null));

        return jsonString;
    }

    @android.webkit.JavascriptInterface
    public void saveSettings(String jsonString) {
        Log.d(TAG, "save settings string");

        SharedPreferences.Editor editor = mSharedCache.edit();
        editor.putString(pelbevikCommonCache, jsonString);
        editor.apply();
    }

    @android.webkit.JavascriptInterface
    public void pelbevikInited() {
        Log.d(TAG, "pelbevik inited");

        ((MainActivity) mContext).interfaceLoaded = true;
    }

    @android.webkit.JavascriptInterface
    public void setAspect(final String aspect) {
        Log.d(TAG, "set aspect called");

        // Stored statically before the UI post, so the activity keeps the chosen aspect even when
        // no player exists yet.
        MainActivity.currentAspect = aspect;

        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (mPlayer != null) mPlayer.setVideoAspect(aspect);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void setVideoSurfaceAspect(final String aspect) {
        Log.d(TAG, "setVideoSurfaceAspect called");

        MainActivity.currentVideoSurfaceAspect = aspect;

        mContext.runOnUiThread(new Runnable() {
            public void run() {
                RelativeLayout playerLayout = mContext.findViewById(R.id.playerLayout);

                // "4:3" shrinks the player layout vertically by the fixed factor; any other value
                // restores full height.
                if (aspect.equals("4:3")) {
                    playerLayout.setScaleY(0.7031f);
                } else {
                    playerLayout.setScaleY(1f);
                }
            }
        });
    }

    /**
     * Joins each track's toJson output with commas inside square brackets, so an empty list
     * returns "[]". It reads the player directly on the calling thread.
     */
    @android.webkit.JavascriptInterface
    public String getAudioTracks() {
        Log.d(TAG, "get audio tracks called");

        String jsonString = "";

        ArrayList<AudioLanguage> audio_languages = mPlayer.getAudioTracks();

        for (int i = 0; i < audio_languages.size(); i++) {
            jsonString += (jsonString.equals("") ? "" : ",") + audio_languages.get(i).toJson();
        }

        return "[" + jsonString + "]";
    }

    @android.webkit.JavascriptInterface
    public void setAudioPid(final String audioPID) {
        Log.d(TAG, "set audio PID called");

        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (mPlayer != null) mPlayer.setAudioPid(audioPID);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public String getVersion() {
        String appVersion = "";

        Log.d(TAG, "get version called");

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

            appVersion = pInfo.versionName;

            boolean isHttpPortal = MainActivity.homePage.indexOf("http://") >= 0;

            appVersion += isHttpPortal ? "r" : "";
            // The replace leaves "tv", so versionName "1.2" on an http homepage gives
            // "1.2r_tv.m.a".
            appVersion += "_" + "android_tv".replace("android_", "") + ".m" + ".a";
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "n/a";
        }

        return appVersion;
    }

    @android.webkit.JavascriptInterface
    public String getDeviceType() {
        Log.d(TAG, "get device type called");

        return "android_tv";
    }

    /**
     * Sends the user to the home screen, finishes this task, then kills the process, so nothing
     * runs after this call completes.
     */
    @android.webkit.JavascriptInterface
    public void exit() {
        Log.d(TAG, "exit called");

        mContext.runOnUiThread(new Runnable() {
            public void run() {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                mContext.startActivity(i);

                // finishAndRemoveTask needs API 21, so older systems fall back to finishAffinity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mContext.finishAndRemoveTask();
                } else {
                    mContext.finishAffinity();
                }

                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void setScreenSize(final int width, final int height) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) mContext).setupScreen(width, height);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void recheckPortal() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) mContext).checkConnection();
            }
        });
    }

    /**
     * Downloads the logo into the cache directory only when the URL differs from the stored one,
     * then records the URL and background colour so the same URL is not fetched again.
     */
    @android.webkit.JavascriptInterface
    public void saveCustomLoadingLogo(final String url, final String background_color) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (!mSharedCache.getString(pelbevikCustomLogoCache, "").equals(url)) {
                    FileDownload fileDownloadTask = new FileDownload();
                    // The path is built by string concatenation, so CUST_LOGO_NAME must carry its
                    // own leading separator.
                    fileDownloadTask.setFilePath(mContext.getCacheDir() + MainActivity.CUST_LOGO_NAME);
                    fileDownloadTask.execute(url);
                }

                SharedPreferences.Editor editor = mSharedCache.edit();
                editor.putString(pelbevikBackColorCache, background_color);
                editor.putString(pelbevikCustomLogoCache, url);
                editor.apply();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void hideCustomLoadingLogo() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) mContext).hideCustomLoadingLogo(false);
            }
        });
    }

    /**
     * Dropping the audio manager turns later setVolume calls into no-ops and makes getVolume
     * return 0.
     */
    public void release() {
        audioManager = null;
    }
}
