/*
 * Shows the client's service requests in a pull-to-refresh list where at most one card is expanded
 * to show the providers attached to it. getMyRequests posts to the API, refills mRequest in place
 * and notifies RequestAdapter, which builds a nested ProviderRequestAdapter for the expanded
 * card's providers. Provider rows either start the hire dialog, whose hireProvider call reloads
 * the list, or open the rating and details screens with UPDATE_REQUESTS_RQ, whose RESULT_OK reply
 * triggers another reload. mRequest is the state shared by both adapters and by goToRequest, which
 * after each successful load expands and scrolls to the request passed in the launching intent.
 */
package com.welderix.appifix.activities.client

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.bumptech.glide.Glide
import com.google.gson.JsonArray
import com.makeramen.roundedimageview.RoundedImageView
import com.welderix.appifix.R
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiDeleteRequest
import com.welderix.appifix.api.apiHireProvider
import com.welderix.appifix.api.apiUserGetRequests
import com.welderix.appifix.helpers.call
import com.welderix.appifix.helpers.findDevice
import com.welderix.appifix.helpers.formatToDate
import com.welderix.appifix.helpers.getTo
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.helpers.rateWithArray
import com.welderix.appifix.helpers.sms
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.helpers.whatsapp
import com.welderix.appifix.models.Request
import com.welderix.appifix.models.User

class ClientRequestListActivity : AppCompatActivity() {

    companion object {
        /**
         * Key under which newIntent stores the Request; getMyRequests reads it back with
         * getSerializableExtra after every successful load to focus that request.
         */
        const val EXTRA_REQUEST = "extra.request.opportunity.details"

        /**
         * Only the request to focus on is passed in; the list itself is always fetched from the
         * API.
         */
        fun newIntent(context: Context, request: Request): Intent {
            return Intent(context, ClientRequestListActivity::class.java)
                .putExtra(EXTRA_REQUEST, request)
        }
    }


