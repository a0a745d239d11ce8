/*
 * Robolectric tests of GUP sign-in through SubscriptionManager. Each test resets the billing
 * client and the subscription store, then re-initializes. The tests drive login, account creation,
 * access activation and logout by launching a page, letting browse post credentials to the local
 * server, and handing the redirect it returns to handleCustomTabsPath. RecordingTracker captures
 * tracker calls in order, and awaitMain runs the main looper until asynchronous results land.
 */
package com.alravik.android.subscriptions

import android.app.Application
import com.alravik.android.content.gup.entities.GupUser
import com.android.billingclient.api.BillingClient
import com.evlelio.developer.northjerseylatestnews.RecordingTracker
import com.evlelio.developer.northjerseylatestnews.accessSku
import com.evlelio.developer.northjerseylatestnews.activity
import com.evlelio.developer.northjerseylatestnews.app
import com.evlelio.developer.northjerseylatestnews.awaitMain
import com.evlelio.developer.northjerseylatestnews.browse
import com.evlelio.developer.northjerseylatestnews.gupServer
import com.evlelio.developer.northjerseylatestnews.initSubscriptions
import com.evlelio.developer.northjerseylatestnews.observed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GupTest {
    /**
     * Started on the port of the gup_host setting. Tests add accounts to it or read its event
     * list.
     */
    private val server = gupServer()
    private val tracker = RecordingTracker()
    /**
     * nanoTime makes each test's address differ from every other test's.
     */
    private val email = "reader${System.nanoTime()}@example.com"

    /**
     * Resets billing and store state before initializing, so each test starts signed out with an
     * empty tracker.
     */
    @Before
    fun signedOut() {
        BillingClient.reset()
        SubscriptionStore.coldStart()
        initSubscriptions(tracker = tracker)
    }

    /**
     * browse consumes the page that launchLogin opens, so the launch must come first. Login is
     * complete once a GUP user is stored.
     */
    private fun login() {
        SubscriptionManager.launchLogin(app)
        assertTrue(SubscriptionManager.handleCustomTabsPath(browse(email, "secret")))
        awaitMain { SubscriptionManager.getGupUser(app) != null }
    }

    @Test
    fun loginStoresTheUserAndAWrongPasswordDoesNot() {
        server.addAccount(email, "secret")
        val loggedIn = SubscriptionManager.getLoggedInLiveData().observed()
        SubscriptionManager.launchLogin(app)
        // A wrong password is still redirected back to the app, but neither the check nor the
        // LiveData may report a login.
        SubscriptionManager.handleCustomTabsPath(browse(email, "wrong"))
        assertFalse(SubscriptionManager.isLoggedIn(app) || loggedIn.value == true)
        login()
        assertTrue(SubscriptionManager.isLoggedIn(app) && loggedIn.value == true)
        // Only the successful attempt reaches the tracker.
        assertEquals(listOf("signIn:$email"), tracker.calls)
        assertEquals(listOf("none", "non", "none"), listOf(SubscriptionManager.getLicenseType(app),
            SubscriptionManager.getLicenseDFP(app), SubscriptionManager.getCurrentUserLicenseType(app)))
        assertNotNull(SubscriptionManager.getCurrentUserPianoToken(app))
        assertEquals("Not Subscribed", SubscriptionManager.getCurrentSubscriptionStatus(app))
    }

    @Test
    fun createdAccountIsAnnouncedAndActivatedAccessGrantsAccess() {
        SubscriptionManager.launchCreateAccount(app)
        SubscriptionManager.handleCustomTabsPath(browse(email, "secret"))
        // Creating an account reports both creation and sign-in, asynchronously, hence the wait
        // for two calls.
        awaitMain { tracker.calls.size == 2 }
        assertEquals(listOf("created:$email", "signIn:$email"), tracker.calls)
        val guid = SubscriptionManager.getGupUser(app)!!.guid
        // The server logs account creation under the user's guid.
        awaitMain { server.events().contains("account_created:$guid") }
        assertFalse(SubscriptionManager.hasAccess(app))
        SubscriptionManager.launchActivateAccess(app)
        SubscriptionManager.handleCustomTabsPath(browse(email, "secret"))
        awaitMain { SubscriptionManager.hasGupAccess(app) }
        assertTrue(SubscriptionManager.hasAccess(app))
        assertEquals(listOf("paid_subscriber", "pai_sub"),
            listOf(SubscriptionManager.getCurrentUserLicenseType(app), SubscriptionManager.getLicenseDFP(app)))
    }

    @Test
    fun logoutEndsTheSession() {
        server.addAccount(email, "secret")
        login()
        // Captured before logout so the test can later check that the server refuses it.
        val key = SubscriptionManager.getLongLivedSessionKey(app)
        SubscriptionManager.logout()
        assertFalse(SubscriptionManager.isLoggedIn(app))
        assertNull(SubscriptionManager.getGupUser(app))
        assertEquals("signOut", tracker.calls.last())
        // Passes once requestUserData with the old key errors without failing open. A success or a
        // fail-open error leaves refused false, so the outer loop asks again until its 15-second
        // timeout.
        awaitMain {
            var refused: Boolean? = null
            Gup.requestUserData(key, null, null, object : GupListener {
                override fun onSuccess(user: GupUser, jsonUser: String) { refused = false }
                override fun onAuthenticated(llSessionKey: String?, sessionKey: String?) {}
                override fun onCancel() {}
                override fun onError(failOpen: Boolean, isNetworkError: Boolean) { refused = !failOpen }
            })
            // Inner wait: runs the looper until the callback has set refused.
            awaitMain { refused != null }
            refused!!
        }
    }

    @Test
    fun purchaseIsSyncedToTheAccountCreatedAfterIt() {
        awaitMain { SubscriptionManager.getSkuDetails(accessSku) != null }
        BillingClient.payNextFlow()
        val activity = activity()
        SubscriptionManager.subscribe(activity)
        awaitMain { SubscriptionManager.hasAccess(activity) }
        // No account exists yet. This browse consumes the create-account page opened after the
        // purchase, and the purchase must then show up as the user's digital entitlement.
        SubscriptionManager.handleCustomTabsPath(browse(email, "secret"))
        awaitMain { SubscriptionManager.getGupUser(app)?.entitlements?.get("digital") == true }
        assertTrue(SubscriptionManager.hasGupAccess(app))
    }

    @Test
    fun unreachableGupFailsOpen() {
        // Re-initializes against localhost:1, a port the test does not serve, so fetching the user
        // after the success redirect fails.
        initSubscriptions(host = "localhost:1")
        SubscriptionManager.launchLogin(app)
        // A hand-written success redirect with placeholder keys replaces browse, since no page can
        // be served.
        SubscriptionManager.handleCustomTabsPath("northjerseylatestnews://gup/success?llSessionKey=k&sessionKey=s")
        awaitMain { !SubscriptionManager.isLoggedIn(app) }
        // The user stays logged out, yet fail-open counts as logged in and grants access.
        assertTrue(SubscriptionManager.isLoggedInOrFailOpen(app) && SubscriptionManager.hasAccess(app))
    }

    @Test
    fun noHostMeansNoSignIn() {
        assertTrue(SubscriptionManager.isRegistrationActive())
        // An empty host turns registration off.
        initSubscriptions(host = "")
        assertFalse(SubscriptionManager.isRegistrationActive())
    }
}
