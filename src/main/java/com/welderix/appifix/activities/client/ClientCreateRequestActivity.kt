/*
 * Runs a four-page wizard that collects a device, then budget, schedule, urgency and description,
 * then an address, then images, and posts them all as one multipart request. When a Request comes
 * in the intent, the same pages get it and the post goes to the edit endpoint instead of the add
 * endpoint. The continue button asks the page on screen for its input, stores it in the activity's
 * lateinit fields and moves the pager forward, and the last page calls addRequest. onPageSelected
 * keeps currentTab and the step indicator in step with the pager, and back moves one page back
 * before it leaves the screen. On success a notification is scheduled and a dialog closes the
 * screen.
 */
package com.welderix.appifix.activities.client

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonArray
import com.welderix.appifix.R
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiEditRequest
import com.welderix.appifix.api.apiUserAddRequest
import com.welderix.appifix.fragments.client.ClientRequest1Fragment
import com.welderix.appifix.fragments.client.ClientRequest2Fragment
import com.welderix.appifix.fragments.client.ClientRequest3Fragment
import com.welderix.appifix.fragments.client.ClientRequest4Fragment
import com.welderix.appifix.helpers.getTo
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.models.Device
import com.welderix.appifix.models.Request
import com.welderix.appifix.notifications.NotificationPublisher
import com.welderix.appifix.views.NonSwipeableViewPager
import com.yanzhenjie.album.AlbumFile
import kotlinx.android.synthetic.main.activity_client_create_request.*
import java.io.Serializable

class ClientCreateRequestActivity : AppCompatActivity() {
    /**
     * Index of the page on screen, set only in onPageSelected; the continue and back handlers both
     * step from it.
     */
    private var currentTab = 0

    /**
     * Holds only the pages the adapter currently has alive. getItem and instantiateItem add them
     * and destroyItem removes them, so a lookup can return null and the continue tap then does
     * nothing.
     */
    private var mPageReferenceMap = HashMap<Int, Fragment>()
    /**
     * Each lateinit value is set only when continue passes its step, and kept across recreation.
     * addRequest reads them all, and it is reached only from step four, after steps one to three
     * have moved the pager forward.
     */
    private lateinit var selectedDevice : Device
    private lateinit var selectedBudget : String
    private lateinit var selectedSchedule : String
    private lateinit var selectedUrgency : String
    private lateinit var requestDescription : String
    private lateinit var selectedAddress : String
    private lateinit var selectedLatLngString : String
    private lateinit var selectedCity : String
    private lateinit var selectedCountry : String
    /**
     * Images chosen on the fourth page, copied in just before addRequest reads them.
     */
    private var images = ArrayList<AlbumFile>()
    /**
     * The request being edited, or null when creating; it decides both the pages' arguments and
     * which endpoint addRequest uses.
     */
    private var request : Request? = null

    companion object {
        /**
         * Key under which newIntent puts a Serializable Request; onCreate reads it back with
         * getSerializableExtra.
         */
        const val EXTRA_EDIT_REQUEST = "extra.edit.request.activity"

        /**
         * Builds the intent that opens the wizard in edit mode for the given request.
         */
        fun newIntent(context: Context, request: Request) : Intent{
            return Intent(context, ClientCreateRequestActivity::class.java)
                    .putExtra(EXTRA_EDIT_REQUEST, request)
        }
    }

