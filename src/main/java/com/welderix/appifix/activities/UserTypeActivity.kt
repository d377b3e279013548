/*
 * Lets the user pick client or provider, then for clients runs FirebaseUI sign-in with Google or
 * Facebook and registers the result with the backend. The accept button stores the chosen type in
 * SessionManager. Providers move on to LoginRegisterActivity, while clients start the sign-in
 * intent under RC_SIGN_IN. onActivityResult records the Firebase user and a login type, then
 * getUserByToken asks the server about the uid. A true answer calls login straight away, while
 * false first shows the terms dialog, whose accept button calls login. A successful login stores
 * the returned User, creates the session and moves on to onboarding or the client profile.
 */
package com.welderix.appifix.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.android.volley.Request
import com.android.volley.Response
import com.firebase.ui.auth.AuthMethodPickerLayout
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.welderix.appifix.R
import com.welderix.appifix.activities.client.ProfileActivityC
import com.welderix.appifix.activities.provider.LoginRegisterActivity
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiGetUserByToken
import com.welderix.appifix.api.apiUserLogin
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.slideInFinishActivity
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.models.User
import kotlinx.android.synthetic.main.activity_user_type.*

class UserTypeActivity : AppCompatActivity() {
    // Set in onActivityResult and read later by the dialog and request callbacks; while it is
    // null, login sends empty strings for every user field.
    private var user: FirebaseUser? = null
    // Request code passed to startActivityForResult and matched in onActivityResult to pick out
    // the sign-in result.
    private val RC_SIGN_IN: Int = 214
    // Stays empty unless a Google or Facebook provider is found in the signed-in user's provider
    // data.
    private var loginType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_type)
        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            IdpResponse.fromResultIntent(data)
            if (resultCode == Activity.RESULT_OK) {
                // Successfully signed in
                val firebaseUser = FirebaseAuth.getInstance().currentUser
                if (firebaseUser != null) {
                    // The first entry matching Google or Facebook wins, e.g. provider data
                    // [firebase, google.com] gives "GO".
                    for (userInfo in firebaseUser.getProviderData()) {
                        //check if user is signed in with google
                        if (userInfo.getProviderId().equals("google.com")) {
                            loginType = "GO"
                            break
                        }
                        //check if user is signed in with facebook
                        if (userInfo.getProviderId().equals("facebook.com")) {
                            loginType = "FB"
                            break
                        }

                    }
                    user = firebaseUser
                    // The Firebase uid is sent to the server as the token, both here and later in
                    // login.
                    getUserByToken(firebaseUser.uid)
                } else Log.d("FirebaseUI login", "Error user null")
            } else {
                // Sign in failed
                Log.d("FirebaseUI login", "Error result code")
            }
        }
    }

    private fun initViews() {
        // The rows and the radio buttons each clear the other option by hand, so the two radio
        // buttons act as one exclusive group.
        llClientUserType.setOnClickListener {
            rbProviderUserType.isChecked = false
            rbClientUserType.isChecked = true
        }
        llProviderUserType.setOnClickListener {
            rbClientUserType.isChecked = false
            rbProviderUserType.isChecked = true
        }
        rbClientUserType.setOnClickListener {
            rbProviderUserType.isChecked = false
        }
        rbProviderUserType.setOnClickListener {
            rbClientUserType.isChecked = false
        }
        btnAcceptUserType.setOnClickListener {
            // If neither button is checked, the else branch stores ProviderType.
            SessionManager.session(this).setUserType(if (rbClientUserType.isChecked)
                SessionManager.ClientType
            else
                SessionManager.ProviderType)
            // isClient reads the type just stored, so this branch follows the selection made
            // above.
            if (SessionManager.session(this).isClient)
                startActivityForResult(fireBaseAuthLoginIntent(), RC_SIGN_IN)
            else
                startActivity(Intent(this, LoginRegisterActivity::class.java))
        }
    }

    private fun fireBaseAuthLoginIntent(): Intent {
        val googleConfig = AuthUI.IdpConfig.GoogleBuilder().build()
        val facebookConfig = AuthUI.IdpConfig.FacebookBuilder().build()
        val providers = arrayListOf(
            googleConfig,
            facebookConfig
        )
        // The custom picker layout must contain these button ids so FirebaseUI can attach Google
        // and Facebook sign-in to them.
        val customLayout = AuthMethodPickerLayout
            .Builder(R.layout.login_methods_screen)
            .setGoogleButtonId(R.id.btnGoogleLogin)
            .setFacebookButtonId(R.id.btnFacebookLogin)
            .build()
        return AuthUI.getInstance()
            .createSignInIntentBuilder()
            .setAvailableProviders(providers)
            .setTheme(R.style.AppTheme)
            .setAuthMethodPickerLayout(customLayout)
            .build()
    }

    private fun login(name: String, email: String, token: String, phone: String, type: String) {
        // Keys are the field names the login endpoint receives; "lan" is always sent as "es".
        val params = mapOf(
            "tipo_login" to type,
            "nombre" to name,
            "email" to email,
            "token" to token,
            "tel" to phone,
            "lan" to "es"
        )
        ApiClient.getInstance(this).addToRequestQueue(
            ApiClient.GsonRequest(
                apiUserLogin,
                User::class.java,
                Request.Method.POST,
                params,
                false,
                Response.Listener {
                    // The returned User is stored before createSession runs. showTutorial() on
                    // that response then chooses between OnBoardActivity and ProfileActivityC.
                    SessionManager.session(this).user = it
                    SessionManager.session(this).createSession()
                    if (it.showTutorial()) slideInFinishActivity(OnBoardActivity::class.java)
                    else slideInFinishActivity(ProfileActivityC::class.java)
                },
                Response.ErrorListener {
                    // On failure only the error message is shown, and the user stays on this
                    // screen.
                    toast(it.message)
                },
                true
            )
        )
    }

    private fun showAcceptTC() {
        val view =
            layoutInflater.inflate(R.layout.dialog_accept_tc, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()
        dialog.show()
        // The transparent decor background lets the inflated layout draw its own edges.
        dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        // The buttons are looked up on the dialog after show(), and the !! requires
        // dialog_accept_tc to contain each of these ids.
        dialog.findViewById<AppCompatButton>(R.id.btnTerms)!!.setOnClickListener {
            showTermsDialog()
        }
        dialog.findViewById<AppCompatButton>(R.id.btnAccept)!!.setOnClickListener {
            // Accepting sends the stored Firebase user's details, with missing name, email, uid or
            // phone sent as empty strings.
            login(
                user?.displayName ?: "",
                user?.email ?: "",
                user?.uid ?: "",
                user?.phoneNumber ?: "",
                loginType
            )
        }
        dialog.findViewById<AppCompatButton>(R.id.btnCancel)!!.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun showTermsDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_terms_and_conditions, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()
        dialog.show()
        dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        // Lets the long terms text scroll inside its TextView.
        dialog.findViewById<TextView>(R.id.tvTerms)!!.movementMethod = ScrollingMovementMethod()
        dialog.findViewById<Button>(R.id.btnOK)!!.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun getUserByToken(token: String) {
        val params = mapOf(
            "token" to token
        )
        // This GsonRequest overload takes a leading flag and parses the response as a Boolean
        // rather than a User.
        ApiClient.getInstance(this).addToRequestQueue(
            ApiClient.GsonRequest(
                true,
                apiGetUserByToken,
                Boolean::class.java,
                Request.Method.POST,
                params,
                false,
                Response.Listener {
                    if (it)
                        login(
                            user?.displayName ?: "",
                            user?.email ?: "",
                            user?.uid ?: "",
                            user?.phoneNumber ?: "",
                            loginType
                        )
                    else showAcceptTC()
                },
                Response.ErrorListener {
                    toast(it.message)
                },
                true
            )
        )
    }
}
