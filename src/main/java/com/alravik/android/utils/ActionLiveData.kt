package com.alravik.android.utils

import androidx.lifecycle.MutableLiveData

/**
 * LiveData for one-off actions, such as a purchase the user canceled.
 */
class ActionLiveData<T> : MutableLiveData<T>() {
    fun sendAction(action: T) {
        value = action
    }
}
