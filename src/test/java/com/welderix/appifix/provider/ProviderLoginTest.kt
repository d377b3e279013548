/*
 * Tests provider sign-up, login, password recovery and the terms dialog. The login/register screen
 * is always reached through the user-type screen by choosing provider and accepting. The register
 * and login helpers fill the form, click and settle, so each assertion sees the outcome of the
 * server call. login reports the next activity only when the screen is finishing, and null
 * otherwise. Accounts use random addresses, and some are seeded directly through addUsrPro or
 * readTutoUsrPro to set up the taken-address and tutorial cases.
 */
package com.welderix.appifix.provider

import android.app.Dialog
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.activities.OnBoardActivity
import com.welderix.appifix.activities.UserTypeActivity
import com.welderix.appifix.activities.provider.LoginRegisterActivity
import com.welderix.appifix.activities.provider.ProviderProfileActivity
import com.welderix.appifix.start.Host
import kotlinx.android.synthetic.main.activity_login_register.*
import kotlinx.android.synthetic.main.activity_user_type.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

class ProviderLoginTest : AppTest() {
    /**
     * A fresh UUID in each address keeps accounts from colliding across tests and runs.
     */
    private fun email() = "p${UUID.randomUUID()}@example.com"

    private fun open(): LoginRegisterActivity {
        val type = Host.launch(UserTypeActivity::class.java)
        type.llProviderUserType.performClick()
        type.btnAcceptUserType.performClick()
        return Host.next(type) as LoginRegisterActivity
    }

    private fun LoginRegisterActivity.register(name: String, email: String, terms: Boolean) {
        etNameRegister.setText(name)
        etEmailRegister.setText(email)
        etPasswordLoginRegister.setText("secreto")
        // Setting isChecked directly changes the box without a click, so no click listener on it
        // runs.
        checkBoxTerms.isChecked = terms
        btnRegister.performClick()
        Host.settle()
    }

    private fun LoginRegisterActivity.login(email: String, password: String): Any? {
        etEmailLogin.setText(email)
        etPasswordLogin.setText(password)
        btnLoginLogin.performClick()
        Host.settle()
        // Returns the class name of the next started activity when login finished the screen, or
        // null when the screen stayed open. peekNextStartedActivity leaves the intent in place for
        // later reads.
        return if (isFinishing) shadowOf(this).peekNextStartedActivity().component!!.className else null
    }

    // Job 13: register from the user-type screen, then onboarding.
    @Test
    fun registerLeadsToOnboarding() {
        val screen = open()
        screen.llRegisterNowLogin.performClick()
        assertEquals(screen.getString(R.string.register), screen.tvTitleLogin.text.toString())
        val email = email()
        screen.register("Pedro", email, true)
        assertEquals(OnBoardActivity::class.java, Host.next(screen)!!.javaClass)
        // The new account is confirmed by logging in through the API with the same password. The
        // nombre in the first element of the reply must equal the registered name.
        assertEquals("Pedro", post("loginUsrPro", "email" to email, "password" to "secreto").asJsonArray[0].asJsonObject["nombre"].asString)
    }

    // Job 13: register is validated, terms required, a taken e-mail refused.
    @Test
    fun registerRefusals() {
        val screen = open()
        // An empty name and an invalid address fail together, so one click must set both field
        // errors.
        screen.register("", "no-mail", true)
        assertEquals(screen.getString(R.string.form_validator_error_required), screen.etNameRegister.error)
        assertEquals(screen.getString(R.string.form_validator_error_email), screen.etEmailRegister.error)
        val email = email()
        // With valid fields but terms unchecked, only the toast must appear and the screen must
        // stay open.
        screen.register("Pedro", email, false)
        assertEquals(screen.getString(R.string.terms_conditions_register), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // Seeding an account with this address through addUsrPro makes it taken, so the third
        // attempt must be refused with the server's message.
        post("addUsrPro", "email" to email, "nombre" to "X", "password" to "x", "tipo_login" to "EM")
        screen.register("Pedro", email, true)
        assertEquals("El correo ya está registrado", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }

    // Job 13: login refuses a wrong password, then routes by tutorial.
    @Test
    fun loginRoutesByTutorial() {
        val email = email()
        val id = post("addUsrPro", "email" to email, "nombre" to "P", "password" to "secreto", "tipo_login" to "EM")
                .asJsonArray[0].asJsonObject["id"].asString
        val screen = open()
        assertEquals(null, screen.login(email, "mala"))
        assertEquals("Correo o contraseña incorrectos", ShadowToast.getTextOfLatestToast())
        // A new account goes to onboarding. After readTutoUsrPro, the same login from a fresh
        // screen must go to the profile instead.
        assertEquals(OnBoardActivity::class.java.name, screen.login(email, "secreto"))
        post("readTutoUsrPro", "id" to id)
        // open() launches a new user-type screen, because the previous login screen has already
        // finished.
        assertEquals(ProviderProfileActivity::class.java.name, open().login(email, "secreto"))
    }

    // Job 13: recover password; an empty e-mail is refused with a message.
    @Test
    fun recoverPassword() {
        val screen = open()
        screen.tvForgotPasswordLogin.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.findViewById<EditText>(R.id.etEmail)!!
        // The empty-field error is asserted without settling, and the dialog must stay open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(screen.getString(R.string.form_validator_error_required), field.error)
        assertTrue(dialog.isShowing)
        field.setText(email())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertEquals("El correo no está registrado", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        val email = email()
        // Only once an account with this address exists must OK close the dialog and show the
        // confirmation alert.
        post("addUsrPro", "email" to email, "nombre" to "P", "password" to "x", "tipo_login" to "EM")
        field.setText(email)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertFalse(dialog.isShowing)
        val done = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(screen.getString(R.string.we_send_you_an_email),
                done.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    // Job 13: terms dialog, and show or hide the password.
    @Test
    fun termsAndPasswordToggle() {
        val screen = open()
        screen.tvTerms.performClick()
        // The latest dialog here is the terms dialog, and its OK button must dismiss it.
        val terms: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(terms.findViewById<TextView>(R.id.tvTerms).text.isNotBlank())
        terms.findViewById<TextView>(R.id.btnOK).performClick()
        assertFalse(terms.isShowing)
        // Each tap on ivPass swaps the password field's transformation: first to visible text,
        // then back to hidden.
        screen.ivPass.performClick()
        assertTrue(screen.etPasswordLogin.transformationMethod is HideReturnsTransformationMethod)
        screen.ivPass.performClick()
        assertTrue(screen.etPasswordLogin.transformationMethod is PasswordTransformationMethod)
    }
}
