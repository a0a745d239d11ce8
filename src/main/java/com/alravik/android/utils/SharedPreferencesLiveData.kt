/*
 * Exposes one Boolean derived from a SharedPreferences entry as LiveData. The value is re-read
 * through the read lambda when the LiveData becomes active and on each change of its key, and the
 * LiveData listens only while it is observed.
 */
package com.alravik.android.utils

import android.content.SharedPreferences
import androidx.lifecycle.LiveData

/**
 * LiveData that follows one preference while it is observed.
 */
private class PreferenceLiveData(private val preferences: SharedPreferences,
                                 private val key: String,
                                 private val read: SharedPreferences.() -> Boolean) : LiveData<Boolean>() {
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. A null key
     * means the preferences were cleared, so the value is re-read in that case too.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
        if (changed == null || changed == key) {
            value = preferences.read()
        }
    }

    override fun onActive() {
        // Re-read on activation because changes made while no one was observing were never heard.
        value = preferences.read()
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onInactive() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}

fun SharedPreferences.booleanLiveData(key: String, defaultValue: Boolean): LiveData<Boolean> =
    PreferenceLiveData(this, key) { getBoolean(key, defaultValue) }

/**
 * True while the string preference holds a value.
 */
fun SharedPreferences.nonNullStringLiveData(key: String): LiveData<Boolean> =
    PreferenceLiveData(this, key) { getString(key, null) != null }
