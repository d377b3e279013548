/*
 * Runs a two-step purchase flow in a ViewPager: a package page, then a payment page, with each
 * live page tracked by position in a map. The continue button asks the current page for its data.
 * On page 0 it stores the chosen package and moves forward; on page 1 it stores the card and posts
 * the purchase. Back steps to the previous page before leaving the screen. A successful response
 * updates the session user's credit and then shows a dialog whose buttons close the screen.
 */
package com.welderix.appifix.activities.provider

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.JsonObject
import com.welderix.appifix.R
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiBuyPackage
import com.welderix.appifix.fragments.provider.SelectPackageFragment
import com.welderix.appifix.fragments.provider.SelectPaymentMethodFragment
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.models.AppifixPackage
import com.welderix.appifix.models.mCard
import kotlinx.android.synthetic.main.activity_buy_credits.*

class BuyCreditsActivity : AppCompatActivity() {

    // Mirrors the pager's selected page and is set only in onPageSelected; it decides back
    // navigation, the indicator, and which fragment the continue button queries.
    private var currentTab = 0
    private lateinit var selectedPackage: AppifixPackage
    // Filled in getItem and instantiateItem and cleared in destroyItem, so a lookup returns null
    // for a page the pager has not attached.
    private var mPageReferenceMap = HashMap<Int, Fragment>()
    // Assigned only after the payment form passes validation, immediately before buyPackage reads
    // it.
    private lateinit var mCard: mCard
    private val SELECTED_PACKAGE = "selectedPackage"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_credits)
        (savedInstanceState?.getSerializable(SELECTED_PACKAGE) as AppifixPackage?)?.let { selectedPackage = it }
        initViews()
    }

    // A recreated screen keeps the package chosen on the first page, since it may resume on the
    // payment page.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this::selectedPackage.isInitialized) outState.putSerializable(SELECTED_PACKAGE, selectedPackage)
    }

    override fun onBackPressed() {
        // For example, on page 1 back moves to page 0, and on page 0 the default behavior finishes
        // the activity.
        if (currentTab > 0) {
            viewPager.setCurrentItem(currentTab - 1, true)
        } else {
            super.onBackPressed()
        }
    }

    private fun initViews() {
        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black)
        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener { onBackPressed() }


        // With this behavior, only the page on screen reaches the resumed state; neighbouring
        // pages stay started.
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int {
                // This count of 2 matches the two branches in getItem, where any other position
                // throws.
                return 2
            }

            override fun getItem(position: Int): Fragment {
                val fragment = when (position) {
                    0 -> SelectPackageFragment()
                    1 -> SelectPaymentMethodFragment()
                    else -> throw Exception("no more fragments")
                }
                mPageReferenceMap[position] = fragment
                return fragment
            }

            // Restored pages skip getItem, so the map is also filled here.
            override fun instantiateItem(container: ViewGroup, position: Int): Any = super.instantiateItem(container, position).also { mPageReferenceMap[position] = it as Fragment }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                super.destroyItem(container, position, obj)
                // Removing the entry keeps the map from returning a fragment the pager has
                // released.
                mPageReferenceMap.remove(position)
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                currentTab = position
                changeIndicator(currentTab)

            }

        })

        btnContinue.setOnClickListener {
            // If the current page has no entry, the click does nothing.
            val fragment = mPageReferenceMap?.get(currentTab)
            if (fragment != null) {
                when (fragment) {

                    is SelectPackageFragment -> {
                        if (fragment.getSelectedPackage() != null) {
                            // buyPackage() reads selectedPackage, which is assigned here, before
                            // the pager moves to the payment page, and restored in onCreate.
                            selectedPackage = fragment.getSelectedPackage()!!
                            viewPager.setCurrentItem(currentTab + 1, true)
                        } else {
                            toast(R.string.you_have_to_select_a_package)
                        }
                    }
                    is SelectPaymentMethodFragment -> {
                        // When the form is not valid, this listener takes no further action.
                        if (fragment.isFormValid()) {
                            mCard = fragment.getCard()
                            buyPackage()
                        }
                    }
                }
            }
        }

    }

    private fun changeIndicator(index:Int){
        when(index){
            // Only tab2's background changes, so returning to page 0 resets it to the unselected
            // drawable.
            0-> tab2.setBackgroundResource(R.drawable.tab_unselected)
            1-> tab2.setBackgroundResource(R.drawable.tab_selected)
        }
    }


    private fun showCreditsBought(appliedCredit: String) {

        //Inflate view
        val view = this.layoutInflater.inflate(R.layout.dialog_credits_bought, null)
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(true).create()
        // The views are looked up after show(), once the dialog has installed its content view.
        dialog.show()
        dialog.findViewById<TextView>(R.id.tvCredits)!!.text = appliedCredit
        // This reads the session credit, which buyPackage's listener updates before calling here,
        // so the new total is shown.
        dialog.findViewById<TextView>(R.id.tvTotalCredits)!!.text = SessionManager.session(this).user.credit.toString()
        dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        dialog.findViewById<AppCompatButton>(R.id.btnAcceptDialog)!!.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialog.findViewById<ImageView>(R.id.ivCloseDialog)!!.setOnClickListener {
            dialog.dismiss()
            finish()
        }


    }

    private fun buyPackage() {
        val params = LinkedHashMap<String?, String?>()
        // LinkedHashMap keeps the parameters in insertion order.
        params["idPaq"] = selectedPackage.id.toString()
        // Dashes are stripped from the card number, so "12-34" is sent as "1234".
        params["nt"] = mCard.numbers.replace("-", "")
        params["fv"] = mCard.date
        params["c"] = mCard.cvv
        params["na"] = mCard.names
        ApiClient.getInstance(this).addToRequestQueue(ApiClient.GsonRequest(true, apiBuyPackage, JsonObject::class.java, Request.Method.POST, params, true,
                Response.Listener { obj: JsonObject ->
                    obj.getAsJsonObject("0")["credito_actual"]?.takeUnless { it.isJsonNull }?.asString?.let {
                        // This runs only when the key is present and not JSON null; toInt throws
                        // on a value that is not an integer.
                        val user = SessionManager.session(this).user
                        user.credit = it.toInt()
                        SessionManager.session(this).user = user
                    }
                    // Because the credit update above runs first, the dialog shows the updated
                    // total. If this key is missing or null, no dialog appears and the screen
                    // stays open.
                    obj.getAsJsonObject("0")["credito_aplicado"]?.takeUnless { it.isJsonNull }?.asString?.let {
                        showCreditsBought(it)
                    }


                }, Response.ErrorListener {
            // On error, the message is toasted and the pager stays on the payment page.
            toast(it.message)
        }, true))
    }


}
