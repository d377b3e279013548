/*
 * Loads a provider's service requests from the server and shows them as cards in a list, with
 * pull-to-refresh and two filter buttons, distance and budget. onViewCreated wires the listeners,
 * dims both buttons and starts the first unfiltered load. getMyRequest posts to
 * apiGetProviderRequests, replaces the contents of mRequest with the parsed reply and notifies the
 * adapter. The adapter reads mRequest directly, so every change to that list has to be followed by
 * a notify call. Each row shows the request's fields, its device, an optional distance, and call
 * and WhatsApp buttons.
 */
package com.welderix.appifix.fragments.provider

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.google.gson.JsonArray
import com.welderix.appifix.R
import com.welderix.appifix.activities.provider.OpportunityDetailsActivity
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiGetProviderRequests
import com.welderix.appifix.helpers.call
import com.welderix.appifix.helpers.distanceTo
import com.welderix.appifix.helpers.findDevice
import com.welderix.appifix.helpers.formatToDate
import com.welderix.appifix.helpers.getLatLngObj
import com.welderix.appifix.helpers.getTo
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.helpers.whatsapp
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.models.Request

class ActiveOpportunitiesFragment : Fragment() {

    // null: no filter, true: by distance, false: by budget
    private var filterDistance: Boolean? = null

    /**
     * An inner class, so its rows read mRequest and resolve strings through this fragment.
     */
    private val mAdapter: OpportunityAdapter = OpportunityAdapter()

    /**
     * The shared backing list for the adapter; getMyRequest and the refresh listener modify it.
     */
    val mRequest: ArrayList<Request> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_opportunities_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initViews reaches views through requireView, so it can only run once the view exists, as
        // it does here.
        initViews()

        // Both buttons start dimmed, which matches the null filterDistance of the first load.
        requireView().findViewById<LinearLayout>(R.id.ivDistance).unSelect()
        requireView().findViewById<LinearLayout>(R.id.ivBudget).unSelect()

