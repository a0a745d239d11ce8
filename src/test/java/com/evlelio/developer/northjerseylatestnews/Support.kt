package com.evlelio.developer.northjerseylatestnews

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.LiveData
import com.alravik.android.commonfrontend.R
import com.alravik.android.subscriptions.SubscriptionManager
import com.alravik.android.subscriptions.SubscriptionPreviewHandler
import com.alravik.android.subscriptions.SubscriptionSet
import com.alravik.android.subscriptions.SubscriptionStore
import com.alravik.android.subscriptions.SubscriptionTracker
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import gup.GupServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

val app: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds, while background work goes on. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}

/** The GUP stand-in, on the port of the app's gup_host setting. */
fun gupServer(): GupServer = GupServer.start(app.getString(R.string.gup_host).substringAfter(':').toInt())

/**
 * The browser: opens the page that the app asked for, posts its form and gives back the
 * redirect to the app's scheme.
 */
fun browse(email: String, password: String): String {
    val view: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    check(view.action == Intent.ACTION_VIEW)
    val page = URL(view.dataString)
    check((page.openConnection() as HttpURLConnection).responseCode == 200)
    val form = (page.openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        requestMethod = "POST"
        doOutput = true
    }
    val redirect = Uri.parse(view.dataString).getQueryParameter("redirect")
    form.outputStream.use { out ->
        out.write(listOf("redirect" to redirect, "email" to email, "password" to password)
            .joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
    }
    check(form.responseCode == 302)
    return form.getHeaderField("Location")
}

/** Records what the subscriptions library tells its tracker. */
class RecordingTracker : SubscriptionTracker() {
    val calls = mutableListOf<String>()
    override fun onSubscribe(context: Context, sku: String, orderId: String, skuDetails: SkuDetails?) { calls += "subscribe:$sku" }
    override fun onSubscribeFailed(context: Context) { calls += "failed" }
    override fun onSubscribeFailed(featureName: String, context: Context) { calls += "failed:$featureName" }
    override fun onSignInSuccess(userId: String, context: Context) { calls += "signIn:$userId" }
    override fun onAccountCreated(userId: String, context: Context) { calls += "created:$userId" }
    override fun onSignOut(context: Context) { calls += "signOut" }
}

class RecordingInitListener : SubscriptionManager.PurchaseInitializationListener {
    var purchases: List<Purchase>? = null
    var failed = false
    override fun onPurchasesInitialized(purchases: List<Purchase>) { this.purchases = purchases }
    override fun onInitializationFailed() { failed = true }
}

/**
 * Initializes subscriptions as the app does, from its settings, with a test's own parts. Library
 * tests run without the app's application, so this instance is the only one.
 */
fun initSubscriptions(tracker: SubscriptionTracker? = null, listener: RecordingInitListener? = null,
                      features: Map<String, SubscriptionSet>? = null, access: SubscriptionSet? = null,
                      preview: SubscriptionPreviewHandler? = null, host: String = app.getString(R.string.gup_host)) {
    awaitMain { true }
    // the store's feature LiveData outlive a test's SharedPreferences in this JVM
    SubscriptionStore.subscriptionsLiveData.clear()
    SubscriptionManager.initializeSharedPreferences(app)
    SubscriptionManager.initialize(app, true, true, host, app.getString(R.string.gup_uaid),
        app.getString(R.string.custom_scheme), accessSku, accessSkus = access, featureSkus = features,
        previewHandler = preview, tracker = tracker, listener = listener)
}

val accessSku: String get() = app.getString(R.string.access_sku)

fun <T> LiveData<T>.observed(): LiveData<T> = apply { observeForever { } }

fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
