/*
 * Checks where the splash screen leads. Without a session it opens the user-type screen once the
 * clock has moved 1000 ms, even with push extras. With a client or provider session it opens that
 * user's dashboard. With push extras and a client session it opens the dashboard, which goes on to
 * the screen for the push type.
 */
package com.welderix.appifix

import android.content.Intent
import com.welderix.appifix.activities.SplashScreenActivity
import com.welderix.appifix.activities.UserTypeActivity
import com.welderix.appifix.activities.client.ClientRequestListActivity
import com.welderix.appifix.activities.client.DashboardActivityC
import com.welderix.appifix.activities.provider.DashboardActivityP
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

    @Test // a push opened while logged out rests on the user-type screen too
    fun notificationWhileLoggedOutRestsOnUserType() {
        val splash = Host.launch(SplashScreenActivity::class.java, Intent(Host.app, SplashScreenActivity::class.java)
                .putExtra("solicitud", "[]").putExtra("type", "addSolicitudUsr"))
        Host.advance(1000)
        assertEquals(UserTypeActivity::class.java, Host.next(splash)!!.javaClass)
    }

    @Test
    fun loggedInUserGoesToTheirDashboard() {
        // Both logins run in one test, so the provider login must replace the client session
        // before the second launch.
        for ((login, dashboard) in listOf({ loginClient() } to DashboardActivityC::class.java,
                { loginProvider() } to DashboardActivityP::class.java)) {
            login()
            val splash = Host.launch(SplashScreenActivity::class.java)
            Host.advance(1000)
            assertEquals(dashboard, Host.next(splash)!!.javaClass)
        }
    }

    @Test
    fun notificationExtrasRouteToTarget() {
        val user = loginClient()
        // The reply's data array is passed as solicitud, in the same shape a push carries.
        val request = post("addSolicitud", "id" to user.id, "idDis" to "1", "pres" to "800")
        val splash = Host.launch(SplashScreenActivity::class.java, Intent(Host.app, SplashScreenActivity::class.java)
                .putExtra("solicitud", request.toString()).putExtra("type", "addSolicitudUsr"))
        // No clock advance here: with push extras and a session, the splash moves on at once.
        val dashboard = Host.next(splash)!!
        assertEquals(DashboardActivityC::class.java, dashboard.javaClass)
        assertEquals(ClientRequestListActivity::class.java, Host.next(dashboard)!!.javaClass)
    }
}
