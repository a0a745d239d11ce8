/*
 * Robolectric tests of SubscriptionManager's billing side. Each test starts from a reset billing
 * client offering nj_ad_free, and a fresh store. Tests arrange owned purchases, setup or flow
 * responses and paid flows on BillingClient, then initialize and read access. They check access
 * through direct queries, observed LiveData, RecordingInitListener reports and tracker calls. The
 * coldStart helper re-reads purchases so tests can change what the store owns mid-test.
 */
package com.alravik.android.subscriptions

import android.app.Activity
import android.app.Application
import android.net.Uri
import com.alravik.android.content.utils.prefs.PreferencesManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.evlelio.developer.northjerseylatestnews.RecordingInitListener
import com.evlelio.developer.northjerseylatestnews.RecordingTracker
import com.evlelio.developer.northjerseylatestnews.accessSku
import com.evlelio.developer.northjerseylatestnews.activity
import com.evlelio.developer.northjerseylatestnews.app
import com.evlelio.developer.northjerseylatestnews.awaitMain
import com.evlelio.developer.northjerseylatestnews.gupServer
import com.evlelio.developer.northjerseylatestnews.initSubscriptions
import com.evlelio.developer.northjerseylatestnews.observed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionBillingTest {
    private val tracker = RecordingTracker()
    private val listener = RecordingInitListener()
    /**
     * Maps the ad_free feature to its single sku.
     */
    private val adFree = mapOf("ad_free" to SubscriptionSet(listOf("nj_ad_free")))

    /**
     * The product is added after the reset, because the reset would otherwise drop it.
     */
    @Before
    fun store() {
        BillingClient.reset()
        BillingClient.addProduct("nj_ad_free", "$1.99", "")
        SubscriptionStore.coldStart()
        gupServer()
    }

    /**
     * Clearing purchases first keeps the wait from passing on the previous report.
     */
    private fun coldStart() {
        listener.purchases = null
        SubscriptionManager.coldStart()
        awaitMain { listener.purchases != null }
    }

    @Test
    fun coldStartInitializesValidatedPurchases() {
        // A purchase dated now is reported as validated and grants subscription access.
        BillingClient.addOwnedPurchase(accessSku, System.currentTimeMillis())
        initSubscriptions(listener = listener)
        awaitMain { listener.purchases != null }
        assertEquals(listOf(accessSku), listener.purchases!!.map { it.sku })
        assertTrue(SubscriptionManager.hasSubscriptionAccess(app))
        // Once billing owns nothing, a cold start must revoke access.
        BillingClient.reset()
        coldStart()
        assertFalse(SubscriptionManager.hasAccess(app))
    }

    @Test
    fun failedSetupFailsOpenAndDisabledSubscriptionsGiveAccess() {
        // When billing setup fails, access fails open and the IAB failure LiveData reads true.
        BillingClient.setSetupResponse(BillingResponseCode.BILLING_UNAVAILABLE)
        initSubscriptions(listener = listener)
        awaitMain { listener.failed }
        assertTrue(SubscriptionManager.hasAccess(app))
        assertEquals(true, SubscriptionManager.getIabFailureLiveData().value)
        // Re-initializing with enabled false clears the instance, and access is still granted.
        SubscriptionManager.initialize(app, isTest = true, enabled = false, customScheme = null)
        assertNull(SubscriptionManager.instance)
        assertTrue(SubscriptionManager.hasAccess(app))
    }

    @Test
    fun featurePurchaseGivesFeatureAccessOnly() {
        initSubscriptions(features = adFree)
        // Both LiveData are observed so their values update during the test.
        val access = SubscriptionManager.getHasAccessLiveData().observed()
        val feature = SubscriptionManager.getFeatureAccessLiveData("ad_free").observed()
        awaitMain { SubscriptionManager.getSkuDetails("nj_ad_free") != null }
        assertTrue(SubscriptionManager.isAccessControlActive() && SubscriptionManager.isFeaturePurchaseable("ad_free"))
        // An unconfigured feature name is inactive, and with no purchase there is no known access.
        assertFalse(SubscriptionManager.isFeatureActive("other") || SubscriptionManager.hasKnownAccess(app))
        assertEquals(listOf(false, false), listOf(access.value, feature.value))
        // The next purchase flow completes as paid, and the following steps rely on that.
        BillingClient.payNextFlow()
        SubscriptionManager.subscribeSingle(activity(), "nj_ad_free")
        awaitMain { SubscriptionManager.hasFeatureAccess(app, "ad_free") }
        assertTrue(SubscriptionManager.hasKnownFeatureAccess(app, "ad_free") && feature.value == true)
        assertTrue(PreferencesManager.getFeatureSubscription(app, "ad_free"))
        // A feature purchase grants that feature only: general access stays false.
        assertFalse(SubscriptionManager.hasAccess(app) || access.value == true)
    }

    @Test
    fun skuChoiceFollowsRetargetEligibility() {
        // These sku choices are checked before waiting on billing, so they do not depend on
        // purchase data. Before any purchase, the access sku is offered rather than the retarget
        // sku.
        initSubscriptions(access = SubscriptionSet(listOf(accessSku), listOf("nj_retarget")), features = adFree, listener = listener)
        assertEquals(accessSku, SubscriptionManager.getCurrentSku(app))
        assertEquals("nj_retarget", SubscriptionManager.getRetargetSku())
        assertEquals("nj_ad_free", SubscriptionManager.getCurrentSku(app, "ad_free"))
        assertFalse(SubscriptionManager.isReTargetSkuAvailable(app, "ad_free"))
        awaitMain { listener.purchases != null && SubscriptionManager.getSkuDetails(accessSku) != null }
        BillingClient.payNextFlow()
        SubscriptionManager.subscribeSingle(activity())
        awaitMain { SubscriptionManager.hasAccess(app) }
        // While the access sku is owned, the user is not eligible for retargeting.
        assertFalse(SubscriptionManager.isEligibleForRetarget(app))
        // After the purchase is gone and a cold start runs, the past buyer becomes eligible and
        // getCurrentSku switches to nj_retarget.
        BillingClient.reset()
        coldStart()
        assertTrue(SubscriptionManager.isEligibleForRetarget(app))
        assertEquals("nj_retarget", SubscriptionManager.getCurrentSku(app))
    }

    @Test
    fun subscribeShowsPreviewOrEndsCanceledInTheUnpaidStore() {
        // Stays null until the preview handler runs, then holds its retarget flag.
        var preview: Boolean? = null
        initSubscriptions(tracker = tracker, preview = object : SubscriptionPreviewHandler {
            override fun showPreview(activity: Activity, retarget: Boolean) { preview = retarget }
        })
        // Called before sku details are awaited; the preview handler runs at once with retarget
        // false.
        SubscriptionManager.subscribe(activity())
        assertEquals(false, preview)
        val canceled = SubscriptionManager.getUserCanceledLiveData().observed()
        awaitMain { SubscriptionManager.getSkuDetails(accessSku) != null }
        // With an explicit sku and no paid flow arranged, the flow ends canceled. Nothing is
        // tracked and access stays off.
        SubscriptionManager.subscribe(activity(), sku = accessSku)
        awaitMain { canceled.value == true }
        assertTrue(tracker.calls.isEmpty() && !SubscriptionManager.hasAccess(app))
    }

    @Test
    fun paidSubscriptionIsStoredTrackedAndOpensAccountCreation() {
        initSubscriptions(tracker = tracker)
        val access = SubscriptionManager.getHasAccessLiveData().observed()
        awaitMain { SubscriptionManager.getSkuDetails(accessSku) != null }
        BillingClient.payNextFlow()
        val activity = activity()
        SubscriptionManager.subscribe(activity)
        // A paid flow turns the access LiveData on, stores the local subscription flag, tracks the
        // sku and opens the create-account page.
        awaitMain { access.value == true }
        assertTrue(PreferencesManager.getLocalSubscription(app))
        assertEquals(listOf("subscribe:$accessSku"), tracker.calls)
        val page = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals("create-account", Uri.parse(page.dataString).lastPathSegment)
    }

    @Test
    fun refusedFlowIsReportedAsFailed() {
        initSubscriptions(tracker = tracker, features = adFree)
        awaitMain { SubscriptionManager.getSkuDetails(accessSku) != null && SubscriptionManager.getSkuDetails("nj_ad_free") != null }
        // Both flows are refused, and each failure goes to the callback matching its call, general
        // or per-feature.
        BillingClient.setFlowResponse(BillingResponseCode.BILLING_UNAVAILABLE)
        SubscriptionManager.subscribeSingle(activity())
        SubscriptionManager.subscribeSingle(activity(), "nj_ad_free")
        assertEquals(listOf("failed", "failed:ad_free"), tracker.calls)
    }

    @Test
    fun skuDetailsAndPaidTrialEnd() {
        initSubscriptions(listener = listener)
        awaitMain { listener.purchases != null && SubscriptionManager.getSkuDetails(accessSku) != null }
        // Details of the access product as the billing client reports them: $9.99 and a seven-day
        // intro period.
        assertEquals("$9.99", SubscriptionManager.getSkuDetails(accessSku)!!.price)
        assertEquals(TimeUnit.DAYS.toMillis(7), SubscriptionManager.getSubscriptionDetails(accessSku)!!.introPeriodInMillis)
        // Counts runs of the trial-end callback.
        var ended = 0
        // Bought 6 days ago is still within the 7-day intro period, so the callback does not run.
        BillingClient.addOwnedPurchase(accessSku, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6))
        coldStart()
        SubscriptionManager.validatePaidTrialSubscriptionEnd(accessSku) { ended++ }
        assertEquals(0, ended)
        // Bought 8 days ago is past the 7-day intro period, so the callback runs once.
        BillingClient.addOwnedPurchase(accessSku, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        coldStart()
        SubscriptionManager.validatePaidTrialSubscriptionEnd(accessSku) { ended++ }
        assertEquals(1, ended)
    }
}