        getMyRequest()
    }

    private fun initViews() {
        // A tap highlights this button, dims the other, sets the filter and reloads. The old rows
        // stay on screen until the reply replaces them.
        requireView().findViewById<LinearLayout>(R.id.ivDistance).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.ivDistance).select()
            requireView().findViewById<LinearLayout>(R.id.ivBudget).unSelect()
            filterDistance = true
            getMyRequest()
        }

        requireView().findViewById<LinearLayout>(R.id.ivBudget).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.ivDistance).unSelect()
            requireView().findViewById<LinearLayout>(R.id.ivBudget).select()
            filterDistance = false
            getMyRequest()
        }

        // Clearing before the fetch empties the list at once, and getItemCount then shows the
        // empty label while the reload runs.
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlRequests).setOnRefreshListener {
            mRequest.clear()
            mAdapter.notifyDataSetChanged()
            getMyRequest()
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@ActiveOpportunitiesFragment.context!!)
            adapter = mAdapter
        }
    }

    /**
     * #00FFFFFF has zero alpha, so SRC_ATOP leaves the background unchanged and the button looks
     * active. API 29 and above use BlendModeColorFilter; older versions use the PorterDuff
     * overload.
     */
    private fun LinearLayout.select() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            background.colorFilter = BlendModeColorFilter(Color.parseColor("#00FFFFFF"), BlendMode.SRC_ATOP)
        } else {
            background.setColorFilter(Color.parseColor("#00FFFFFF"), PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * #80FFFFFF is white at about half alpha laid over the background, which washes the button out
     * so it reads as inactive.
     */
    private fun LinearLayout.unSelect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            background.colorFilter = BlendModeColorFilter(Color.parseColor("#80FFFFFF"), BlendMode.SRC_ATOP)
        } else {
            background.setColorFilter(Color.parseColor("#80FFFFFF"), PorterDuff.Mode.SRC_ATOP)
        }
    }

    inner class OpportunityAdapter : RecyclerView.Adapter<OpportunityAdapter.OpportunityViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OpportunityViewHolder {
            return OpportunityViewHolder(parent.inflate(R.layout.item_list_opportunity_acquired))
        }

        /**
         * Besides returning the size, this toggles the tvEmpty label, so the label follows the
         * list whenever RecyclerView asks for the count.
         */
        override fun getItemCount(): Int {
            requireView().findViewById<TextView>(R.id.tvEmpty).visibility = if (mRequest.isEmpty()) View.VISIBLE else View.GONE

            return mRequest.size
        }

        override fun onBindViewHolder(holder: OpportunityViewHolder, position: Int) {
            holder.bindOpportunity(mRequest[position])

            holder.itemView.setOnClickListener {
                // Opens the details screen for the request at the row's bound position.
                startActivity(OpportunityDetailsActivity.newIntent(context!!, mRequest[position]))
            }
        }

        inner class OpportunityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bindOpportunity(request: Request) {
                itemView.run {
                    findViewById<TextView>(R.id.tvItemName).text = request.name
                    findViewById<TextView>(R.id.tvItemDescription).text = request.description
                    findViewById<TextView>(R.id.tvItemStreet).text = request.address
                    findViewById<TextView>(R.id.tvItemPhone).text = request.phone
                    findViewById<TextView>(R.id.tvItemEmail).text = request.email
                    findViewById<TextView>(R.id.tvItemBudget).text = request.budget
                    // The stored date, in "yyyy-MM-dd HH:mm:ss" form, is reformatted to
                    // day-month-two-digit-year, a literal dash, and hours and minutes followed by
                    // "Hrs".
                    findViewById<TextView>(R.id.tvDate).text = getString(
                        R.string.record_,
                        request.date.formatToDate("yyyy-MM-dd HH:mm:ss", "dd-MM-yy '-' HH:mm 'Hrs'")
                    )
                    // The hired banner appears only when isHired returns true and is hidden
                    // otherwise, so recycled rows do not keep a previous row's state.
                    findViewById<LinearLayout>(R.id.llItemHired).visibility = if (request.isHired()) View.VISIBLE else View.GONE

                    // This throws if deviceId is null or not numeric. When findDevice returns
                    // null, the device title and icon are cleared.
                    context.findDevice(request.deviceId!!.toInt())?.let { device ->
                        findViewById<TextView>(R.id.tvItemDevice).setText(device.titleResource)
                        findViewById<ImageView>(R.id.ivItemIconDevice).setImageResource(device.imageResource!!)
                    } ?: run {
                        findViewById<TextView>(R.id.tvItemDevice).text = ""
                        findViewById<ImageView>(R.id.ivItemIconDevice).setImageDrawable(null)
                    }

                    // A distance is shown only when both the request and the session user have
                    // coordinates. Otherwise the distance text is cleared.
                    findViewById<TextView>(R.id.tvItemDistance).text = ""
                    request.latLng.getLatLngObj()?.let {
                        SessionManager.session(context).user.getLatLngObj()?.let { currentUserLatLng ->
                            val distance = it.distanceTo(currentUserLatLng)
                            // The distance value is inserted as plain text into the km_distance
                            // string resource.
                            findViewById<TextView>(R.id.tvItemDistance).text = getString(R.string.km_distance, distance.toString())
                        }
                    }

                    // Both buttons do nothing when the request has no phone. Otherwise they pass
                    // the phone code and number to the helper.
                    findViewById<AppCompatButton>(R.id.btnWhatsapp).setOnClickListener {
                        request.phone?.let {
                            context.whatsapp(request.phoneCode, request.phone)
                        }
                    }

                    findViewById<AppCompatButton>(R.id.btnCall).setOnClickListener {
                        request.phone?.let {
                            context.call(request.phoneCode, request.phone)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the POST parameters. A null filter sends an empty map, true sends dis=1 and false
     * sends pre=1, so at most one key is ever set.
     */
    fun getMyRequest() {
        val map: MutableMap<String, String> = mutableMapOf()
        filterDistance?.let {
            if (it) {
                map["dis"] = "1"
            } else {
                map["pre"] = "1"
            }
        }

        // The argument after the error listener is true only when the swipe spinner is not already
        // showing.
        ApiClient.getInstance(context!!).addToRequestQueue(
            ApiClient.GsonRequest(
                apiGetProviderRequests, JsonArray::class.java,
                com.android.volley.Request.Method.POST, map, true,
                Response.Listener { response ->
                    // A reply that comes after the view is gone is dropped; a new view loads again.
                    view ?: return@Listener
                    // The list is replaced rather than appended to, so repeated loads or filter
                    // changes never duplicate rows.
                    mRequest.clear()

                    mRequest.addAll(response.getTo(Request::class.java))
                    mAdapter.notifyDataSetChanged()

                    // The spinner is stopped on success here and on failure below, so a
                    // pull-to-refresh never stays spinning.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srlRequests).isRefreshing = false
                }, Response.ErrorListener { error ->
                    view ?: return@ErrorListener
                    // The error message goes to the toast helper unchanged.
                    toast(error.message)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srlRequests).isRefreshing = false
                },
                !requireView().findViewById<SwipeRefreshLayout>(R.id.srlRequests).isRefreshing,
                true
            )
        )
    }
}
