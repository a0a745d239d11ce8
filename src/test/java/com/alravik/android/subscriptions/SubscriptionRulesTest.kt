/*
 * Robolectric tests of how SubscriptionManager maps owned skus to access, feature access and
 * license strings. Setup configures two features and waits for the first purchase report. The
 * owning helper then swaps in a single owned sku and cold-starts, so each assertion sees only that
 * sku.
 */
package com.alravik.android.subscriptions

import android.app.Application
import com.android.billingclient.api.BillingClient
import com.evlelio.developer.northjerseylatestnews.RecordingInitListener
import com.evlelio.developer.northjerseylatestnews.accessSku
import com.evlelio.developer.northjerseylatestnews.app
import com.evlelio.developer.northjerseylatestnews.awaitMain
import com.evlelio.developer.northjerseylatestnews.initSubscriptions
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionRulesTest {
    private val listener = RecordingInitListener()

    @Before
    fun store() {
        BillingClient.reset()
        SubscriptionStore.coldStart()
        // Two features are configured so that owning can show which of them a sku unlocks.
        initSubscriptions(listener = listener, features = mapOf(
            "ad_free" to SubscriptionSet(listOf("nj_ad_free")), "premium_plus" to SubscriptionSet(listOf("nj_premium_plus"))))
        awaitMain { listener.purchases != null }
    }

    /** Access and the two features' access after owning just that sku. */
    private fun owning(sku: String): List<Boolean> {
        // Resets billing so exactly this sku is owned, then cold-starts and waits for the new
        // report before reading the three flags.
        BillingClient.reset()
        BillingClient.addOwnedPurchase(sku, System.currentTimeMillis())
        listener.purchases = null
        SubscriptionManager.coldStart()
        awaitMain { listener.purchases != null }
        return listOf(SubscriptionManager.hasSubscriptionAccess(app),
            SubscriptionManager.hasFeatureAccess(app, "ad_free"), SubscriptionManager.hasFeatureAccess(app, "premium_plus"))
    }

    @Test
    fun featureMatchingOfStoredSkus() {
        // The access sku grants only access. nj_adfree_yearly unlocks ad_free although it is not
        // the configured nj_ad_free. nj_premium_plus unlocks all three.
        assertEquals(listOf(true, false, false), owning(accessSku))
        assertEquals(listOf(false, true, false), owning("nj_adfree_yearly"))
        assertEquals(listOf(true, true, true), owning("nj_premium_plus"))
    }

    @Test
    fun onlyPurchasesOfTheLastMinuteAreAdded() {
        val manager = SubscriptionManager.instance!!
        // A purchase 61 seconds old is not added and one 30 seconds old is, so the cutoff lies
        // between the two.
        manager.onPurchaseAdded(BillingClient.addOwnedPurchase(accessSku, System.currentTimeMillis() - 61000))
        assertEquals(false, SubscriptionManager.hasSubscriptionAccess(app))
        manager.onPurchaseAdded(BillingClient.addOwnedPurchase(accessSku, System.currentTimeMillis() - 30000))
        assertEquals(true, SubscriptionManager.hasSubscriptionAccess(app))
    }

    @Test
    fun licenseTypes() {
        // A differently cased name and null both map to NONE.
        assertEquals(LicenseType.SHARED_MOBILE_LICENSE_PREMIUMPLUS, LicenseType.getLicenseType("shared_mobile_license_premiumplus"))
        assertEquals(listOf(LicenseType.NONE, LicenseType.NONE), listOf(LicenseType.getLicenseType("Paid_Subscriber"), LicenseType.getLicenseType(null)))
        // Signed out with no purchase, the strings read none, non and unauthenticated. Owning the
        // access sku changes them.
        assertEquals(listOf("none", "non", "unauthenticated"), listOf(SubscriptionManager.getLicenseType(app),
            SubscriptionManager.getLicenseDFP(app), SubscriptionManager.getCurrentUserLicenseType(app)))
        owning(accessSku)
        assertEquals(listOf("mobile_subscriber", "mob_sub", "Subscribed"), listOf(SubscriptionManager.getLicenseType(app),
            SubscriptionManager.getLicenseDFP(app), SubscriptionManager.getCurrentSubscriptionStatus(app)))
    }
}
