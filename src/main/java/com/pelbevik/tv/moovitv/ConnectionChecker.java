package com.pelbevik.tv.moovitv;

import com.android.volley.RequestQueue;

/**
 * What CheckConnection needs from its caller: the Volley queue to send through and the two
 * outcomes of the check.
 */
public interface ConnectionChecker {
    public RequestQueue getVolley();
    /**
     * Exactly one of these two follows each CheckConnection.execute.
     */
    public void checkConnectionOk();
    public void checkConnectionFailed();
}
