/*
 * Shows the provider's hired requests in a pull-to-refresh list loaded from the server by a POST.
 * Two filter buttons set a flag that becomes a request parameter. Every filter tap, swipe or view
 * creation calls getMyRequest, which refills the shared mRequest list that the adapter reads from.
 * The adapter fills each row with a Request's contact, device, status and distance, and opens a
 * details screen when the row is tapped. initViews reaches the layout through view!!, so it must
 * run after the view exists, as onViewCreated does.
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
import android.widget.LinearLayout

import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.google.gson.JsonArray
import com.welderix.appifix.R
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiGetHiredRequests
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
import com.welderix.appifix.activities.provider.OpportunityDetailsActivity
import kotlinx.android.synthetic.main.fragment_opportunities_list.view.*
import kotlinx.android.synthetic.main.item_list_opportunity_acquired.view.*

/**
 * Fragmento para mostrar la lista de oportunidades contratadas.
 */
class HiredOpportunitiesFragment : Fragment() {

    // The adapter reads mRequest directly, so every change to that list is followed by
    // notifyDataSetChanged.
    private val mAdapter = OpportunityAdapter()
    // Null means no filter has been chosen, and the results are then sorted by date on the device.
    // True means distance and false means budget. Only the two button listeners assign it, so
    // after the first tap it never goes back to null.
    private var filterDistance: Boolean? = null
    // Backing list for the adapter. A swipe empties it, and each successful reply replaces its
    // contents.
    val mRequest = ArrayList<Request>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_opportunities_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // Both buttons start dimmed, which matches the null filter.
        view.ivDistance.unSelect()
        view.ivBudget.unSelect()
        getMyRequest()
    }

    private fun initViews() {
        // A tap highlights this button, dims the other one and reloads with the new filter.
        view!!.ivDistance.setOnClickListener {
            view!!.ivDistance.select()
            view!!.ivBudget.unSelect()
            filterDistance = true
            getMyRequest()
        }

        view!!.ivBudget.setOnClickListener {
            view!!.ivDistance.unSelect()
            view!!.ivBudget.select()
            filterDistance = false
            getMyRequest()
        }

        // The list is emptied before the reload, so the old rows vanish and getItemCount shows the
        // empty label until the reply arrives.
        view!!.srlRequests.setOnRefreshListener {
            mRequest.clear()
            mAdapter.notifyDataSetChanged()
            getMyRequest()
        }

        view!!.recyclerView.layoutManager = LinearLayoutManager(context!!)
        view!!.recyclerView.adapter = mAdapter
    }

    // Uses a fully transparent white tint, so the background shows unchanged. API 29 and later
    // take a BlendModeColorFilter, and older versions use the PorterDuff overload.
    private fun LinearLayout.select() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            background.colorFilter = BlendModeColorFilter(Color.parseColor("#00FFFFFF"), BlendMode.SRC_ATOP)
        } else {
            background.setColorFilter(Color.parseColor("#00FFFFFF"), PorterDuff.Mode.SRC_ATOP)
        }
    }

    // Lays a half-transparent white over the drawn pixels of the background, which dims the
    // button.
    private fun LinearLayout.unSelect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            background.colorFilter = BlendModeColorFilter(Color.parseColor("#80FFFFFF"), BlendMode.SRC_ATOP)
        } else {
            background.setColorFilter(Color.parseColor("#80FFFFFF"), PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun getMyRequest() {
        val params = mutableMapOf<String, String>()
        // For example, tapping budget sets the flag to false, so params becomes {pre=1}. With a
        // null flag, params stays empty.
        filterDistance?.let {
            if (it)
                params["dis"] = "1"
            else
                params["pre"] = "1"
        }

        // The fragment's context is required here. The second-to-last argument is the negation of
        // isRefreshing, read at the moment the request is built.
        ApiClient.getInstance(context!!).addToRequestQueue(
            ApiClient.GsonRequest(
            apiGetHiredRequests,
            JsonArray::class.java,
            com.android.volley.Request.Method.POST,
            params,
            true,
            Response.Listener { json ->
                // A reply that comes after the view is gone is dropped; a new view loads again.
                view ?: return@Listener
                // The list is cleared right before the new data is added, so repeated loads do not
                // duplicate rows.
                mRequest.clear()
                // getTo converts the JSON array reply into a list of Request objects.
                var data: List<Request> = json.getTo(Request::class.java)

                // Sin filtro seleccionado se ordena por fecha, de la más reciente a la más antigua
                if (filterDistance == null)
                        data = data.sortedByDescending { it.date }

                mRequest.addAll(data)
                mAdapter.notifyDataSetChanged()
                // The spinner is stopped on both the success and the error paths.
                view!!.srlRequests.isRefreshing = false
            },
            Response.ErrorListener { error ->
                view ?: return@ErrorListener
                // Shows the Volley error message to the user. The list keeps whatever it held
                // before.
                toast(error.message)
                view!!.srlRequests.isRefreshing = false
            },
            !view!!.srlRequests.isRefreshing,
            true
        ))
    }

    inner class OpportunityAdapter : RecyclerView.Adapter<OpportunityAdapter.OpportunityViewHolder>() {

        /**
         * Holders are reused across rows, so each bind must set or clear every view it touches.
         */
        inner class OpportunityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bindOpportunity(request: Request) {
                itemView.tvItemName.text = request.name
                itemView.tvItemDescription.text = request.description
                itemView.tvItemStreet.text = request.address

                itemView.tvItemPhone.text = request.phone
                itemView.tvItemEmail.text = request.email
                itemView.tvItemBudget.text = request.budget
                // Reformats the stored date text from the server pattern into the display pattern
                // before putting it into the string resource.
                itemView.tvDate.text = getString(R.string.record_, request.date.formatToDate(
                    "yyyy-MM-dd HH:mm:ss", "dd-MM-yy '-' HH:mm 'Hrs'"))
                // The hired badge is hidden for requests that are not hired.
                itemView.llItemHired.isGone = !request.isHired()

                // A completed request shows the checked icon with the completed text. Any other
                // request shows the hired icon with the hired text.
                if(request.isCompleted()){
                    itemView.imgHired.setImageResource(R.drawable.icn_checked)
                    itemView.txtHired.text = itemView.resources.getString(R.string.completed)
                } else {
                    itemView.imgHired.setImageResource(R.drawable.ic_hired)
                    itemView.txtHired.text = itemView.resources.getString(R.string.hired)
                }

                // deviceId must be non-null and numeric, since toInt throws on other text. When no
                // device matches, the device views are cleared, as holders are reused across rows.
                val device = itemView.context.findDevice(request.deviceId!!.toInt())
                device?.let {
                    itemView.tvItemDevice.setText(it.titleResource)
                    itemView.ivItemIconDevice.setImageResource(it.imageResource!!)
                } ?: run {
                    itemView.tvItemDevice.text = ""
                    itemView.ivItemIconDevice.setImageDrawable(null)
                }

                // Distance is shown only when both the request coordinates and the session user's
                // coordinates are available, and cleared otherwise.
                itemView.tvItemDistance.text = ""
                // getLatLngObj may return null, and then the distance stays blank.
                val latLng = request.latLng.getLatLngObj()
                latLng?.let {
                    val session = SessionManager.session(itemView.context)
                    session.user.getLatLngObj()?.let { currentLatLng ->
                        val distance = it.distanceTo(currentLatLng)
                        itemView.tvItemDistance.text = getString(R.string.km_distance, distance.toString())
                    }
                }

                // The click listener is replaced on every bind. Nothing happens when phone is
                // null, and phoneCode is passed through as it is.
                itemView.btnWhatsapp.setOnClickListener {
                    request.phone?.let {
                        itemView.context.whatsapp(request.phoneCode, it)
                    }
                }

                itemView.btnCall.setOnClickListener {
                    request.phone?.let {
                        itemView.context.call(request.phoneCode, it)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OpportunityViewHolder {
            val view = parent.inflate(R.layout.item_list_opportunity_acquired)
            return OpportunityViewHolder(view)
        }

        override fun getItemCount(): Int {
            // This runs each time RecyclerView asks for the count, so the empty label follows the
            // list contents as they change.
            view!!.tvEmpty.visibility = if (mRequest.isEmpty()) View.VISIBLE else View.GONE
            return mRequest.size
        }

        override fun onBindViewHolder(holder: OpportunityViewHolder, position: Int) {
            val request = mRequest[position]
            holder.bindOpportunity(request)
            // The listener captures the bound position and reads the request from mRequest only
            // when the row is clicked.
            holder.itemView.setOnClickListener {
                startActivity(OpportunityDetailsActivity.newIntent(context!!, mRequest[position]))
            }
        }
    }
}
