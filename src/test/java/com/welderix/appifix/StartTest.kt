package com.welderix.appifix

import android.content.Intent
import com.welderix.appifix.activities.SplashScreenActivity
import com.welderix.appifix.activities.UserTypeActivity
import com.welderix.appifix.activities.client.DashboardActivityC
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun freshInstallRestsOnUserType() {
        val splash = Host.launch(SplashScreenActivity::class.java)
        Host.advance(1000)
        assertEquals(UserTypeActivity::class.java, Host.next(splash)!!.javaClass)
    }

    @Test
    fun loggedInClientGoesToDashboard() {
        loginClient()
        val splash = Host.launch(SplashScreenActivity::class.java)
        Host.advance(1000)
        assertEquals(DashboardActivityC::class.java, Host.next(splash)!!.javaClass)
    }
}
