package com.alravik.android.subscriptions

import android.app.Activity

/**
 * Shows the app's own preview of a subscription offer in place of the billing flow.
 */
interface SubscriptionPreviewHandler {
    fun showPreview(activity: Activity, retarget: Boolean)
}
