package com.alravik.android.subscriptions

/**
 * Storage names and keys. Renaming one stops values already saved under the old name from being
 * found.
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
