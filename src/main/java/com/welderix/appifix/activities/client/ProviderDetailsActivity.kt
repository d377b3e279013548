/*
 * Shows a provider's profile to a client: header images, name, services, star rating and a two-tab
 * pager of rates and information, plus one button that either hires the provider or, once hired,
 * opens the rating screen. onCreate reads the provider and request from the intent, builds the
 * pager and buttons, fills the header from the passed provider, then asks the server for fresh
 * details. The provider and request fields are shared state: both network callbacks replace them
 * and call initProviderData again to redraw. The pager records its live fragments in
 * mPageReferenceMap so that a redraw can hand the new provider to the information page.
 */
package com.welderix.appifix.activities.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.makeramen.roundedimageview.RoundedImageView
import com.welderix.appifix.R
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiGetUserPro
import com.welderix.appifix.api.apiHireProvider
import com.welderix.appifix.fragments.client.ProviderInfoFragment
import com.welderix.appifix.fragments.client.ProviderRatesFragment
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.rateWithArray
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.models.Device
import com.welderix.appifix.models.Request
import com.welderix.appifix.models.User

class ProviderDetailsActivity : AppCompatActivity() {

    private lateinit var provider: User
    private lateinit var request: Request
    /**
     * Request code that ties the rating screen's result back to onActivityResult.
     */
    private val RATE_PROVIDER_RQ = 4321

