/*
 * A single test starts from Host.begin, then alternates two seconds of main-looper time with
 * Host.next until an activity starts no other. The last activity reached is the screen that is
 * reported.
 */
package com.welderix.appifix.start

import android.app.Activity
import com.welderix.appifix.activities.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: `mvn -q test -Dtest=AppStart -Dtest.redirect=false`. Launches the launcher activity under
 * Robolectric against the backend replacement, follows every activity the app starts, then reports the
 * screen it rests on: its name, its visible texts and a PNG of its window under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Host.begin()
        var activity: Activity = Host.launch(SplashScreenActivity::class.java)
        while (true) {
            // Two seconds covers delayed posts such as the splash's before asking which activity
            // was started. The loop ends only when an activity starts nothing within that time.
            Host.advance(2000)
            activity = Host.next(activity) ?: break
        }
        // The file is named after the activity's simple class name, so each final screen gets its
        // own PNG.
        val png = Host.screenshot(activity, File("target/${activity.javaClass.simpleName}.png"))
        println("Screen: ${activity.javaClass.name}")
        Host.texts(activity).forEach { println("  $it") }
        println("PNG: ${png.absolutePath}")
    }
}
