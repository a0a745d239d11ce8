/*
 * Persists subscription state in two SharedPreferences files, one for billing purchases and
 * derived access flags and one for GUP session keys, user JSON and GUP access, and exposes that
 * state as LiveData. Almost everything lives in the companion, so the preference handles, the
 * fail-open and billing-failure flags and the LiveData are shared process-wide. Instances add
 * purchase bookkeeping and updateSubscriptionAccess, which turns stored user entitlements and
 * stored SKUs into the access flags. initSharedPreferences should run before the first instance is
 * built, because initLiveData only wires LiveData when the preference handles already exist.
 */
package com.alravik.android.subscriptions

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.Purchase
import com.alravik.android.content.gup.GupContent
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.utils.ActionLiveData
import com.alravik.android.utils.BooleanOrLiveData
import com.alravik.android.utils.ImmutableBooleanLiveData
import com.alravik.android.utils.booleanLiveData
import com.alravik.android.utils.nonNullStringLiveData

import java.io.ByteArrayInputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * The constants below hold the same text as the string literals the methods use directly, so
 * changing a constant does not change any stored key.
 */
private const val ROOT_PREF = "subscriptions"

private const val ROOT_GUP_PREF = "gup"

private const val PREF_TAG_USER_DATA = "userData"

private const val PREF_TAG_HAS_SUBSCRIPTION_ACCESS = "subscription_access"

private const val PREMIUM_PLUS = "premium_plus"

private const val AD_FREE = "ad_free"

private const val DIGITAL_ACCESS = "digital"

private const val PURCHASED_SKUS = "purchased_skus"

private const val PREF_TAG_HAS_GUP_ACCESS = "getGupAccessState"

private const val PREF_TAG_LONG_LIVED_SESSION_KEY = "lls-key"

private const val PREF_TAG_SESSION_KEY = "sessionKey"

private const val PREF_TAG_ANONYMOUS_ID = "anonymousId"

/**
 * Stores the state of the current subscription
 */
