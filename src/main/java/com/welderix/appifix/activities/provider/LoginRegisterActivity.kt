/*
 * Handles provider login, registration and password recovery on one screen, switching between a
 * login panel and a register panel that share one title view. Login and registration each put
 * their field values into a POST parameter map and queue a GsonRequest on the ApiClient instance.
 * On success the returned User is stored in SessionManager, createSession is called, and this
 * activity is replaced by the next screen. Password recovery runs through a dialog whose positive
 * button is rewired after it is shown, so an empty email keeps the dialog open. The only mutable
 * state is showPass, which tracks the password visibility toggle.
 */
package com.welderix.appifix.activities.provider

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response
import com.welderix.appifix.R
import com.welderix.appifix.activities.OnBoardActivity
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiLoginPro
import com.welderix.appifix.api.apiRecoverPassPro
import com.welderix.appifix.api.apiRegisterPro
import com.welderix.appifix.helpers.FormValidator
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.slideInFinishActivity
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.helpers.underLine
import com.welderix.appifix.models.User

import kotlinx.android.synthetic.main.activity_login_register.*
import kotlinx.android.synthetic.main.dialog_recover_pass.*

class LoginRegisterActivity : AppCompatActivity() {

    // True means the next tap on ivPass reveals the login password; it flips after every tap, so
    // the first tap shows plain text.
    private var showPass = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_register)

        initViews()
    }

    private fun initViews() {
        tvForgotPasswordLogin.setOnClickListener { showPasswordAlert() }
        tvForgotPasswordLogin.text = getString(R.string.forgot_password).underLine()
        // Switching panels only changes visibility, so text already typed in either panel is kept.
        llRegisterNowLogin.setOnClickListener {
            llLogin.visibility = View.GONE
            llRegister.visibility = View.VISIBLE
            tvTitleLogin.setText(R.string.register)
        }
        llLoginNowLoginRegister.setOnClickListener {
            llLogin.visibility = View.VISIBLE
            llRegister.visibility = View.GONE
            tvTitleLogin.setText(R.string.login)
        }
        // registerProvider runs only when validateRegister returns true.
        btnRegister.setOnClickListener {
            if (validateRegister()) {
                registerProvider()
            }
        }
        // Login has no client-side checks, so empty fields are sent as empty strings.
        btnLoginLogin.setOnClickListener { loginProvider() }
        tvTerms.setOnClickListener { showTermsDialog() }
        // The toggle affects only etPasswordLogin; the register password field keeps its own
        // transformation.
        ivPass.setOnClickListener {
            if (showPass) {
                etPasswordLogin.transformationMethod = HideReturnsTransformationMethod()
                ivPass.setImageResource(R.drawable.ic_hide_pass)
            } else {
                etPasswordLogin.transformationMethod = PasswordTransformationMethod()
                ivPass.setImageResource(R.drawable.ic_see_pass)
            }
            showPass = !showPass

        }
    }

    private fun showTermsDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_terms_and_conditions, null)
        val alertDialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create()
        alertDialog.show()
        // The window and its decor view are read after show(), when the dialog window has been set
        // up.
        alertDialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        // findViewById is called after show() because the dialog's content is installed then; the
        // !! throws if the inflated layout lacks tvTerms or btnOK.
        alertDialog.findViewById<TextView>(R.id.tvTerms)!!.movementMethod = ScrollingMovementMethod()
        alertDialog.findViewById<Button>(R.id.btnOK)!!.setOnClickListener{ alertDialog.dismiss() }

    }

    private fun validateRegister(): Boolean {
        val formValidator = FormValidator(resources)
        // The numeric second arguments are passed unchanged to FormValidator along with the
        // required flag.
        formValidator.addInput(etNameRegister, 4, true)
        formValidator.addInput(etEmailRegister, 2, true)
        formValidator.addInput(etPasswordLoginRegister, 4, true)
        // The terms toast appears whenever the box is unchecked, even if field validation also
        // fails.
        if (!checkBoxTerms.isChecked) Toast.makeText(this, resources.getString(R.string.terms_conditions_register), Toast.LENGTH_SHORT).show()
        // isValid() runs first; the result is true only when every input passes and the terms box
        // is checked.
        return formValidator.isValid() && checkBoxTerms.isChecked
    }

    private fun showPasswordAlert() {
        val alertDialog = AlertDialog.Builder(this)
                .setTitle(R.string.recover_pass)
                .setMessage(R.string.please_add_your_email)
                .setView(layoutInflater.inflate(R.layout.dialog_recover_pass, null))
                .setPositiveButton(R.string.accept) { _, _ -> }
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .create()
        alertDialog.show()
        // getButton returns the button only after show(); setting its click listener directly
        // bypasses the dialog's auto-dismiss, so the dialog stays open on an empty email or while
        // the request is pending.
        val buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        buttonPositive.setOnClickListener {
            if (alertDialog.etEmail.text.isNullOrEmpty()) {
                alertDialog.etEmail.error = getString(R.string.form_validator_error_required)
            } else {
                // The dialog is passed along so it is dismissed only once the request succeeds.
                recoverPass(alertDialog.etEmail.text.toString(), alertDialog)
            }
        }
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.blue_text))
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.dark_blue_text))
    }

    private fun showSuccessRecover() {
        AlertDialog.Builder(this)
                .setTitle(R.string.succes)
                .setMessage(R.string.we_send_you_an_email)
                .setPositiveButton(R.string.accept) { _, _ -> }
                .create()
                .show()
    }

    private fun registerProvider() {
        val params = mutableMapOf<String, String>()
        // Registration always sends a fixed login type of "EM" and language "es".
        params["tipo_login"] = "EM"
        params["email"] = etEmailRegister.text.toString()
        params["nombre"] = etNameRegister.text.toString()
        params["password"] = etPasswordLoginRegister.text.toString()
        params["lan"] = "es"
        ApiClient.getInstance(this).addToRequestQueue(
                ApiClient.GsonRequest(
                        apiRegisterPro,
                        User::class.java,
                        Request.Method.POST,
                        params,
                        false,
                        Response.Listener {
                            // The user is assigned before createSession so the session is created
                            // from this response.
                            SessionManager.session(this).user = it
                            SessionManager.session(this).createSession()
                            // Registration always continues to onboarding, unlike login, which
                            // checks showTutorial.
                            slideInFinishActivity(OnBoardActivity::class.java)
                        },
                        Response.ErrorListener {
                            toast(it.message)
                        },
                        true
                )
        )
    }

   private fun loginProvider() {
       val params = mutableMapOf<String, String>()
       params["email"] = etEmailLogin.text.toString()
       params["password"] = etPasswordLogin.text.toString()
       params["lan"] = "es"
       ApiClient.getInstance(this).addToRequestQueue(
               ApiClient.GsonRequest(
                       apiLoginPro,
                       User::class.java,
                       Request.Method.POST,
                       params,
                       false,
                       Response.Listener {
                           SessionManager.session(this).user = it
                           SessionManager.session(this).createSession()
                           // A user for whom showTutorial() returns true goes to onboarding; any
                           // other user goes straight to the profile screen.
                           if (it.showTutorial()) {
                               slideInFinishActivity(OnBoardActivity::class.java)
                           } else {
                               slideInFinishActivity(ProviderProfileActivity::class.java)
                           }

                       },
                       Response.ErrorListener {
                           toast(it.message)
                       },
                       true
               )
       )
    }

    private fun recoverPass(email: String, dialog: AlertDialog) {
        val params = mutableMapOf<String, String>()
        params["email"] = email
        // This request uses the overload with a leading boolean and expects a String body instead
        // of a User.
        ApiClient.getInstance(this).addToRequestQueue(
                ApiClient.GsonRequest(
                        true,
                        apiRecoverPassPro,
                        String::class.java,
                        Request.Method.POST,
                        params,
                        false,
                        Response.Listener {
                            // The success dialog is shown before the recovery dialog closes; on
                            // error the recovery dialog stays open so the email can be retried.
                            showSuccessRecover()
                            dialog.dismiss()
                        },
                        Response.ErrorListener {
                            toast(it.message)
                        },
                        true
                )
        )
    }
}
