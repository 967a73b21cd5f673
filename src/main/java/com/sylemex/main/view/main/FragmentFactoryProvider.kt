/*
 * A function object that returns the wrapped activity's default ViewModel provider factory when
 * invoked.
 */
package com.sylemex.main.view.main

import androidx.activity.ComponentActivity

class FragmentFactoryProvider(
    private val activity: ComponentActivity
) : () -> Any {

    override fun invoke(): Any {
        return activity.defaultViewModelProviderFactory
    }
}
