/*
 * Shows the signed-in user's notifications in a pull-to-refresh list and routes taps by
 * notification type. onCreate sets up the views and loads the stored set of read notification ids
 * from shared preferences. It then fetches notifications from the provider or user endpoint,
 * depending on the session role, and the response replaces mNotifications and refreshes the
 * adapter. Tapping a row records its id as read, saves the whole set again and passes the
 * notification to clickNotification, which starts another screen or shows a detail dialog. The
 * read-id list is shared by the preferences file, the click handler and the binder that tints
 * unread rows for providers.
 */
package com.welderix.appifix.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.JsonArray
import com.welderix.appifix.R
import com.welderix.appifix.activities.client.ClientRequestListActivity
import com.welderix.appifix.activities.provider.FeedbackActivity
import com.welderix.appifix.activities.provider.OpportunitiesActivity
import com.welderix.appifix.activities.provider.OpportunityDetailsActivity
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiGetNotificationsPro
import com.welderix.appifix.api.apiGetUserNotifications
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.formatToDate
import com.welderix.appifix.helpers.getTo
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.models.AppifixNotification
import kotlinx.android.synthetic.main.dialog_notification_client.*
import kotlinx.android.synthetic.main.item_list_notification.view.*
import kotlinx.android.synthetic.main.notifications_list_view.*
import java.util.HashSet

class NotificationsActivity : AppCompatActivity() {

