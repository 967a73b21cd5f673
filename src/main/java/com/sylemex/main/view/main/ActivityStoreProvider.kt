/*
 * Returns the wrapped activity's ViewModelStore each time this function object is invoked.
 */
package com.sylemex.main.view.main

import androidx.activity.ComponentActivity

class ActivityStoreProvider(
    private val activity: ComponentActivity
) : () -> Any {

    override fun invoke(): Any {
        return activity.viewModelStore
    }
}
