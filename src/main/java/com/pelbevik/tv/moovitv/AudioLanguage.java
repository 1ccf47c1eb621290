package com.pelbevik.tv.moovitv;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One audio track as the page sees it: the back end's id for setAudioPid and a name to show.
 */
public class AudioLanguage {
    public String id;
    public String name;

    /**
     * A null id or name leaves that key out, because JSONObject.put removes the key when the value
     * is null.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
