/*
 * Covers the provider's credit screens: the necessary-credits screen with its FAQ, and the
 * purchase screen's package choice, coupon dialog, card form and payment. The helpers locate the
 * single package list, choose the 120-credit package to reach the payment page, fill a card and
 * open the coupon dialog. Results are checked both on screen and through providerCredit on the
 * backend. Backend.setBillingPaid is static shared state, so the test that turns it on resets it
 * in finally, and the other payment tests expect the refusal.
 */
package com.welderix.appifix.provider

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.activities.provider.BuyCreditsActivity
import com.welderix.appifix.activities.provider.NecessaryCreditsActivity
import com.welderix.appifix.fragments.provider.SelectPackageFragment
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.start.Host
import kotlinx.android.synthetic.main.activity_buy_credits.*
import kotlinx.android.synthetic.main.dialog_redeem_coupon.*
import kotlinx.android.synthetic.main.fragment_select_payment_method.*
import kotlinx.android.synthetic.main.item_list_package.view.radioButton
import kotlinx.android.synthetic.main.item_list_question_expandable.view.tvContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.backend.Backend

class CreditsTest : AppTest() {
    /**
     * Validation text shown on a required field left empty.
     */
    private val required get() = Host.app.getString(R.string.form_validator_error_required)

    /**
     * single fails unless exactly one package fragment is attached.
     */
    private fun BuyCreditsActivity.packages() = supportFragmentManager.fragments
            .filterIsInstance<SelectPackageFragment>().single().requireView().findViewById<RecyclerView>(R.id.recyclerView)

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Chooses the 120-credit package and goes on to the payment page. */
    private fun BuyCreditsActivity.choosePackage() {
        // Row 1 holds the 120-credit package; continuing moves the pager to index 1, the payment
        // page.
        packages().laidOutRow(1).performClick()
        btnContinue.performClick()
        assertEquals(1, viewPager.currentItem)
    }

    private fun BuyCreditsActivity.fillCard() {
        // The expiry is given as four digits, "1230", and saved in that form.
        etCreditCard.setText("4111111111111111")
        etDate.setText("1230")
        etCvv.setText("123")
        etNames.setText("Pedro Paz")
    }

    private fun BuyCreditsActivity.openCoupon(): Dialog {
        findViewById<View>(R.id.ivRedeemCode).performClick()
        // The coupon dialog is the latest one shown after the icon tap.
        return ShadowDialog.getLatestDialog()
    }

    // Job 18: the FAQ expands, and buy credits opens the purchase
    @Test
    fun necessaryCreditsFaqAndBuy() {
        loginProvider()
        val screen = Host.launch(NecessaryCreditsActivity::class.java, NecessaryCreditsActivity.newIntent(Host.app, requestOfNewClient()))
        // The new client's request needs 10 credits and the provider has 0.
        assertEquals("10", screen.findViewById<TextView>(R.id.tvNecessaryCredits).text)
        assertEquals("0", screen.findViewById<TextView>(R.id.tvMCredits).text)
        val faq = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // FAQ answers start collapsed; opening row 0 leaves row 1 collapsed.
        assertEquals(View.GONE, faq.laidOutRow(0).tvContent.visibility)
        faq.laidOutRow(0).performClick()
        assertEquals(View.VISIBLE, faq.laidOutRow(0).tvContent.visibility)
        assertEquals(View.GONE, faq.laidOutRow(1).tvContent.visibility)
        screen.findViewById<View>(R.id.btnBuyCredits).performClick()
        assertTrue(Host.next(screen) is BuyCreditsActivity)
        // Buying opens the purchase screen and finishes this one.
        assertTrue(screen.isFinishing)
    }

