/*
 * A five-step provider profile wizard: a ViewPager holds one fragment per step, and one Continue
 * button acts on whichever page is showing. The pager and buttons are set up only once
 * SessionManager.getProfile reports completion. Step 1 posts the chosen devices and moves on only
 * after the server replies. Steps 2 to 4 save or validate locally, and step 3 also hands its city
 * and country to the activity. Step 5 sends everything as one multipart request, stores the
 * returned user and shows a dialog that leads to DashboardActivityP.
 */
package com.welderix.appifix.activities.provider

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.JsonObject
import com.welderix.appifix.R
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiAddDevices
import com.welderix.appifix.api.apiEditUserPro
import com.welderix.appifix.fragments.provider.ProviderProfile1Fragment
import com.welderix.appifix.fragments.provider.ProviderProfile2Fragment
import com.welderix.appifix.fragments.provider.ProviderProfile3Fragment
import com.welderix.appifix.fragments.provider.ProviderProfile4Fragment
import com.welderix.appifix.fragments.provider.ProviderProfile5Fragment
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.models.Device
import com.welderix.appifix.models.User
import kotlinx.android.synthetic.main.activity_provider_profile.*
import kotlinx.android.synthetic.main.dialog_profile_created.*

class ProviderProfileActivity : AppCompatActivity() {

    // Holds the fragment instance for each page the adapter currently has alive. Pages are added
    // in instantiateItem (restored pages skip getItem) and removed in destroyItem, so a missing key
    // means that page is not instantiated.
    private var mPageReferenceMap = HashMap<Int, Fragment>()

    // Changed by onPageSelected, and set from the pager once its adapter is in place, because a
    // restored pager selects its saved page before the listener is added.
    private var currentTab: Int = 0
    // Stays false unless the starting intent carries the "showInactiveAlert" extra; when true,
    // onCreate opens the inactive-user dialog.
    private var showInactiveAlert: Boolean = false

