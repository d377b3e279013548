/*
 * Shows a provider's photo and name, lets the user pick a one-to-five star rating and add a
 * comment, then posts that rating for a request to the server. The provider and request arrive as
 * serializable intent extras built by newIntent, and onCreate reads them before wiring the
 * listeners and filling the provider views. Each star tap stores its number in currentRate as text
 * and passes it, with starsArray, to rateWithArray. The accept button sends idSol, cal and com
 * through ApiClient only once currentRate is no longer "0". A successful response opens a dialog
 * whose buttons set RESULT_OK and finish the activity, while an error shows its message as a
 * toast.
 */
package com.welderix.appifix.activities.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.android.volley.Response
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonArray
import com.makeramen.roundedimageview.RoundedImageView
import com.welderix.appifix.R
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiEndRequest
import com.welderix.appifix.helpers.rateWithArray
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.models.Request
import com.welderix.appifix.models.User

class RateProviderActivity : AppCompatActivity() {

    private lateinit var provider: User
    private lateinit var request: Request
    /**
     * Filled in onCreate in star order, index 0 for ivStar1 through index 4 for ivStar5, before
     * any star listener is attached.
     */
    private var starsArray = ArrayList<ImageView>()
    // "0" means no star has been selected yet
    private var currentRate = "0"

    companion object {

        const val EXTRA_PROVIDER = "extras.provider.rate"
        const val EXTRA_REQUEST = "extras.request.rate"

        /**
         * Both objects go in as Serializable extras under the keys above, which onCreate reads
         * back with getSerializableExtra.
         */
        fun newIntent(context: Context, provider: User, request: Request): Intent {
            return Intent(context, RateProviderActivity::class.java)
                .putExtra(EXTRA_PROVIDER, provider)
                .putExtra(EXTRA_REQUEST, request)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rate_provider)
        starsArray.addAll(
            arrayListOf(
                findViewById<ImageView>(R.id.ivStar1),
                findViewById<ImageView>(R.id.ivStar2),
                findViewById<ImageView>(R.id.ivStar3),
                findViewById<ImageView>(R.id.ivStar4),
                findViewById<ImageView>(R.id.ivStar5)
            )
        )
        // Without a provider extra neither initViews nor initProviderData runs, so the layout is
        // shown but no button or star responds.
        if (intent.getSerializableExtra(EXTRA_PROVIDER) != null) {
            if (intent.getSerializableExtra(EXTRA_REQUEST) != null) {
                request = intent.getSerializableExtra(EXTRA_REQUEST) as Request
            }
            provider = intent.getSerializableExtra(EXTRA_PROVIDER) as User
            initViews()
            initProviderData()
        }
    }

    private fun initViews() {
        findViewById<LinearLayout>(R.id.llBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<AppCompatButton>(R.id.btnAccept).setOnClickListener {
            // For example, tapping ivStar3 then Accept sends cal=3, while tapping Accept with no
            // star only shows the toast and sends nothing.
            if (currentRate != "0") {
                endRequest()
            } else {
                toast(getString(R.string.you_have_to_rate_ur_provider))
            }
        }
        findViewById<ImageView>(R.id.ivStar1).setOnClickListener {
            currentRate = "1"
            // The last tap wins: tapping star 4 after star 2 leaves currentRate at "4".
            1.rateWithArray(starsArray)
        }
        findViewById<ImageView>(R.id.ivStar2).setOnClickListener {
            currentRate = "2"
            2.rateWithArray(starsArray)
        }
        findViewById<ImageView>(R.id.ivStar3).setOnClickListener {
            currentRate = "3"
            3.rateWithArray(starsArray)
        }
        findViewById<ImageView>(R.id.ivStar4).setOnClickListener {
            currentRate = "4"
            4.rateWithArray(starsArray)
        }
        findViewById<ImageView>(R.id.ivStar5).setOnClickListener {
            currentRate = "5"
            5.rateWithArray(starsArray)
        }
    }

    private fun initProviderData() {
        Glide.with(this).load(provider.image).into(findViewById<RoundedImageView>(R.id.ivProvider))
        findViewById<TextView>(R.id.tvProviderName).text = provider.name
    }

    private fun showDialogProviderRated() {
        val view = layoutInflater.inflate(R.layout.dialog_provider_rated, null)
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()
        dialog.show()
        // Done after show() so that the dialog window and its decor view already exist.
        dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        // These lookups follow show() because an AlertDialog's content views are only attached
        // once it is shown; looking them up earlier would return null and the !! would throw.
        dialog.findViewById<TextView>(R.id.tvProviderName)!!.text = provider.name
        dialog.findViewById<ImageView>(R.id.ivCloseDialog)!!.setOnClickListener {
            dialog.dismiss()
            // Both the close icon and the accept button set RESULT_OK before finishing, and this
            // dialog only appears after a successful response.
            setResult(Activity.RESULT_OK)
            finish()
        }
        dialog.findViewById<AppCompatButton>(R.id.btnAcceptDialog)!!.setOnClickListener {
            dialog.dismiss()
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun endRequest() {
        // Form fields posted to apiEndRequest: idSol is the request id, cal the chosen star count
        // as text, com the free comment, which may be empty.
        val params = mutableMapOf<String, String>()
        params["idSol"] = request.id!!
        params["cal"] = currentRate
        params["com"] = findViewById<TextInputEditText>(R.id.editTextDescription).text.toString()
        ApiClient.getInstance(this).addToRequestQueue(
            ApiClient.GsonRequest(apiEndRequest,
                JsonArray::class.java,
                com.android.volley.Request.Method.POST,
                params,
                false,
                Response.Listener<JsonArray> {
                    // The response is parsed as a JsonArray but never read, so any success simply
                    // shows the confirmation dialog.
                    showDialogProviderRated()
                },
                Response.ErrorListener {
                    toast(it.message)
                },
                true,
                true
            )
        )
    }
}