    // Job 19: packages and selection, then a coupon redeemed
    @Test
    fun packagesSelectionAndCoupon() {
        val provider = loginProvider()
        val buy = Host.launch(BuyCreditsActivity::class.java)
        val rows = buy.packages()
        // Three packages, the first of 50 credits.
        assertEquals(3, rows.adapter!!.itemCount)
        assertEquals("50", rows.laidOutRow(0).findViewById<TextView>(R.id.tvCredits).text)
        // Continuing with no package selected shows a toast and the pager stays on page 0.
        buy.btnContinue.performClick()
        assertEquals(buy.getString(R.string.you_have_to_select_a_package), ShadowToast.getTextOfLatestToast())
        assertEquals(0, buy.viewPager.currentItem)
        rows.laidOutRow(0).performClick()
        buy.choosePackage()
        // Choosing row 1 after row 0 clears row 0, so only one package is selected at a time.
        assertFalse(rows.laidOutRow(0).radioButton.isChecked)
        assertTrue(rows.laidOutRow(1).radioButton.isChecked)
        val coupon = buy.openCoupon()
        // This coupon adds 50 credits to a provider who had none.
        coupon.etCoupon.setText("REPARA50")
        coupon.btnAccept.performClick()
        Host.settle()
        assertEquals(50, providerCredit(provider.id))
        val redeemed = ShadowDialog.getLatestDialog()
        assertEquals("50", redeemed.text(R.id.tvCredits))
        redeemed.findViewById<View>(R.id.btnAcceptDialog).performClick()
        Host.settle()
        // Accepting the redemption dialog finishes the purchase screen.
        assertTrue(buy.isFinishing)
    }

    // Job 19: an empty coupon is refused without a call, and a used one with the backend's message
    @Test
    fun emptyOrUsedCouponRefused() {
        val provider = loginProvider()
        // Redeemed once on the backend beforehand, which leaves this provider with 20 credits.
        post("addCupon", "id" to provider.id, "cupon" to "BIENVENIDA")
        val buy = Host.launch(BuyCreditsActivity::class.java)
        val coupon = buy.openCoupon()
        coupon.btnAccept.performClick()
        // An empty code sets the required error and keeps the dialog open; the balance checked at
        // the end stays 20.
        assertEquals(required, coupon.etCoupon.error)
        assertTrue(coupon.isShowing)
        coupon.etCoupon.setText("BIENVENIDA")
        coupon.btnAccept.performClick()
        Host.settle()
        // The used coupon is refused with the backend's own message.
        assertEquals("Ya usaste este cupón", ShadowToast.getTextOfLatestToast())
        assertEquals(20, providerCredit(provider.id))
    }

    // Job 19: the card form validated and saved; payment refused while unpaid, accepted once billing pays
    @Test
    fun cardFormAndPayment() {
        val provider = loginProvider()
        val buy = Host.launch(BuyCreditsActivity::class.java)
        buy.choosePackage()
        buy.btnContinue.performClick()
        // Continuing with an empty card number marks it with the required error.
        assertEquals(required, buy.etCreditCard.error)
        buy.fillCard()
        buy.switchSave.performClick()
        val saved = SessionManager.session(buy).card
        // Saving keeps only the expiry and the name; the card number and CVV are stored as empty
        // strings.
        assertEquals(listOf("", "", "1230", "Pedro Paz"), listOf(saved.numbers, saved.cvv, saved.date, saved.names))
        buy.btnContinue.performClick()
        Host.settle()
        // Refused while billing is unpaid, and the balance stays 0.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pago rechazado"))
        assertEquals(0, providerCredit(provider.id))
        try {
            // Turned off again in finally even if the payment throws, so later tests see billing
            // unpaid.
            Backend.setBillingPaid(true)
            buy.btnContinue.performClick()
            Host.settle()
        } finally {
            Backend.setBillingPaid(false)
        }
        assertEquals(120, providerCredit(provider.id))
        val bought = ShadowDialog.getLatestDialog()
        assertEquals("120", bought.text(R.id.tvCredits))
        // From a balance of 0, the purchase brings both the bought and the total credits to 120.
        assertEquals("120", bought.text(R.id.tvTotalCredits))
    }

    // Job 19: a screen recreated on the payment page, while its packages reload, still pays
    @Test
    fun paymentAfterRecreation() {
        loginProvider()
        val screen = Robolectric.buildActivity(BuyCreditsActivity::class.java).setup()
        Host.settle()
        screen.get().choosePackage()
        // Starts a reload of the packages so the recreation below happens while it is still
        // pending.
        screen.get().packages().pullToRefresh()
        val buy = screen.recreate().get()
        Host.settle()
        buy.fillCard()
        buy.btnContinue.performClick()
        Host.settle()
        // The refusal toast shows the recreated screen still sent a payment, refused here because
        // billing is unpaid.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pago rechazado"))
    }
}
