/*
 * Widget configuration screen reusing the shared base, pointing it at this app's widget provider.
 */
package com.evlelio.developer.northjerseylatestnews.ui.widget;

public class USATWidgetConfigActivity extends com.alravik.android.news.ui.widget.USATWidgetConfigActivity{

	@Override
	protected Class<?> getWidgetProviderClass() {
		return USATodayWidgetProvider.class;		
	}
}
