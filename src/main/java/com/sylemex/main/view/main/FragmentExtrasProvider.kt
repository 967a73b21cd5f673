/*
 * A function object that returns the wrapped activity's default ViewModel creation extras whenever
 * it is invoked.
 */
package com.sylemex.main.view.main

import androidx.activity.ComponentActivity

class FragmentExtrasProvider(
    extrasSource: (() -> Any?)?,
    private val activity: ComponentActivity
) : () -> Any {

    override fun invoke(): Any {
        return activity.defaultViewModelCreationExtras
    }
}
