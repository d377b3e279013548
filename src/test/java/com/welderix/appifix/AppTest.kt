/*
 * Base for the app's Robolectric tests. Subclasses seed data through post, which sends a
 * form-encoded request to the API_URL endpoints. They sign users in with loginClient or
 * loginProvider, which put the user into the SessionManager session taken from a set-up
 * UserTypeActivity and then call Host.settle.
 */
package com.welderix.appifix

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.welderix.appifix.activities.UserTypeActivity
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.models.User
import com.welderix.appifix.start.Host
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/** Each test is a fresh process of the app, with the backend replacement running (see Host). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun freshProcess() = Host.begin()

    /** Posts straight to the backend replacement, as another user's device would; returns the reply's "data". */
    fun post(endpoint: String, vararg params: Pair<String, String>): JsonElement {
        // Values are URL-encoded and keys are not. For example, the value "a b&c" becomes a+b%26c,
        // so the joining & cannot be confused with data.
        val body = params.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        val conn = URL("${BuildConfig.API_URL}/api/$endpoint").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
        // Reading the input stream sends the request. An HTTP error status makes getInputStream
        // throw, so such replies fail the test before the success check.
        val reply = conn.inputStream.use { JsonParser.parseString(it.reader().readText()).asJsonObject }
        check(reply["success"].asInt == 1) { "$endpoint refused: ${reply["data"]}" }
        return reply["data"]
    }

    /** A client with a fresh sign-in token, stored in the session as the app stores it after sign-in. */
    fun loginClient(name: String = "Ana"): User {
        // A random token makes each call a new account rather than a match for an earlier one.
        val data = post("addUsrApp", "token" to UUID.randomUUID().toString(), "nombre" to name,
                "email" to "$name@example.com", "tel" to "5512345678", "tipo_login" to "GO")
        // The reply's data is an array whose first element is the user record.
        return login(SessionManager.ClientType, Gson().fromJson(data.asJsonArray[0], User::class.java))
    }

    /** A provider registered with e-mail and password, stored in the session as LoginRegisterActivity stores it. */
    fun loginProvider(email: String = "p${UUID.randomUUID()}@example.com"): User {
        post("addUsrPro", "email" to email, "nombre" to "Pedro", "password" to "secreto", "tipo_login" to "CO")
        // The registration reply is ignored; the session gets the user object that the login call
        // returns.
        val data = post("loginUsrPro", "email" to email, "password" to "secreto").asJsonArray[0]
        val session = SessionManager.session(signInScreen())
        session.setUserType(SessionManager.ProviderType)
        session.setUserWithDevices(data.asJsonObject)
        session.createSession()
        Host.settle()
        return session.user
    }

    /** The session is kept from the sign-in screen, as the app keeps it. */
    private fun signInScreen() = Robolectric.buildActivity(UserTypeActivity::class.java).setup().get()

    private fun login(type: String, user: User): User {
        val session = SessionManager.session(signInScreen())
        session.setUserType(type)
        session.user = user
        session.createSession()
        Host.settle()
        return user
    }
}
