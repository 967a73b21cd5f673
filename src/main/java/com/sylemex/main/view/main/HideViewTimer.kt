/*
 * Once started, counts down 3000 ms with one-second ticks that do nothing, then removes the header
 * hint from layout.
 */
package com.sylemex.main.view.main

import android.os.CountDownTimer
import android.view.View

class HideViewTimer(
    private val activity: MainActivity
) : CountDownTimer(3000, 1000) {

    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        activity.binding.header.hint.visibility = View.GONE
    }
}
