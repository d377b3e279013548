/*
 * Shows a provider the open requests fetched from the server, lets them sort the list by distance
 * or budget, pull to refresh, expand descriptions, open photos and acquire a request through a
 * dialog that compares its cost with the user's credits. The fragment's availableRequest list is
 * shared with the inner adapter: getAvailableRequests refills it and calls notifyDataSetChanged,
 * and the adapter binds straight from it. Ids of seen requests are kept in readOpportunities,
 * loaded from shared preferences when the view is created and written back on detach and on
 * refresh, and rows whose id is not in it are tinted. After a successful acquire, the list is
 * fetched again and the callback host is told to update its acquired list and credits.
 */
package com.welderix.appifix.fragments.provider

import android.content.Context
import android.content.Intent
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

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.google.gson.JsonArray
import com.welderix.appifix.R
import com.welderix.appifix.activities.ZoomActivity
import com.welderix.appifix.activities.provider.NecessaryCreditsActivity
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiAcquireRequest
import com.welderix.appifix.api.apiGetAvailableRequests
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.distanceTo
import com.welderix.appifix.helpers.findDevice
import com.welderix.appifix.helpers.formatToDate
import com.welderix.appifix.helpers.getLatLngObj
import com.welderix.appifix.helpers.getTo
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.helpers.underLine
import com.welderix.appifix.models.Request

class AvailableOpportunitiesFragment : Fragment() {

    /**
     * Hooks the host implements; showAcquired calls both, acquired list first, after each
     * successful acquire.
     */
    interface OpportunityAcquired {
        fun updateAcquiredOpportunities()
        fun updateCredits()
    }

    /**
     * Null means no sort was chosen: no sort parameter is sent and the reply is sorted here,
     * newest first. True sends "dis", false sends "pre", and in both cases the server's order is
     * kept.
     */
    private var filterDistance: Boolean? = null
    /**
     * Backing list for the adapter, replaced as a whole on each reply; saveReadRequests also takes
     * the ids to mark as read from it.
     */
    private val availableRequest = ArrayList<Request>()

