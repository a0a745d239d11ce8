package com.alravik.android.subscriptions

import com.android.billingclient.api.SkuDetails
import java.time.Period
import java.util.concurrent.TimeUnit

/**
 * A sku's billing details, with its introductory period in milliseconds (0 without one). A month
 * counts 30 days and a year 365.
 */
class SubscriptionDetails(val sku: String, val skuDetails: SkuDetails) {
    val introPeriodInMillis: Long = skuDetails.introductoryPricePeriod.takeUnless { it.isNullOrEmpty() }
        ?.let { Period.parse(it) }
        ?.let { TimeUnit.DAYS.toMillis(it.years * 365L + it.months * 30L + it.days) } ?: 0L
}
