/*
 * Shows a horizontal list of purchasable packages and lets the user redeem a coupon code. Packages
 * are fetched with a POST when the view is created and again on pull-to-refresh. Each fetch
 * replaces the shared mPackages list, which the inner adapter reads directly. A tap on a row
 * toggles its isSelected flag, and getSelectedPackage reads that flag. A redeemed coupon updates
 * the stored session user's credit, shows a confirmation dialog, and finishes the host activity
 * once the profile has been reloaded.
 */
package com.welderix.appifix.fragments.provider

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.welderix.appifix.R
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiAddCoupon
import com.welderix.appifix.api.apiGetPackages
import com.welderix.appifix.helpers.getTo
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.models.AppifixPackage

import kotlin.math.roundToInt

class SelectPackageFragment : Fragment() {

    /**
     * Owned by the fragment and read by the adapter by index, so it must only be changed together
     * with a notifyDataSetChanged call.
     */
    var mPackages = arrayListOf<AppifixPackage>()
    private var mPackageAdapter =
        PackageAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_package, container, false)
    }

    /**
     * initViews must run first: getPackages reads the refresh layout's state, and its reply needs
     * the adapter already attached to the list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        getPackages()
    }

    private fun initViews() {
        requireView().findViewById<AppCompatButton>(R.id.ivRedeemCode).setOnClickListener {
            showRedeemCode()
        }

        // The list scrolls sideways, and onCreateViewHolder sizes each item against this
        // RecyclerView's width.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mPackageAdapter

        requireView().findViewById<SwipeRefreshLayout>(R.id.srlPackages)
            .setOnRefreshListener { getPackages() }
    }

    /**
     * Opens the coupon dialog; an empty code marks the field with an error and sends nothing.
     */
    private fun showRedeemCode() {
        val view = layoutInflater.inflate(R.layout.dialog_redeem_coupon, null)
        val dialog =
            AlertDialog.Builder(requireContext()).setView(view).setCancelable(true).create()
        dialog.show()
        // The dialog's views are looked up only after show(), because its content view is not
        // installed before then and the !! lookups would throw.
        dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        dialog.findViewById<ImageView>(R.id.ivCloseDialogRedeem)!!.setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<AppCompatButton>(R.id.btnAccept)!!.setOnClickListener {
            if (dialog.findViewById<TextInputEditText>(R.id.etCoupon)!!.text.isNullOrEmpty()) {
                dialog.findViewById<TextInputEditText>(R.id.etCoupon)!!.error =
                    getString(R.string.form_validator_error_required)
                return@setOnClickListener
            }
            // The dialog is passed along so the success reply can dismiss it; on an error reply it
            // stays open for another try.
            addCoupon(
                dialog.findViewById<TextInputEditText>(R.id.etCoupon)!!.text.toString(),
                dialog
            )
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showCodeRedeemed(credit: String) {
        val view = layoutInflater.inflate(R.layout.dialog_coupon_redeemed, null)
        val dialog =
            AlertDialog.Builder(requireContext()).setView(view).setCancelable(true).create()
        dialog.show()
        dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        dialog.findViewById<TextView>(R.id.tvCredits)!!.text = credit
        dialog.findViewById<AppCompatButton>(R.id.btnAcceptDialog)!!.setOnClickListener {
            // Both the accept button and the close icon reload the profile, and only after that
            // completes do they dismiss and finish the activity.
            SessionManager.session(activity).getProfile(object : SessionManager.CompleteListener {
                override fun onComplete() {
                    dialog.dismiss()
                    activity?.finish()
                }
            })
        }
        dialog.findViewById<ImageView>(R.id.ivCloseDialog)!!.setOnClickListener {
            SessionManager.session(activity).getProfile(object : SessionManager.CompleteListener {
                override fun onComplete() {
                    dialog.dismiss()
                    activity?.finish()
                }
            })
        }
    }

    /**
     * Returns null when nothing is selected; the adapter's click handler keeps at most one package
     * selected.
     */
    fun getSelectedPackage() = mPackages.firstOrNull { it.isSelected }

    private fun getPackages() {
        ApiClient.getInstance(requireContext()).addToRequestQueue(
            ApiClient.GsonRequest(
                apiGetPackages,
                JsonArray::class.java,
                Request.Method.POST,
                null,
                true,
                Response.Listener<JsonArray> { response ->
                    // A reply that comes after the view is gone is dropped; a new view loads again.
                    view ?: return@Listener
                    // Clearing before adding makes each reply replace the list rather than extend
                    // it.
                    mPackages.clear()
                    mPackages.addAll(response.getTo(AppifixPackage::class.java))
                    mPackageAdapter.notifyDataSetChanged()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srlPackages).isRefreshing =
                        false
                },
                Response.ErrorListener {
                    // Whether the request succeeds or fails, the spinner is switched off.
                    view ?: return@ErrorListener
                    toast(it.message)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srlPackages).isRefreshing =
                        false
                },
                !requireView().findViewById<SwipeRefreshLayout>(R.id.srlPackages).isRefreshing,
                true
            )
        )
    }

    fun addCoupon(coupon: String, dialog: AlertDialog) {

        val params = mutableMapOf<String, String>()
        // The coupon text is sent under the form key "cupon".
        params["cupon"] = coupon

        ApiClient.getInstance(requireContext()).addToRequestQueue(
            ApiClient.GsonRequest(
                apiAddCoupon, JsonObject::class.java, Request.Method.POST,
                params, true,
                Response.Listener<JsonObject> { json: JsonObject ->
                    dialog.dismiss()

                    // credito_actual is the new balance. It must parse as an integer to be stored
                    // on the session user. A missing or null field is skipped.
                    val credit: String? = json.get("credito_actual")?.takeUnless { it.isJsonNull }?.asString
                    if (credit != null) {

                        // The user object is read, changed and assigned back so that the new
                        // credit is stored on the session.
                        val session = SessionManager.session(requireContext())
                        val user = session.user
                        user.credit = credit.toInt()
                        SessionManager.session(requireContext()).user = user
                    }

                    // The confirmation dialog only opens when the reply carries the applied
                    // amount; without it the entry dialog is still closed, and nothing else is
                    // shown.
                    val appliedCredit: String? = json.get("credito_aplicado")?.takeUnless { it.isJsonNull }?.asString
                    if (appliedCredit != null) {
                        showCodeRedeemed(appliedCredit)
                    }
                },
                { toast(it.message) },
                true
            )
        )
    }

    /*******************************************  ADAPTERS **********************************************/

    inner class PackageAdapter :
        RecyclerView.Adapter<PackageAdapter.PackageViewHolder>() {

        /**
         * Each item is set to the parent's width divided by 2.5, so about two and a half packages
         * are visible. For example, an 1080 px list gives 432 px items.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {
            parent.inflate(R.layout.item_list_package).let {

                val params = it.layoutParams as RecyclerView.LayoutParams
                params.width = (parent.measuredWidth / 2.5).roundToInt()
                it.layoutParams = params

                return PackageViewHolder(it)
            }
        }

        /**
         * Each count query also shows or hides the empty label, so every notifyDataSetChanged
         * updates that label as well.
         */
        override fun getItemCount(): Int {
            requireView().findViewById<TextView>(R.id.tvEmpty).visibility =
                if (mPackages.isEmpty()) View.VISIBLE else View.GONE
            return mPackages.size
        }

        override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {
            mPackages[position].let {
                holder.bindPackage(it)

                // Tapping a selected package clears every selection. Tapping any other package
                // selects only that one. For example, if A is selected, tapping B leaves only B
                // selected, and tapping B again leaves none.
                holder.itemView.setOnClickListener {

                    val selected = !mPackages[position].isSelected
                    // map is only used for its side effect here: it clears the flag on every
                    // package before the tapped one is set.
                    mPackages.map { appifixPackage -> appifixPackage.isSelected = false }
                    mPackages[position].isSelected = selected
                    // A full rebind redraws every radio button and gives each click handler its
                    // current position.
                    notifyDataSetChanged()
                }
            }
        }

        inner class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            @SuppressLint("SetTextI18n")
            fun bindPackage(mPackage: AppifixPackage) {

                // When discount is null, neither branch runs.
                mPackage.discount?.let {

                    // The comparison is on the exact text "0". Any other value, even "0.0", shows
                    // the discount row with a percent sign, e.g. "15 %".
                    if (it != "0") {

                        itemView.findViewById<LinearLayout>(R.id.llDiscountText).visibility =
                            View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tvDiscount).text = "$it %"
                        itemView.findViewById<ImageView>(R.id.ivIconPackage)
                            .setImageResource(R.drawable.icn_100_credits)
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.llDiscountText).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.ivIconPackage)
                            .setImageResource(R.drawable.icn_50_credits)
                    }
                }

                itemView.findViewById<TextView>(R.id.tvCredits).text = mPackage.credits
                // The cost is put into the price_usd string resource as its format argument.
                itemView.findViewById<TextView>(R.id.tvPrice).text =
                    getString(R.string.price_usd, mPackage.cost)

                // The radio button only mirrors the model flag; the selection itself is changed by
                // the row's click handler.
                itemView.findViewById<AppCompatRadioButton>(R.id.radioButton).isChecked =
                    mPackage.isSelected
            }
        }
    }
}