    /**
     * Order matters: request and the restored steps are set before initViews builds the adapter,
     * since getItem reads request through putRequestIfExists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_client_create_request)

        // With no extra the cast is skipped and request stays null, so the screen creates a new
        // request.
        intent.getSerializableExtra(EXTRA_EDIT_REQUEST)?.let {
            request = it as Request
        }
        // A recreated screen gets back the steps already passed, which onSaveInstanceState kept.
        savedInstanceState?.getSerializable("device")?.let { selectedDevice = it as Device }
        // The array order must match onSaveInstanceState: budget, schedule, urgency, description
        // for step2 and address, lat_lng, city, country for step3.
        savedInstanceState?.getStringArray("step2")?.let { selectedBudget = it[0]; selectedSchedule = it[1]; selectedUrgency = it[2]; requestDescription = it[3] }
        savedInstanceState?.getStringArray("step3")?.let { selectedAddress = it[0]; selectedLatLngString = it[1]; selectedCity = it[2]; selectedCountry = it[3] }

        initViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Each group is checked by the field its step assigns last, description for step two and
        // country for step three, so a saved array never holds an unset value.
        if (::selectedDevice.isInitialized) outState.putSerializable("device", selectedDevice)
        if (::requestDescription.isInitialized) outState.putStringArray("step2", arrayOf(selectedBudget, selectedSchedule, selectedUrgency, requestDescription))
        if (::selectedCountry.isInitialized) outState.putStringArray("step3", arrayOf(selectedAddress, selectedLatLngString, selectedCity, selectedCountry))
    }

    override fun onBackPressed() {
        // Moving the pager back also updates currentTab and the indicator through onPageSelected;
        // only on the first page does the activity itself handle back.
        if (currentTab > 0)
            viewPager.setCurrentItem(currentTab - 1, true)
        else
            super.onBackPressed()
    }

    private fun initViews(){
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
        // state, and the others stay at started.
        viewPager.adapter = object: FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                // Every page gets the same edit Request under "request" in its arguments when
                // there is one.
                val fragment = when( position) {
                    0 -> {
                        putRequestIfExists(ClientRequest1Fragment())
                    }
                    1 -> {
                        putRequestIfExists(ClientRequest2Fragment())
                    }
                    2 -> {
                        putRequestIfExists(ClientRequest3Fragment())
                    }
                    3 -> {
                        putRequestIfExists(ClientRequest4Fragment())
                    }
                    else -> throw Exception("no more fragments")
                }
                mPageReferenceMap[position] = fragment
                return fragment
            }

            // A page restored after recreation skips getItem, so it is recorded here as well.
            override fun instantiateItem(container: ViewGroup, position: Int): Any = super.instantiateItem(container, position).also { mPageReferenceMap[position] = it as Fragment }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                super.destroyItem(container, position, obj)
                mPageReferenceMap.remove( position)
            }

            override fun getCount(): Int {
                return 4
            }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Fires for moves made by both continue and back, so this is the one place currentTab
            // changes.
            override fun onPageSelected(position: Int) {
                currentTab = position
                changeIndicator(currentTab)
            }

        })

        btnContinue.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The page is found by currentTab and handled by its type; each branch moves
                // forward only when its step gives valid input, otherwise it shows a toast or does
                // nothing.
                mPageReferenceMap[currentTab]?.let {
                    when (it) {
                        is ClientRequest1Fragment -> {
                            it.getSelectedDevice?.let { device ->
                                selectedDevice = device
                                viewPager.setCurrentItem(currentTab + 1, true)
                            } ?: toast(R.string.select_a_device)
                        }
                        is ClientRequest2Fragment -> {
                            if (it.validateForm()) {
                                // These are read with !! only after validateForm returned true.
                                selectedBudget = it.selectedBudget!!
                                selectedSchedule = it.selectedSchedule!!
                                selectedUrgency = it.selectedUrgency!!
                                // The description is read from the fragment's view by id, not from
                                // a fragment property.
                                requestDescription = it.view!!.findViewById<TextInputEditText>(R.id.editTextDescription).text.toString()

                                viewPager.setCurrentItem(currentTab + 1, true)
                            }
                        }
                        is ClientRequest3Fragment -> {
                            it.getValidPairAddress()?.let { pair ->
                                selectedAddress = pair.second
                                selectedLatLngString = pair.first
                                selectedCity = it.city
                                selectedCountry = it.country
                                viewPager.setCurrentItem(currentTab + 1, true)
                            } ?: toast(R.string.select_an_addreess)
                        }
                        is ClientRequest4Fragment -> {
                            // Cleared first, so a repeated tap on the last page, for example after
                            // a failed post, sends the current images once instead of adding them
                            // again.
                            images.clear()
                            images.addAll(it.getImages())
                            addRequest()
                        }
                    }
                }
            }

        })

        ivBack.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }

        })
    }

    /**
     * Marks the steps up to tab as selected and the later ones as unselected; for tab 2, tab3 is
     * selected and tab4 unselected, while tab2 keeps the background set on the earlier move. For
     * tab 0 only tab2 to tab4 are reset, and tab1's background is never changed here.
     */
    private fun changeIndicator(tab : Int){
        when(tab){
            0 ->{
                unSelectedTabs(tab2, tab3, tab4)
            }
            1 ->{
                selectTabs(tab2)
                unSelectedTabs(tab3, tab4)
            }
            2 ->{
                selectTabs(tab3)
                unSelectedTabs(tab4)
            }
            3 ->{
                selectTabs(tab4)
            }
        }
    }