    private var request: Request? = null
    /**
     * Request code shared by the provider-details and rate screens; onActivityResult reloads only
     * when a result comes back with this code.
     */
    val UPDATE_REQUESTS_RQ = 213
    /**
     * Backing list for RequestAdapter and goToRequest; the service callbacks clear and refill it
     * rather than replacing it, so the adapter's view of the data stays the same list.
     */
    var mRequest = arrayListOf<Request>()
    /**
     * One adapter instance for the activity's lifetime, attached in initViews and notified after
     * every change to mRequest.
     */
    private var mRequestAdapter = RequestAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_client_request_list)

        // Views and the adapter are set up first so the response listener of getMyRequests has an
        // attached adapter and refresh layout to update.
        initViews()
        getMyRequests()
    }

    /**
     * The toolbar's navigation icon routes here too, so both exits play the same left-to-right
     * slide.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or other result leaves the list as it is; only RESULT_OK for
        // UPDATE_REQUESTS_RQ refetches.
        if (requestCode == UPDATE_REQUESTS_RQ && resultCode == Activity.RESULT_OK) {
            getMyRequests()
        }
    }

//region INIT
    private fun initViews() {
        findViewById<Toolbar>(R.id.toolbar).apply {
            // The empty title keeps the toolbar showing only the back chevron.
            title = ""
            setNavigationIcon(R.drawable.ic_chevron_left_black)
            setSupportActionBar(this)
            setNavigationOnClickListener {
                onBackPressed()
            }
        }

        findViewById<RecyclerView>(R.id.recyclerViewRequest).apply {
            layoutManager = LinearLayoutManager(this@ClientRequestListActivity)
        }

        findViewById<RecyclerView>(R.id.recyclerViewRequest).adapter = mRequestAdapter

        // Both the success and error listeners of getMyRequests turn the spinner off, so a pull
        // never leaves it spinning.
        findViewById<SwipeRefreshLayout>(R.id.srlRequests).setOnRefreshListener {
            getMyRequests()
        }

    }

    //endregion

//region DIALOGS
    @SuppressLint("InflateParams")
    fun showDialogHire(requestId: String, provider: User) {
        // Confirmation dialog naming the provider; its Hire button passes the dialog to
        // hireProvider, which dismisses it only on success, so after a failed call it stays open
        // for another try.
        val view = layoutInflater.inflate(R.layout.dialog_hire_provider, null)

        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(true).create()
        dialog.show()
        // A transparent decor lets the layout's own background shape show instead of the default
        // dialog frame.
        dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)

        dialog.findViewById<TextView>(R.id.tvProviderName)!!.text = provider.name

        dialog.findViewById<AppCompatButton>(R.id.btnHired)!!.setOnClickListener {
            hireProvider(requestId, provider, dialog)
        }

        dialog.findViewById<ImageView>(R.id.ivCloseDialog)!!.setOnClickListener {
            dialog.dismiss()
        }

    }

    @SuppressLint("InflateParams")
    private fun showDialogProviderHired(provider: User) {
        // Success dialog shown after a hire; its close icon and its accept button both just
        // dismiss it.
        val view = layoutInflater.inflate(R.layout.dialog_provider_hired, null)

        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(true).create()
        dialog.show()
        dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        dialog.findViewById<TextView>(R.id.tvProviderNameHired)!!.text = provider.name
        dialog.findViewById<ImageView>(R.id.ivCloseDialog)!!.apply {
            setOnClickListener {
                dialog.dismiss()
            }
        }

        dialog.findViewById<AppCompatButton>(R.id.btnAcceptDialog)!!.apply {
            setOnClickListener {
                dialog.dismiss()
            }
        }
    }

//endregion

//region MAIN
    private fun goToRequest(selected: Request) {
        // The early return keeps the fallback index 0 below from failing on an empty list.
        if (mRequest.isEmpty()) return
        var index = 0
        // Collapsing everything first keeps at most one card open, matching the tap behaviour in
        // RequestAdapter.
        mRequest.forEach { item -> item.isExpanded = false }

        // The last id match wins; with no match index stays 0, so the first card opens. Example:
        // ids 5, 9, 12 and selected id 9 give index 1; selected id 7 gives index 0.
        mRequest.forEachIndexed { i, request ->
            if (selected.id == request.id) {
                index = i
            }
        }
        mRequest[index].isExpanded = true

        // A full refresh is used because both the old and the new expanded rows change.
        mRequestAdapter.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.recyclerViewRequest).scrollToPosition(index)
    }
//endregion



//region ADAPTERS
    inner class RequestAdapter : RecyclerView.Adapter<RequestAdapter.RequestViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestViewHolder {
            return RequestViewHolder(parent.inflate(R.layout.item_list_client_request))
        }

        override fun getItemCount(): Int {
            // The empty view is updated as a side effect of every count query, so it follows each
            // notifyDataSetChanged without separate calls.
            findViewById<TextView>(R.id.emptyView).visibility = if (mRequest.isEmpty()) View.VISIBLE else View.GONE
            return mRequest.size
        }

        /**
         * Each tap calls notifyDataSetChanged, so every row is rebound and its listener gets a
         * fresh position.
         */
        override fun onBindViewHolder(holder: RequestViewHolder, position: Int) {
            val item = mRequest[position]
            holder.bindRequest(item)
            holder.itemView.setOnClickListener {
                // Accordion toggle: tapping the open card closes it and leaves all closed; tapping
                // a closed card closes the others and opens it.
                val isExpanded = mRequest[position].isExpanded
                mRequest.forEach { item ->
                    item.isExpanded = false
                }
                mRequest[position].isExpanded = !isExpanded
                notifyDataSetChanged()
            }

        }

        inner class RequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * An expanded card shows either its provider list or the empty-providers text; a
             * collapsed card hides both.
             */
            fun bindRequest(request: Request) {
                with(itemView) {
                    if (request.isExpanded) {
                        if (request.providers.isNullOrEmpty()) {
                            findViewById<RecyclerView>(R.id.recyclerViewProviders).visibility = View.GONE
                            findViewById<TextView>(R.id.tvEmptyProviders).visibility = View.VISIBLE
                        } else {
                            findViewById<RecyclerView>(R.id.recyclerViewProviders).apply {
                                layoutManager = LinearLayoutManager(itemView.context)
                                // A new nested adapter is built on every expanded bind, with
                                // isHired() read at that moment deciding whether its rows offer
                                // Hire or Rate.
                                adapter = ProviderRequestAdapter(request.isHired(), request)
                                visibility = View.VISIBLE
                            }
                            findViewById<TextView>(R.id.tvEmptyProviders).visibility = View.GONE
                        }
                    } else {
                        findViewById<RecyclerView>(R.id.recyclerViewProviders).visibility = View.GONE
                        findViewById<TextView>(R.id.tvEmptyProviders).visibility = View.GONE
                    }
                    // The options menu is only offered while no provider is attached
                    findViewById<ImageView>(R.id.ivMore).visibility = if (request.providers.isNullOrEmpty()) View.VISIBLE else View.GONE
                    findViewById<ImageView>(R.id.ivIcon).setImageResource(if (request.isExpanded) R.drawable.icn_request_active else R.drawable.icn_request_inactive)
                    // A null provider list counts as 0.
                    findViewById<TextView>(R.id.tvItemProvidersCount).text = getString(R.string.n_providers, (request.providers?.size ?: 0).toString())
                    findViewById<TextView>(R.id.tvItemDescription).text = request.description
                    // The server timestamp pattern is reparsed into day/month/year, a dash,
                    // hour:minute and a literal Hrs.
                    findViewById<TextView>(R.id.tvItemDate).text = request.date.formatToDate("yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy '-' HH:mm 'Hrs'")
                    // deviceId must be non-null and numeric, since !! and toInt() throw otherwise;
                    // when findDevice returns null the device title and icon are left unchanged.
                    context.findDevice(request.deviceId!!.toInt())?.apply {
                        findViewById<TextView>(R.id.tvItemDevice).setText(titleResource)
                        findViewById<ImageView>(R.id.ivItemIconDevice).setImageResource(imageResource!!)
                    }
                    // Cards with at least one provider get the pink_button_disable colour, the
                    // rest white.
                    if ((request.providers?.size ?: 0) > 0) {
                        findViewById<CardView>(R.id.cardView).setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.pink_button_disable))
                    } else {
                        findViewById<CardView>(R.id.cardView).setCardBackgroundColor(ContextCompat.getColor(itemView.context, android.R.color.white))
                    }

                    // The menu is built only while the request has no providers; Edit uses
                    // startActivity without a result, so returning from it does not pass through
                    // onActivityResult.
                    findViewById<ImageView>(R.id.ivMore).setOnClickListener { v ->
                        if (request.providers.isNullOrEmpty()) {
                            PopupMenu(itemView.context, v).apply {
                                setOnMenuItemClickListener {
                                    if (it.itemId == R.id.iDelete) {
                                        deleteRequest(request)
                                    } else if (it.itemId == R.id.iEdit) {
                                        startActivity(ClientCreateRequestActivity.newIntent(context, request))
                                    }
                                    true
                                }
                                inflate(R.menu.delete)
                                show()
                            }
                        }
                    }

                }

            }
        }
    }

    /**
     * Per-request adapter for the expanded card; isHired is fixed when the adapter is built, so a
     * change shows only after RequestAdapter rebinds the card.
     */
    inner class ProviderRequestAdapter(var isHired: Boolean, var request: Request) : RecyclerView.Adapter<ProviderRequestAdapter.ProviderRequestViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProviderRequestViewHolder {
            return ProviderRequestViewHolder(parent.inflate(R.layout.item_list_provider_request))
        }

        override fun getItemCount(): Int {
            // A null provider list gives an empty list.
            return request.providers?.size ?: 0
        }

        override fun onBindViewHolder(holder: ProviderRequestViewHolder, position: Int) {
            holder.bindProvider(request.providers!![position])
            holder.itemView.setOnClickListener {
                // Opened for a result so that changes made on the details screen reload the list
                // through onActivityResult.
                startActivityForResult(ProviderDetailsActivity.newIntent(this@ClientRequestListActivity, request.providers!![position], request), UPDATE_REQUESTS_RQ)
            }
        }

        inner class ProviderRequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bindProvider(provider: User) {
                with(itemView) {

                    findViewById<AppCompatButton>(R.id.btnHireActive).apply {
                        setText(if (isHired) R.string.rate_ else R.string.hire)
                        // A resource id of 0 removes the left drawable, so only the Rate state
                        // shows an icon.
                        setCompoundDrawablesWithIntrinsicBounds(if (isHired) R.drawable.ic_rate else 0, 0, 0, 0)
                    }

                    Glide.with(context)
                            .load(provider.image).into(findViewById<RoundedImageView>(R.id.ivProvider))

                    findViewById<TextView>(R.id.tvProviderName).text = provider.name
                    // The five star views are passed in order, first to fifth, for rateWithArray
                    // to fill from provider.rate.
                    provider.rate.rateWithArray(arrayListOf<ImageView>(
                            findViewById(R.id.ivStar1),
                            findViewById(R.id.ivStar2),
                            findViewById(R.id.ivStar3),
                            findViewById(R.id.ivStar4),
                            findViewById(R.id.ivStar5)
                    ))

                    findViewById<AppCompatButton>(R.id.btnCall).setOnClickListener {
                        // Calls use the phone code and phone number, WhatsApp uses the phone code
                        // with the separate whats number, and SMS uses the phone number alone.
                        context.call(provider.phoneCode, provider.phone)
                    }

                    findViewById<AppCompatButton>(R.id.btnWhatsapp).setOnClickListener {
                        context.whatsapp(provider.phoneCode, provider.whats)
                    }

                    findViewById<AppCompatButton>(R.id.btnMessage).setOnClickListener {
                        context.sms(provider.phone)
                    }

                    findViewById<AppCompatButton>(R.id.btnHireActive).setOnClickListener {
                        // A hired request opens the rating screen for a result; otherwise the hire
                        // dialog is shown, but only when the request has an id.
                        if (isHired) {
                            this@ClientRequestListActivity.startActivityForResult(RateProviderActivity.newIntent(this@ClientRequestListActivity, provider, request), UPDATE_REQUESTS_RQ)
                        } else {
                            request.id?.apply {
                                showDialogHire(request.id!!, provider)
                            }
                        }
                    }
                }
            }

        }

    }
    //endregion