    companion object {
        const val EXTRA_PROVIDER = "extras.provider.details"
        const val EXTRA_REQUEST = "extras.request.hired.details"

        /**
         * The callers pass both objects here, and onCreate reads them back with
         * getSerializableExtra under the same two keys.
         */
        fun newIntent(context: Context, provider: User, request: Request): Intent {
            return Intent(context, ProviderDetailsActivity::class.java)
                .putExtra(EXTRA_PROVIDER, provider)
                .putExtra(EXTRA_REQUEST, request)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_provider_details)

        // Without a provider extra nothing is built and the screen stays empty; the request is
        // assigned only when its extra is present.
        val extra = intent.getSerializableExtra(EXTRA_PROVIDER)
        if (extra != null) {
            val extraHired = intent.getSerializableExtra(EXTRA_REQUEST)
            if (extraHired != null) {
                this.request = extraHired as Request
            }
            // Must run before initViews, because the pager's getItem and the header setup both
            // read the provider.
            this.provider = extra as User
            initViews()
            initProviderData()
            getProviderDetails()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result from the rating screen is passed on to this screen's caller and closes
        // it; a cancelled rating leaves this screen open.
        if (resultCode == Activity.RESULT_OK && requestCode == RATE_PROVIDER_RQ) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onBackPressed() {
        // Finishes directly and leaves any result set earlier by the hired dialog for the caller.
        finish()
    }

    private fun initViews() {

        val pager = findViewById<ViewPager>(R.id.viewPager)
        // With this behavior only the visible page is resumed; the other page may be created but
        // is held below the resumed state.
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int {
                return 2
            }

            override fun getPageTitle(position: Int): CharSequence? {


                // Tab order is rates first, information second; setupWithViewPager reads these
                // titles as the tab labels.
                return when (position) {
                    0 -> this@ProviderDetailsActivity.getString(R.string.rates)
                    1 -> this@ProviderDetailsActivity.getString(R.string.information)
                    else -> ""
                }
            }


            // getCount is 2, so only positions 0 and 1 should reach here; any other position
            // throws.
            override fun getItem(position: Int): Fragment {
                return when (position) {
                    0 -> {
                        val fragment = ProviderRatesFragment()
                        val bundle = Bundle()
                        // Each page gets the provider as it was when the page was built, so a
                        // later server refresh reaches it only through setProvider in
                        // initProviderData.
                        bundle.putSerializable("provider", this@ProviderDetailsActivity.provider)
                        fragment.arguments = bundle
                        this@ProviderDetailsActivity.mPageReferenceMap[position] = fragment
                        fragment
                    }

                    1 -> {
                        val fragment = ProviderInfoFragment()
                        val bundle = Bundle()
                        bundle.putSerializable("provider", this@ProviderDetailsActivity.provider)
                        fragment.arguments = bundle
                        this@ProviderDetailsActivity.mPageReferenceMap[position] = fragment
                        fragment
                    }
                    else -> {
                        throw Exception("no more fragments")
                    }
                }
            }

            // A page restored after recreation skips getItem, so it is recorded here as well.
            override fun instantiateItem(container: ViewGroup, position: Int): Any = super.instantiateItem(container, position).also { this@ProviderDetailsActivity.mPageReferenceMap[position] = it as Fragment }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                super.destroyItem(container, position, obj)
                // Dropping the entry keeps initProviderData from pushing data into a fragment the
                // pager has already torn down.
                this@ProviderDetailsActivity.mPageReferenceMap.remove(position)
            }
        }

        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))

        findViewById<View>(R.id.ivBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick (view: View)  {
                this@ProviderDetailsActivity.onBackPressed()
            }
        })
        findViewById<AppCompatButton>(R.id.ivHire).setOnClickListener(object : View.OnClickListener {
            override fun onClick (view: View)  {
                // Uses the same isHired check that sets the button's label in initProviderData, so
                // the label and the action stay in step.
                if (this@ProviderDetailsActivity.request.isHired()) {
                    // This user hired a service, must rate the provider
                    this@ProviderDetailsActivity.startActivityForResult(RateProviderActivity.newIntent(this@ProviderDetailsActivity,
                        this@ProviderDetailsActivity.provider, this@ProviderDetailsActivity.request), RATE_PROVIDER_RQ)
                } else {
                    // User has not hired any service, show hire alert
                    this@ProviderDetailsActivity.showDialogHire()
                }
            }
        })
    }

    private fun initProviderData() {
        // Glide loads the profile and cover images into their views; this method runs once at
        // start and again after each server reply.
        Glide.with( this ).load(this.provider.image).into(findViewById<RoundedImageView>(R.id.ivProvider))
        Glide.with( this ).load(this.provider.coverImage).into(findViewById<ImageView>(R.id.ivCover))
        findViewById<TextView>(R.id.tvProviderName).text = this.provider.name
        findViewById<TextView>(R.id.tvServices).text = this.provider.services
        // Hands the provider's rate and the five star views, in order from first to fifth, to
        // rateWithArray.
        provider.rate.rateWithArray(arrayListOf<ImageView>(
            findViewById(R.id.ivStar1),
            findViewById(R.id.ivStar2),
            findViewById(R.id.ivStar3),
            findViewById(R.id.ivStar4),
            findViewById(R.id.ivStar5)
        ))
        // The label and left icon follow request.isHired; a drawable id of 0 means no icon. After
        // a successful hire the request is replaced, so the next redraw turns Hire into Rate. The
        // final step refreshes the information page only if it is currently recorded in
        // mPageReferenceMap.
        findViewById<AppCompatButton>(R.id.ivHire).setText(if (this@ProviderDetailsActivity.request.isHired()) R.string.rate_ else R.string.hire)
        findViewById<AppCompatButton>(R.id.ivHire).setCompoundDrawablesWithIntrinsicBounds(
            if (this@ProviderDetailsActivity.request.isHired()) R.drawable.ic_rate else 0, 0, 0, 0)
        (this.mPageReferenceMap[1] as? ProviderInfoFragment)?.apply { setProvider(this@ProviderDetailsActivity.provider) }
    }

    /**
     * Holds only the pages the adapter has built or restored. getItem and instantiateItem add them
     * and destroyItem removes them, so an entry can be missing when initProviderData runs.
     */
    private val mPageReferenceMap = hashMapOf<Int, Fragment>()

    private fun showDialogHire() {
        val dialogBuilder =  AlertDialog.Builder(this)
        // The inflated layout gets no parent, so the dialog's window hosts it.
        val view = layoutInflater.inflate(R.layout.dialog_hire_provider, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(true)
        val dialog = dialogBuilder.create()
        dialog.show()
        // Clears the window's default background so only the inflated layout's own drawing shows.
        dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        val tvProviderName = view.findViewById<TextView>(R.id.tvProviderName)
        tvProviderName.text = this@ProviderDetailsActivity.provider.name
        view.findViewById<AppCompatButton>(R.id.btnHired).setOnClickListener(object : View.OnClickListener {
            override fun onClick (v: View) {
                // The dialog goes along so hireProvider can dismiss it only when the server
                // accepts; on an error it stays open and a toast shows the message.
                this@ProviderDetailsActivity.hireProvider(dialog)
            }
        })
        view.findViewById<ImageView>(R.id.ivCloseDialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick (v: View) {
                dialog.dismiss()
            }
        })
    }

    private fun showDialogProviderHired() {
        val dialogBuilder =  AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_provider_hired, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(true)
        val dialog = dialogBuilder.create()
        dialog.show()
        dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        val tvProviderName = view.findViewById<TextView>(R.id.tvProviderNameHired)
        tvProviderName.text = this.provider.name
        view.findViewById<ImageView>(R.id.ivCloseDialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick (v: View) {
                dialog.dismiss()
                // Both buttons record RESULT_OK without finishing, so the caller receives it
                // whenever the user leaves this screen.
                this@ProviderDetailsActivity.setResult(Activity.RESULT_OK)
            }
        })
        view.findViewById<AppCompatButton>(R.id.btnAcceptDialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick (v: View) {
                dialog.dismiss()
                this@ProviderDetailsActivity.setResult(Activity.RESULT_OK)
            }
        })
    }

    private fun getProviderDetails() {
        val body = linkedMapOf<String, String>()
        // The server looks the provider up by this id and replies with a user object in JSON.
        body["id"] = this@ProviderDetailsActivity.provider.id
        this@ProviderDetailsActivity.apply { ApiClient.getInstance(this).addToRequestQueue(
            ApiClient.GsonRequest<JsonObject>(apiGetUserPro,
                JsonObject::class.java, com.android.volley.Request.Method.POST, body, false, object : Response.Listener<JsonObject> {
                    override fun onResponse(response: JsonObject) {
                        // A reply that comes after the user left finds no screen to fill.
                        if (this@ProviderDetailsActivity.isFinishing || this@ProviderDetailsActivity.isDestroyed) return
                        // Gson builds a whole new User from the reply, replacing the one passed in
                        // the intent.
                        val foundProvider = Gson().fromJson(response, User::class.java)
                        this@ProviderDetailsActivity.provider = foundProvider
                        // Devices are replaced only when the reply has a disp array; otherwise the
                        // list is whatever Gson parsed into the new User.
                        if (response.has("disp")) {
                            val devices = arrayListOf<Device>()
                            // Each disp entry's id_dispositivos is matched against the devices
                            // stored in the session. For disp ids 3 and 7 and session devices 1, 3
                            // and 5, the list ends as device 3 alone; ids the session lacks are
                            // dropped, and an id listed twice adds its device twice.
                            response.getAsJsonArray("disp").forEach { item ->
                                val idDisp = item.asJsonObject["id_dispositivos"].asInt
                                SessionManager.session(this@ProviderDetailsActivity).devices.forEach {
                                    if (it.id != null && it.id == idDisp) {
                                        devices.add(it)
                                    }
                                }
                            }
                            this@ProviderDetailsActivity.provider.devices = devices
                        }
                        // Redraws the header, stars and button, and pushes the new provider to the
                        // information page if it exists.
                        this@ProviderDetailsActivity.initProviderData()
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        this@ProviderDetailsActivity.toast(error.message)
                    }
                }, true))
        }
    }

    fun hireProvider(dialog: AlertDialog) {
        val body = linkedMapOf<String, String>()
        // Sends the request's id together with the provider's id, so the server knows which
        // request this provider is hired for.
        body["idSol"] = this@ProviderDetailsActivity.request.id!!
        body["id"] = this.provider.id
        ApiClient.getInstance(this).addToRequestQueue(
            ApiClient.GsonRequest<Request>(
                apiHireProvider,
                Request::class.java, com.android.volley.Request.Method.POST, body, false, object : Response.Listener<Request> {
                    override fun onResponse(response: Request) {
                        // A reply that arrives after the screen is closing does not open a dialog
                        // or touch the views.
                        if (this@ProviderDetailsActivity.isFinishing || this@ProviderDetailsActivity.isDestroyed) return
                        // The success dialog opens before the hire dialog closes, so the user
                        // never sees the bare screen in between.
                        this@ProviderDetailsActivity.showDialogProviderHired()
                        dialog.dismiss()

                        // The server's returned request replaces the local one, and the redraw
                        // that follows reads its hired state for the button.
                        this@ProviderDetailsActivity.request = response
                        this@ProviderDetailsActivity.initProviderData()
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        this@ProviderDetailsActivity.toast(error.message)
                    }
                }, true))
    }
}
