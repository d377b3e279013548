/*
 * Shows the feedback left for one provider, taken from the fragment's arguments, as a scrolling
 * list. Once the view exists, the list gets its adapter and a POST request goes out with the
 * provider's id. The response replaces the shared rate list, which the inner adapter reads for
 * both its count and its rows. Each row shows the client comment, an optional provider comment, a
 * coloured label chosen from a short code, stars, a date and a device. The empty placeholder is
 * toggled from the item count, so it follows every refresh.
 */
package com.welderix.appifix.fragments.client

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.JsonArray
import com.welderix.appifix.R
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiGetProviderRates
import com.welderix.appifix.helpers.findDevice
import com.welderix.appifix.helpers.formatToDate
import com.welderix.appifix.helpers.getTo
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.helpers.rateWithArray
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.models.FeedBackObject
import com.welderix.appifix.models.User
import kotlinx.android.synthetic.main.fragment_provider_rates.*
import kotlinx.android.synthetic.main.item_list_provider_comment_rate.view.*

class ProviderRatesFragment : Fragment() {

    // Set only in onViewCreated, and getRates reads it, so the request can only start after the
    // argument has been read.
    private lateinit var provider: User
    // The single source of rows for the adapter, replaced whole by each successful response.
    private var mRates: ArrayList<FeedBackObject> = arrayListOf()
    private var mRateAdapter: RateAdapter = RateAdapter()

    companion object {
        // Bundle key under which callers put a serializable User. Without it the screen stays
        // blank.
        const val ProviderKeyArgs = "provider"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_provider_rates, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (arguments?.getSerializable(ProviderKeyArgs) as User?)?.let {
            provider = it
        } ?: return
        // The adapter is attached before the request so the later notifyDataSetChanged has a list
        // to refresh.
        initViews()
        getRates()
    }

    private fun initViews() {
        recyclerViewRates.layoutManager = LinearLayoutManager(context!!)
        recyclerViewRates.adapter = mRateAdapter
    }

    private fun getRates() {
        val params: MutableMap<String, String> = mutableMapOf(
                "id" to provider.id
        )
        ApiClient.getInstance(context!!).addToRequestQueue(ApiClient.GsonRequest(apiGetProviderRates, JsonArray::class.java, Request.Method.POST, params, false, Response.Listener { response ->
            mRates.clear()
            mRates.addAll(response.getTo(FeedBackObject::class.java))
            mRateAdapter.notifyDataSetChanged()
        }, Response.ErrorListener { error ->
            // A refusal that comes after the user left has no screen to show it on.
            view ?: return@ErrorListener
            toast(error.message)
        }, true, true))
    }

    inner class RateAdapter: RecyclerView.Adapter<RateAdapter.RateViewHolder>() {

        inner class RateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bindRate(feed: FeedBackObject) {
                itemView.tvClientComment.text = feed.userComment
                // Null and empty text are treated alike: in both cases the whole provider block is
                // hidden rather than left blank.
                if(feed.providerComment.isNullOrEmpty()) {
                    itemView.llProviderComment.visibility = View.GONE
                } else {
                    itemView.llProviderComment.visibility = View.VISIBLE
                    itemView.tvProviderComment.text = feed.providerComment
                }

                // "po", "nt" and "ne" map to positive, neutral and negative, each with its own
                // colour. Any other value leaves the label untouched.
                when (feed.calTxt) {
                    "po" -> {
                        itemView.tvItemType.setText(R.string.positive)
                        itemView.tvItemType.setTextColor(ContextCompat.getColor(itemView.tvItemType.context, R.color.blue_text))
                    }
                    "nt" -> {
                        itemView.tvItemType.setText(R.string.neutral)
                        itemView.tvItemType.setTextColor(ContextCompat.getColor(itemView.tvItemType.context, R.color.light_blue_text))
                    }
                    "ne" -> {
                        itemView.tvItemType.setText(R.string.negative)
                        itemView.tvItemType.setTextColor(ContextCompat.getColor(itemView.tvItemType.context, R.color.pink_button))
                    }
                }

                // The five star views are passed in order, and a null rate skips the call.
                feed.rate?.rateWithArray(arrayListOf(itemView.ivStar1, itemView.ivStar2, itemView.ivStar3, itemView.ivStar4, itemView.ivStar5))
                itemView.tvItemDate.text = feed.createdAt.formatToDate("yyyy-MM-dd HH:mm:ss")
                // The device id text is converted to an Int for the lookup. When no device is
                // found, the device title and icon are not set.
                itemView.context.findDevice(feed.devicesId!!.toInt())?.let { device ->
                    itemView.tvItemDevice.setText(device.titleResource)
                    itemView.ivItemIconDevice.setImageResource(device.imageResource!!)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RateViewHolder = RateViewHolder(parent.inflate(R.layout.item_list_provider_comment_rate))

        override fun getItemCount(): Int {
            // Runs whenever the RecyclerView asks for the count, so the placeholder shows exactly
            // when no rates are held, including before the first response.
            emptyView.visibility = if (mRates.isEmpty()) View.VISIBLE else View.GONE
            return mRates.size
        }

        override fun onBindViewHolder(holder: RateViewHolder, position: Int) {
            // Keep the list from taking the touch so the comments can scroll themselves
            holder.itemView.tvClientComment.setOnTouchListener { view, _ ->
                view.parent.requestDisallowInterceptTouchEvent(true)
                // Returning false leaves the event unconsumed, so the TextView's own scrolling
                // still receives it.
                false
            }
            holder.itemView.tvProviderComment.setOnTouchListener { view, _ ->
                view.parent.requestDisallowInterceptTouchEvent(true)
                false
            }
            // ScrollingMovementMethod lets each comment scroll its own text within the row.
            holder.itemView.tvClientComment.movementMethod = ScrollingMovementMethod()
            holder.itemView.tvProviderComment.movementMethod = ScrollingMovementMethod()
            // The row content is bound last, after the touch handling and movement methods are set
            // for this holder.
            holder.bindRate(mRates[position])
        }
    }
}