//region SERVICES

    private fun getMyRequests() {
        // Posts with no parameters and expects a JSON array, which getTo turns into Request
        // objects; the boolean before the last one is true only when the swipe spinner is not
        // already showing.
        ApiClient.getInstance(this).addToRequestQueue(
                ApiClient.GsonRequest(
                        apiUserGetRequests,
                        JsonArray::class.java,
                        com.android.volley.Request.Method.POST,
                        null,
                        true,
                        Response.Listener { response ->
                            mRequest.clear()
                            mRequest.addAll(response.getTo(Request::class.java))
                            mRequestAdapter.notifyDataSetChanged()
                            findViewById<SwipeRefreshLayout>(R.id.srlRequests).isRefreshing = false
                            // This runs after every successful load, so a pull-to-refresh also
                            // reopens the request from the launching intent.
                            intent.getSerializableExtra(EXTRA_REQUEST)?.apply {
                                goToRequest(this as Request)
                            }
                        },
                        Response.ErrorListener { error ->
                            toast(error.message)
                            findViewById<SwipeRefreshLayout>(R.id.srlRequests).isRefreshing = false
                        },
                        !findViewById<SwipeRefreshLayout>(R.id.srlRequests).isRefreshing,
                        true
                )
        )
    }

    /**
     * Sends the request id as idSol and the provider id as id; on success it shows the hired
     * dialog, closes the hire dialog and reloads, while on error it only shows a toast.
     */
    fun hireProvider(requestId: String, provider: User, dialog: AlertDialog) {
        val params = mutableMapOf<String, String>().also { map ->
            map["idSol"] = requestId
            map["id"] = provider.id
        }
        ApiClient.getInstance(this).addToRequestQueue(
                ApiClient.GsonRequest(
                        apiHireProvider,
                        Request::class.java,
                        com.android.volley.Request.Method.POST,
                        params,
                        false,
                        Response.Listener {
                            showDialogProviderHired(provider)
                            dialog.dismiss()
                            getMyRequests()
                        },
                        Response.ErrorListener { error ->
                            toast(error.message)
                        },
                        true
                )
        )
    }

    /**
     * Sends the request id and takes the response as the complete new list, replacing mRequest;
     * unlike getMyRequests it neither touches the spinner nor calls goToRequest.
     */
    fun deleteRequest(request: Request) {
        val params = mutableMapOf<String, String>().also { map ->
            map["id"] = request.id.toString()
        }
        ApiClient.getInstance(this).addToRequestQueue(
                ApiClient.GsonRequest(
                        apiDeleteRequest,
                        JsonArray::class.java,
                        com.android.volley.Request.Method.POST,
                        params,
                        false,
                        Response.Listener { response ->
                            mRequest.clear()
                            mRequest.addAll(response.getTo(Request::class.java))
                            mRequestAdapter.notifyDataSetChanged()
                        },
                        Response.ErrorListener { error ->
                            toast(error.message)
                        },
                        true, true
                )
        )
    }

    //endregion

}
