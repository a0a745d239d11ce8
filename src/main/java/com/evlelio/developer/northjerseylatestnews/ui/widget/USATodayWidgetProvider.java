/*
 * Widget provider reusing the shared base, supplying itself and WidgetJobService as the classes
 * that base requests.
 */
package com.evlelio.developer.northjerseylatestnews.ui.widget;

public class USATodayWidgetProvider extends com.alravik.android.news.ui.widget.USATodayWidgetProvider {

    @Override
    protected Class<?> getWidgetProviderClass() {
        return USATodayWidgetProvider.class;
    }

    @Override
    protected Class<?> getWidgetJobServiceClass() {
        return WidgetJobService.class;
    }

}