    // Filled from page 3 and restored from saved state in onCreate; updateProfile sends them as
    // "ciudad" and "pais".
    private var city = ""
    private var country = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra("showInactiveAlert")) {
            showInactiveAlert = intent.getBooleanExtra("showInactiveAlert", false)
        }
        setContentView(R.layout.activity_provider_profile)
        // On a fresh start there is no bundle, so both fall back to empty strings.
        city = savedInstanceState?.getString("city") ?: ""
        country = savedInstanceState?.getString("country") ?: ""
        val sessionManager = SessionManager.session(this)
        // initViews runs from this callback, so the pager has no adapter and Continue does nothing
        // until getProfile calls onComplete.
        sessionManager.getProfile(object : SessionManager.CompleteListener {
            override fun onComplete() {
                initViews()
            }
        })
        // Shown straight away and not tied to the profile load, so it can appear before the pages
        // do.
        if (showInactiveAlert) showInactiveDialog()
    }

    // A recreated screen keeps the city and country taken on the location page, since
    // updateProfile sends them from a later page.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("city", city)
        outState.putString("country", country)
    }

    fun showInactiveDialog() {
        val dialog = AlertDialog.Builder(this)
                .setMessage(R.string.user_inactive)
                .setCancelable(true)
                .create()
        dialog.show()
    }

    // Steps back one page instead of leaving, for example from page 3 to page 2. Only on page 0
    // does it close the screen, with a slide-out animation.
    override fun onBackPressed() {
        if (currentTab > 0) {
            viewPager.setCurrentItem(currentTab - 1, true)
        } else {
            finish()
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
        }
    }

    private fun initViews() {
        // Only the current page is resumed, and pages far from the current one are destroyed with
        // their state saved. That is why mPageReferenceMap gains and loses entries as the user
        // swipes.
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                // Positions 0 to 4 map to fragments 1 to 5. getCount is 5, so the adapter never
                // asks for the else branch.
                val fragment = when (position) {
                    0 -> ProviderProfile1Fragment()
                    1 -> ProviderProfile2Fragment()
                    2 -> ProviderProfile3Fragment()
                    3 -> ProviderProfile4Fragment()
                    4 -> ProviderProfile5Fragment()
                    else -> throw Exception("no more fragments")
                }
                mPageReferenceMap[position] = fragment
                return fragment
            }

            // This also records fragments the adapter restores from saved state, which never go
            // through getItem.
            override fun instantiateItem(container: ViewGroup, position: Int): Any = super.instantiateItem(container, position).also { mPageReferenceMap[position] = it as Fragment }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                super.destroyItem(container, position, obj)
                mPageReferenceMap.remove(position)
            }

            override fun getCount(): Int {
                return 5
            }
        }
        // The page the pager selects when it is restored.
        currentTab = viewPager.currentItem

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                currentTab = position
                changeIndicator(currentTab)
            }
        })

        btnContinue.setOnClickListener {

            // If the current page's fragment is not in the map, the click is ignored.
            val fragment = mPageReferenceMap[currentTab] ?: return@setOnClickListener

            when (fragment) {

                is ProviderProfile1Fragment -> {
                    // An empty selection shows a toast and stays put. Otherwise the move to the
                    // next page waits for the sendDevices response.
                    val devices = fragment.getDevices()
                    if (devices.isNotEmpty()) {
                        sendDevices(devices)
                    } else toast(R.string.select_a_device)
                }

                is ProviderProfile2Fragment -> {
                    // Advances whatever saveUser does, because no result is checked.
                    fragment.saveUser()
                    viewPager.setCurrentItem(currentTab + 1, true)
                }

                is ProviderProfile3Fragment -> {
                    fragment.saveUser()
                    // Kept on the activity, and in its saved state, because updateProfile sends
                    // them. They stay empty if Continue on page 3 was never pressed.
                    city = fragment.city
                    country = fragment.country
                    viewPager.setCurrentItem(currentTab + 1, true)
                }

                is ProviderProfile4Fragment -> {
                    // Stays on this page when validateDocs returns false.
                    if (fragment.validateDocs())
                        viewPager.setCurrentItem(currentTab + 1, true)
                }

                is ProviderProfile5Fragment -> {
                    // The profile is sent only when validateImages returns true; moving on happens
                    // in the response handler.
                    if (fragment.validateImages())
                        updateProfile()
                }

                else -> {
                    throw RuntimeException("No fragments found")
                }
            }
        }

        // The toolbar back icon behaves exactly like the system back button.
        ivBack.setOnClickListener { onBackPressed() }
    }

    // Highlights the step indicator for the given page and clears the following one
    private fun changeIndicator(index: Int) {
        when (index) {
            // Page 0 clears tabs 2 to 4, and each later page highlights its own tab and clears the
            // next. For example, going back from page 4 to page 3 highlights tab4 and clears tab5.
            // tab1 is never changed here.
            0 -> unSelectedTabs(tab2,
                    tab3,
                    tab4)
            1 -> {
                selectTabs(tab2)
                unSelectedTabs(tab3)
            }
            2 -> {
                selectTabs(tab3)
                unSelectedTabs(tab4)
            }
            3 -> {
                selectTabs(tab4)
                unSelectedTabs(tab5)
            }
            4 -> {
                selectTabs(tab5)
            }
        }
    }

    private fun unSelectedTabs(vararg views: View) {
        views.forEach {
            it.setBackgroundResource(R.drawable.tab_unselected)
        }
    }

    private fun selectTabs(vararg views: View) {
        views.forEach {
            it.setBackgroundResource(R.drawable.tab_selected)
        }
    }

    // Both dialog buttons dismiss it, open DashboardActivityP and finish this activity, so back
    // will not return to the wizard.
    private fun showProfileCreated() {
        val view = layoutInflater.inflate(R.layout.dialog_profile_created, null)
        val dialog = AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(true)
                .create()
        dialog.show()
        // Done after show(), when the window exists, so only the inflated layout's own background
        // is visible.
        dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)

        dialog.ivCloseDialog.setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, DashboardActivityP::class.java))
            finish()
        }

        dialog.btnAccept.setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, DashboardActivityP::class.java))
            finish()
        }
    }

    private fun sendDevices(selectedDevices: java.util.ArrayList<Device>) {
        // Device ids are sent joined as "lstDis".
        val params = linkedMapOf("lstDis" to "")
        // Comma-separated list of the selected device ids
        var deviceIds: String = ""
        selectedDevices.forEach {
            deviceIds = deviceIds.plus("${it.id},")
        }
        // Drops the trailing comma. For example, ids 3, 7 and 12 build "3,7,12," and become
        // "3,7,12".
        deviceIds = deviceIds.trimEnd(',')
        params["lstDis"] = deviceIds
        val request = ApiClient.GsonRequest(
                apiAddDevices,
                JsonObject::class.java,
                Request.Method.POST,
                params,
                true,
                object : Response.Listener<JsonObject> {
                    // Stores the response on the session user and advances from step 1. On an
                    // error, a toast shows the message and the page stays the same.
                    override fun onResponse(response: JsonObject?) {
                        SessionManager.session(this@ProviderProfileActivity)
                            .setUserWithDevices(response)
                        viewPager.setCurrentItem(currentTab + 1, true)
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        this@ProviderProfileActivity.toast(error.message)
                    }
                }, true
        )
        ApiClient.getInstance(this).addToRequestQueue(request)
    }

    // Text fields come from the session user that pages 2 to 4 saved into, and city and country
    // come from the activity. A null latLng is sent as an empty string. Each file part is added
    // only when its path is non-null, so missing uploads are left out instead of sent empty.
    private fun updateProfile() {
        val mParams = linkedMapOf<String, String>()
        val mFiles = linkedMapOf<String, String>()

        val sessionManager = SessionManager.session(this)
        val user = sessionManager.getUser()

        mParams["descr"] = user.description
        mParams["tel"] = user.phone
        mParams["whats"] = user.whats
        mParams["web"] = user.web
        mParams["fb"] = user.facebook
        mParams["ig"] = user.instagram
        mParams["lat_lng"] = user.latLng ?: ""
        mParams["dir"] = user.address
        mParams["tel_codigo"] = user.phoneCode
        mParams["ciudad"] = city
        mParams["pais"] = country

        user.uploadIdPath?.let {
            mFiles["iden"] = it
        }

        user.uploadDocumentPath?.let {
            mFiles["doc2"] = it
        }

        user.uploadImage?.let {
            mFiles["img_prin"] = it
        }

        user.uploadCover?.let {
            mFiles["img_por"] = it
        }

        val request = ApiClient.MultipartRequest(
                apiEditUserPro,
                User::class.java,
                Request.Method.POST,
                mParams,
                true,
                mFiles,
                object : Response.Listener<User> {
                    // The returned user replaces the stored one before the success dialog opens.
                    // On failure, a toast shows the error and the user stays on step 5.
                    override fun onResponse(response: User?) {
                        val sessionManager = SessionManager.session(this@ProviderProfileActivity)
                        sessionManager.setUser(response)
                        showProfileCreated()
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        this@ProviderProfileActivity.toast(error.message)
                    }
                },
                true
        )

        ApiClient.getInstance(this).addToRequestQueue(request)
    }
}
