/*
 * Robolectric tests of the app as a whole, each starting from a reset billing client. They launch
 * LocalActivity and click navigation, broadcast a push, configure a widget and run its job, and
 * deliver a GUP redirect as an intent. Observable results are read through Robolectric shadows,
 * such as posted notifications, started intents, widget views and pending jobs. awaitMain bridges
 * the asynchronous steps.
 */
package com.evlelio.developer.northjerseylatestnews

import android.app.Activity
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.alravik.android.commonfrontend.R
import com.alravik.android.content.nav.entities.NavModule
import com.alravik.android.news.receiver.PushIntentReceiver
import com.alravik.android.subscriptions.SubscriptionManager
import com.android.billingclient.api.BillingClient
import com.evlelio.developer.northjerseylatestnews.ui.activity.LocalActivity
import com.evlelio.developer.northjerseylatestnews.ui.widget.USATWidgetConfigActivity
import com.evlelio.developer.northjerseylatestnews.ui.widget.USATodayWidgetProvider
import com.evlelio.developer.northjerseylatestnews.ui.widget.WidgetJobService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before
    fun store() = BillingClient.reset()

    @Test
    fun startShowsNavigationAndGatesLockedModules() {
        // The general sku comes from the app's access_sku resource.
        assertEquals(app.getString(R.string.access_sku), SubscriptionManager.getGeneralSku())
        val activity = Robolectric.buildActivity(LocalActivity::class.java).setup().get()
        awaitMain { SubscriptionManager.getSkuDetails(app.getString(R.string.access_sku)) != null }
        val sections = activity.requireViewById<ListView>(R.id.viewGroupSections)
        val modules = activity.requireViewById<ListView>(R.id.listViewModule)
        // Three sections, and the third module is Investigations.
        assertEquals(3, sections.adapter.count)
        assertEquals("Investigations", (modules.adapter.getItem(2) as NavModule).displayName)

        var canceled = false
        SubscriptionManager.getUserCanceledLiveData().observeForever { canceled = it }
        // The third module is locked, and without a paid flow its purchase ends canceled. The
        // second module is free and opens, setting the title.
        modules.performItemClick(null, 2, 2)
        awaitMain { canceled }
        modules.performItemClick(null, 1, 1)
        assertEquals("Local", activity.title)
    }

    @Test
    fun pushPostsNotificationThatOpensTheApp() {
        // The notification is posted asynchronously, hence the wait after the broadcast.
        app.sendBroadcast(Intent(PushIntentReceiver.ACTION_PUSH)
            .putExtra(PushIntentReceiver.EXTRA_TITLE, "Breaking").putExtra(PushIntentReceiver.EXTRA_TEXT, "Storm closes roads"))
        awaitMain { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications[0]
        assertEquals("Storm closes roads", shadowOf(notification).contentText)
        // Tapping the notification would start LocalActivity.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LocalActivity::class.java.name, open.component!!.className)
    }

    @Test
    fun configuredWidgetShowsItsSection() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(USATodayWidgetProvider::class.java, R.layout.gcfe__widget)
        // Clears any jobs from widget creation, so the single pending job afterwards is the one
        // the configuration scheduled.
        app.getSystemService(JobScheduler::class.java)!!.cancelAll()
        val config = Robolectric.buildActivity(USATWidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        // The config screen's root is a ListView. Clicking position 1 finishes it with RESULT_OK
        // and the widget id.
        config.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0).let { (it as ListView).performItemClick(it, 1, 1) }
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        assertEquals(id, shadowOf(config).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        awaitMain { true }
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(WidgetJobService::class.java.name, job.service.className)
        // The job is run by hand with null parameters. The widget then shows Sports, the section
        // at position 1.
        Robolectric.buildService(WidgetJobService::class.java).create().get().onStartJob(null)
        assertEquals("Sports", widgets.getViewFor(id).requireViewById<TextView>(R.id.widget_section).text)
    }

    @Test
    fun gupRedirectToTheActivitySignsIn() {
        val email = "reader${System.nanoTime()}@example.com"
        gupServer().addAccount(email, "secret")
        val activity = Robolectric.buildActivity(LocalActivity::class.java).setup()
        SubscriptionManager.launchLogin(activity.get())
        // The redirect arrives as a new VIEW intent to the running activity, not through a direct
        // handleCustomTabsPath call.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(browse(email, "secret"))))
        awaitMain { SubscriptionManager.getGupUser(app) != null }
        assertTrue(SubscriptionManager.isLoggedIn(app))
    }
}
