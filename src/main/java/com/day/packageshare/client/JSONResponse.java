/*
 * Parses the server's body once, at construction, turning malformed JSON into an IOException, and
 * then reads fields from the parsed object.
 */
package com.day.packageshare.client;

import java.io.IOException;

import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

/**
 * The JSON answer of the package share server.
 */
public class JSONResponse {

    private final JSONObject json;

    public JSONResponse(String body) throws IOException {
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            throw new IOException("Invalid response from package share server: " + e.getMessage(), e);
        }
    }

    public String getMessage() {
        // Gives null, not an empty string, when the body has no message field.
        return json.optString("message", null);
    }
}