class SubscriptionStore(context: Context,
                        val accessSkuSet: MutableSet<String>? = null,
                        featureSkus: Map<String, SubscriptionSet>? = null) {

    companion object {
        // These keys map to the data managed by SAM.
        private const val PREF_SAM_SESSION_KEY = "com.alravik.news.local.contentaccess.ContentAccessManagersessionKey"
        private const val ROOT_SAM_PREF = "ff"

        /**
         * Overwritten on every construction, so it holds the set passed to the most recently
         * created store.
         */
        private var accessSkuSetStatic: Set<String>? = null
        /**
         * Also overwritten on every construction; its keys are the feature names that
         * updateSubscriptionAccess checks SKUs against and writes flags for.
         */
        private var featureSkus: Map<String, SubscriptionSet>? = null

        // SharedPreferences for subscription and GUP user data
        private var subscriptionSharedPreferences: SharedPreferences? = null
        /**
         * Both preference handles stay null until initSharedPreferences runs; the private getters
         * below trigger it lazily.
         */
        private var gupSharedPreferences: SharedPreferences? = null

        // LiveData
        private var gupFailOpenLiveData = MutableLiveData<Boolean>()
        @JvmStatic
        var iabFailureLiveData = MutableLiveData<Boolean>()
        @JvmStatic
        var loggedInLiveData: LiveData<Boolean> = ImmutableBooleanLiveData.False
        @JvmStatic
        var loggedInOrFailOpenLiveData: LiveData<Boolean> = ImmutableBooleanLiveData.False
        /**
         * These placeholders stay in place until initLiveData replaces them. hasAccessLiveData
         * keeps its True placeholder whenever the store is built without a non-empty access SKU
         * set.
         */
        @JvmStatic
        var hasAccessLiveData: LiveData<Boolean> = ImmutableBooleanLiveData.True
        @JvmStatic
        var gupAccessLiveData: LiveData<Boolean> = MutableLiveData()
        @JvmStatic
        var hasSubscriptionAccessLiveData: LiveData<Boolean> = ImmutableBooleanLiveData.False
        /**
         * Holds one entry per feature name, added the first time a store sees that feature and
         * never replaced afterwards.
         */
        val subscriptionsLiveData = mutableMapOf<String, LiveData<Boolean>>()

        @JvmStatic
        val userCanceledLiveData = ActionLiveData<Boolean>()

        /**
         * Plain copies of the two failure LiveData values, read synchronously by hasAnyAccess.
         */
        var gupFailOpen = false
        var iabFailure = false

        /**
         * Resets both failure states. Like the other setters here it assigns LiveData.value, which
         * must happen on the main thread.
         */
        @JvmStatic
        fun coldStart() {
            iabFailureLiveData.value = false
            gupFailOpenLiveData.value = false
            gupFailOpen = false
            iabFailure = false
        }

        @JvmStatic
        fun iabFailure() {
            iabFailureLiveData.value = true
            iabFailure = true
        }

        @JvmStatic
        fun gupFailOpen() {
            gupFailOpenLiveData.value = true
            gupFailOpen = true
        }

        @JvmStatic
        fun userCanceled() {
            userCanceledLiveData.sendAction(true)
        }

        /**
         * Returns null for a feature name that no constructed store listed in its featureSkus.
         */
        @JvmStatic
        fun getSubscriptionLiveData(featureName: String): LiveData<Boolean>? {
            return subscriptionsLiveData[featureName]
        }

        @JvmStatic
        internal fun initSharedPreferences(context: Context) {
            // Only logs when called on the main thread; the preference reads continue either way.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Log.d(SubscriptionStore::class.java.simpleName, "PROBLEM: Initializing preferences in main thread")
            }

            // Both handles must be assigned before the migration check, because the load calls
            // below go through getGupSharedPreferences, which would re-enter this method while the
            // handle was still null.
            subscriptionSharedPreferences = context.getSharedPreferences("subscriptions", Context.MODE_PRIVATE)
            gupSharedPreferences = context.getSharedPreferences("gup", Context.MODE_PRIVATE)

            // Migrate a session key left behind by SAM
            if (loadLongLivedSessionKey(context) == null && loadSessionKey(context) == null) {
                val samSharedPrefs = context.getSharedPreferences(ROOT_SAM_PREF, Context.MODE_PRIVATE)
                val samSessionKey = samSharedPrefs.getString(PREF_SAM_SESSION_KEY, null)
                if (samSessionKey != null) {
                    saveUserLoginData(context, null, samSessionKey)
                    samSharedPrefs.edit()
                        .remove(PREF_SAM_SESSION_KEY)
                        .apply()
                }
            }
        }

        private fun getSubscriptionSharedPreferences(context: Context): SharedPreferences? {
            if (subscriptionSharedPreferences == null) {
                initSharedPreferences(context)
            }
            return subscriptionSharedPreferences
        }

        @SuppressLint("CommitPrefEdits")
        private fun getSubscriptionSharedPreferencesEditor(context: Context): SharedPreferences.Editor? {
            return getSubscriptionSharedPreferences(context)?.edit()
        }

        private fun getGupSharedPreferences(context: Context): SharedPreferences? {
            if (gupSharedPreferences == null) {
                initSharedPreferences(context)
            }
            return gupSharedPreferences
        }

        @SuppressLint("CommitPrefEdits")
        private fun getGupSharedPreferencesEditor(context: Context): SharedPreferences.Editor? {
            return getGupSharedPreferences(context)?.edit()
        }

        /**
         * Key names are collected before editing, so every entry, including purchased_skus,
         * subscription_access and each feature flag, is removed in a single apply. Readers then
         * see their defaults; for example, hasSubscriptionAccess becomes false.
         */
        private fun clearSubscriptionSharedPreferences(context: Context) {
            val keys = getSubscriptionSharedPreferences(context)?.all?.keys
            getSubscriptionSharedPreferencesEditor(context)?.apply {
                keys?.forEach { key ->
                    remove(key)
                }
                apply()
            }
        }

        /**
         * Returns null until addPurchase has stored a set.
         */
        fun getStoredSkus(context: Context): MutableSet<String>? {
            return getSubscriptionSharedPreferences(context)?.getStringSet("purchased_skus", null)
        }

        /**
         * Rebuilds a Purchase from the stored original JSON with an empty signature string, or
         * returns null when nothing is stored under that SKU.
         */
        private fun loadPurchase(context: Context, key: String): Purchase? {
            return getSubscriptionSharedPreferences(context)?.getString(key, null)?.let {
                Purchase(it, "")
            }
        }

        /**
         * True when any purchase JSON is stored under the SKU key.
         */
        fun hasPurchase(context: Context, sku: String): Boolean = getSubscriptionSharedPreferences(context)?.getString(sku, null) != null

        fun hasSubscriptionAccess(context: Context): Boolean = getSubscriptionSharedPreferences(context)?.getBoolean("subscription_access", false) ?: false

        /**
         * Either failure flag grants access before any stored flag is read.
         */
        fun hasAnyAccess(context: Context): Boolean = gupFailOpen || iabFailure || hasKnownAccess(context)

        fun hasKnownAccess(context: Context): Boolean = hasSubscriptionAccess(context) || hasGupAccess(context)

        /**
         * A null context returns false.
         */
        fun hasAnyFeatureAccess(context: Context?, featureName: String): Boolean {
            return context != null && hasFeatureSubscriptionAccess(context, featureName)
        }

        /**
         * Reads a flag written by updateSubscriptionAccess; a feature that was never written reads
         * false.
         */
        fun hasFeatureSubscriptionAccess(context: Context, featureName: String): Boolean {
            return getSubscriptionSharedPreferences(context)?.getBoolean(featureName, false) ?: false
        }

        /**
         * Null arguments leave the existing stored value in place, so (null, key) updates only the
         * short key and keeps any long-lived key.
         */
        fun saveUserLoginData(context: Context, llSessionKey: String?, sessionKey: String?) {
            getGupSharedPreferencesEditor(context)?.apply {
                llSessionKey?.let { putString("lls-key", llSessionKey) }
                sessionKey?.let { putString("sessionKey", sessionKey) }
                apply()
            }
        }

        /**
         * Clears both session keys, sets GUP access to false and removes the stored user JSON.
         * Unlike the instance method, it does not recompute the subscription flags.
         */
        fun deleteUserLoginData(context: Context) {
            getGupSharedPreferencesEditor(context)?.apply {
                remove("lls-key")
                remove("sessionKey")
                apply()
            }
            saveUserHasGupAccess(context, false)
            deleteUserData(context)
        }

        fun loadLongLivedSessionKey(context: Context): String? {
            return getGupSharedPreferences(context)?.getString("lls-key", null)
        }

        fun loadSessionKey(context: Context): String? {
            return getGupSharedPreferences(context)?.getString("sessionKey", null)
        }

        fun saveUserHasGupAccess(context: Context, hasGupAccess: Boolean) {
            getGupSharedPreferencesEditor(context)?.apply {
                putBoolean("getGupAccessState", hasGupAccess)
                apply()
            }
        }

        fun hasGupAccess(context: Context): Boolean {
            return getGupSharedPreferences(context)?.getBoolean("getGupAccessState", false) ?: false
        }

        /**
         * Requires at least one session key, stored user JSON and either access flag. The failure
         * flags are not consulted, so during fail-open this can return false while hasAnyAccess
         * returns true. Example: a session key and user JSON with both flags false gives false.
         */
        @JvmStatic
        fun loadHasAccess(context: Context): Boolean {
            return (loadLongLivedSessionKey(context) != null || loadSessionKey(context) != null)
                    && loadUserData(context) != null
                    && ((getSubscriptionSharedPreferences(context)?.getBoolean("subscription_access", false) ?: false)
                    || (getGupSharedPreferences(context)?.getBoolean("getGupAccessState", false) ?: false))
        }

        /**
         * Stores the user's own raw JSON but, unlike the instance saveUserData, leaves the GUP
         * access flag untouched. An anonymous id is written only when present, so a null id keeps
         * the previously stored one.
         */
        fun saveUserData(context: Context, user: GupUser) {
            getGupSharedPreferencesEditor(context)?.apply {
                putString("userData", user.rawJson)
                user.getAnonymousId()?.let {
                    putString("anonymousId", it)
                }
                apply()
            }
        }

        fun loadUserData(context: Context): String? {
            return getGupSharedPreferences(context)?.getString("userData", null)
        }

        /**
         * Decodes the stored JSON as UTF-8 and deserializes it, returning null when no user is
         * stored.
         */
        fun getUserData(context: Context): GupUser? {
            var userData: GupUser? = null
            try {
                loadUserData(context)?.let {
                    userData = GupContent.deserializeGupUser(ByteArrayInputStream(it.toByteArray(Charset.forName("UTF-8"))))
                }
            } catch (e: UnsupportedEncodingException) {
                // Ignore
            }
            return userData
        }

        fun getAnonymousId(context: Context): String? {
            return getGupSharedPreferences(context)?.getString("anonymousId", null)
        }

        fun deleteUserData(context: Context) {
            getGupSharedPreferencesEditor(context)?.apply {
                remove("userData")
                apply()
            }
        }

        /**
         * Reads the preference fields directly rather than through the lazy getters, so if
         * initSharedPreferences has not run yet, each block is skipped and the placeholders stay.
         */
        private fun initLiveData(accessSkuSet: MutableSet<String>? = null, featureSkus: Map<String, SubscriptionSet>?) {
            gupSharedPreferences?.let {
                // Logged in is derived from the two session key entries, and the second LiveData
                // also ORs in fail-open.
                loggedInLiveData = BooleanOrLiveData(
                    it.nonNullStringLiveData("lls-key"),
                    it.nonNullStringLiveData("sessionKey"))
                loggedInOrFailOpenLiveData = BooleanOrLiveData(loggedInLiveData, gupFailOpenLiveData)
                gupAccessLiveData = it.booleanLiveData("getGupAccessState", false)
            }
            // The access LiveData are rebuilt only for a non-empty access SKU set; a null or empty
            // set keeps the placeholders.
            accessSkuSet?.let {
                if (accessSkuSet.isNotEmpty()) {
                    subscriptionSharedPreferences?.let {
                        // hasAccessLiveData is true when any of subscription access, GUP access,
                        // fail-open or billing failure is true; hasSubscriptionAccessLiveData
                        // below combines only subscription access and billing failure.
                        it.booleanLiveData("subscription_access", false)?.let { hasSubscriptionAccess ->
                            gupSharedPreferences?.let {
                                it.booleanLiveData("getGupAccessState", false)?.let { hasGupAccess ->
                                    hasAccessLiveData =
                                        BooleanOrLiveData(hasSubscriptionAccess, hasGupAccess, gupFailOpenLiveData, iabFailureLiveData)
                                }
                            }
                        }
                    }
                    subscriptionSharedPreferences?.let {
                        it.booleanLiveData("subscription_access", false)?.let { hasSubscriptionAccess ->
                            hasSubscriptionAccessLiveData = BooleanOrLiveData(
                                hasSubscriptionAccess,
                                iabFailureLiveData)
                        }
                    }
                }
            }
            // Existing entries are kept, so a later store listing the same feature does not
            // replace its LiveData.
            featureSkus?.let { skuMap ->
                    skuMap.forEach {
                        if (!subscriptionsLiveData.containsKey(it.key)) {
                            subscriptionSharedPreferences?.let { prefs ->
                                prefs.booleanLiveData(it.key, false)?.let { subscription ->
                                    subscriptionsLiveData[it.key] = BooleanOrLiveData(subscription)
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Every instance method uses this application context rather than the context passed to the
     * constructor.
     */
    private val applicationContext = context.applicationContext

    /**
     * Replaces the shared SKU statics with this instance's arguments before building LiveData, so
     * the newest store decides which features updateSubscriptionAccess evaluates for every
     * instance.
     */
    init {
        accessSkuSetStatic = accessSkuSet
        Companion.featureSkus = featureSkus
        initLiveData(accessSkuSet, featureSkus)
    }

    @SuppressLint("CommitPrefEdits")
    private fun saveUserHasSubscriptionAccess(hasAccess: Boolean) {
        getSubscriptionSharedPreferencesEditor(applicationContext)?.apply {
            putBoolean("subscription_access", hasAccess)
            apply()
        }
    }

    @SuppressLint("CommitPrefEdits")
    private fun saveUserHasFeatureAccess(featureName: String, hasAccess: Boolean) {
        getSubscriptionSharedPreferencesEditor(applicationContext)?.apply {
            putBoolean(featureName, hasAccess)
            apply()
        }
    }

    /**
     * Wipes all stored purchases and flags, then re-adds each purchase. Each addPurchase
     * recomputes access and a final recompute follows, so an empty list leaves access derived from
     * the stored user's entitlements alone.
     */
    fun initializePurchases(purchases: List<Purchase>) {
        clearSubscriptionSharedPreferences(applicationContext)
        purchases.forEach { purchase ->
            addPurchase(purchase)
        }
        updateSubscriptionAccess()
    }

    @SuppressLint("CommitPrefEdits")
    fun addPurchase(purchase: Purchase) {
        val skus = getStoredSkus(applicationContext) ?: mutableSetOf()
        skus.add(purchase.sku)

        getSubscriptionSharedPreferencesEditor(applicationContext)?.apply {
            putString(purchase.sku, purchase.originalJson)
            putStringSet("purchased_skus", skus)
            apply()
        }
        updateSubscriptionAccess()
    }

    @SuppressLint("CommitPrefEdits")
    fun removePurchase(sku: String) {
        getSubscriptionSharedPreferencesEditor(applicationContext)?.apply {
            remove(sku)
            (getStoredSkus(applicationContext) ?: mutableSetOf()).remove(sku)
            putStringSet("purchased_skus", getStoredSkus(applicationContext) ?: mutableSetOf())
            apply()
        }
        updateSubscriptionAccess()
    }

    /**
     * Maps every stored SKU to its saved purchase and picks the latest purchaseTime, treating a
     * missing purchase as -1. Example: purchases with times 100 and 250 give the 250 one. Returns
     * null when no SKU set is stored or the set is empty.
     */
    fun getMostRecentPurchase(): Purchase? = getStoredSkus(applicationContext)?.map { sku ->
        loadPurchase(sku)
    }?.maxBy {
        it?.purchaseTime ?: -1L
    }

    fun loadPurchase(sku: String): Purchase? = loadPurchase(applicationContext, sku)

    /**
     * Removes every subscription entry without recomputing, so subscription and feature flags read
     * false until the next update; GUP data is left untouched.
     */
    fun failClosed() {
        clearSubscriptionSharedPreferences(applicationContext)
    }

    /**
     * Decodes the same way as the companion getUserData, through this store's application context.
     */
    fun getUserData(): GupUser? {
        var userData: GupUser? = null
        try {
            loadUserData()?.let {
                userData = GupContent.deserializeGupUser(ByteArrayInputStream(it.toByteArray(Charset.forName("UTF-8"))))
            }
        } catch (e: UnsupportedEncodingException) {
            // Ignore
        }
        return userData
    }

    fun getAnonymousId(): String? = getAnonymousId(applicationContext)

    @SuppressLint("CommitPrefEdits")
    fun saveUserLoginData(llSessionKey: String?, sessionKey: String?) {
        Companion.saveUserLoginData(applicationContext, llSessionKey, sessionKey)

        getGupSharedPreferencesEditor(applicationContext)?.apply {
            llSessionKey?.let { putString("lls-key", llSessionKey) }
            sessionKey?.let { putString("sessionKey", sessionKey) }
            apply()
        }
    }

    @SuppressLint("CommitPrefEdits")
    fun deleteUserLoginData() {
        getGupSharedPreferencesEditor(applicationContext)?.apply {
            remove("lls-key")
            remove("sessionKey")
            apply()
        }
        saveUserHasGupAccess(applicationContext, false)
        deleteUserData(applicationContext)
        updateSubscriptionAccess()
    }

    fun loadLongLivedSessionKey(): String? {
        return Companion.loadLongLivedSessionKey(applicationContext)
    }

    fun loadSessionKey(): String? {
        return Companion.loadSessionKey(applicationContext)
    }

    @SuppressLint("CommitPrefEdits")
    fun saveUserData(user: GupUser, jsonUserData: String) {
        getGupSharedPreferencesEditor(applicationContext)?.apply {
            putString("userData", jsonUserData)
            putBoolean("getGupAccessState", user.hasMarketAccess())
            user.getAnonymousId()?.let {
                putString("anonymousId", it)
            }
            apply()
        }
    }

    @SuppressLint("CommitPrefEdits")
    fun deleteUserHasGupAccess(context: Context) {
        getGupSharedPreferencesEditor(context)?.apply {
            remove("getGupAccessState")
            apply()
        }
    }

    @SuppressLint("CommitPrefEdits")
    fun saveHasGupAccess(context: Context, hasGupAccess: Boolean) {
        getGupSharedPreferencesEditor(context)?.apply {
            putBoolean("getGupAccessState", hasGupAccess)
            apply()
        }
    }

    fun loadUserData(): String? {
        return loadUserData(applicationContext)
    }

    @SuppressLint("CommitPrefEdits")
    fun deleteUserData() {
        getGupSharedPreferencesEditor(applicationContext)?.apply {
            remove("userData")
            apply()
        }
    }

    /**
     * Derives access from two sources. A true "digital" entitlement on the stored user sets the
     * premium flag, and a true "ad_free" entitlement marks that feature. Each stored SKU is then
     * matched against every feature name. featureSkus here is the companion's value from the
     * newest store, because the constructor parameter is not a property.
     */
    fun updateSubscriptionAccess() {
        var hasFullPremiumAccess = false
        var hasPremiumAndDigitalPlusAccess = false
        val featuresMap = mutableMapOf<String, Boolean>()

        getUserData(applicationContext)?.getEntitlements()?.entries?.forEach { (key, value) ->
            if (value && key != null) {
                when (key){
                    "digital" -> if (value) {
                        hasPremiumAndDigitalPlusAccess =  value
                    }
                    "ad_free" -> featuresMap["ad_free"] = value
                }
            }
        }

        // For "ad_free", a SKU containing "premium_plus" sets ad_free and full premium; otherwise
        // a SKU containing the name, or the name without underscores, sets that feature. Example
        // with features {ad_free}: "x_premium_plus" sets both, "x_adfree" sets only ad_free, and
        // "x_basic" matches nothing.
        getStoredSkus(applicationContext)?.forEach { sku ->
            featureSkus?.keys?.forEach { key ->
                if (key == "ad_free" && sku.contains("premium_plus")) {//exception to allow setting AD-Free feature for premium_plus
                    featuresMap[key] = true
                    hasFullPremiumAccess = true
                }
                else if (sku.contains(key) || sku.contains(key.replace("_", ""))) {
                    featuresMap[key] = true
                }
            }
        }

        // Subscription access is true for full premium, a digital entitlement, or stored SKUs with
        // no feature matched. So "x_basic" alone grants access and "x_adfree" alone does not, and
        // an ad_free entitlement also blocks the SKU-only case because it fills featuresMap.
        saveUserHasSubscriptionAccess(hasFullPremiumAccess || hasPremiumAndDigitalPlusAccess || (featuresMap.isEmpty() && (getStoredSkus(applicationContext)?.isNotEmpty() ?: false)))
        // Every known feature is written, as false when unmatched, so stale true flags are
        // overwritten.
        featureSkus?.keys?.forEach { featureName ->
            saveUserHasFeatureAccess(featureName, featuresMap[featureName] ?: false)
        }
    }
}
