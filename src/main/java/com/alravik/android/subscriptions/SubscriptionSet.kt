package com.alravik.android.subscriptions

/**
 * The skus that give one kind of access: the general offers, and the retarget offers for users
 * who subscribed before.
 */
class SubscriptionSet(val general: List<String>?, val retarget: List<String>? = null) {
    val skuSet: Set<String>
        get() = general.orEmpty().toSet() + retarget.orEmpty()
}