    private val mAdapter: OpportunityAdapter = OpportunityAdapter()
    /**
     * Never set in this class; while it is null, showAcquired skips both notifications and only
     * shows the success dialog.
     */
    var callback: OpportunityAcquired? = null
    /**
     * Ids of requests already seen; getReadRequests appends the stored set each time a view is
     * created, so entries can repeat here, but saving turns the list back into a set.
     */
    var readOpportunities = arrayListOf<String>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_opportunities_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read ids are loaded before the first fetch so the first binding can tell new rows from
        // seen ones; both filters start dimmed because filterDistance starts as null.
        getReadRequests()
        initViews()
        unSelect(requireView().findViewById(R.id.ivDistance))
        unSelect(requireView().findViewById(R.id.ivBudget))
        getAvailableRequests()
    }

    override fun onDetach() {
        super.onDetach()
        // Marks every request still listed as read, so those rows are no longer highlighted the
        // next time the list is shown.
        saveReadRequests()
    }

    /**
     * On the first run the key is absent, so the current list, usually empty, is written as the
     * stored set; otherwise the stored ids are appended. Without a context every step is skipped
     * by the null-safe calls.
     */
    fun getReadRequests(){
        val sharedPreferences = context?.getSharedPreferences(
            "preferences",
            Context.MODE_PRIVATE
        )
        val editor = sharedPreferences?.edit()
        if (sharedPreferences?.getStringSet(
                "readOpportunities",
                null
            ) == null
        ) {
            val set = mutableSetOf<String>()
            set.addAll(readOpportunities)
            editor?.putStringSet(
                "readOpportunities",
                set
            )
            editor?.apply()
        } else {
            val set = sharedPreferences?.getStringSet(
                "readOpportunities",
                null
            )
            // A null set adds nothing.
            readOpportunities.addAll(set?: mutableSetOf())
        }
    }

    fun saveReadRequests(){
        // Every listed request's id is added once, with no duplicate added from the list itself.
        availableRequest.forEach {
            if(!readOpportunities.contains(it.id)){
                readOpportunities.add(it.id?:"")
            }
        }
        val sharedPreferences = context?.getSharedPreferences(
            "preferences",
            Context.MODE_PRIVATE
        )
        val editor = sharedPreferences?.edit()
        // A new set is written each time instead of changing the set that getStringSet returned.
        val set = mutableSetOf<String>()
        set.addAll(readOpportunities)
        editor?.putStringSet(
            "readOpportunities",
            set
        )
        editor?.apply()
    }

    private fun initViews() {
        // Each filter tap lights the tapped button, dims the other, sets the sort flag and fetches
        // again; there is no way back to the null, date-sorted state except a new view.
        requireView().findViewById<LinearLayout>(R.id.ivDistance).setOnClickListener {
            select(requireView().findViewById<LinearLayout>(R.id.ivDistance))
            unSelect(requireView().findViewById<LinearLayout>(R.id.ivBudget))
            filterDistance = true
            getAvailableRequests()
        }
        requireView().findViewById<LinearLayout>(R.id.ivBudget).setOnClickListener {
            select(requireView().findViewById<LinearLayout>(R.id.ivBudget))
            unSelect(requireView().findViewById<LinearLayout>(R.id.ivDistance))
            filterDistance = false
            getAvailableRequests()
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlRequests)
            .setOnRefreshListener {
                // The list is cleared before the save, so this save only adds the ids already
                // present in readOpportunities.
                availableRequest.clear()
                mAdapter.notifyDataSetChanged()
                saveReadRequests()
                getAvailableRequests()
            }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    /**
     * Alpha 00 in the filter colour makes the overlay fully transparent, leaving the background as
     * drawn. BlendModeColorFilter needs API 29 (Q), so older devices take the PorterDuff branch.
     */
    private fun select(linearLayout: LinearLayout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            linearLayout.background.colorFilter = BlendModeColorFilter(Color.parseColor("#00FFFFFF"), BlendMode.SRC_ATOP)
        } else {
            linearLayout.background.setColorFilter(
                Color.parseColor(
                    "#00FFFFFF"
                ), PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    /**
     * Same as select but with alpha 80, so half-opaque white is drawn over the background, marking
     * the button as unselected.
     */
    private fun unSelect(linearLayout: LinearLayout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            linearLayout.background.colorFilter = BlendModeColorFilter(Color.parseColor("#80FFFFFF"), BlendMode.SRC_ATOP)
        } else {
            linearLayout.background.setColorFilter(
                Color.parseColor(
                    "#80FFFFFF"
                ), PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    /**
     * Shown from a row's acquire button. The lookups run after show(), once the dialog's content
     * view is in place, and each !! throws if that id is missing from the inflated layout.
     */
    internal fun showAcquireDialog(request: Request) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_acquire_opportunity, null)
        val alert = AlertDialog.Builder(requireContext()).setView(dialogView)
            .setCancelable(true).create()
        alert.show()
        // Clears the window's own background so only the inflated layout's background is drawn.
        alert.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        alert.findViewById<TextView>(R.id.tvNameDialog)!!.text = request.name
        alert.findViewById<TextView>(R.id.tvNecessaryCredits)!!.text = request.cost.toString()
        alert.findViewById<TextView>(R.id.tvAvailableCredits)!!.text =
            SessionManager.session(alert.context).user.credit.toString()
        // The acquire button is only enabled when the user has enough credits
        if (SessionManager.session(alert.context).user.credit!! >= request.cost!!){
            alert.findViewById<AppCompatButton>(R.id.btnAcquire)!!.isEnabled = true
            alert.findViewById<AppCompatButton>(R.id.btnAcquire)!!.setBackgroundTintList(
                ContextCompat.getColorStateList(
                    alert.context,
                    R.color.pink_button
                )
            )
        }else{
            // Example: 3 credits against a cost of 5 gives 3 >= 5 false, so the button is disabled
            // and given the disabled tint; a null credit or cost throws in the check above.
            alert.findViewById<AppCompatButton>(R.id.btnAcquire)!!.isEnabled = false
            alert.findViewById<AppCompatButton>(R.id.btnAcquire)!!.setBackgroundTintList(
                ContextCompat.getColorStateList(
                    alert.context,
                    R.color.pink_button_disable
                )
            )
        }
        alert.findViewById<AppCompatButton>(R.id.btnAcquire)!!
            .setOnClickListener {
                // The dialog is passed along so it can be dismissed on success; on error it stays
                // open and only a toast appears.
                acquireRequest(alert, request.id.toString())
            }
        alert.findViewById<TextView>(R.id.btnBuyCredits)!!.setOnClickListener {
            // Opens the credit screen for this request and leaves the dialog open behind it.
            startActivity(
                NecessaryCreditsActivity.newIntent(
                    alert.context,
                    request
                )
            )
        }
        alert.findViewById<ImageView>(R.id.ivCloseDialog)!!.setOnClickListener {
            alert.dismiss()
        }
    }

    /**
     * Notifies the host before showing the success dialog; the dialog's accept button does nothing
     * more than close it.
     */
    private fun showAcquired() {
        callback?.updateAcquiredOpportunities()
        callback?.updateCredits()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.succes)
            .setMessage(R.string.request_acquired)
            .setPositiveButton(R.string.accept) { _, _ -> }
            .create().show()
    }

    private fun getAvailableRequests() {
        // At most one sort key is added; with filterDistance null the map stays empty.
        val params: MutableMap<String, String> = LinkedHashMap()
        // "dis" sorts by distance, "pre" by budget
        if (filterDistance != null) {
            if (filterDistance == true) {
                params["dis"] = "1"
            } else {
                params["pre"] = "1"
            }
        }
        ApiClient.getInstance(requireContext()).addToRequestQueue(ApiClient.GsonRequest(
            apiGetAvailableRequests,
            JsonArray::class.java,
            com.android.volley.Request.Method.POST,
            params,
            true,
            Response.Listener<JsonArray?> {
                // A reply that comes after the view is gone is dropped; a new view loads again.
                view ?: return@Listener
                // Clearing happens only once a reply arrives, so the old rows stay visible while
                // the request is in flight.
                availableRequest.clear()
                val requests: ArrayList<Request> =
                    it!!.getTo(Request::class.java)
                // With no sort chosen, rows are ordered by date, newest first; with a sort chosen,
                // the server's order is used unchanged.
                availableRequest.addAll(
                    if (filterDistance == null) {
                       requests.sortedByDescending { it.date }
                    }else{
                        requests
                    }
                )
                mAdapter.notifyDataSetChanged()
                // Stops the pull-to-refresh spinner, whether it was started by a pull or not.
                requireView().findViewById<SwipeRefreshLayout>(R.id.srlRequests).isRefreshing =
                    false
            },
            Response.ErrorListener {
                // Same view check as the success path: with the view gone, no toast is shown.
                view ?: return@ErrorListener
                toast(it.message)
                requireView().findViewById<SwipeRefreshLayout>(R.id.srlRequests).isRefreshing =
                    false
            },
            !requireView().findViewById<SwipeRefreshLayout>(R.id.srlRequests).isRefreshing,
            true
        ))
    }

    /**
     * Sends the request id as "idSol". On success the dialog closes, the list is emptied and
     * fetched again, the host is notified and the profile is reloaded through the session.
     */
    private fun acquireRequest(alert: AlertDialog, idRequest: String) {
        val params: MutableMap<String, String> = LinkedHashMap()
        params["idSol"] = idRequest
        ApiClient.getInstance(requireContext()).addToRequestQueue(ApiClient.GsonRequest(
            apiAcquireRequest,
            JsonArray::class.java,
            com.android.volley.Request.Method.POST,
            params,
            true,
            Response.Listener<JsonArray?> {
                alert.dismiss()
                availableRequest.clear()
                mAdapter.notifyDataSetChanged()
                getAvailableRequests()
                showAcquired()
                // The completion block is empty, so nothing in this fragment waits for the profile
                // reload.
                SessionManager.session(context).getProfile {
                }
            },
            Response.ErrorListener {
                toast(it.message)
            },
            true,
            true
        ))
    }

    /**
     * Inner class so it can read availableRequest, readOpportunities and the fragment's helpers
     * directly.
     */
    inner class OpportunityAdapter :
        RecyclerView.Adapter<OpportunityAdapter.OpportunityViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OpportunityViewHolder {
            return OpportunityViewHolder(parent.inflate(R.layout.item_list_opportunity_available))
        }

        /**
         * Also shows or hides the empty label each time the RecyclerView asks for the count, for
         * example after notifyDataSetChanged; requireView throws if it is asked with no view.
         */
        override fun getItemCount(): Int {
            requireView().findViewById<TextView>(R.id.tvEmpty).visibility =
                if (availableRequest.isEmpty()) View.VISIBLE else View.GONE
            return availableRequest.size
        }

        override fun onBindViewHolder(holder: OpportunityViewHolder, position: Int) {
            holder.bindOpportunity(availableRequest[position])
        }

        inner class OpportunityViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            /**
             * Holders are reused across rows, so every view is set on each bind, both when a value
             * is present and when it is absent.
             */
            fun bindOpportunity(request: Request) {
                itemView.findViewById<TextView>(R.id.tvItemName).text = request.description
                itemView.findViewById<TextView>(R.id.tvItemBudget).text = request.budget
                itemView.findViewById<TextView>(R.id.tvItemCost).text =
                    getString(R.string.request_cost, request.cost.toString())
                itemView.findViewById<TextView>(R.id.tvCity).text =
                    "${request.city ?: ""}, ${request.country ?: ""}"
                itemView.findViewById<TextView>(R.id.tvRecord).text =
                    getString(
                        R.string.record_,
                        request.date.formatToDate(
                            "yyyy-MM-dd HH:mm:ss",
                            "dd-MM-yy \'-\' HH:mm \'Hrs\'"
                        )
                    )
                // Each bind starts collapsed, so a reused holder that was expanded for another row
                // does not stay expanded.
                itemView.findViewById<TextView>(R.id.tvItemName).maxLines = 2
                itemView.findViewById<TextView>(R.id.tvSeeMore).text =
                    getString(R.string.see_more)
                itemView.findViewById<TextView>(R.id.tvSeeMore)
                    .setOnClickListener {
                        // The current maxLines is the toggle state: 2 expands to Int.MAX_VALUE and
                        // shows the hide label, and anything else collapses back to 2.
                        if (itemView.findViewById<TextView>(R.id.tvItemName).maxLines == 2) {
                            itemView.findViewById<TextView>(R.id.tvItemName).maxLines =
                                Int.MAX_VALUE
                            itemView.findViewById<TextView>(R.id.tvSeeMore).text =
                                getString(R.string.hide)
                        } else {
                            itemView.findViewById<TextView>(R.id.tvItemName).maxLines = 2
                            itemView.findViewById<TextView>(R.id.tvSeeMore).text =
                                getString(R.string.see_more)
                        }
                    }
                // A null or empty image list hides the photos link, so no empty gallery can be
                // opened.
                if (request.images == null || request.images.isEmpty()) {
                    itemView.findViewById<TextView>(R.id.tvSeePhotos).visibility = View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.tvSeePhotos).text = (
                        getString(
                            R.string.see_photos
                        )
                    ).underLine()
                    itemView.findViewById<TextView>(R.id.tvSeePhotos).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tvSeePhotos)
                        .setOnClickListener {
                            // The gallery gets the img value of each image in order, null values
                            // included, as a string list under "images".
                            startActivity(
                                Intent(itemView.context, ZoomActivity::class.java)
                                    .putExtra(
                                        "images",
                                        ArrayList<String?>().also { photos ->
                                            request.images.forEach { image ->
                                                photos.add(image.img)
                                            }
                                        })
                            )
                        }
                }
                // Throws if deviceId is null or not numeric; an unknown device clears the row's
                // device text and icon.
                itemView.context.findDevice(request.deviceId!!.toInt())?.let {
                    // A known device whose title or image resource is null throws here.
                    itemView.findViewById<TextView>(R.id.tvItemDevice)
                        .setText(it.titleResource!!)
                    itemView.findViewById<ImageView>(R.id.ivItemIconDevice)
                        .setImageResource(it.imageResource!!);
                } ?: run {
                    itemView.findViewById<TextView>(R.id.tvItemDevice).text = ""
                    itemView.findViewById<ImageView>(R.id.ivItemIconDevice).setImageDrawable(null)
                }
                // Distance is only written when both the request and the user have a location, and
                // is cleared otherwise, as holders are reused across rows.
                itemView.findViewById<TextView>(R.id.tvItemDistance).text = ""
                // The request's location and the session user's location must both be present for
                // the distance to be written.
                request.latLng.getLatLngObj()?.let {
                    SessionManager.session(itemView.context)
                        .user.getLatLngObj()?.also { currentUserLatLng ->
                            itemView.findViewById<TextView>(R.id.tvItemDistance).text =
                                getString(
                                    R.string.km_distance,
                                    it.distanceTo(
                                        currentUserLatLng
                                    )
                                        .toString()
                                )
                        }
                }
                // Each bind sets a new listener, so the dialog always opens for the request
                // currently bound to this holder.
                itemView.findViewById<AppCompatButton>(R.id.btnItemAcquire)
                    .setOnClickListener {
                        showAcquireDialog(request)
                    }
                // Opportunities not seen yet are highlighted
                if(!readOpportunities.contains(request.id)){
                    // readOpportunities only grows in saveReadRequests, which adds listed ids on
                    // detach, so a newly listed row keeps this tint until the fragment detaches.
                    itemView.findViewById<CardView>(R.id.cardView).setCardBackgroundColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.pink_button_disable
                        )
                    )
                }else{
                    itemView.findViewById<CardView>(R.id.cardView).setCardBackgroundColor(
                        ContextCompat.getColor(
                            itemView.context,
                            android.R.color.white
                        )
                    )
                }
            }
        }
    }
}
