/*
 * Fetches the XML update list through the activity's Volley queue and turns it into AppVersion
 * entries. execute sends the GET, and Volley delivers the answer on the main thread. There
 * readVersions parses it and the list goes to checkUpdateFinished. A transport error, or any
 * exception thrown while parsing, goes to updateError instead, so each request ends in exactly one
 * of the two calls. setContext must come before execute, since both the queue and the callbacks
 * come from the stored activity.
 */
package com.pelbevik.tv.moovitv;

import android.util.Log;
import android.util.Xml;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Fetches the update list, {@code <versions><version name="1.0.1" url="..." size="123"/>...</versions>}
 * with the oldest version first, and hands it to MainActivity.checkUpdateFinished.
 */
public class CheckUpdater {
    private String TAG = "PELBEVIK checkUpdater";
    private MainActivity mActivity;

    public void setContext(MainActivity activity) {
        mActivity = activity;
    }

    public void execute(final String url) {
        mActivity.getVolley().add(new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<AppVersion> versions;
                        try {
                            // Any exception here drops the whole list rather than keeping the
                            // entries read so far. That includes a version tag whose size is
                            // missing or not a number, because Integer.parseInt throws.
                            versions = readVersions(response);
                        } catch (Exception e) {
                            Log.d(TAG, "update list can't be read: " + e);
                            mActivity.updateError();
                            return;
                        }
                        mActivity.checkUpdateFinished(versions);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "update list not fetched from " + url + ": " + error);
                        mActivity.updateError();
                    }
                }));
    }

    /**
     * Walks the parser's events and keeps only start tags named version, in document order; other
     * elements are skipped and their nesting is not checked. An answer with no version tags gives
     * an empty list, not an error.
     */
    private ArrayList<AppVersion> readVersions(String xml) throws Exception {
        ArrayList<AppVersion> versions = new ArrayList<AppVersion>();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("version")) {
                AppVersion version = new AppVersion();
                // getAttributeValue with a null namespace returns null for an absent attribute, so
                // name and url may be null. Only size is checked, by parseInt.
                version.name = parser.getAttributeValue(null, "name");
                version.url = parser.getAttributeValue(null, "url");
                version.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
                versions.add(version);
            }
        }
        return versions;
    }
}
