/*
 * Lets the client edit name, email and phone fields prefilled from the session user, and saves
 * them with a POST to the edit-user endpoint. The fromDashboard flag, read from the launch intent
 * in onCreate before initViews runs, decides whether the back arrow is shown and where a
 * successful save leads. When it is true, the screen returns RESULT_OK so DashboardActivityC
 * refreshes its title; otherwise it opens the dashboard itself.
 */
package com.welderix.appifix.activities.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.welderix.appifix.R
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiEditUser
import com.welderix.appifix.helpers.FormValidator
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.models.User
import kotlinx.android.synthetic.main.activity_profile_c.*
import kotlin.properties.Delegates

class ProfileActivityC : AppCompatActivity() {

    /**
     * With the notNull delegate, reading this before onCreate assigns it throws
     * IllegalStateException, so initViews must run after the assignment.
     */
    var fromDashboard: Boolean by Delegates.notNull()

    companion object {
        const val EXTRA_FROM_DASH = "extra.from.dash_profile"

        // The flag defaults to false, which makes a successful save open the dashboard instead of
        // returning a result.
        fun newIntent(context: Context, fromDashboard: Boolean = false) : Intent {
            return Intent(context, ProfileActivityC::class.java)
                .putExtra(EXTRA_FROM_DASH, fromDashboard)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_c)

        this.fromDashboard = intent.getBooleanExtra(ProfileActivityC.EXTRA_FROM_DASH, false)

        initViews()
        setUserData()
    }

    /**
     * Finishes with a slide toward the right, the reverse of the transition used when leaving for
     * the dashboard.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }

    private fun initViews() {
        this.ctlProfileC.setCollapsedTitleTextAppearance(
            R.style.collapsingToolbarLayoutTitleColor)
        this.ctlProfileC.setExpandedTitleTextAppearance(
            R.style.expandedToolbarLayoutTitleColor)
        this.tbProfileC.title = SessionManager.session(this).user.name
        setSupportActionBar(this.tbProfileC)

        // The back arrow is shown only when there is a dashboard underneath to return to.
        this.ivBack.visibility = if (this.fromDashboard) View.VISIBLE else View.GONE

        this.btnSave.setOnClickListener {
            if (validateForm()) {
                editProfile()
            }
        }

        this.ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setUserData() {
        val user = SessionManager.session(this).user

        this.etNameProfileC.setText(user.name)
        this.etEmailProfileC.setText(user.email)
        this.etPhoneProfileC.setText(user.phone)
        this.etPhoneCode.setText(user.phoneCode)
    }

    private fun validateForm() : Boolean {
        // Each field is registered with its own numeric setting and the required flag; isValid is
        // read only after all four have been added.
        val formValidator = FormValidator(this.resources)
        formValidator.addInput(this.etNameProfileC, 4, true)
        formValidator.addInput(this.etEmailProfileC, 2, true)
        formValidator.addInput(this.etPhoneProfileC, 3, true)
        formValidator.addInput(this.etPhoneCode, 3, true)

        return formValidator.isValid
    }

    private fun editProfile() {
        // Keys are the server's field names; values are sent as typed, without trimming.
        val params = mutableMapOf(
            "nombre" to this.etNameProfileC.text.toString(),
            "email" to this.etEmailProfileC.text.toString(),
            "tel" to this.etPhoneProfileC.text.toString(),
            "tel_codigo" to this.etPhoneCode.text.toString()
        )

        ApiClient.getInstance(this).addToRequestQueue(
            ApiClient.GsonRequest(
                apiEditUser,
                User::class.java,
                Request.Method.POST,
                params,
                true,
                Response.Listener<User> {
                    val session = SessionManager.session(this)
                    // The user returned by the server replaces the session copy, which the
                    // dashboard title and later screens read.
                    session.user = it

                    if (this.fromDashboard) {
                        // setResult must come before onBackPressed, since the result is fixed when
                        // finish runs.
                        setResult(Activity.RESULT_OK)
                        onBackPressed()
                    } else {
                        val intent = Intent(this, DashboardActivityC::class.java)
                        // CLEAR_TOP brings an existing dashboard forward and removes the
                        // activities above it rather than stacking a second copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                    }
                },
                Response.ErrorListener {
                    // The error message is shown as given; the form keeps its entered values for
                    // another attempt.
                    toast(it.message)
                },
                true
            )
        )
    }
}
