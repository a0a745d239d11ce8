package com.alravik.android.subscriptions

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.content.utils.prefs.PreferencesManager
import com.alravik.android.utils.ActionLiveData
import com.alravik.android.utils.ImmutableBooleanLiveData
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * Main interface for leveraging functionality provided by the subscriptions module.  This class
 * implements the singleton pattern.
 * In order to initialize or change the singleton instance, App code should call SubscriptionManager.initialize().
 * All subsequent invocation of other static methods must occur after this initialization call.
 */

class SubscriptionManager (val applicationContext: Context,
                           loginBaseUrl: String?,
                           userBaseUrl: String?,
                           customScheme: String?,
                           accessSkus: SubscriptionSet?,
                           featureSkus: Map<String, SubscriptionSet>?,
                           val previewHandler: SubscriptionPreviewHandler? = null,
                           val tracker: SubscriptionTracker? = null,
                           private val listener: PurchaseInitializationListener?): BillingService.BillingListener {
    private val billingService: BillingService
    internal val subscriptionStore: SubscriptionStore
    private val accessSkuSet: MutableSet<String> = mutableSetOf()
    /**
     * Read from the constructor argument, so it is the first general access sku, or null when
     * access skus are absent.
     */
    private val defaultAccessSku: String? = accessSkus?.general?.firstOrNull()

    private var accessSkus: SubscriptionSet? = accessSkus
    private var featureSkus: Map<String, SubscriptionSet>? = featureSkus
    private var registrationActive = false
    private var activityContextRef: WeakReference<Context>? = null

    init {
        // build the set of skus that should be used by IAB to determine current access rights
        val iabSkuList = mutableListOf<String>()
        accessSkus?.let {
            accessSkuSet.addAll(it.skuSet)
        }
        featureSkus?.let {
            it.entries.forEach { entry ->
                entry.value?.let { value ->
                    iabSkuList.addAll(value.skuSet)
                }
            }
        }
        // Access skus follow feature skus in the billing list. A sku configured in both appears
        // twice.
        iabSkuList.addAll(accessSkuSet)

        // initialize in-app billing according to the list of skus allowed
        billingService = BillingService.init(applicationContext, this, iabSkuList)

        // The access set is passed as a set of all access skus, while feature skus go over as the
        // configured map.
        subscriptionStore = SubscriptionStore(applicationContext, accessSkuSet, this.featureSkus)
        if (loginBaseUrl != null && userBaseUrl != null) {
            registrationActive = true
            // The Gup callback persists each user and session key it reports into the subscription
            // store.
            Gup.initialize(applicationContext, loginBaseUrl, userBaseUrl, customScheme,
                subscriptionStore.loadLongLivedSessionKey(),
                subscriptionStore.loadSessionKey(),
                subscriptionStore.getAnonymousId()) {user, sessionKey ->
                subscriptionStore.saveUserData(user, sessionKey)
            }
        }
    }

    /**
     * Handles gup login workflow
     *
     * @param context
     * context used to launch the tab
     * @param qsps
     * query string to append to the tab
     */
    fun launchLoginFlow(context: Context, qsps: String? = null) =
        Gup.launchLogin(context, subscriptionStore.loadLongLivedSessionKey(), subscriptionStore.loadSessionKey(),
            subscriptionStore.getAnonymousId(), SubscriptionGupListener(this, tracker, SubscriptionGupListener.ActionType.LOGIN), qsps)

    /**
     * Handles gup login workflow for create account
     *
     * @param context
     * context used to launch the tab
     * @param qsps
     * query string to append to the tab
     */
    fun launchCreateAccountFlow(context: Context, qsps: String? = null) =
        Gup.launchCreateAccount(context, SubscriptionGupListener(this, tracker, SubscriptionGupListener.ActionType.CREATE_ACCOUNT),
            subscriptionStore.getAnonymousId(), qsps)

    /**
     * Handles gup login workflow for activate access
     *
     * @param context
     * context used to launch the tab
     * @param qsps
     * query string to append to the tab
     */
    fun launchActivateAccessFlow(context: Context, qsps: String? = null) =
        Gup.launchActivateAccess(context, SubscriptionGupListener(this, tracker, SubscriptionGupListener.ActionType.ACTIVATE_ACCESS),
            subscriptionStore.getAnonymousId(), qsps)

    /**
     * Removes subscription user data from storage and calls Gup logout method
     */
    fun logoutAsync() {
        Gup.gupLogout()

        subscriptionStore.deleteUserLoginData()

        tracker?.onSignOut(applicationContext);
    }

    /**
     * Initiates billing flow for the specified sku.  If a sku is not supplied then the default sku provided in the accessSkus set will be applied.
     *
     * @param skuParam
     * String for represents the sku that should be purchased.  If this is null then the default accessSku will be used.
     * @param activity
     * Needed to provide context for billing flow processing
     */
    @JvmOverloads
    fun launchSubscribeFlow(activity: Activity, skuParam: String? = defaultAccessSku) {
        // The default parameter only applies when the argument is omitted, and subscribeSingle
        // passes an explicit null, so the fallback to the first general access sku is repeated
        // here. With neither sku available the call returns silently, and the tracker is not told
        // of a failure.
        val sku = (skuParam ?: defaultAccessSku) ?: return

        // Held weakly so a pending billing flow does not keep the activity alive. onPurchaseAdded
        // reads it to open account creation for a user who is not logged in.
        activityContextRef = WeakReference(activity)

        // The stored most recent purchase is passed along with the new sku. On failure the tracker
        // is told the feature name when the sku belongs to a feature, otherwise a general failure.
        if (!billingService.launchBillingFlow(activity, sku, subscriptionStore.getMostRecentPurchase())) {
            tracker?.let {
                val featureName: String? = identifyFeature(sku)
                if (featureName == null) {
                    it.onSubscribeFailed(applicationContext)
                } else {
                    it.onSubscribeFailed(featureName, applicationContext)
                }
            }
        }
    }

    /**
     * Communicates details of the subscription with the backend.  This method leverages the
     * subscription storage functionality to access config data and then passes all data to Gup for actual processing.
     *
     * @param user
     * user object that triggered this call. If user isn't available in the caller, subscriptionStore.getUserData() can be used to load it
     *
     * @param currentPurchase
     * details of the purchase being provided.  If this value is null, then the mostRecentPurchase from
     * the purchase store will be used.
     */
    fun syncAccessSubscription(user: GupUser, currentPurchase: Purchase? = null) {
        // Without an explicit purchase or a stored one, there is nothing to sync.
        val purchase = currentPurchase ?: subscriptionStore.getMostRecentPurchase() ?: return
        val longLivedSessionKey = subscriptionStore.loadLongLivedSessionKey()
        val sessionKey = subscriptionStore.loadSessionKey()

        // A sync needs at least one session key. Both are passed on, and either may be null.
        if (longLivedSessionKey != null || sessionKey != null) {
            // The billing order id is sent as the transaction id, and the raw purchase JSON as the
            // receipt.
            val transactionId: String = purchase.orderId
            val receiptData: String = purchase.originalJson
            Gup.updateSubscription(longLivedSessionKey,
                sessionKey, transactionId, receiptData, SubscriptionSyncListener(this, longLivedSessionKey, sessionKey, user.anonymousId))
        }
    }

    /**
     * A transient failure calls failClosed on the store instance. A permanent failure uses the
     * store-wide IAB failure state. Both report initialization failure to the listener.
     */
    override fun onTransientFailure() {
        subscriptionStore.failClosed()
        listener?.onInitializationFailed()
    }

    override fun onPermanentFailure() {
        SubscriptionStore.iabFailure()
        listener?.onInitializationFailed()
    }

    override fun onUserCanceled() {
        SubscriptionStore.userCanceled()
    }

    override fun onPurchasesInitialized(purchases: List<Purchase>) {
        subscriptionStore.initializePurchases(purchases)
        listener?.onPurchasesInitialized(purchases)
    }

    /**
     * Purchases older than 60000 ms (one minute) are ignored, so restored or previously owned
     * purchases do not re-run preference updates, tracking or account creation. A purchaseTime
     * later than the device clock gives a negative elapsed time, which passes.
     */
    override fun onPurchaseAdded(purchase: Purchase) {
        // ignore the purchase event if it was performed over 1 minute ago
        val elapsedTimeMilli = System.currentTimeMillis() - purchase.purchaseTime
        if (elapsedTimeMilli > 60000) {
            return
        }

        subscriptionStore.addPurchase(purchase)

        setSubscribedPreference(purchase)

        // Only access skus lead to login or backend sync. Feature-only purchases stop after local
        // storage and preference updates.
        if (accessSkuSet.contains(purchase.sku)) {
            // check if user is logged in already
            val user = subscriptionStore.getUserData()

            // Account creation is opened only if there is neither session key nor stored user, and
            // only if the activity saved by launchSubscribeFlow is still alive. A purchase that
            // did not come through launchSubscribeFlow, or whose activity was collected, gets
            // neither account creation nor a sync.
            if ((subscriptionStore.loadLongLivedSessionKey() == null &&
                        subscriptionStore.loadSessionKey() == null) || user == null) {
                activityContextRef?.get()?.run {
                    launchCreateAccount(this)
                }
            } else {
                syncAccessSubscription(user, purchase)
            }
        }

        // Cleared after every handled purchase so a later purchase event cannot reuse this
        // activity to open account creation. The early return for stale purchases leaves it set.
        activityContextRef = null
    }

    private fun setSubscribedPreference(purchase: Purchase): Unit {
        // Set by any access or feature match, general or retarget. It ensures the
        // tracker's onSubscribe fires at most once per purchase, with access matches taking
        // precedence over feature matches.
        var foundSubscription = false

        // Within the access set, general is checked before retarget, so a sku listed in both only
        // sets the general local-subscription preference.
        if (accessSkus != null && accessSkus?.general != null && accessSkus?.general!!.contains(purchase.sku)) {
            PreferencesManager.setLocalSubscription(applicationContext, true)

            // call track subscription for the general subscription
            tracker?.onSubscribe(applicationContext, purchase.sku, purchase.orderId,
                getSkuDetails(purchase.sku))

            foundSubscription = true
        } else if (accessSkus?.retarget != null && accessSkus?.retarget!!.contains(purchase.sku)) {
            PreferencesManager.setReTargetLocalSubscription(applicationContext, true)

            // call track subscription for the retarget subscription
            tracker?.onSubscribe(applicationContext, purchase.sku, purchase.orderId,
                getSkuDetails(purchase.sku))

            foundSubscription = true
        }

        // Every feature whose set contains the sku gets its preference set. Only the first match,
        // and only when no access match occurred, is reported to the tracker.
        featureSkus?.entries?.forEach {
            if (it.value?.general != null && it.value!!.general!!.contains(purchase.sku)) {
                PreferencesManager.setFeatureSubscription(applicationContext, it.key, true)

                if (!foundSubscription) {
                    // call track subscription for one of the feature subscriptions
                    tracker?.onSubscribe(it.key, applicationContext, purchase.sku, purchase.orderId,
                        getSkuDetails(purchase.sku))
                }

                foundSubscription = true
            } else if (it.value?.retarget != null && it.value!!.retarget!!.contains(purchase.sku)) {
                PreferencesManager.setReTargetFeatureSubscription(applicationContext, it.key, true)

                if (!foundSubscription) {
                    // call track subscription for one of the retarget feature subscriptions
                    tracker?.onSubscribe(it.key, applicationContext, purchase.sku, purchase.orderId,
                        getSkuDetails(purchase.sku))
                }

                foundSubscription = true
            }
        }

        // The subscribe event reaches Gup only when the sku matched some configured set and a
        // stored user with a guid exists.
        if (foundSubscription) {
            subscriptionStore.getUserData()?.guid?.let {
                Gup.postSubscribeEvent(it)
            }
        }
    }

    private fun identifyFeature(sku: String): String? {
        // Returns the first feature whose general or retarget list contains the sku, in map
        // iteration order. The result is null if the sku belongs to no feature.
        return featureSkus?.keys?.firstOrNull {
            (featureSkus?.get(it)?.general != null && featureSkus?.get(it)?.general!!.contains(sku)) ||
                (featureSkus?.get(it)?.retarget != null && featureSkus?.get(it)?.retarget!!.contains(sku))
        }
    }

    interface LoginRequestListener {
        fun onLoginRequested()
    }

    interface PurchaseInitializationListener {
        fun onPurchasesInitialized(purchases: List<Purchase>)
        fun onInitializationFailed()
    }

    companion object {
        /**
         * Replaced on every initialize call, and set to null when subscriptions are disabled.
         */
        private var currentInstance: SubscriptionManager? = null

        @JvmStatic
        val subscriptionDetails: MutableMap<String, SubscriptionDetails> = mutableMapOf()

        /**
         * Needs to be called before using any other method from this class.
         * Needs to be called outside of IAB workflow.
         */
        @JvmStatic
        fun initializeSharedPreferences(context: Context) {
            SubscriptionStore.initSharedPreferences(context)
        }

        /**
         * Notifies the subscription store of a cold start and refreshes the purchases known to IAB.
         */
        @JvmStatic
        fun coldStart() {
            // The store is notified even without an instance. Purchases are refreshed only when
            // one exists.
            SubscriptionStore.coldStart()

            instance?.run {
                billingService.refreshPurchases()
            }
        }

        /**
         * Call this method from App code in order to enable subscriptions. This method needs to be
         * called again to enable/disable support for subscription. Enabling or
         * disabling of usage of the subscription infrastructure can significantly alter what
         * functionality is available to App users.
         *
         * @param isTest Binary value to indicate if the stage environment should be used
         * @param enabled Binary value to indicate if subscription infrastructure should be used
         * @param hostname String for which host to connect to in Gup
         * @param uaid String for which account to use according to network id mappings
         * @param customScheme String for the custom scheme of this app that will be used for redirects
         * @param singleAccessSku String for a single product used to define access when accessSkus is not supplied
         * @param singleFeatureName String name for the single feature
         * @param singleFeatureSku String for a single product used to define access to singleFeatureName when featureSkus is not supplied
         * @param accessSkus SubscriptionSet containing all products that are used to define access levels for the app
         * @param featureSkus Map of feature names to the SubscriptionSets that are used to define feature level access
         * @param previewHandler interface implementation that defines how preview functionality should work
         * @param tracker subscription tracker implementation used to communicate analytics data
         * @param listener interface implementation that allows for notification when purchases are initialized
         */
        @JvmOverloads
        @JvmStatic
        fun initialize(context: Context,
                       isTest: Boolean,
                       enabled: Boolean,
                       hostname: String? = null,
                       uaid: String? = null,
                       customScheme: String?,
                       singleAccessSku: String? = null,
                       singleFeatureName: String? = null,
                       singleFeatureSku: String? = null,
                       accessSkus: SubscriptionSet? = null,
                       featureSkus: Map<String, SubscriptionSet>? = null,
                       previewHandler: SubscriptionPreviewHandler? = null,
                       tracker: SubscriptionTracker? = null,
                       listener: PurchaseInitializationListener? = null) {
            if (enabled) {
                var loginBaseUrl: String? = null
                var userBaseUrl: String? = null

                if (uaid != null && !hostname.isNullOrBlank()) {
                    val envFlag: String = if (isTest) "-stage" else ""
                    loginBaseUrl = "https://login${envFlag}.${hostname}/${uaid}/"
                    userBaseUrl = "https://user${envFlag}.${hostname}/${uaid}/"
                }

                // An explicit accessSkus set takes precedence over singleAccessSku.
                val baseAccessSkus: SubscriptionSet? = if (accessSkus != null) {
                    accessSkus
                } else if (singleAccessSku != null) {
                    SubscriptionSet(listOf(singleAccessSku))
                } else {
                    null
                }

                // Access skus are dropped unless both hostname and uaid are non-blank. Without
                // them isAccessControlActive returns false and defaultAccessSku is null. Feature
                // skus are not subject to this check.
                val validatedAccessSkus = if (hostname == null || hostname.isBlank() ||
                    uaid == null || uaid.isBlank()) {
                    null
                } else {
                    baseAccessSkus
                }

                // An explicit featureSkus map takes precedence. The single-feature form needs both
                // a name and a sku.
                val validatedFeatureMap = if (featureSkus != null) {
                    featureSkus
                } else if (singleFeatureSku != null && singleFeatureName != null) {
                    mapOf(Pair(singleFeatureName, SubscriptionSet(listOf(singleFeatureSku))))
                } else {
                    null
                }

                // Any previous instance is replaced. Only the application context is kept, so no
                // activity is retained.
                currentInstance = SubscriptionManager(context.applicationContext,
                                                loginBaseUrl,
                                                userBaseUrl,
                                                customScheme,
                                                validatedAccessSkus,
                                                validatedFeatureMap,
                                                previewHandler,
                                                tracker,
                                                listener)
            } else {
                currentInstance = null
            }
        }

        /**
         * Returns the singleton instance of SubscriptionManager if one has been already established.
         *
         * @return SubscriptionManager instance that can be used for non-static calls, null if it hasn't been initialized yet
         */
        @JvmStatic
        val instance: SubscriptionManager?
            get() {
                return currentInstance
            }

        /**
         * Returns property that clients can use to be notified of changes to a users logged in status.
         *
         * @return LiveData<Boolean> true if the user is currently logged in, false otherwise
         */
        @JvmStatic
        fun getLoggedInLiveData(): LiveData<Boolean> {
            return SubscriptionStore.loggedInLiveData
        }

        /**
         * Returns property that clients can use to be notified of changes to a users logged in or fail open status.
         *
         * @return LiveData<Boolean> true if the user is logged in or gup communication has failed open, false otherwise
         */
        @JvmStatic
        fun getLoggedInOrFailOpenLiveData(): LiveData<Boolean> {
            return SubscriptionStore.loggedInOrFailOpenLiveData
        }

        /**
         * Returns property that clients can use to determine if their app has access to networks content
         *
         * @return LiveData<Boolean> true if the user currently has access, false otherwise
         */
        @JvmStatic
        fun getHasAccessLiveData(): LiveData<Boolean> {
            return SubscriptionStore.hasAccessLiveData
        }

        /**
         * Returns property that clients can use to determine if their app has subscription access to networks content
         *
         * @return LiveData<Boolean> true if the user currently has subscription access, false otherwise
         */
        @JvmStatic
        fun getHasSubscriptionAccessLiveData(): LiveData<Boolean> {
            return SubscriptionStore.hasSubscriptionAccessLiveData
        }

        /**
         * Returns property that clients can use to be notified of changes to a users gup access status.
         *
         * @return LiveData<Boolean> true if the user currently has gup access, false otherwise
         */
        @JvmStatic
        fun getHasGupAccessLiveData(): LiveData<Boolean> {
            return SubscriptionStore.gupAccessLiveData
        }

        /**
         * Returns property that clients can use to be notified of changes to a users feature access status.
         *
         * @return LiveData<Boolean> true if the user currently has access to the feature, false otherwise
         */
        @JvmStatic
        fun getFeatureAccessLiveData(featureName: String): LiveData<Boolean> {
            return SubscriptionStore.getSubscriptionLiveData(featureName) ?: ImmutableBooleanLiveData.False
        }

        /**
         * Returns property that clients can use to be notified of IAB communication failures
         *
         * @return LiveData<Boolean> true if an IAB communication failure occurred
         */
        @JvmStatic
        fun getIabFailureLiveData(): LiveData<Boolean> {
            return SubscriptionStore.iabFailureLiveData
        }

        /**
         * Returns property that clients can use to be notified that the user canceled a purchase attempt
         *
         * @return ActionLiveData<Boolean> used to send events on whether a user canceled a purchase attempt
         */
        @JvmStatic
        fun getUserCanceledLiveData(): ActionLiveData<Boolean> {
            return SubscriptionStore.userCanceledLiveData
        }

        /**
         * Queries whether the Subscription service is currently reporting that the user is logged
         * in.
         *
         * @return boolean whether a user is currently logged in
         */
        @JvmStatic
        fun isLoggedIn(context: Context): Boolean {
            // Only return true if we have no errors (instance exists) and login data is available
            return (instance != null && (SubscriptionStore.loadSessionKey(context) != null || SubscriptionStore.loadLongLivedSessionKey(context) != null))
        }

        /**
         * Queries whether the Subscription service is currently reporting that the user is logged
         * in or is in a state where gup service communication has failed.
         *
         * @return boolean whether a user is currently logged in or gup communication has failed open
         */
        @JvmStatic
        fun isLoggedInOrFailOpen(context: Context): Boolean {
            // True if logged in, or if Gup communication has failed open, even without an
            // instance.
            return (isLoggedIn(context) || SubscriptionStore.gupFailOpen)
        }

        /**
         * Fetches the long lived session key for a logged in user
         *
         * @return a string containing the long lived session key for the user
         */
        @JvmStatic
        fun getLongLivedSessionKey(context: Context): String? {
            return SubscriptionStore.loadLongLivedSessionKey(context)
        }

        /**
         * Fetches the anonymous Id for the user
         *
         * @return a string containing the anonymousId for a user
         */
        @JvmStatic
        fun getAnonymousId(context: Context): String? {
            return SubscriptionStore.getAnonymousId(context)
        }

        /**
         * Queries whether access has been provided based on the current IAB token.  Note: this does
         * not consider the GUP access token, so it is possible for this method to return true and
         * for a user to still not have access to gup.
         *
         * @return boolean whether subscription access has been provided for a known sku
         */
        @JvmStatic
        fun hasSubscriptionAccess(context: Context): Boolean {
            // Only return true if we have no errors (instance exists) and described logic is valid
            return (instance != null && SubscriptionStore.hasKnownAccess(context))
        }

        /**
         * Queries whether the subscription service has been intialized for registration
         *
         * @return boolean true if registration has been initialized
         */
        @JvmStatic
        fun isRegistrationActive(): Boolean {
            return (instance != null && instance?.registrationActive!!)
        }

        /**
         * Queries whether the subscription service has been intialized for access control
         *
         * @return boolean true if access skus has been initialized
         */
        @JvmStatic
        fun isAccessControlActive(): Boolean {
            // True only when an instance exists and was given access skus, which requires hostname
            // and uaid at initialize.
            return (instance?.accessSkus != null)
        }

        /**
         * Queries whether access has been provided based on the current IAB token or because of
         * a failure to communicate with the IAB service.  Also true if subscriptions are not enabled.
         *
         * @param context Context used to access persisted values for auth data
         * @return boolean whether subscription access
         */
        @JvmStatic
        fun hasAccess(context: Context): Boolean {
            // With no instance (subscriptions disabled or never initialized), access is granted
            // unconditionally. Most other queries here return false in that case instead.
            return (instance == null || SubscriptionStore.hasAnyAccess(context))
        }

        /**
         * Queries whether user has gup access for this subscription
         *
         * @param context Context used to access persisted values for auth data
         * @return boolean whether user has gup access
         */
        @JvmStatic
        fun hasGupAccess(context: Context): Boolean {
            return SubscriptionStore.hasGupAccess(context)
        }

        /**
         * Queries whether access has been provided based on the current IAB token
         *
         * @param context Context used to access persisted values for auth data
         * @return boolean whether known subscription access has been provided
         */
        @JvmStatic
        fun hasKnownAccess(context: Context): Boolean {
            return (instance != null && SubscriptionStore.hasKnownAccess(context))
        }

        /**
         * Queries whether access skus have been initialized for the requested feature
         *
         * @return boolean whether feature is active
         */
        @JvmStatic
        fun isFeatureActive(featureName: String): Boolean {
            // An unknown feature, or no instance, gives false.
            return (instance?.featureSkus?.containsKey(featureName) == true)
        }

        /**
         * Queries whether the requested feature is active and has a subscription set available for purchase
         *
         * @return boolean whether feature can be purchased
         */
        @JvmStatic
        fun isFeaturePurchaseable(featureName: String): Boolean {
            return (isFeatureActive(featureName) && instance?.featureSkus?.get(featureName) != null)
        }

        /**
         * Queries whether access has been provided for the requested feature
         *
         * @param context application context
         * @return boolean whether feature access has been provided
         */
        @JvmStatic
        fun hasFeatureAccess(context: Context?, featureName: String): Boolean {
            return (instance != null &&
                SubscriptionStore.hasAnyFeatureAccess(context, featureName))
        }

        /**
         * Queries whether known subscription access has been provided for the requested feature.
         *
         * @param context Context used to access persisted values for auth data
         * @return boolean whether known feature subscription access
         */
        @JvmStatic
        fun hasKnownFeatureAccess(context: Context, featureName: String): Boolean {
            return (instance != null &&
                    SubscriptionStore.hasFeatureSubscriptionAccess(context, featureName))
        }

        /**
         * Queries whether a user is currently logged in and returns the user data associated with that user.
         *
         * @return GupUser a class conforming to the Gup User data schema, null if not logged in
         */
        @JvmStatic
        fun getGupUser(context: Context): GupUser? {
            return if (instance != null) {
                SubscriptionStore.getUserData(context)
            } else null
        }

        /**
         * Queries for the current subscription access and returns a string defining the associated tier.
         *
         * @return String
         */
        @JvmStatic
        fun getLicenseType(context: Context): String? {
            var tier: String? = null

            // A Gup license of NONE is upgraded to MOBILE_SUBSCRIBER when billing reports
            // subscription access. Any other Gup license is returned as is. With no user, or no
            // license type, the result comes from billing access alone.
            if (getGupUser(context)?.userLicenseType != null && getGupUser(context)?.userLicenseType == LicenseType.NONE.value && hasSubscriptionAccess(context))
                return LicenseType.MOBILE_SUBSCRIBER.value
            else if (getGupUser(context)?.userLicenseType != null)
                tier = getGupUser(context)?.userLicenseType
            else if (getGupUser(context)?.userLicenseType == null)
                tier = if (hasSubscriptionAccess(context)) LicenseType.MOBILE_SUBSCRIBER.value else LicenseType.NONE.value

            return tier
        }

        /**
         * Queries for the current subscription access and returns a string for use with DFP ad targeting.
         *
         * @return String
         */
        @JvmStatic
        fun getLicenseDFP(context: Context): String? {
            return LicenseType.getLicenseType(getLicenseType(context)).dfp
        }

        /**
         * Queries for the current user's license type and returns a string defining it.  Returns
         * "unauthenticated" when no license type is available.
         *
         * @return String
         */
        @JvmStatic
        fun getCurrentUserLicenseType(context: Context?): String {
            context?.let {
                val userLicenseType: String? = getGupUser(it)?.userLicenseType
                if (userLicenseType != null) {
                    return userLicenseType
                }
            }
            // Returned for a null context, for no user, or for a user without a license type.
            return "unauthenticated"
        }

        /**
         * Queries for the current user's piano token.  This value will be non-null when a user is logged
         * in, else it will be null.
         *
         * @return String
         */
        @JvmStatic
        fun getCurrentUserPianoToken(context: Context?): String? {
            return context?.let {
                getGupUser(it)?.pianoToken
            }
        }

        /**
         * Queries for the current subscription status and returns a string defining it.  This value
         * will be non-null.
         *
         * @return String
         */
        @JvmStatic
        fun getCurrentSubscriptionStatus(context: Context?): String {
            context?.let {
                if (hasSubscriptionAccess(it)) {
                    return "Subscribed"
                }
            }
            return "Not Subscribed"
        }

        /**
         * Returns a string identifying the current sku that should be used based on eligibility for retargeting.
         *
         * @param context Context used to access persisted values for auth data
         * @return a string representing the sku that should be used for the current eligibility
         */
        @JvmOverloads
        @JvmStatic
        fun getCurrentSku(context: Context?, featureName: String? = null): String? {
            // Once eligible, a retarget sku is known to be configured, because eligibility checks
            // isReTargetSkuAvailable.
            return if (isEligibleForRetarget(context, featureName)) {
                getRetargetSku(featureName)
            } else {
                getGeneralSku(featureName)
            }
        }

        /**
         * Returns a string identifying the sku that should be used for general subscriptions.
         *
         * @return a string representing the general subscription sku
         */
        @JvmOverloads
        @JvmStatic
        fun getGeneralSku(featureName: String? = null): String? {
            // Only the first sku of the list is offered. An unknown feature name, or no instance,
            // gives null.
            return if (featureName != null) instance?.featureSkus?.get(featureName)?.general?.firstOrNull() else instance?.accessSkus?.general?.firstOrNull()
        }

        /**
         * Returns a string identifying the sku that should be used for retarget subscriptions.
         *
         * @return a string representing the retarget subscription sku
         */
        @JvmOverloads
        @JvmStatic
        fun getRetargetSku(featureName: String? = null): String? {
            return if (featureName != null) instance?.featureSkus?.get(featureName)?.retarget?.firstOrNull() else instance?.accessSkus?.retarget?.firstOrNull()
        }

        /**
         * Queries whether a retarget sku is available for this application.
         *
         * @param context Context used to access persisted values for auth data
         * @return a boolean representing whether a retarget subscription sku is available
         */
        @JvmOverloads
        @JvmStatic
        fun isReTargetSkuAvailable(context: Context?, featureName: String? = null): Boolean {
            // The context is unused; only the configured skus decide.
            return getRetargetSku(featureName) != null
        }

        /**
         * Queries whether a eligibility exists for performing a retarget subscription for this user and device.
         *
         * @param context Context used to access persisted values for auth data
         * @return a boolean representing whether a user is eligible for retargeting
         */
        @JvmOverloads
        @JvmStatic
        fun isEligibleForRetarget(context: Context?, featureName: String? = null): Boolean {
            return context?.run {
                if (featureName == null) {
                    // Eligibility for the general retarget offer requires all four: a previous
                    // local general subscription, no current access, a configured retarget sku,
                    // and no previous retarget subscription. A null context gives false.
                    PreferencesManager.getLocalSubscription(this) && !hasAccess(context) && isReTargetSkuAvailable(this) && !PreferencesManager.getReTargetLocalSubscription(
                        this
                    )
                } else {
                    PreferencesManager.getFeatureSubscription(this, featureName) && !hasFeatureAccess(
                        context,
                        featureName
                    ) &&
                            isReTargetSkuAvailable(this, featureName) && !PreferencesManager.getReTargetFeatureSubscription(
                        this,
                        featureName
                    )
                }
            } == true
        }

        /**
         * Calls into underlying account handler class to present the login dialog.
         *
         * @param context Context used to launch dialog from
         */
        @JvmOverloads
        @JvmStatic
        fun launchLogin(context: Context, qsps: String? = null) {
            instance?.launchLoginFlow(context, qsps)
        }

        /**
         * Calls into underlying account handler class to present the create account dialog.
         *
         * @param context Context used to launch dialog from
         */
        @JvmOverloads
        @JvmStatic
        fun launchCreateAccount(context: Context, qsps: String? = null) {
            instance?.launchCreateAccountFlow(context, qsps)
        }

        /**
         * Calls into underlying account handler class to present the activate access dialog.
         *
         * @param context Context used to launch dialog from
         */
        @JvmOverloads
        @JvmStatic
        fun launchActivateAccess(context: Context, qsps: String? = null) {
            instance?.launchActivateAccessFlow(context, qsps)
        }

        /**
         * Passes a custom tabs path to Gup for handling.
         *
         * @param path string containing the path to be processed
         */
        @JvmStatic
        fun handleCustomTabsPath(path: String): Boolean {
            return Gup.handleCustomTabsPath(path);
        }

        /**
         * Calls into underlying account handler class to logout the current user.
         */
        @JvmStatic
        fun logout() {
            instance?.logoutAsync()
        }

        /**
         * Calls into underlying billing handler class to initiate subscription purchase.
         *
         * @param activity Activity used to launch dialog from
         * @param retarget A boolean to indicate whether the purchase method should be call with a sale sku
         * @param retarget_dynamic A boolean to indicate whether the purchase method should be call with a sale sku based on user eligibility
         * @param sku a string containing the sku to launch subscription flow for or null to launch default subscription
         */
        @JvmOverloads
        @JvmStatic
        fun subscribe(activity: Activity, retarget: Boolean = false, retarget_dynamic: Boolean = true, sku: String? = null) {
            // only proceed if we have access to subscription singleton
            instance?.run {
                // The preview is shown only when a handler exists and no explicit sku was given.
                // An explicit sku always goes straight to billing.
                if (previewHandler != null && sku == null) {
                    // launch preview flow instead of performing subscription operation (only use preview flow if no custom sku is supplied)
                    previewHandler.showPreview(activity, if (retarget_dynamic) isEligibleForRetarget(activity) else retarget)
                } else {
                    subscribeSingle(activity, sku)
                }
            }
        }

        /**
         * Calls into underlying billing handler class to initiate subscription purchase after
         * a user has already agreed to the terms
         *
         * @param activity Activity used to launch dialog from
         * @param sku a string containing the sku to launch subscription flow for or null to launch default subscription
         */
        @JvmOverloads
        @JvmStatic
        fun subscribeSingle(activity: Activity, sku: String? = null) {
            instance?.launchSubscribeFlow(activity, sku)
        }

        /**
         * Access base SkuDetails object and provide access to information about the sku.
         *
         * @param sku the sku to look up
         * @return a SkuDetail representing the details for the passed in sku
         */
        fun getSkuDetails(sku: String?): SkuDetails? {
            // Null for a null sku or when no instance exists.
            return if (sku != null) instance?.billingService?.getSkuDetails(sku) else null
        }

        /**
         * Access built subscription information object and provide access to information about the sku.
         *
         * @param sku the sku to look up
         * @return a SubscriptionDetails representing the details for the passed in sku
         */
        fun getSubscriptionDetails(sku: String?): SubscriptionDetails? {
            sku?.let {
                // Only successful lookups are cached, so a sku without billing details is queried
                // again on each call. Entries are never removed, and initialize does not clear
                // them, so they outlive an instance.
                var detail = subscriptionDetails[it]
                if (detail == null) {
                    val skuDetails = instance?.billingService?.getSkuDetails(sku)
                    if (skuDetails != null) {
                        detail = SubscriptionDetails(it, skuDetails)
                        subscriptionDetails[it] = detail
                    }
                }
                return detail
            } ?: return null
        }

        /**
         * Inspect the purchase information for the requested sku and trigger paid trial submit if thresshold
         * has been passed.
         *
         * @param sku the string representing a sku that is to be checked
         * @param paidTrialSubmit the lambda to be called if the paid trial threshold is met
         */
        @JvmStatic
        fun validatePaidTrialSubscriptionEnd(sku: String, paidTrialSubmit: () -> Unit) {
            currentInstance?.run {
                val purchase = subscriptionStore.loadPurchase(sku)
                // Only purchases in the PURCHASED state count; pending purchases are skipped.
                if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    val today = Calendar.getInstance()
                    val purchaseTimeInMillis = today.timeInMillis - purchase.purchaseTime
                    val subscriptionDetails = getSubscriptionDetails(sku)

                    // The time elapsed since purchase is compared with the intro period. For
                    // example, a 7-day intro period is 604800000 ms, so the lambda runs once more
                    // than that has passed. Nothing here records that it ran, so every call past
                    // the threshold invokes it again. Nothing runs if the sku details are
                    // unavailable.
                    if (subscriptionDetails != null && purchaseTimeInMillis > subscriptionDetails.introPeriodInMillis) {
                        paidTrialSubmit()
                    }
                }
            }
        }
    }
}
