/*
 * Stores subscription flags as booleans in the private preferences file, one key per flag. Feature
 * flags build their key from a prefix plus the feature name, so each feature keeps its own pair of
 * plain and retarget flags. Reads default to false, so a flag never set reads as not subscribed.
 */
package com.alravik.android.content.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags that remember which subscriptions this device has bought, kept in SharedPreferences.
 */
public class PreferencesManager {
    private static final String PREFERENCES = "preferences";
    private static final String LOCAL_SUBSCRIPTION = "local_subscription";
    private static final String RETARGET_LOCAL_SUBSCRIPTION = "retarget_local_subscription";
    /**
     * Prefix for per-feature keys: feature "sports" is stored under feature_subscription_sports.
     */
    private static final String FEATURE_SUBSCRIPTION = "feature_subscription_";
    /**
     * Starts with retarget_ where the plain prefix starts with feature_, so the two flags of a
     * feature never share a key.
     */
    private static final String RETARGET_FEATURE_SUBSCRIPTION = "retarget_feature_subscription_";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void setFlag(Context context, String key, boolean value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // get right after the set sees the new value.
        preferences(context).edit().putBoolean(key, value).apply();
    }

    private static boolean getFlag(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void setLocalSubscription(Context context, boolean subscribed) {
        setFlag(context, LOCAL_SUBSCRIPTION, subscribed);
    }

    public static boolean getLocalSubscription(Context context) {
        return getFlag(context, LOCAL_SUBSCRIPTION);
    }

    public static void setReTargetLocalSubscription(Context context, boolean subscribed) {
        setFlag(context, RETARGET_LOCAL_SUBSCRIPTION, subscribed);
    }

    public static boolean getReTargetLocalSubscription(Context context) {
        return getFlag(context, RETARGET_LOCAL_SUBSCRIPTION);
    }

    public static void setFeatureSubscription(Context context, String featureName, boolean subscribed) {
        setFlag(context, FEATURE_SUBSCRIPTION + featureName, subscribed);
    }

    public static boolean getFeatureSubscription(Context context, String featureName) {
        return getFlag(context, FEATURE_SUBSCRIPTION + featureName);
    }

    public static void setReTargetFeatureSubscription(Context context, String featureName, boolean subscribed) {
        setFlag(context, RETARGET_FEATURE_SUBSCRIPTION + featureName, subscribed);
    }

    public static boolean getReTargetFeatureSubscription(Context context, String featureName) {
        return getFlag(context, RETARGET_FEATURE_SUBSCRIPTION + featureName);
    }
}
