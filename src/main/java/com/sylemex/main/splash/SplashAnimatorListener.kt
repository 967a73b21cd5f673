/*
 * Implements all four Animator.AnimatorListener callbacks with empty bodies, so attaching it
 * changes no animation behaviour.
 */
package com.sylemex.main.splash

import android.animation.Animator

class SplashAnimatorListener : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
