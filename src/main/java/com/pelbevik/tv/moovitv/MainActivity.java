/*
 * Hosts a full-screen web UI in a WebView and bridges it to native Android. Key, back and pointer
 * events go to the page as javascript: calls on its Device object, and a connectivity broadcast
 * receiver reports network changes the same way. onResume builds the WebView client, the
 * JavaScript interface, the receiver and two timers, and onPause tears all of them down along with
 * the video player, so each resume starts a fresh page session. One second after resume a
 * connection check runs against a fixed API URL, and checkConnectionOk or checkConnectionFailed
 * loads the start page or the error page. Ten seconds after resume an update check fetches a
 * version list; if its last entry is newer, the page is asked to show an update popup, and
 * performUpdate downloads the APK into the cache directory before startUpdater hands it to the
 * system installer.
 */
package com.pelbevik.tv.moovitv;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelbevik.tv.moovitv.players.PelbevikPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;

/**
 * Implements ConnectionChecker by exposing the shared Volley queue and the two connection-result
 * callbacks.
 */
public class MainActivity extends AppCompatActivity implements IVLCVout.OnNewVideoLayoutListener, ConnectionChecker {

    /**
     * Nothing in this class assigns it; onPause stops, releases and nulls it, and
     * showPlayerChangeNotification needs it non-null.
     */
    public PelbevikPlayer mPlayer = null;

    public WebView mWebView;
    public ImageView mLoading;
    public ImageView mCustomLoading;
    public TextView mVideoNotificator;
    public ProgressBar mProgressbar;
    public LinearLayout mProgressbarContainer;
    public View mCustomBack;

    /**
     * Expected download size in bytes for the progress bar; this default stays unless
     * showDownloadProgressBar receives a positive size.
     */
    public int fileUpdateSize = 77000000;
    private String TAG = "PELBEVIK mainactivity";

    private Timer updateTimer = null;
    private Timer checkTimer = null;
    private BroadcastReceiver broadcastReciever;
    private AlertDialog mAlertDialog;
    /**
     * Both loading flags are reset to false on every onResume, so each new page session starts
     * from the same state.
     */
    public boolean interruptLoading = false;
    public boolean interfaceLoaded = false;

    /**
     * Self reference for the connection TimerTask, where this would mean the task rather than the
     * activity.
     */
    MainActivity that;

    RequestQueue volleyQueue;

    /**
     * setupScreen loads homePage with an optional logo query, while checkConnectionOk loads
     * androidPage.
     */
    public static String homePage       = "file:///android_asset/widget3/index.html";
    public static String androidPage    = "file:///android_asset/widget3/index_android.html";
    /**
     * The same page as homePage with an error fragment; checkConnectionFailed loads it.
     */
    public final static String androidErrorPage  = "file:///android_asset/widget3/index.html#error";	
    /**
     * Static, so the chosen aspect survives activity recreation within the process; it starts as
     * ASPECT_ORIGINAL.
     */
    public static String currentAspect = MainActivity.ASPECT_ORIGINAL;
    public static String currentVideoSurfaceAspect = "";

    public final static String smartApi     = "http://smart.iptv-provider.example/tvmiddleware/api/version";
    /**
     * Appended to getCacheDir(), so the custom logo is read from the app's cache directory.
     */
    public static final String CUST_LOGO_NAME	= "/cust_logo.png";

	public final static String ASPECT_AUTO	= "auto";
	public final static String ASPECT_FIXED_WIDTH	= "fixed_width"; 
	public final static String ASPECT_HUGE 		= "huge";
	public final static String ASPECT_ORIGINAL 	= "original";
	public final static String ASPECT_4_3 		= "4:3";
	public final static String ASPECT_WIDE 		= "wide";
	
	//**************************************************/
	//* START aplication:								  /
	//* setup window and views						  /
	//**************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // A single Volley queue for the activity's lifetime, handed out through getVolley.
        volleyQueue = Volley.newRequestQueue(this);

        mWebView = findViewById(R.id.webView);
        mLoading = findViewById(R.id.loading);
        mCustomLoading = findViewById(R.id.custom_loading);
        mCustomBack = findViewById(R.id.custom_back);
        mVideoNotificator = findViewById(R.id.playerNotificator);
        mProgressbar = findViewById(R.id.progressBar);
        mProgressbarContainer = findViewById(R.id.progressBarContainer);
        // The download progress bar stays hidden until showDownloadProgressBar reveals it.
        mProgressbarContainer.setVisibility(View.GONE);