    private fun unSelectedTabs(vararg views : View){
        for (view in views){
            view.setBackgroundResource(R.drawable.tab_unselected)
        }
    }

    private fun selectTabs(vararg views : View){
        for (view in views){
            view.setBackgroundResource(R.drawable.tab_selected)
        }
    }

    /**
     * Shows the success dialog; its accept button and close icon both dismiss it and finish the
     * activity, while cancelling it by back or an outside tap only dismisses it.
     */
    private fun showRequestCreated(){
        val dialogView = layoutInflater.inflate(R.layout.dialog_request_created, null)
        val  alertDialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true).create()


        alertDialog.apply {
            show()
            // The window background is made transparent after show(), so only the inflated
            // layout's own background is seen.
            window?.decorView?.setBackgroundResource(android.R.color.transparent)
        }

        with(alertDialog) {
            findViewById<AppCompatButton>(R.id.btnAcceptDialog)!!.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    dismiss()
                    finish()
                }
            })

            findViewById<ImageView>(R.id.ivCloseDialog)!!.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    dismiss()
                    finish()
                }
            })
        }
    }

    private fun scheduleNotification(request: Request){
        // A null id falls back to 0 as the notification id.
        val id = request.id?.toInt() ?: 0
        val message = "${request.device} - ${request.date}"
        val title = resources.getString(R.string.no_providers_interested)
        // 18 * 10000L evaluates to 180000, which is passed to the publisher as the delay.
        val delay = 18 * 10000L
        NotificationPublisher.getInstance().scheduleNotification(this, delay, id, message, title)
    }

    /**
     * In edit mode the request is set on a new Bundle as the fragment's arguments; in create mode
     * the fragment is returned unchanged.
     */
    private fun putRequestIfExists(fragment: Fragment) : Fragment{
        return if (request != null){
            val bundle = Bundle()
            bundle.putSerializable("request", request)
            fragment.arguments = bundle
            fragment
        }else
            fragment
    }

    private fun addRequest(){
        // Text fields and image paths are kept in separate maps; the keys are the form field names
        // the server receives.
        val fields = mutableMapOf<String, String>()
        val files = linkedMapOf<String, String>()

        with(fields) {
            put("idDis", selectedDevice.id.toString())
            put("pres", selectedBudget)
            // Only the uppercase Ñ is replaced by N, and all other characters pass through
            // unchanged.
            put("horario", selectedSchedule.replace("Ñ", "N"))
            put("urgencia", selectedUrgency)
            put("descr", requestDescription)
            put("dir", selectedAddress)
            put("lat_lng", selectedLatLngString)
            put("ciudad", selectedCity)
            put("pais", selectedCountry)

        }
        // Image files are sent as img1, img2, ...
        images.forEachIndexed { index, albumFile ->
            files["img${index + 1}"] = albumFile.path
        }

        // Create mode posts to apiUserAddRequest; edit mode switches to apiEditRequest and adds
        // idSol with the edited request's id.
        var url = apiUserAddRequest

        if (request != null){
            url = apiEditRequest
            fields["idSol"] = request!!.id.toString()
        }

        // The response is read as a JsonArray; on success the first element converted to Request,
        // if there is one, gets a notification, and the dialog is shown even when the array is
        // empty. On error a toast shows the message and the screen stays open, so continue can be
        // tapped again.
        ApiClient.getInstance(this).addToRequestQueue(
                ApiClient.MultipartRequest(
                        url, JsonArray::class.java, com.android.volley.Request.Method.POST, fields, true, files,
                        Response.Listener<JsonArray> {
                            it.getTo(Request::class.java).firstOrNull()?.let(::scheduleNotification)
                            showRequestCreated()
                        },
                        Response.ErrorListener {
                            toast(it.message)
                        },
                        true, true
                )
        )
    }
}
