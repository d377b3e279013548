/*
 * Runs the client sign-in from the user-type screen: pick the client option, accept, tap the
 * Google button on the screen that opens, then hand that screen's result back with
 * Host.deliverResult. A new account must accept a terms dialog before it is added, and it then
 * lands on onboarding. Declining leaves no account or session, and a known account that has read
 * the tutorial goes to the profile.
 */
package com.welderix.appifix

import android.app.Activity
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.welderix.appifix.activities.OnBoardActivity
import com.welderix.appifix.activities.UserTypeActivity
import com.welderix.appifix.activities.client.ProfileActivityC
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.start.Host
import kotlinx.android.synthetic.main.activity_user_type.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ClientSignInTest : AppTest() {
    private fun signIn(name: String): Pair<UserTypeActivity, Activity> {
        // Set before any screen opens, so the sign-in reports this name and address.
        FirebaseAuth.setStandInAccount(name, "$name@example.com")
        val userType = Host.launch(UserTypeActivity::class.java)
        userType.llClientUserType.performClick()
        userType.btnAcceptUserType.performClick()
        val signIn = Host.next(userType)!!
        signIn.findViewById<View>(R.id.btnGoogleLogin).performClick()
        return userType to signIn
    }

    // Job 2: a new account accepts the terms, is added and lands on onboarding
    @Test
    fun newClientAcceptsTermsAndLandsOnOnboarding() {
        val (userType, signIn) = signIn("Luisa")
        Host.deliverResult(signIn)
        // The latest dialog is the terms dialog shown for an account the backend does not know.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAccept).performClick()
        Host.settle()
        assertEquals(OnBoardActivity::class.java, Host.next(userType)!!.javaClass)
        val session = SessionManager.session(userType)
        assertTrue(session.isLoggedIn && session.isClient)
        assertEquals("Luisa", session.user.name)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The backend keys app users by the Firebase uid sent as the token.
        assertTrue(post("UsrAppExist", "token" to uid).asBoolean)
    }

    // Job 2: a known account that has read the tutorial goes straight to the profile
    @Test
    fun knownClientWithTutorialReadLandsOnProfile() {
        val (userType, signIn) = signIn("Rosa")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Creating the account with the same uid, and marking its tutorial read, before the result
        // arrives is what makes this sign-in a known one.
        val id = post("addUsrApp", "token" to uid, "nombre" to "Rosa", "tipo_login" to "GO").asJsonArray[0].asJsonObject["id"].asString
        post("readTutoUsrApp", "id" to id)
        Host.deliverResult(signIn)
        assertEquals(ProfileActivityC::class.java, Host.next(userType)!!.javaClass)
        // The session holds the backend id of the existing account, so no second account was made.
        assertEquals(id, SessionManager.session(userType).user.id)
    }

    // Job 2: declining the terms adds no account and signs nobody in
    @Test
    fun declinedTermsAddNoAccount() {
        val (userType, signIn) = signIn("Nora")
        Host.deliverResult(signIn)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        Host.settle()
        assertFalse(dialog.isShowing)
        assertFalse(SessionManager.session(userType).isLoggedIn)
        assertFalse(post("UsrAppExist", "token" to FirebaseAuth.getInstance().currentUser!!.uid).asBoolean)
    }
}
