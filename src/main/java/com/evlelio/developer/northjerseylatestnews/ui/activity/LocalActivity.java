package com.evlelio.developer.northjerseylatestnews.ui.activity;

import com.alravik.android.news.ui.activity.ActivityLoading;

/**
 * {@link LocalActivity} is the app's loading activity, reusing {@link ActivityLoading} as is.
 */
public class LocalActivity extends ActivityLoading {

}
