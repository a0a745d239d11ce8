package com.alravik.android.news.ui.widget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

/**
 * The home screen widget: each update is handed to the widget job service.
 */
public class USATodayWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One job for each provider class: a pending update is replaced, not repeated.
        JobInfo job = new JobInfo.Builder(getWidgetProviderClass().getName().hashCode(),
                new ComponentName(context, getWidgetJobServiceClass()))
                .setOverrideDeadline(0)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    protected Class<?> getWidgetProviderClass() {
        return USATodayWidgetProvider.class;
    }

    protected Class<?> getWidgetJobServiceClass() {
        return WidgetJobService.class;
    }
}
