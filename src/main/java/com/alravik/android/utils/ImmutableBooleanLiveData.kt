package com.alravik.android.utils

import androidx.lifecycle.LiveData

/**
 * LiveData holding a value that never changes.
 */
class ImmutableBooleanLiveData private constructor(value: Boolean) : LiveData<Boolean>(value) {
    companion object {
        val True = ImmutableBooleanLiveData(true)
        val False = ImmutableBooleanLiveData(false)
    }
}
