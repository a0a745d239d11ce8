package com.alravik.android.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * True while any of its sources is true, false otherwise.
 */
class BooleanOrLiveData(vararg sources: LiveData<Boolean>) : MediatorLiveData<Boolean>() {
    init {
        sources.forEach { source ->
            addSource(source) { value = sources.any { it.value == true } }
        }
    }
}
