/*
 * Redraws every widget of the provider class with the display name of the section saved for it,
 * each tapping through to the app's launch activity.
 */
package com.alravik.android.news.ui.widget

import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.widget.RemoteViews
import com.alravik.android.commonfrontend.R
import com.alravik.android.content.nav.NavContent

/**
 * Puts each configured widget's section name on it, with a tap that opens the app.
 */
open class WidgetJobService : JobService() {
    open val widgetProviderClass: Class<*>
        get() = USATodayWidgetProvider::class.java

    override fun onStartJob(params: JobParameters?): Boolean {
        val manager = AppWidgetManager.getInstance(this)
        val navigation = NavContent.loadNavigation(this)
        val open = PendingIntent.getActivity(this, 0, packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE)
        // Widgets with no saved section, or whose saved name is no longer a top-level section, are
        // skipped and keep their current views.
        manager.getAppWidgetIds(ComponentName(this, widgetProviderClass)).forEach { id ->
            val section = USATWidgetConfigActivity.getSection(this, id)?.let { navigation.getModuleByName(it) }
                ?: return@forEach
            val views = RemoteViews(packageName, R.layout.gcfe__widget)
            views.setTextViewText(R.id.widget_section, section.displayName)
            views.setOnClickPendingIntent(R.id.widget_section, open)
            manager.updateAppWidget(id, views)
        }
        // False: all work finished within this call, so the job is already done.
        return false
    }

    /**
     * False: an interrupted job is not rescheduled.
     */
    override fun onStopJob(params: JobParameters?): Boolean = false
}
