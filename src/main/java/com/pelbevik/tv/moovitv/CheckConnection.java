package com.pelbevik.tv.moovitv;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Checks that the portal's API answers: a GET through the checker's Volley queue, whose answer or
 * error Volley delivers on the main thread.
 */
public class CheckConnection {
    private String TAG = "PELBEVIK checkConnection";
    private ConnectionChecker mChecker;

    /**
     * Must be called before execute. The checker supplies both the queue and the two callbacks.
     */
    public void setContext(ConnectionChecker checker) {
        mChecker = checker;
    }

    /**
     * Any success answer counts as reachable and its body is ignored. An error status, a timeout
     * or no connection reports failure.
     */
    public void execute(final String url) {
        mChecker.getVolley().add(new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mChecker.checkConnectionOk();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "no answer from " + url + ": " + error);
                        mChecker.checkConnectionFailed();
                    }
                }));
    }
}
