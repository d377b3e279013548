/*
 * Shows a provider's customer feedback with per-rating totals and lets the provider reply to
 * feedback that has no reply yet. getFeedback posts the selected filter, fills the three rate
 * fields and mFeeds from the response, then initFeedBackInfo writes the totals and installs a
 * fresh adapter that reads mFeeds. A row without a provider reply shows a button that opens
 * showCommentDialog. Its Accept button calls addFeed, which on success runs getFeedback again so
 * the list is reloaded with the current filter. The filter buttons share currentFilter with
 * getFeedback, and each tap sets it before reloading.
 */
package com.welderix.appifix.activities.provider

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.welderix.appifix.R
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiAddFeedPro
import com.welderix.appifix.api.apiGetFeedbackGlobal
import com.welderix.appifix.helpers.findDevice
import com.welderix.appifix.helpers.formatToDate
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.helpers.rateWithArray
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.models.FeedBackObject
import com.welderix.appifix.models.FeedBackRate
import kotlinx.android.synthetic.main.activity_feedback.*
import kotlinx.android.synthetic.main.dialog_recover_pass.*
import kotlinx.android.synthetic.main.item_list_feedback.view.*

class FeedbackActivity : AppCompatActivity() {

    // Filled in place by getFeedback (cleared, then refilled), so the adapter always reads this
    // same list object.
    private var mFeeds: ArrayList<FeedBackObject> = arrayListOf()
    // Null means all feedback; otherwise "po", "nt" or "ne", the same codes used as keys in the
    // response's "indi" object and in FeedBackObject.calTxt.
    private var currentFilter : String? = null
    // Stays null until the first successful load; initFeedBackInfo skips a null rate, so its
    // labels keep their previous text.
    private var positiveRates: FeedBackRate? = null
    private var neutralRates: FeedBackRate? = null
    private var negativeRates: FeedBackRate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initViews()
        getFeedback()
        // Dims the three rating filters so "All" looks selected, which matches the null
        // currentFilter of the first load.
        disable(btnPositive, btnNeutral, btnNegative)
    }

    override fun onBackPressed() {
        // The toolbar's navigation icon also routes here, so both ways out play the same slide
        // animation.
        finish()
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }

    //Inicia la barra, los filtros y la lista de feedback
    private fun initViews(){

        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black)
        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Each filter tap clears the tint on its own button, which an earlier tap may have dimmed,
        // dims the other three and reloads. For example, tapping Neutral after Positive dims
        // Positive, clears Neutral and sends fCal=nt.
        btnAll.setOnClickListener {
            currentFilter = null
            btnAll.background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP)
            disable(btnPositive, btnNeutral, btnNegative)
            getFeedback()

        }
        btnPositive.setOnClickListener {
            currentFilter = "po"
            btnPositive.background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP)
            disable(btnAll, btnNeutral, btnNegative)
            getFeedback()
        }
        btnNeutral.setOnClickListener {
            currentFilter = "nt"
            btnNeutral.background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP)
            disable(btnAll, btnPositive, btnNegative)
            getFeedback()
        }
        btnNegative.setOnClickListener {
            currentFilter = "ne"
            btnNegative.background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP)
            disable(btnAll, btnPositive, btnNeutral)
            getFeedback()
        }
        // Until the first response arrives this adapter shows an empty mFeeds, so the empty-state
        // view is visible.
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = FeedBackAdapter()
    }

    //Muestra los totales por calificación y recarga la lista
    private fun initFeedBackInfo(){

        // month1, month6 and month12 go to the 1, 6 and 12 labels of each rating row.
        positiveRates?.also {
            tv1Positive.text = it.month1
            tv6Positive.text = it.month6
            tv12Positive.text = it.month12
        }

        neutralRates?.also {
            tv1Neutral.text = it.month1
            tv6Neutral.text = it.month6
            tv12Neutral.text = it.month12
        }
        negativeRates?.also {
            tv1Negative.text = it.month1
            tv6Negative.text = it.month6
            tv12Negative.text = it.month12
        }
        // A new layout manager and adapter are set after every load instead of notifying the old
        // adapter, so every row is rebound from the refilled mFeeds.
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = FeedBackAdapter()
    }

    //Aclara el fondo de los filtros no seleccionados
    private fun disable(vararg filters: LinearLayout){
        filters.forEach {
            // Laying semi-transparent white over the background (SRC_ATOP) lightens the button.
            // Selecting a button undoes this with a transparent filter.
            it.background.setColorFilter(Color.parseColor("#80FFFFFF"), PorterDuff.Mode.SRC_ATOP)
        }
    }

   // Reuses the dialog_recover_pass layout, with its etEmail field serving as the comment box. The
   // builder's positive listener is empty. After show(), the positive button's click listener is
   // replaced, so tapping Accept no longer closes the dialog by itself; only a successful addFeed
   // dismisses it.
   internal fun showCommentDialog(feedId: String) {

        val alertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.comment)
            .setMessage(R.string.please_add_a_comment)
            .setView(layoutInflater.inflate(R.layout.dialog_recover_pass, null))
            .setPositiveButton(R.string.accept) { _, _ -> }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()

        alertDialog.show()

        // This runs after show() because the dialog's content views are inflated at that point.
        alertDialog.etEmail.hint = getString(R.string.comment)

       (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)).setOnClickListener {
           // The text is passed without any check, so an empty comment is still posted.
           addFeed(feedId, alertDialog.etEmail.text.toString(), alertDialog)
       }

        // getButton only returns the buttons once the dialog is shown, so the colors are set here
        // and not on the builder.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.blue_text))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.dark_blue_text))

    }

    private fun getFeedback(){

        // The map is cast to Map<String, String> below. The cast holds at run time because of type
        // erasure, and the only entry it can hold is a String pair.
        val params = mutableMapOf<Any,Any>().apply {
            //El filtro solo se agrega si hay uno seleccionado
            currentFilter?.let {
                this["fCal"] = it
            }
        }

        val request = ApiClient.GsonRequest(true, apiGetFeedbackGlobal, JsonObject::class.java,Request.Method.POST,
            params as Map<String, String>,true,Response.Listener<JsonObject> { response ->
        val gson = Gson()
        // The response carries the per-rating totals under "indi" (keys po/nt/ne) and the list
        // under "feed".
        response["indi"].asJsonObject.also { ratesJson ->

            positiveRates = gson.fromJson(ratesJson["po"].asJsonObject, FeedBackRate::class.java)
            neutralRates = gson.fromJson(ratesJson["nt"].asJsonObject, FeedBackRate::class.java)
            negativeRates = gson.fromJson(ratesJson["ne"].asJsonObject, FeedBackRate::class.java)
        }


         // Clearing first makes each load replace the previous results instead of appending to
         // them.
         mFeeds.clear()
         response["feed"].asJsonArray.forEach {
             mFeeds.add(gson.fromJson(it, FeedBackObject::class.java))
         }

                // Runs only after both the totals and the list are parsed. On a failed request the
                // error listener shows a toast and the screen keeps its old data.
                initFeedBackInfo()

            }, Response.ErrorListener { error ->
                toast(error.message)
            }, true)
        ApiClient.getInstance(this).addToRequestQueue(request)

    }

   // Posts idFeed and the comment text. On success it reloads the list, so the row now shows the
   // reply, then confirms and closes the dialog. On error the dialog stays open with its text
   // kept.
   internal fun addFeed(feedId: String, comment: String, alertDialog: AlertDialog){

            val request = ApiClient.GsonRequest(true, apiAddFeedPro, String::class.java, Request.Method.POST,
        mutableMapOf(
        "idFeed" to feedId,
        "feed" to comment
        ), true,Response.Listener<String> {
        getFeedback()
        toast(R.string.succes)
        alertDialog.dismiss()
        }, Response.ErrorListener { error ->
        toast(error.message)
        }, true)
        ApiClient.getInstance(this).addToRequestQueue(request)


        }

    // An inner class, so it can read mFeeds and call showCommentDialog on the activity.
    inner class FeedBackAdapter : RecyclerView.Adapter<FeedBackAdapter.FeedBackViewHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedBackViewHolder = FeedBackViewHolder(parent.inflate(R.layout.item_list_feedback))

        override fun getItemCount(): Int {
            // Toggles the empty-state text as a side effect each time RecyclerView asks for the
            // count.
            tvEmpty.isVisible = mFeeds.isEmpty()
            return mFeeds.size
        }

        override fun onBindViewHolder(holder: FeedBackViewHolder, position: Int) {
            holder.bindFeed(mFeeds[position])
        }


        inner class FeedBackViewHolder(view: View) : RecyclerView.ViewHolder(view){

            fun bindFeed(feed: FeedBackObject) { with(itemView){

                tvItemType.apply {
                    // Any other calTxt leaves the label's text and color as the recycled view last
                    // had them.
                    when(feed.calTxt){
                        "po" -> {
                            setText(R.string.positive)
                            setTextColor(ContextCompat.getColor(this@FeedbackActivity, R.color.blue_text))
                        }
                        "nt" -> {
                            setText(R.string.neutral)
                            setTextColor(ContextCompat.getColor(this@FeedbackActivity, R.color.light_blue_text))
                        }
                        "ne" -> {
                            setText(R.string.negative)
                            setTextColor(ContextCompat.getColor(this@FeedbackActivity, R.color.pink_button))
                        }
                    }
                }



                // An item without a rating shows empty stars, not those of the row's last item.
                (feed.rate ?: 0).rateWithArray(arrayListOf(ivStar1, ivStar2, ivStar3, ivStar4, ivStar5))

                // A timestamp in the yyyy-MM-dd HH:mm:ss pattern is shown as day/month/year only.
                tvItemDate.text = feed.createdAt.formatToDate("yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy")
                tvItemCost.text = getString(R.string.n_credits, feed.cost)
                tvItemClientComment.text = feed.userComment

                // Both branches set both visibilities because row views are recycled between feeds
                // with and without a reply.
                if (!feed.providerComment.isNullOrEmpty()){
                    llProviderComment.isVisible = true
                    tvItemProviderComment.text = feed.providerComment
                    btnItemComment.isVisible = false
                }else{
                    llProviderComment.isVisible = false
                    btnItemComment.isVisible = true
                    // The click throws if this feed's id is null.
                    btnItemComment.setOnClickListener { showCommentDialog(feed.id!!) }
                }

                // If no device matches the id, the device row is cleared.
                this@FeedbackActivity.findDevice(feed.devicesId!!.toInt())?.also {
                    tvItemDevice.setText(it.titleResource)
                    // devicesId must be non-null and numeric for toInt(), and a matched device
                    // must have an imageResource, or the !! throws.
                    ivItemIconDevice.setImageResource(it.imageResource!!)
                } ?: run {
                    tvItemDevice.text = ""
                    ivItemIconDevice.setImageDrawable(null)
                }
            } }
        }
    }
}
