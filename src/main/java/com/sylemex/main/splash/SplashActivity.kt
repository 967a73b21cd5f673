/*
 * Shows a splash screen whose progress bar is animated from START_PROGRESS to 100 over 3000 ms at
 * a constant rate, with ProgressUpdateListener receiving the bar on each frame. A main-looper
 * handler posts a SplashNavigator after the same 3000 ms. The navigator gets the MainActivity
 * intent, the bar and the animator.
 */
package com.sylemex.main.splash

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.sylemex.main.startup.ProgressUpdateListener
import com.sylemex.main.startup.SplashNavigator
import com.sylemex.main.view.main.MainActivity
import nu.draranor.inbrowser.R

class SplashActivity : AppCompatActivity() {

    companion object {
        const val START_PROGRESS = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // The cast to ProgressBar throws if the layout's progressBar id belongs to another view
        // type.
        val progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        val intent = Intent(this, MainActivity::class.java)

        val animation =
            ObjectAnimator.ofInt(
                progressBar,
                "progress",
                START_PROGRESS,
                100
            ).apply {
                duration = 3000
                interpolator = LinearInterpolator()
                addUpdateListener(ProgressUpdateListener(progressBar))
                addListener(SplashAnimatorListener())
            }

        // The post delay equals the animation duration, so the navigator runs about when the bar
        // reaches 100. The two numbers must change together.
        Handler(Looper.getMainLooper())
            .postDelayed(
                SplashNavigator(this, intent, progressBar, animation),
                3000
            )
        animation.start()

        // Setting this after the layout makes the status bar take the transparent system colour.
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
    }
}
