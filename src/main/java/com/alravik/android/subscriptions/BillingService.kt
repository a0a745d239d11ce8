/*
 * Wraps the Play Billing client to connect, load the purchases the user already owns, send each
 * completed purchase to a server check, acknowledge the accepted ones and report results to a
 * BillingListener. Setup runs connect, then onBillingSetupFinished, then initializePurchases,
 * which starts the purchase query and an optional subscription detail query. While validPurchases
 * is non-null, validation results are collected into one batch that is reported once. Otherwise
 * each purchase is handled on its own. Subscription details are cached in skuDetails so that
 * launchBillingFlow can start a purchase or replace an older subscription.
 */
package com.alravik.android.subscriptions

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.alravik.android.content.ContentRetrievalListener
import com.alravik.android.content.gup.impl.GupStatus
import kotlin.concurrent.thread

/**
 * The constructor is private, so instances come only from the companion, which passes in the
 * configuration it stored.
 */
class BillingService private constructor(
        private val applicationContext: Context, private val listener: BillingListener?,
        private val skuList: List<String>? = null
) : PurchasesUpdatedListener, BillingClientStateListener {

    companion object {

        private const val LOG_TAG = "BillingService"

        /**
         * These companion fields hold the configuration that init stores. getInstance reads them,
         * so calling it before init fails on the lateinit applicationContext.
         */
        private lateinit var applicationContext: Context
        private var listener: BillingListener? = null
        private var skuList: List<String>? = null

        /**
         * Function to initialize the billing service's application context as well as
         * the various listeners.
         *
         * @param context Application context.
         * @param listener Application listener.
         */
        @JvmStatic
        fun init(context: Context, listener: BillingListener?, skuList: List<String>?): BillingService {
            // The application context is stored instead of the given context, so the companion
            // does not hold on to an activity.
            applicationContext = context.applicationContext
            BillingService.listener = listener
            BillingService.skuList = skuList
            return getInstance()
        }

        /**
         * Creates a new service from the stored configuration and connects it.
         */
        @JvmStatic
        fun getInstance(): BillingService {
            // A new service and a new billing client are built on each call, not reused.
            val instance = BillingService(applicationContext, listener, skuList)
            instance.init()

            return instance
        }
    }


    /**
     * Counts the purchases in the current batch whose validation result has not yet arrived. The
     * batch is reported when this reaches zero.
     */
    private var validityCount = 0
    /**
     * Holds cached details keyed by SKU, filled by both detail queries and read by
     * launchBillingFlow.
     */
    private val skuDetails = mutableMapOf<String, SkuDetails>()
    private lateinit var playStoreBillingClient: BillingClient
    /**
     * Is non-null only while a startup batch is being collected. Null means each validated
     * purchase is reported on its own through onPurchaseAdded.
     */
    private var validPurchases: MutableList<Purchase>? = null

    /**
     * When set, purchase initialization reports a permanent failure.
     */
    private var simulatedIABFailure = false

    /**
     * Init is used to create and connect to the Google Billing Client.
     */
    fun init() {
        instantiateAndConnectToPlayBillingService()
    }


    fun getSkuDetails(sku: String): SkuDetails? {
        return skuDetails[sku]
    }

    private fun instantiateAndConnectToPlayBillingService() {
        playStoreBillingClient = BillingClient.newBuilder(applicationContext)
                .enablePendingPurchases().setListener(this).build()
        connectToPlayBillingService()
    }

    /**
     * Returns true when it started a connection and false when the client was already ready.
     */
    private fun connectToPlayBillingService(): Boolean {
        Log.d(LOG_TAG, "connectToPlayBillingService")
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * If the client is not ready, the purchase reload happens later in onBillingSetupFinished,
     * after the connection succeeds.
     */
    fun refreshPurchases() {
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
        } else {
            initializePurchases()
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val billingResponseCode = billingResult.responseCode
        when (billingResponseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(LOG_TAG, "onBillingSetupFinished successfully")
                initializePurchases()
            }
            // ERROR is reported as transient. Every other non-OK code is reported as a permanent
            // failure.
            BillingClient.BillingResponseCode.ERROR -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
                listener?.onTransientFailure()
            }
            else -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
                listener?.onPermanentFailure()
            }
        }
    }

    /**
     * Purchases are loaded only when subscriptions are supported. Otherwise the listener gets a
     * permanent failure.
     */
    private fun initializePurchases() {
        if (!simulatedIABFailure && isSubscriptionSupported()) {
            queryPurchasesAsync()

            // Subscription details are fetched only when a SKU list was configured.
            skuList?.let {
                querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList)
            }
        } else {
            listener?.onPermanentFailure()
        }
    }

    /**
     * The reconnect is posted to the main looper instead of being run directly inside the
     * disconnect callback.
     */
    override fun onBillingServiceDisconnected() {
        Log.d(LOG_TAG, "onBillingServiceDisconnected")
        Handler(Looper.getMainLooper()).post {
            connectToPlayBillingService()
        }
    }

    /**
     * In batch mode, an invalid purchase still lowers the count but is left out. For example, with
     * three purchases of which one fails, the count goes 3, 2, 1, 0, and then the two valid
     * purchases are acknowledged and reported together.
     */
    private fun handlePurchaseResult(purchase: Purchase, validity: Boolean) {
        validPurchases?.let {
            if (validity) {
                it.add(purchase)
            }
            validityCount--
            if (validityCount == 0) {
                acknowledgePurchasesAsync(it)
                // The batch is cleared before the listener is called, so later results take the
                // single-purchase path.
                validPurchases = null
                listener?.onPurchasesInitialized(it)
            }

            return
        }

        // Outside batch mode, the purchase is acknowledged and passed to onPurchaseAdded by
        // itself.
        acknowledgePurchasesAsync(listOf(purchase))
        listener?.onPurchaseAdded(purchase)
    }

    private fun queryPurchasesAsync() {
        // The batch list is created before the thread starts, so any validation result from this
        // query is collected into it.
        validPurchases = ArrayList()

        // Purchases are queried on a background thread.
        thread {
            Log.d(LOG_TAG, "queryPurchasesAsync called")
            val purchasesList: MutableList<Purchase> = ArrayList()
            var result: Purchase.PurchasesResult? = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
            Log.d(LOG_TAG, "queryPurchasesAsync INAPP results: ${result?.purchasesList?.size}")
            result?.purchasesList?.let { purchasesList.addAll(it) }
            result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
            // A missing subscription list is reported as transient, but the in-app purchases
            // already found are still processed.
            if (result?.purchasesList == null) {
                listener?.onTransientFailure()
            }
            result?.purchasesList?.let {
                purchasesList.addAll(it)
            }
            Log.d(LOG_TAG, "queryPurchasesAsync SUBS results: ${result?.purchasesList?.size}")
            // Sets the number of validation results to wait for. For example, 2 in-app purchases
            // plus 1 subscription gives a count of 3.
            validityCount = purchasesList.size
            // If there are no purchases in the pipeline, initial callback will not fire.
            if (purchasesList.isEmpty()) {
                listener?.let {
                    // An empty result triggers no validation callbacks, so the empty list is
                    // reported here, on the main thread.
                    Handler(Looper.getMainLooper()).post {
                        listener.onPurchasesInitialized(purchasesList)
                    }
                }
            } else {
                processPurchases(purchasesList)
            }
        }
    }

    /**
     * Only PURCHASED entries are sent for validation, and each gets its own ValidationHandler.
     */
    private fun processPurchases(newBatch: List<Purchase>) {
        Log.d(LOG_TAG, "processPurchases called")
        Log.d(LOG_TAG, "processPurchases newBatch content $newBatch")
        for (purchase in newBatch) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    // Validate the purchase with the server.
                    Gup.validatePurchase(purchase.originalJson, purchase.orderId,
                            ValidationHandler(purchase))
                }
                // Pending purchases are only logged here.
                Purchase.PurchaseState.PENDING -> {
                    Log.d(LOG_TAG, "Received a pending purchase of SKU: ${purchase.sku}")
                }
            }
        }
    }

    fun consumePurchaseAsync(purchase: Purchase) {
        consumePurchaseAsync(purchase.purchaseToken)
    }

    fun consumePurchaseAsync(purchaseToken: String) {
        val consumeParams = ConsumeParams
                .newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

        // The consume result is ignored.
        playStoreBillingClient.consumeAsync(consumeParams, ConsumeResponseListener { _, _ -> })
    }

    /**
     * Purchases that are already acknowledged are skipped. Acknowledgement results are ignored.
     */
    private fun acknowledgePurchasesAsync(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                playStoreBillingClient.acknowledgePurchase(params, AcknowledgePurchaseResponseListener { })
            }
        }
    }

    private fun isSubscriptionSupported(): Boolean {
        val billingResult = playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        val responseCode = billingResult.responseCode
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> return true
            // A disconnected service triggers a reconnect, and the method still returns false.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
            else -> Log.w(LOG_TAG, "isSubscriptionSupported() error: " + billingResult.debugMessage)
        }

        return false
    }

    /**
     * On a non-OK response the cache is left as it was. On success, each returned entry replaces
     * any cached entry with the same SKU.
     */
    private fun querySkuDetailsAsync(skuType: String, skuList: List<String>) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build()
        Log.d(LOG_TAG, "querySkuDetailsAsync for $skuType")
        playStoreBillingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: List<SkuDetails>?
            ) {
                // Process the result.
                val responseCode = billingResult.responseCode
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(LOG_TAG, billingResult.debugMessage)
                    return
                }
                if (skuDetailsList != null) {
                    for (details in skuDetailsList) {
                        skuDetails[details.sku] = details
                    }
                }
            }
        })
    }

    fun launchBillingFlow(
            activity: Activity,
            skuDetails: SkuDetails,
            previousPurchase: Purchase?
    ): Boolean {
        val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)

        // With an earlier purchase, the new subscription replaces that purchase's SKU. It takes
        // effect immediately, and the remaining time is credited under the library's
        // time-proration mode.
        previousPurchase?.let {
            flowParams.setOldSku(it.sku)
            flowParams.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
        }

        val billingResult = playStoreBillingClient.launchBillingFlow(activity, flowParams.build())

        // True only when the library reports that the purchase screen launched.
        return billingResult?.responseCode == BillingClient.BillingResponseCode.OK
    }

    private fun isUpgrade(sku: String, skus: Set<String>?): String? {
        if (skus != null) {
            (skus as MutableCollection<String>).remove(sku)
        }

        return skus?.firstOrNull()
    }

    /**
     * Uses cached details when they exist. Otherwise it queries the details for this one SKU as a
     * subscription, caches them and starts the flow from the query callback.
     */
    fun launchBillingFlow(activity: Activity, sku: String, previousPurchase: Purchase?): Boolean {
        var success = true

        skuDetails[sku]?.let {
            success = launchBillingFlow(activity, it, previousPurchase)
        } ?: run {
            val skuDetailsData = SkuDetailsParams.newBuilder()
                    .setSkusList(listOf(sku))
                    .setType(BillingClient.SkuType.SUBS)
                    .build()
            playStoreBillingClient.querySkuDetailsAsync(skuDetailsData, object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                        billingResult: BillingResult,
                        skuDetailsList: List<SkuDetails>?
                ) {
                    val responseCode = billingResult.responseCode
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.e(LOG_TAG, billingResult.debugMessage)
                        success = false
                    } else if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                        for (details in skuDetailsList) {
                            skuDetails[details.sku] = details
                            success = launchBillingFlow(activity, details, previousPurchase)
                        }
                    } else {
                        Log.e(LOG_TAG, "No SKU details")
                    }
                }
            })
        }

        return success
    }

    /**
     * Handles purchases that arrive after a purchase flow, as opposed to the startup query.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        when (responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()

            BillingClient.BillingResponseCode.OK -> {
                if (purchases == null) {
                    return
                }

                // The batch is cleared so each new purchase is acknowledged and reported
                // separately once it is validated.
                validPurchases = null
                processPurchases(purchases)
            }

            // Re-running the query starts a new batch, which ends in onPurchasesInitialized.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
                // If the item is already owned, re-query the purchases.
                queryPurchasesAsync()
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> listener?.onUserCanceled()

            else -> Log.i(LOG_TAG, billingResult.debugMessage)
        }
    }

    /**
     * Passes the server check result for one purchase back into handlePurchaseResult.
     */
    inner class ValidationHandler
    constructor(val purchase: Purchase) : ContentRetrievalListener<GupStatus> {

        override fun onResponse(data: GupStatus) {
            // Only a status of 500 marks the purchase invalid. A null status or any other value
            // counts as valid.
            handlePurchaseResult(purchase, data.status == null || data.status != 500)
        }

        // A failed check still counts the purchase as valid.
        override fun onError(e: Exception) {
            handlePurchaseResult(purchase, true)
        }

    }

    /**
     * Interface for billing events.
     */
    interface BillingListener {

        /**
         * Called to notify about transient error
         */
        fun onTransientFailure()

        /**
         * Called with the purchases found when the service is set up.
         */
        fun onPurchasesInitialized(purchases: List<Purchase>)

        /**
         * Called when a single new purchase is received.
         */
        fun onPurchaseAdded(purchase: Purchase): Unit

        /**
         * Called when billing setup fails or subscriptions are not supported.
         */
        fun onPermanentFailure()

        /**
         * Called to notify that User canceled the purchase flow
         */
        fun onUserCanceled()


    }
}