        that = this;
    }

    //**************************************************/
    //* SHUTDOWN aplication and release next objects:	  /
    //* PelbevikJavaInterface instance;					  /
    //* PelbevikPlayer instance;							  /
    //* release timers									  /
    //**************************************************/	
    @Override
    protected void onPause() {
        // stop and release sit in separate try blocks, so release still runs when stop throws.
        try {
            if(mPlayer!=null) mPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(mPlayer!=null) mPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mPlayer = null;

        mWebView.clearCache(true);
        // Loading about:blank unloads the page and its scripts, so nothing keeps running while the
        // activity is paused.
        mWebView.loadUrl("about:blank");

        // onResume creates a new interface and WebView client, so the old ones are released and
        // dropped here.
        mPelbevikJavaInterface.release();
        mPelbevikJavaInterface = null;
        mWebViewClient = null;

        if(updateTimer!=null) updateTimer.cancel();
        if(checkTimer!=null) checkTimer.cancel();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch lets onPause finish.
        try {
            unregisterReceiver(broadcastReciever);
        } catch (Exception e) {
            e.printStackTrace();
        }

        broadcastReciever = null;

        super.onPause();
    }

    //**************************************************/
    //* START aplication and create next objects:	  /
    //* PelbevikJavaInterface instance;					  /
    //* loading web-page in WebView					  /
    //* start update instance							  /
    //**************************************************/
    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive mode keeps the system bars hidden; it is set again on every resume because
            // it can be cleared while the activity is away.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        // The file's existence alone picks the branded loading screen over the default logo.
        File customLogoFile = new File(getCacheDir() + CUST_LOGO_NAME);

        if(customLogoFile.exists()) {
            Log.d(TAG, "Custom file exists");

            mLoading.setVisibility(View.INVISIBLE);
            mCustomLoading.setVisibility(View.VISIBLE);
            mCustomBack.setVisibility(View.VISIBLE);

            mCustomLoading.setImageBitmap(BitmapFactory.decodeFile(customLogoFile.getAbsolutePath()));

            // The logo URL kept in preferences is later passed to the page by setupScreen.
            SharedPreferences cache = getSharedPreferences(PelbevikJavaInterface.pelbevikCache, Context.MODE_PRIVATE);
            customLogo = cache.getString(PelbevikJavaInterface.pelbevikCustomLogoCache, null);

            try {
                String backColor = cache.getString(PelbevikJavaInterface.pelbevikBackColorCache, null);
                // The stored color has no leading "#". A malformed value makes parseColor throw
                // IllegalArgumentException, which is caught, so the background keeps its layout
                // color.
                if(backColor!=null) mCustomBack.setBackgroundColor(Color.parseColor("#" + backColor));
            } catch (Exception e){
                e.printStackTrace();
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;

            ViewGroup.LayoutParams lp = mCustomLoading.getLayoutParams();
            // The logo takes a fixed fraction of the screen width; for example, 1920 px gives
            // round(1920 × 0.49843) = round(956.99) = 957 px.
            lp.width = (int) Math.round(screenWidth * 0.49843);
            mCustomLoading.requestLayout();

        } else {
            mLoading.setVisibility(View.VISIBLE);
            mCustomLoading.setVisibility(View.INVISIBLE);
            mCustomBack.setVisibility(View.INVISIBLE);
        }

        // The WebView is hidden on every resume, so only the loading views show while the page
        // loads.
        mWebView.setVisibility(View.INVISIBLE);

        interruptLoading = false;
        interfaceLoaded = false;

        // A new client on every resume, bound to this activity.
        mWebViewClient = new PelbevikWebViewClient(this);
        mWebView.setWebViewClient(mWebViewClient);
        // 100 percent until setupScreen sets a scale from the page's width.
        mWebView.setInitialScale(100); 

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(false);

        mWebView.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // Hardware layers from KitKat on; older versions fall back to software rendering.
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else{
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Combined with clearCache in onPause, this makes every session fetch page resources
        // again.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        mPelbevikJavaInterface = new PelbevikJavaInterface(this);
        // Page scripts reach the object as PelbevikApp. It must be added before the page loads,
        // since addJavascriptInterface only takes effect on the next load.
        mWebView.addJavascriptInterface(mPelbevikJavaInterface, "PelbevikApp");

        // Schedules the connection check, whose result picks which page the WebView loads.
        checkConnection();

        // A new timer per resume, cancelled in onPause; the one-shot update check fires 10 seconds
        // later.
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Start firmware updator");
                checkNewApk(); // start fw updator
            }
        }, 10 * 1000);

        broadcastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "network broadcast recieve message: " + intent.getAction());
                // getAction is compared against CONNECTIVITY_ACTION only; the filter below
                // registers just that action.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (cm != null) {
                        NetworkInfo [] ni = cm.getAllNetworkInfo();

                        if (ni != null) {
                            // The first network in CONNECTED state reports true and returns. If
                            // none is connected, or the manager or the list is null, the code
                            // falls through to report false.
                            for (int i = 0; i < ni.length; i++) {
                                if (ni[i].getState() == NetworkInfo.State.CONNECTED) {
                                    Log.d(TAG, "network is connected");
                                    mWebView.loadUrl("javascript:Device.onNetworkChanged(true)");

                                    return;
                                }
                            }
                        }
                    }

                    Log.d(TAG, "network disconnects");
                    mWebView.loadUrl("javascript:Device.onNetworkChanged(false)");
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered in onResume and unregistered in onPause, so the page only gets network events
        // while the activity is in front.
        registerReceiver(broadcastReciever, filter);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Coordinates are truncated to whole pixels, so 12.7 becomes 12.
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        mWebView.loadUrl(String.format("javascript:Device.handleAndroidMousePointer(%d, %d);", x, y));

        // Each event is still dispatched normally after being mirrored to the page.
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        mWebView.loadUrl(String.format("javascript:Device.handleAndroidMousePointer(%d, %d);", x, y));

        return super.dispatchTouchEvent(ev);
    }

    public void checkConnection(){
        // Runs once per resume; onPause cancels the timer if the one-second delay has not yet
        // passed.
        checkTimer = new Timer();
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                CheckConnection checkTask = new CheckConnection();
                checkTask.setContext(that);
                checkTask.execute(MainActivity.smartApi);
            }
        }, 1 * 1000);
    }

    //**************************************************/
    // Load Pelbevik-JS Application (web-page)
    //**************************************************/
    public void setupScreen(int width, int height) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int displayWidth = displayMetrics.widthPixels;

        // The integer division truncates before Math.round runs. For example, a page width of 1280
        // on a 1920 px display gives 128000 / 1920 = 66 percent.
        int percent = Math.round((width * 100) / displayWidth);
        mWebView.setInitialScale(percent);

        String startUrl = homePage;
        startUrl += (customLogo == null) ? "" : ("?customLogoUrl=" + customLogo.replace("/", "%2F").replace(":", "%3A"));
	    
		Log.d(TAG, "START UI:" + startUrl);
        mWebView.loadUrl(startUrl);
    }

    //**************************************************/
    // Show name of current player
    //**************************************************/
    public void showPlayerChangeNotification() {
        // Shows the player's id for five seconds.
        mVideoNotificator.setText(mPlayer.getId());
        mVideoNotificator.setVisibility(View.VISIBLE);

        // A separate one-shot timer per call; the task cancels its own timer so the timer thread
        // ends after the notification is hidden.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // this code will be executed after 5 seconds
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoNotificator.setVisibility(View.GONE);
                    }
                });
                timer.cancel();
            }
        }, 5000); // 5000ms = 5sec
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "key " + keyCode + " pressed");
        // Every key code is passed to the page unchanged, and true is returned, so Android's
        // default handling never sees these keys.
        mWebView.loadUrl("javascript:Device.appKeyDown(" +  keyCode + ")");

        return true;
    }

    @Override
    public void onBackPressed() {
        // Leave back action to web-app !!!
        Log.d(TAG, "key BACK (code 27) pressed");
        // Back is sent to the page as code 27 instead of finishing the activity.
        mWebView.loadUrl("javascript:Device.appKeyDown(" +  27 + ")");
    }

    //**************************************************/
    // Methods for self-update (PelbevikTV-application)
    //**************************************************/
    public void checkNewApk() {
        CheckUpdater checkTask = new CheckUpdater();
        checkTask.setContext(this);
        // The update URL comes from a string resource whose {PATH} placeholder is filled with a
        // fixed path.
        checkTask.execute(getString(R.string.pelbevik_update_xml).replace("{PATH}","android_tv/pelbevikSigned"));
    }

    //**************************************************/
    // Check version of current package
    // If remote server has a newer version - show update popup
    //**************************************************/
    public void checkUpdateFinished(ArrayList<AppVersion> vList) {
        // If the package lookup fails, versionName stays empty and the update is reported as an
        // error.
        String versionName = "";

        try {
            Context context = getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (versionName.equals("")) {
            updateError();
        } else {
            try {
                // The last entry of the list counts as the newest version. An empty or null list
                // throws here and is reported through updateError.
                AppVersion version = vList.get(vList.size()-1);

                // Versions compare number by number, so 1.0.10 is newer than 1.0.9; a missing number counts as 0
                String[] rVersion = version.name.split("\\.");
                String[] lVersion = versionName.split("\\.");
                int newer = 0;
                // The loop stops at the first differing part. For example, remote "2.1" against
                // local "2.0.5" gives 0 == 0, then 1 > 0, so newer = 1. A non-numeric part throws
                // NumberFormatException, which ends up in updateError.
                for (int i = 0; newer == 0 && i < Math.max(rVersion.length, lVersion.length); i++) {
                    newer = Integer.compare(i < rVersion.length ? Integer.parseInt(rVersion[i]) : 0,
                            i < lVersion.length ? Integer.parseInt(lVersion[i]) : 0);
                }

                Log.d(TAG, "Last version " + version.name + "; compared to my ver " + versionName + ": " + newer + "; " + version.url);

                // Different names alone are not enough: "1.0" against "1.0.0" compares equal, so
                // no popup is shown.
                if( ! version.name.equals(versionName) && newer > 0) {
                    // The URL and name are escaped because they are placed inside single-quoted
                    // JavaScript string literals.
                    String cmd = String.format("javascript:showUpdatePopup('%d', '%s', '%s');", version.size, escapeJsString(version.url), escapeJsString(version.name));
                    mWebView.loadUrl(cmd);
                }
            } catch (Exception e) {
                updateError();
                e.printStackTrace();
            }
        }
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '/' || c == ':' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    //**************************************************/
    // Show progress bar and start file download
    //**************************************************/
    public void performUpdate(final int size, final String url) {
        // May be called from a non-UI thread, so the view update and download start are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDownloadProgressBar(size);
                downloadNewApk(url);
            }
        });
    }

    //**************************************************/
    // Download file
    //**************************************************/
    public void downloadNewApk(String url) {
        SelfUpdater downloadTask = new SelfUpdater();
        downloadTask.setContext(this);
        // The APK always goes to the same cache-dir file, so each download replaces the previous
        // one.
        downloadTask.setApkPath(getCacheDir() + "/moovitv.apk");
        downloadTask.execute(url);
    }

    @SuppressLint("ShowToast")
    public void startUpdater (File pathToApk) {
        Log.d(TAG, "in mainActivity pathToApk = " + pathToApk.toString());
        Log.d(TAG,
                "apk.isFile() = " + pathToApk.isFile() + "; "
                        + ( pathToApk.canRead() ? "can read" : "no read prm" ) + "; "
                        + ( pathToApk.canWrite() ? "can write" : "no write prm" ) + "; "
                        + ( pathToApk.canExecute() ? "can exec" : "no exec prm" ));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressbarContainer.setVisibility(View.GONE);
            }
        });

        String apkPath = pathToApk.toString();
        try {
            String command = "chmod 666 " + apkPath;
            Log.d(TAG, command);
            // The command runs as a separate process and its exit status is not checked; only an
            // IOException from starting it triggers updateError.
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
            updateError();
        }
        // The install attempt still runs when the chmod step fails.
        doPackageUpdate(pathToApk);
    }

    private final int INSTALL_PERMISSION = 5555;
    private File newApk = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @SuppressLint("ShowToast")
    public void doPackageUpdate (File pathToApk) {
        try {
            Log.d(TAG, "after chmod " +
                    "apk.isFile() = " + pathToApk.isFile() + "; "
                    + ( pathToApk.canRead() ? "can read" : "no read prm" ) + "; "
                    + ( pathToApk.canWrite() ? "can write" : "no write prm" ) + "; "
                    + ( pathToApk.canExecute() ? "can exec" : "no exec prm" ));

            Uri path;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pathToApk);
            } else {
                path = Uri.fromFile(pathToApk);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/vnd.android.package-archive");
            // NEW_TASK starts the installer as its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Without this read grant, the installer could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            updateError();
        }
    }

    public void updateError() {
        // Callers may run on background threads, and a Toast must be shown from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getString(R.string.updating_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public RequestQueue getVolley() {
        return volleyQueue;
    }

    // Connection result, diff connection if OK or not
    @Override
    public void checkConnectionOk() {
        Log.d(TAG, "Connection OK! Load page.");
        // ConnectionChecker success callback: loads the Android start page, not homePage.
        mWebView.loadUrl(androidPage);
    }

    @Override
    public void checkConnectionFailed() {

        try {
            // Loading the page can throw, and the exception is caught so the failure callback
            // itself never throws.
            mWebView.loadUrl(androidErrorPage);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private PelbevikJavaInterface mPelbevikJavaInterface;
    private PelbevikWebViewClient mWebViewClient = null;
    private String customLogo = null;

    //**************************************************/
    // Loading indicators
    //**************************************************/
    public void showDownloadProgressBar(int size) {
        mProgressbarContainer.setVisibility(View.VISIBLE);
        mProgressbar.setProgress(0);

        // A size of zero or less keeps the previous expected size.
        if(size>0) fileUpdateSize = size;
    }

    /**
     * Hides every loading view after 3 seconds when delay is true, otherwise after 100 ms; like
     * the notification timer, the task cancels its own timer.
     */
    public void hideCustomLoadingLogo(final boolean delay) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading.setVisibility(View.GONE);
                        mCustomLoading.setVisibility(View.GONE);
                        mCustomBack.setVisibility(View.GONE);
                    }
                });
                timer.cancel();
            }
        }, delay ? 3000 : 100);
    }

    //**************************************************/
    // LIBVLC methods
    //**************************************************/
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
    }
}
