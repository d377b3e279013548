/*
 * Shows the splash layout, then routes the user onward based on the stored session and on whether
 * the launch intent carries a notification payload. onCreate calls checkForNotifications once, and
 * it picks one of two paths. With a "solicitud" string extra, goToDashboardWithNotification
 * forwards the extras to the dashboard at once. Otherwise goToDashboard waits one second before it
 * navigates. Both paths read SessionManager: logged-in users go to DashboardActivityC or
 * DashboardActivityP depending on isClient, everyone else goes to UserTypeActivity, and the splash
 * finishes itself in each case.
 */
package com.welderix.appifix.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.welderix.appifix.R
import com.welderix.appifix.activities.client.DashboardActivityC
import com.welderix.appifix.activities.provider.DashboardActivityP
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.notifications.NotificationUtils

class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        // The instance is not kept; only its construction with this activity as context matters
        // here.
        NotificationUtils(this)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        checkForNotifications()
    }

    private fun goToDashboard() {
        Handler().postDelayed({
            // The delayed block can run after the user has already left the splash, so it stops
            // here rather than start a new screen from a finishing or destroyed activity.
            if (isFinishing || isDestroyed) return@postDelayed
            if (SessionManager.session(this).isLoggedIn) {
                var intent = if (SessionManager.session(this).isClient) Intent(
                    this,
                    DashboardActivityC::class.java
                ) else Intent(
                    this,
                    DashboardActivityP::class.java
                )
                startActivity(intent)
                finish()
                // Called after finish so the fade replaces the default transition between the
                // splash and the next screen.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            } else {
                startActivity(Intent(this, UserTypeActivity::class.java))
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }, 1000)
    }

    private fun goToDashboardWithNotification() {
        if (SessionManager.session(this).isLoggedIn) {
            var intent = if (SessionManager.session(this).isClient)DashboardActivityC.newIntent(this, this.intent.extras)
            else DashboardActivityP.newIntent(this, this.intent.extras)
            startActivity(intent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } else goToDashboard()
    }

    private fun checkForNotifications() {
        if (intent.extras != null) for (key in intent.extras!!.keySet()) {
            val value = intent.extras!![key]
            Log.d("Splash check for notis", "Key: $key Value: $value")
        }
        // Only a non-null "solicitud" string counts as a notification launch; any other extras are
        // logged above but do not change the route.
        if (intent.extras != null && intent.extras!!.getString("solicitud") != null)
            goToDashboardWithNotification()
        else
            goToDashboard()
    }
}