    /**
     * Backing list for the adapter; each successful fetch replaces its whole contents and never
     * appends to it.
     */
    var mNotifications = arrayListOf<AppifixNotification>()
    var mNotificationAdapter = NotificationAdapter()
    /**
     * Ids the user has opened, mirrored in the "readNotifications" string set; contains checks
     * scan this list linearly.
     */
    var readNotifications : ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.notifications_list_view)
        initViews()
        // initViews must run first because the response listener uses srlNotifications and the
        // adapter that initViews attaches.
        getNotifications()
    }

    override fun onBackPressed() {
        finish()
        // Plays the reverse slide; the toolbar arrow also calls this, so both ways out animate the
        // same.
        overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right)
    }

    private fun initViews() {
        val preferences = getSharedPreferences("preferences",Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // On first launch no set exists, so the still-empty list is stored to create it; later
        // launches load the stored ids instead.
        if (preferences.getStringSet("readNotifications",null)==null){
            val notificationsSet = HashSet<String>()
            notificationsSet.addAll(readNotifications)
            editor.putStringSet("readNotifications",notificationsSet)
            editor.apply()
        }else{
            val readNotificationsStringSet = preferences.getStringSet("readNotifications",null)
            if (readNotificationsStringSet != null){
                readNotifications.addAll(readNotificationsStringSet)
            }
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        rvNotifications.layoutManager = LinearLayoutManager(this)
        rvNotifications.adapter = mNotificationAdapter
        srlNotifications.setOnRefreshListener {
            getNotifications()
        }
    }

    /**
     * Fallback view for notification types that have no screen of their own.
     */
    private fun openNotificationDialog(notification: AppifixNotification){
        val dialogView =
            layoutInflater.inflate(R.layout.dialog_notification_client, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // The title, date and description are looked up through the dialog after show(), since its
        // content views are created then.
        dialog.show()
        dialog.tvTitle.text = notification.title
        // Converts the server stamp from "yyyy-MM-dd HH:mm:ss" into day, short month name, year
        // and time.
        dialog.tvDateDialog.text = notification.createdAt.formatToDate("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy HH:mm")
        dialog.tvDescriptionDialog.text = notification.description
        val window: Window? = dialog.window
        // Clearing the window background leaves only the inflated layout's own background visible.
        window?.decorView?.setBackgroundResource(android.R.color.transparent)
    }

    fun clickNotification(notification: AppifixNotification) {
        // Matches the server's type string exactly; any unrecognised or null type falls through to
        // the dialog.
        when (notification.type) {
            "addSolicitudUsr" -> {
                startActivity(Intent(this, ClientRequestListActivity::class.java))
            }
            "addSolicitudPro" -> {
                // Opens only the first attached request; with none attached, the tap does nothing
                // beyond marking the row read.
                if (!notification.request.isNullOrEmpty()) {
                    startActivity(
                        OpportunityDetailsActivity.newIntent(
                            this,
                            notification.request[0]
                        )
                    )
                }
            }
            "endSolicitud" -> {
                startActivity(Intent(this, FeedbackActivity::class.java))
            }
            "addSolicitud" -> {
                startActivity(Intent(this, OpportunitiesActivity::class.java))
            }
            else -> {
                openNotificationDialog(notification)
            }
        }
    }

    private fun getNotifications() {
        val session = SessionManager.session(this)
        // Providers read from the provider endpoint; every other user type uses the user endpoint.
        val apiUrl = if (session.userType == SessionManager.ProviderType) {
            apiGetNotificationsPro
        } else {

            apiGetUserNotifications
        }

        ApiClient.getInstance(this).addToRequestQueue(
            ApiClient.GsonRequest(
                apiUrl,
                JsonArray::class.java,
                Request.Method.POST,
                null,
                true,
                Response.Listener { jsonArray ->
                    val notifications = jsonArray.getTo(AppifixNotification::class.java)
                    // A null parse leaves the current list on screen, but the refresh spinner is
                    // still stopped below.
                    if (notifications != null) {
                        mNotifications.clear()
                        mNotifications.addAll(notifications)
                        mNotificationAdapter.notifyDataSetChanged()
                        // Sets the result to OK after a list loads, so a caller that started this
                        // screen for a result receives RESULT_OK.
                        setResult(Activity.RESULT_OK)
                    }
                    srlNotifications.isRefreshing = false
                },
                Response.ErrorListener { volleyError ->
                    srlNotifications.isRefreshing = false
                    // On failure the previous list stays and the error message is shown as a
                    // toast.
                    toast(volleyError.message)
                },
                !srlNotifications.isRefreshing,
                true
            )
        )
    }

    inner class NotificationAdapter : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
            return NotificationViewHolder(parent.inflate(R.layout.item_list_notification))
        }

        override fun getItemCount(): Int {
            // Show the empty view while there are no notifications
            emptyView.visibility = if (mNotifications.isEmpty()) View.VISIBLE else View.GONE
            // RecyclerView asks for the count on each layout pass, so the empty-view toggle above
            // follows every notifyDataSetChanged.
            return mNotifications.size
        }

        override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
            holder.bindNotification(mNotifications[position])
            holder.itemView.setOnClickListener {
                // Remember the notification as read
                if (!readNotifications.contains(mNotifications[position].id)){
                    readNotifications.add(mNotifications[position].id?:"")
                    val preferences = getSharedPreferences("preferences",Context.MODE_PRIVATE)
                    val editor = preferences.edit()
                    // A new HashSet is written each time rather than editing the set returned by
                    // getStringSet, so the stored value is replaced as a whole.
                    val notificationSet = HashSet<String>()
                    notificationSet.addAll(readNotifications)
                    editor.putStringSet("readNotifications",notificationSet)
                    editor.apply()
                }
                // Rebinds every row so the tapped card loses its unread tint at once.
                mNotificationAdapter.notifyDataSetChanged()

                // Navigation runs after the id is saved, so the notification counts as read even
                // if the next screen is closed straight away.
                clickNotification(mNotifications[position])
            }
        }

        inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bindNotification(notification: AppifixNotification) {
                with(itemView) {
                    tvTitleItem.text = notification.title
                    tvItemDate.text =
                        "${notification.createdAt.formatToDate(
                            "yyyy-MM-dd HH:mm:ss",
                            "dd/MM/yy HH:mm"
                        )} Hrs"
                    // The role is read on every bind; for clients the card keeps the layout's
                    // default color.
                    val session = SessionManager.session(this@NotificationsActivity)
                    if (session.userType == SessionManager.ProviderType){
                        // Unread provider rows get the pink tint and read ones are set back to
                        // white, which matters because recycled holders keep their last color.
                        if (!readNotifications.contains(notification.id)){
                            cardView.setCardBackgroundColor(ContextCompat.getColor(context,R.color.pink_button_disable))
                        }else{
                            cardView.setCardBackgroundColor(ContextCompat.getColor(context,android.R.color.white))
                        }
                    }
                }
            }
        }
    }
}
