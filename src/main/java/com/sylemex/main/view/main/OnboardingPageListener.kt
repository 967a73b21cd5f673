/*
 * When an attached animation ends or repeats, moves the onboarding pager one page forward with a
 * smooth scroll and enables the onboarding button found inside the pager. Start and cancel do
 * nothing, so a cancelled animation leaves the page and the button unchanged.
 */
package com.sylemex.main.view.main

import android.animation.Animator
import androidx.appcompat.widget.AppCompatButton
import nu.draranor.inbrowser.R

class OnboardingPageListener(
    private val activity: MainActivity
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // The next index comes from the onboarding pager's own current item, so 2 becomes 3.
        // ViewPager2 clamps values past the last page.
        activity.binding.onboardingPager.setCurrentItem(
            activity.binding.onboardingPager.currentItem + 1,
            true
        )
        activity.binding.onboardingPager.findViewById<AppCompatButton>(R.id.onboardingBtn)
            .isEnabled = true
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    /**
     * Each repeat advances another page, exactly as the end callback does.
     */
    override fun onAnimationRepeat(animation: Animator) {
        activity.binding.onboardingPager.setCurrentItem(
            activity.binding.onboardingPager.currentItem + 1,
            true
        )
        activity.binding.onboardingPager.findViewById<AppCompatButton>(R.id.onboardingBtn)
            .isEnabled = true
    }
}
