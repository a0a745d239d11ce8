/*
 * Configures a newly placed widget: the user picks a top-level navigation section, its name is
 * saved under the widget's id, and an update broadcast makes the provider redraw it.
 * WidgetJobService reads the saved name back through getSection.
 */
package com.alravik.android.news.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import com.alravik.android.content.nav.NavContent;

import navigation.NavSectionAdapter;

/**
 * Lets the user pick the navigation section that a new widget shows.
 */
public class USATWidgetConfigActivity extends Activity {
    private static final String PREFERENCES = "widgets";
    private static final String SECTION = "section_";

    private int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving without a pick reports cancel, which makes the host drop the
        // widget.
        setResult(RESULT_CANCELED);
        // The host supplies the id; INVALID_APPWIDGET_ID when the extra is absent.
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        ListView sections = new ListView(this);
        sections.setAdapter(new NavSectionAdapter(this, NavContent.loadNavigation(this).getAllModules(), false));
        sections.setOnItemClickListener((parent, view, position, id) ->
                onSectionPicked(((NavSectionAdapter) parent.getAdapter()).getNavItem(position).getName()));
        setContentView(sections);
    }

    private void onSectionPicked(String section) {
        // The key is the prefix plus the id, so widget 42 is saved under section_42; this is
        // written before the broadcast below so the update can find it.
        preferences(this).edit().putString(SECTION + appWidgetId, section).apply();
        int[] ids = {appWidgetId};
        // Addressed to the provider class, so only that provider's onUpdate runs for this id.
        sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, getWidgetProviderClass())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }

    /**
     * The name of the section that the widget shows, or null before it is configured.
     */
    public static String getSection(Context context, int appWidgetId) {
        return preferences(context).getString(SECTION + appWidgetId, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    protected Class<?> getWidgetProviderClass() {
        return USATodayWidgetProvider.class;
    }
}
