/*
 * Subclasses the shared widget job service, giving USATodayWidgetProvider as its widget provider
 * class.
 */
package com.evlelio.developer.northjerseylatestnews.ui.widget

class WidgetJobService : com.alravik.android.news.ui.widget.WidgetJobService() {
    override val widgetProviderClass: Class<*>
        get() = USATodayWidgetProvider::class.java
}
