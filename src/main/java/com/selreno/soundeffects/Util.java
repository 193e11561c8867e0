package com.selreno.soundeffects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the replies of the update server.
 */
public final class Util {

    private Util() {
    }

    /**
     * Parses a reply into a JSONObject. A reply that is not a JSON object throws JSONException; an
     * object holding "error" throws ReadError with the error's text.
     */
    public static JSONObject parseJson(String response) throws JSONException, ReadError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            throw new ReadError(json.optString("error"));
        }
        return json;
    }
}
