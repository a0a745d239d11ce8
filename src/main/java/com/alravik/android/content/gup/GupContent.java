/*
 * Buffers a GUP response stream, decodes it as UTF-8, and builds a GupUser from its JSON object,
 * keeping the text itself as the user's raw JSON. Read errors and JSON errors end in null rather
 * than an exception.
 */
package com.alravik.android.content.gup;

import com.alravik.android.content.gup.entities.GupUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads GUP's JSON answers into entities.
 */
public class GupContent {

    /**
     * Reads a GUP user; null when the stream is not a user's JSON.
     */
    public static GupUser deserializeGupUser(InputStream inputStream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the stream in chunks of up to 4096 bytes until read reports -1 at its end.
            for (int read; (read = inputStream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            String json = bytes.toString(StandardCharsets.UTF_8.name());
            JSONObject user = new JSONObject(json);
            Map<String, Boolean> entitlements = new HashMap<>();
            // No entitlements object leaves the map empty; a value that getBoolean cannot read as
            // a boolean throws and makes the whole result null.
            JSONObject granted = user.optJSONObject("entitlements");
            if (granted != null) {
                for (Iterator<String> keys = granted.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    entitlements.put(key, granted.getBoolean(key));
                }
            }
            // Absent keys give null strings and false flags, so a body of {} still yields a user.
            return new GupUser(user.optString("guid", null), user.optString("anonymousId", null),
                    user.optBoolean("isAnonymous"), user.optBoolean("isNewlyCreated"),
                    user.optString("fireflyUserId", null), user.optString("licenseType", null),
                    user.optString("pianoToken", null), user.optBoolean("hasMarketAccess"),
                    entitlements, json);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
