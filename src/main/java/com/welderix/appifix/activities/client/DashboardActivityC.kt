/*
 * Serves as the client's home screen: it shows the user's name and notification count, opens a
 * right-side drawer menu, and on start posts local reminders for old requests. Profile and
 * notification screens are launched for a result, and onActivityResult tells them apart by request
 * code to refresh the toolbar title or re-fetch the profile. When launched with a notification
 * bundle, onCreate decodes the attached request and forwards straight to the screen handleIntent
 * returns. Reminder ids already shown are kept in the "sentNotifications" preference so a request
 * that was announced before is skipped on later launches.
 */
package com.welderix.appifix.activities.client

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.welderix.appifix.R
import com.welderix.appifix.activities.NotificationsActivity
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiUserGetRequests
import com.welderix.appifix.helpers.getTo
import com.welderix.appifix.helpers.handleIntent
import com.welderix.appifix.helpers.slideInActivity
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.models.Request
import com.welderix.appifix.notifications.NotificationPublisher
import kotlinx.android.synthetic.main.activity_dashboard_c.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashSet

/**
 * Client home screen and handler for the drawer menu. Results come back through PROFILE_EDITED_RQ
 * and NOTIFICATIONS_COUNT_RQ.
 */
class DashboardActivityC : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes passed to slideInActivity; onActivityResult compares results against them, so
     * the two values must differ.
     */
    private val PROFILE_EDITED_RQ = 213
    private val NOTIFICATIONS_COUNT_RQ = 432

    companion object {
        const val NOTIFICATION_EXTRAS = "extra.notification.dashboard"

        /**
         * The extras bundle is nested whole under NOTIFICATION_EXTRAS; onCreate expects it to
         * carry "solicitud" (a JSON array whose first element is the request) and "type".
         */
        fun newIntent(context: Context, extras: Bundle?): Intent {
            return Intent(context, DashboardActivityC::class.java)
                .putExtra(NOTIFICATION_EXTRAS, extras)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_c)
        initViews()
        getAndInitUserInfo()
        sendRequestNotifications()

        // Center the title of the share item in the drawer menu
        val pane : NavigationView = findViewById(R.id.navigationView)
        val menu = pane.menu
        val item = menu.findItem(R.id.iShare)
        val shareTitle = SpannableString(getString(R.string.share))
        shareTitle.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),0,shareTitle.length,0)
        item.title = shareTitle

        // The bundle is present only when started through newIntent with a non-null bundle; a
        // normal launch skips the forwarding entirely.
        val extras = intent.getBundleExtra(Companion.NOTIFICATION_EXTRAS)
        if (extras != null) {
            val bundleInfo = extras.getString("solicitud")
            // The payload is a JSON array; only its first element is turned into a Request, and
            // any further elements are ignored.
            val array = Gson().fromJson(bundleInfo, JsonArray::class.java)
            val request = Gson().fromJson(array[0].asJsonObject, Request::class.java)

            // Without a "type" string nothing is started and the dashboard stays in front.
            extras.getString("type")?.let {
                startActivity(handleIntent(it, request))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.dashboard_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the profile each time the screen returns to the foreground, so the notification
        // count shown follows changes made on other screens.
        getAndInitUserInfo()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.iOpenDrawer) {
            // Gravity.RIGHT anchors the drawer on the right edge. closeDrawer uses the same value.
            this.drawerLayout.openDrawer(Gravity.RIGHT, true)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Returning true marks the tapped item as selected; the drawer is closed afterwards for every
     * item, including ones not handled by the when.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.iNotifications -> {
                slideInActivity(NotificationsActivity::class.java,
                    NOTIFICATIONS_COUNT_RQ)
            }

            R.id.iProfile -> {
                slideInActivity(ProfileActivityC.newIntent(this, true), PROFILE_EDITED_RQ)
            }

            R.id.iShare -> {

                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, "PlayStore: https://play.google" +
                        ".com/store/apps/details?id=com.example.app \nAppStore: " +
                        "https://apps.apple.com/app/id0000000000")
                shareIntent.type = "text/plain"
                // A null chooser title lets the system use its default heading.
                startActivity(Intent.createChooser(shareIntent, null))
            }
        }
        this.drawerLayout.closeDrawer(Gravity.RIGHT, true)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results are ignored, leaving the current title and count as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PROFILE_EDITED_RQ) {
                val session = SessionManager.session(this)

                // The edited name is copied to both the toolbar and the collapsing layout so the
                // two titles stay in step after a profile change.
                session.user?.let {
                    this.toolbar.title = it.name
                    this.collapsingToolbarLayout.title = it.name
                    setSupportActionBar(this.toolbar)
                }
            } else if (requestCode == NOTIFICATIONS_COUNT_RQ) {
                // The profile is fetched from the server first, and only once that completes does
                // getAndInitUserInfo run to redraw the count.
                SessionManager.session(this).getProfile(SessionManager.CompleteListener {
                    getAndInitUserInfo()
                })
            }
        }
    }

    private fun initViews() {
        try {
            // Reads the app's own version name; if the lookup throws NameNotFoundException the
            // version label keeps its layout text.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            tvVersionC.text = "Version: $version"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        this.collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsingToolbarLayoutTitleColor)
        this.collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.expandedToolbarLayoutTitleColor)
        // Assumes the session already holds a user; onActivityResult refreshes this title after a
        // profile edit.
        this.toolbar.title = SessionManager.session(this).user.name
        this.toolbar.inflateMenu(R.menu.navigation_menu_client)
        setSupportActionBar(this.toolbar)
        // bringToFront raises the drawer above its sibling views in z-order so its items receive
        // touches.
        this.navigationView.bringToFront()
        this.navigationView.setNavigationItemSelectedListener(this)
        // Marks the dashboard entry as the current screen in the drawer.
        this.navigationView.setCheckedItem(R.id.iDashboard)
        val headerView = this.navigationView.getHeaderView(0)
        headerView.findViewById<ImageView>(R.id.ivBackHeader).setOnClickListener {
            this.drawerLayout.closeDrawer(Gravity.RIGHT, true)
        }
        this.btnNewRequest.setOnClickListener {
            startActivity(Intent(this, ClientCreateRequestActivity::class.java))
        }
        this.ivMyRequest.setOnClickListener {
            slideInActivity(ClientRequestListActivity::class.java)
        }
        this.cvNotifications.setOnClickListener {
            slideInActivity(NotificationsActivity::class.java)
        }
        this.llLogout.setOnClickListener {
            SessionManager.session(this).logOut(this)
        }
    }

    private fun getAndInitUserInfo() {
        SessionManager.session(this).getProfile(SessionManager.CompleteListener {
            // The user is read from the session after getProfile completes, so the count comes
            // from the freshly fetched profile.
            val user = SessionManager.session(this).user
            this.tvNotificationCount.text = user.notificationCount
        })
    }

    // Notifies once per request that has had providers for at least 7 days
    private fun sendRequestNotifications() {
        ApiClient.getInstance(this).addToRequestQueue(
            ApiClient.GsonRequest(
                apiUserGetRequests,
                JsonArray::class.java,
                com.android.volley.Request.Method.POST,
                null,
                true,
                Response.Listener<JsonArray> {
                    // Converts the JSON array into Request models; an empty list leaves the stored
                    // set as it was, though it is still rewritten.
                    val requests: List<Request> = it.getTo(Request::class.java)

                    val prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE)
                    val editor = prefs.edit()

                    // The stored set is copied into a new mutable set because the instance
                    // returned by getStringSet must not be modified.
                    val sentNotifications: MutableSet<String> = mutableSetOf()

                    prefs.getStringSet("sentNotifications", null)
                        ?.let { sentNotifications.addAll(it) }

                    requests.forEach { request ->
                        val providers = request.providers
                        // Requests with a null or empty providers list never trigger a reminder.
                        if (providers?.size != null && providers.size > 0) {
                            // request.date must match this pattern; the parsed moment is moved
                            // forward by seven calendar days. For example, 10:00 on day 3 of a
                            // month gives a threshold of 10:00 on day 10, and the reminder fires
                            // on any launch from then on.
                            val createdTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(request.date)
                            val notificationTime = Calendar.getInstance()
                            notificationTime.time = createdTime
                            notificationTime.add(Calendar.DAY_OF_MONTH, 7)
                            val currentTime = Calendar.getInstance()

                            if (currentTime.time >= notificationTime.time && !sentNotifications.contains(request.id)) {
                                // A null id is recorded as an empty string and still passed to
                                // sendNotification, which then uses notification id 0.
                                sentNotifications.add(request.id ?: "")
                                sendNotification(request)
                            }
                        }
                    }

                    // A fresh HashSet is written so the editor stores a separate copy rather than
                    // the working set; apply saves in the background.
                    val setToSave = HashSet<String>()
                    setToSave.addAll(sentNotifications)
                    editor.putStringSet("sentNotifications", setToSave)
                    editor.apply()
                },
                Response.ErrorListener {
                },
                false,
                true
            )
        )
    }

    private fun sendNotification(request: Request) {
        // The numeric request id serves as both the notification id and the PendingIntent request
        // code; a missing id maps to 0.
        val id = request.id?.toInt() ?: 0
        // Body text joins the device and the raw creation date string with a dash.
        val desc: String = request.device + " - " + request.date
        val title =  this.resources.getString(R.string.no_providers_interested)

        // Each notification's request code is its id, so each gets its own PendingIntent, which
        // FLAG_ONE_SHOT lets fire once.
        val pendingIntent = PendingIntent.getActivity(
            this, id,
            Intent(this, ClientRequestListActivity::class.java),
            PendingIntent.FLAG_ONE_SHOT
        )

        // Hands the prepared intent, texts and id to the shared NotificationPublisher instance.
        val publisher = NotificationPublisher.getInstance()
        publisher.sendNotification(this, pendingIntent, desc, title, id)
    }
}
