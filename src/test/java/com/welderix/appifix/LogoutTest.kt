/*
 * Checks logout from each dashboard. logOutFrom signs into FirebaseAuth, reaches the dashboard
 * through the splash and taps the logout row. It then checks every place the sign-in lived: the
 * backend's token_app, the Firebase user, the session and its stored user preference.
 */
package com.welderix.appifix

import android.app.Activity
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.welderix.appifix.activities.SplashScreenActivity
import com.welderix.appifix.activities.UserTypeActivity
import com.welderix.appifix.activities.provider.DashboardActivityP
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

class LogoutTest : AppTest() {
    private fun logOutFrom(endpoint: String, id: String): Activity {
        FirebaseAuth.getInstance().signInStandIn("google.com")
        val splash = Host.launch(SplashScreenActivity::class.java)
        Host.advance(1000)
        val dashboard = Host.next(splash)!!
        // Asserting the token first shows that its later absence comes from the logout.
        assertTrue(post(endpoint, "id" to id).asJsonArray[0].asJsonObject.has("token_app"))
        dashboard.findViewById<View>(R.id.llLogout).performClick()
        Host.settle()
        assertEquals(UserTypeActivity::class.java, Host.next(dashboard)!!.javaClass)
        assertTrue(dashboard.isFinishing)
        assertFalse(post(endpoint, "id" to id).asJsonArray[0].asJsonObject.has("token_app"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        val session = SessionManager.session(dashboard)
        assertFalse(session.isLoggedIn)
        assertNull(session.user)
        assertNull(session.userType)
        // Reads the raw preferences file, so the user must be removed from storage and not only
        // from memory.
        assertNull(dashboard.getSharedPreferences("cjapps.repository.session.manager", 0).getString("cjapps.repository.user", null))
        return dashboard
    }

    // Job 24: a client logs out from the dashboard
    @Test
    fun clientLogsOut() {
        logOutFrom("getUsr", loginClient().id)
    }

    // Job 24: an active provider logs out from the dashboard
    @Test
    fun providerLogsOut() {
        // The four document images are uploaded through editUsrPro as a hand-built multipart body
        // with boundary b, each part holding the single byte x. This happens before the splash is
        // expected to open the provider dashboard.
        val id = loginProvider().id
        val conn = URL("${BuildConfig.API_URL}/api/editUsrPro").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b")
        val files = listOf("iden", "doc2", "img_prin", "img_por").joinToString("") {
            "--b\r\nContent-Disposition: form-data; name=\"$it\"; filename=\"$it.jpg\"\r\n\r\nx\r\n"
        }
        conn.outputStream.use { it.write("--b\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n$id\r\n$files--b--\r\n".toByteArray()) }
        // Closing the input stream sends the upload and waits for its reply; the reply itself is
        // not checked.
        conn.inputStream.close()
        assertEquals(DashboardActivityP::class.java, logOutFrom("getUsrPro", id).javaClass)
    }
}
