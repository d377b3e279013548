/*
 * Hosts three provider opportunity lists in swipeable tabs and shows the user's credit balance in
 * the header. The three fragments are created once per activity and returned by index from the
 * pager adapter, and the tab layout is linked to the same pager. The available list reports back
 * through the OpportunityAcquired callback, which reloads the active list and refreshes the
 * balance through the session profile.
 */
package com.welderix.appifix.activities.provider

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.welderix.appifix.R
import com.welderix.appifix.fragments.provider.ActiveOpportunitiesFragment
import com.welderix.appifix.fragments.provider.AvailableOpportunitiesFragment
import com.welderix.appifix.fragments.provider.HiredOpportunitiesFragment
import com.welderix.appifix.helpers.SessionManager

class OpportunitiesActivity : AppCompatActivity(), AvailableOpportunitiesFragment.OpportunityAcquired {

    /**
     * Held as fields so that the pager and the callback methods work on the same fragment
     * instances.
     */
    val availableFragment = AvailableOpportunitiesFragment()
    val activeFragment = ActiveOpportunitiesFragment()
    var hiredFragment = HiredOpportunitiesFragment()

    companion object {
        private const val EXTRA_TAB = "extra.tab.activity"

        fun newIntent(ctx: Context, tab: Int): Intent = Intent(ctx, OpportunitiesActivity::class.java).apply {
            putExtra(EXTRA_TAB, tab)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opportunities)
        initViews()
        // Together with onResume, this fetches the profile twice when the activity first starts.
        getAndInitUserInfo()
    }

    override fun onResume() {
        super.onResume()
        getAndInitUserInfo()
    }

    override fun onBackPressed() {
        // The slide animation is set right after finish so that it replaces the default exit
        // transition.
        finish()
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)

    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // Registers this activity so the available fragment can call updateAcquiredOpportunities
        // and updateCredits.
        availableFragment.callback = this
        findViewById<ViewPager>(R.id.viewPager).let {
            // With this behavior, only the visible page is moved to the resumed state.
            it.adapter = object : FragmentPagerAdapter(supportFragmentManager,
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getItem(position: Int): Fragment = when (position) {
                    0 -> availableFragment
                    1 -> activeFragment
                    2 -> hiredFragment
                    else -> throw  Exception("No more fragment")
                }

                override fun getPageTitle(position: Int): String = when (position) {
                    0 -> getString(R.string.available)
                    1 -> getString(R.string.acquired)
                    2 -> getString(R.string.hired)
                    else -> ""
                }

                // Must match the cases in getItem: positions 0 to 2 are valid and any other
                // position throws.
                override fun getCount(): Int = 3

            }
        }

        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))

        // Preselect the tab requested by the launching intent, if any.
        intent.extras?.let {
            it.get(EXTRA_TAB)?.let {
                // The extra is cast to Int; an index with no matching tab makes getTabAt return
                // null, so no tab is selected.
                findViewById<TabLayout>(R.id.tabLayout).getTabAt(it as Int)?.select()
            }
        }
    }

    private fun getAndInitUserInfo() {
        SessionManager.session(this).getProfile(object : SessionManager.CompleteListener {
            override fun onComplete() {
                // The user is read only after the profile call completes, so the balance shown
                // matches the latest profile.
                SessionManager.session(this@OpportunitiesActivity).user.let {
                    findViewById<TextView>(R.id.tvCredits).text = it.credit.toString()
                }
            }
        })
    }

    override fun updateAcquiredOpportunities() {
        // Tab 1, titled acquired, shows activeFragment, so a newly acquired opportunity is
        // reloaded there.
        activeFragment.getMyRequest()
    }

    override fun updateCredits() {
        getAndInitUserInfo()
    }
}
