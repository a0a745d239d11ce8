/*
 * Parses the navigation.json asset into a Navigation whose modules nest through their children
 * arrays. Any read or JSON error becomes an IllegalStateException, so a bad asset stops the caller
 * instead of yielding an empty navigation.
 */
package com.alravik.android.content.nav;

import android.content.Context;

import com.alravik.android.content.nav.entities.NavModule;
import com.alravik.android.content.nav.entities.Navigation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Reads the app's navigation from its asset.
 */
public class NavContent {
    private static final String NAVIGATION_ASSET = "navigation.json";

    public static Navigation loadNavigation(Context context) {
        try (InputStream in = context.getAssets().open(NAVIGATION_ASSET)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // asset as one token.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return new Navigation(readModules(new JSONObject(json).getJSONArray("modules")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable navigation asset", e);
        }
    }

    private static List<NavModule> readModules(JSONArray array) throws JSONException {
        List<NavModule> modules = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject module = array.getJSONObject(i);
            JSONArray children = module.optJSONArray("children");
            // name, displayName, type and free are required; type must be exactly FOLDER or MODULE
            // for valueOf, and a missing children array gives an empty list.
            modules.add(new NavModule(module.getString("name"), module.getString("displayName"),
                    NavModule.NavType.valueOf(module.getString("type")), module.getBoolean("free"),
                    children == null ? new ArrayList<NavModule>() : readModules(children)));
        }
        return modules;
    }
}
