/*
 * Provider dashboard screen. initViews fills the header and counters from the session user and
 * wires the drawer and card clicks. getAndInitUserInfo then asks SessionManager for a fresh
 * profile, and onResume asks again each time the screen returns. When it is started through
 * newIntent with a notification bundle, it parses the embedded request and starts whatever screen
 * handleIntent returns for that type. The profile screen is opened with PROFILE_EDITED_RQ, so a
 * RESULT_OK from it refreshes the name, email and image in onActivityResult.
 */
package com.welderix.appifix.activities.provider

import android.app.Activity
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
import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.welderix.appifix.R
import com.welderix.appifix.activities.NotificationsActivity
import com.welderix.appifix.helpers.handleIntent
import com.welderix.appifix.helpers.slideInActivity
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.models.Request
import kotlinx.android.synthetic.main.activity_dashboard_p.*

class DashboardActivityP : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    // Request code used to open the profile from the drawer. onActivityResult matches it so the
    // header is refreshed only after that screen returns RESULT_OK.
    private val PROFILE_EDITED_RQ = 213

    companion object {
        const val NOTIFICATION_EXTRAS = "extra.notification.dashboard"
        /**
         * The extras bundle is stored under NOTIFICATION_EXTRAS as given. Passing null stores no
         * bundle, and onCreate then treats the launch as an ordinary one.
         */
        fun newIntent(context: Context, extras: Bundle?): Intent {
            return Intent(context, DashboardActivityP::class.java).putExtra(NOTIFICATION_EXTRAS, extras)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_p)
        initViews()
        getAndInitUserInfo()
        // The AlignmentSpan covers the whole string, from 0 to length, so the Share title is drawn
        // centred.
        navigationView.menu.findItem(R.id.iShare).title = SpannableString(getString(R.string.share)).apply {
            setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, length, 0)
        }
        // When launched from a notification, open the screen for the request it refers to
        val extras = intent.getBundleExtra(NOTIFICATION_EXTRAS)
        if (extras != null) {
            // The "solicitud" extra must be a JSON array string. Only element 0 is converted to a
            // Request, so the array needs at least one object.
            val requestArray = Gson().fromJson(extras.getString("solicitud"), JsonArray::class.java)
            val request = Gson().fromJson(requestArray[0].asJsonObject, Request::class.java)
            val type = extras.getString("type")
            // Without a "type" extra the parsed request is not used and the dashboard simply stays
            // open.
            if (type != null) {
                startActivity(handleIntent(type, request))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On a first start, onCreate and onResume both call this, so the profile is requested
        // twice. Later resumes refresh the counters after returning from other screens.
        getAndInitUserInfo()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.dashboard_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.iOpenDrawer -> {
                // The drawer is anchored to the right edge, matching the RIGHT gravity used in
                // each closeDrawer call in this class.
                drawerLayout.openDrawer(Gravity.RIGHT, true)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.iNotifications -> {
                slideInActivity(NotificationsActivity::class.java)
            }
            R.id.iProfile -> {
                // The request code is passed so the profile result can be recognised in
                // onActivityResult.
                slideInActivity(Intent(this, ProviderProfileActivity::class.java), PROFILE_EDITED_RQ)
            }
            R.id.iFeedback -> {
                slideInActivity(FeedbackActivity::class.java)
            }
            R.id.iShare -> {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // Plain-text share message with the store links, offered through a chooser that
                // has no title.
                shareIntent.putExtra(Intent.EXTRA_TEXT, " PlayStore: https://play.google.com/store/apps/details?id=com.example.app " +
                        "\nAppStore: https://apps.apple.com/app/id0000000000")
                shareIntent.type = "text/plain"
                startActivity(Intent.createChooser(shareIntent, null))
            }
        }
        // Every item, including ones with no branch such as the dashboard entry, closes the drawer
        // and returns true, so it is shown as selected.
        drawerLayout.closeDrawer(Gravity.RIGHT, true)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == PROFILE_EDITED_RQ) {
            // This reads the user through a safe call, so nothing is updated when the session
            // holds no user. setSupportActionBar is called again after the toolbar title changes.
            SessionManager.session(this).user?.let { user ->
                toolbar.title = user.name
                collapsingToolbarLayout.title = user.name
                setSupportActionBar(toolbar)
                tvName.text = user.name
                tvEmail.text = user.email
                Glide.with(this).load(user.image).into(rivProvider)
            }
        }
    }

    private fun initViews() {
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsingToolbarLayoutTitleColor)
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.expandedToolbarLayoutTitleColorProvider)
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // If the package lookup fails, the exception is only printed and the version label
            // keeps its layout text.
            tvVersion.text = "Version: ${pInfo.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // These fields are filled from the session user as it stands when the screen is created.
        // getAndInitUserInfo later overwrites the same views with refreshed values.
        val user = SessionManager.session(this).user
        tvName.text = user.name
        tvEmail.text = user.email
        Glide.with(this).load(user.image).into(rivProvider)
        tvRequests.text = user.requestCount
        tvCredits.text = user.credit.toString()
        toolbar.title = SessionManager.session(this@DashboardActivityP).user.name
        toolbar.inflateMenu(R.menu.navigation_menu_client)
        setSupportActionBar(toolbar)
        navigationView.bringToFront()
        navigationView.setNavigationItemSelectedListener(this)
        // The dashboard entry is marked as the current item in the drawer.
        navigationView.setCheckedItem(R.id.iDashboard)
        navigationView.getHeaderView(0).findViewById<ImageView>(R.id.ivBackHeader).setOnClickListener {
            drawerLayout.closeDrawer(Gravity.RIGHT, true)
        }
        ivMyRequest.setOnClickListener {
            slideInActivity(OpportunitiesActivity::class.java)
        }
        btnBuyCredits.setOnClickListener {
            startActivity(Intent(this, BuyCreditsActivity::class.java))
        }
        cvNotifications.setOnClickListener {
            slideInActivity(NotificationsActivity::class.java)
        }
        cvRequestHired.setOnClickListener {
            // The hired-requests card passes 2 to OpportunitiesActivity.newIntent, while
            // ivMyRequest starts the same activity without that argument.
            slideInActivity(OpportunitiesActivity.newIntent(this, 2))
        }
        llLogout.setOnClickListener { SessionManager.session(this).logOut(this) }
    }

    private fun getAndInitUserInfo() {
        // onComplete reads the user back from the session rather than receiving it as a parameter,
        // so it sees whatever getProfile stored.
        SessionManager.session(this).getProfile(object : SessionManager.CompleteListener {
            override fun onComplete() {
                // An inactive account is sent to its profile with the inactive alert flag. The
                // dashboard is then finished, so back navigation cannot return to it, and a later
                // completion (onCreate and onResume both ask) does not open the profile again.
                SessionManager.session(this@DashboardActivityP).user.let { user ->
                    if (user.isActive) {
                        tvName.text = user.name
                        tvEmail.text = user.email
                        // Glide is only called when there is an image and the view reference is
                        // present. Otherwise the picture set by initViews stays.
                        if (user.image != null && rivProvider != null)
                            Glide.with(this@DashboardActivityP).load(user.image).into(rivProvider)
                        tvRequests.text = user.requestCount
                        tvCredits.text = user.credit.toString()
                        tvNotificationCount.text = user.notificationCount
                        tvHiredRequest.text = user.hiredRequest
                        // The localized prefix and the value are joined with ": ", for example a
                        // rate of 4.5 gives "<my_rate text>: 4.5".
                        tvRating.text = "${getString(R.string.my_rate)}: ${user.rate}"
                        tvTotalServices.text = "${getString(R.string.completed_services)}: ${user.services}"
                    } else if (!isFinishing) {
                        val intent = Intent(this@DashboardActivityP, ProviderProfileActivity::class.java)
                        intent.putExtra("showInactiveAlert", true)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        })
    }
}
