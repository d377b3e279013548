/*
 * Shows a payment form where the user picks Visa or Mastercard, types card number, expiry,
 * security code and holder names, and can keep part of the card in the session. onViewCreated
 * first attaches the listeners and then fills the form from any card held by SessionManager, so
 * restored text passes through the same dash-inserting watchers. The chosen brand lives in
 * card_type, which the two show methods set and getCard reads together with the current field
 * texts. The save switch runs isFormValid before writing to the session and clears the stored card
 * when turned off.
 */
package com.welderix.appifix.fragments.provider

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.welderix.appifix.R
import com.welderix.appifix.helpers.FormValidator
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.models.mCard
import kotlinx.android.synthetic.main.fragment_select_payment_method.view.*

class SelectPaymentMethodFragment : Fragment() {

    // Both fields use a dash as group separator, and the watchers below both compare against and
    // insert these characters.
    private val CARD_NUMBER_DIVIDER = '-'
    private val CARD_DATE_DIVIDER = '-'
    // Brand read by getCard; it stays "mastercard" until a brand icon is tapped or a saved card
    // restores a brand.
    private var card_type: String = "mastercard"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_payment_method, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached before the saved card is written into the fields, so setText on
        // the restored values already runs through the watchers.
        initViews()
        initCardIfExist()
    }

    private fun initViews() {
        requireView().ivMasterCard.setOnClickListener {
            showMc()
        }
        requireView().ivVisa.setOnClickListener {
            showVisa()
        }
        requireView().etCreditCard.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Removes a dash left at the end of a group: backspacing "1234-5" to "1234-"
                // (length 5) trims it to "1234", so the user never deletes the divider by hand.
                if (s.isNotEmpty() && (s.length % 5 == 0)) {
                    val c = s[s.length - 1]
                    if (CARD_NUMBER_DIVIDER == c) {
                        s.delete(s.length - 1, s.length)
                    }
                }
                // A digit landing at length 5, 10 or 15 gets a dash inserted in front of it:
                // typing 5 after "1234" gives "12345", which becomes "1234-5"; the insert makes
                // the length 6, so the nested call caused by this edit does nothing.
                if (s.isNotEmpty() && s.length % 5 == 0) {
                    if (Character.isDigit(s[s.length - 1])) {
                        // The split count stops grouping after four blocks: "1234-5678-9012" plus
                        // a digit splits into 3 parts and still gets a dash, giving
                        // "1234-5678-9012-3", while a twentieth character splits into 4 parts and
                        // is left alone.
                        if (TextUtils.split(s.toString(), CARD_NUMBER_DIVIDER.toString())
                                .size <= 3
                        ) { //se debe dividir por tres y si tiene menos o igual a 3 se suma -
                            s.insert(s.length - 1, CARD_NUMBER_DIVIDER.toString())
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // Same rule as the card number watcher, so the date also gets a dash only before its
        // fifth, tenth and fifteenth characters: "1225" plus a digit turns into "1225-" followed
        // by that digit.
        requireView().etDate.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

                if (s.isNotEmpty() && (s.length % 5 == 0)) {
                    val c = s[s.length - 1]
                    if (CARD_DATE_DIVIDER == c) {
                        s.delete(s.length - 1, s.length)
                    }
                }
                if (s.isNotEmpty() && s.length % 5 == 0) {
                    if (Character.isDigit(s[s.length - 1])) {
                        if (TextUtils.split(s.toString(), CARD_DATE_DIVIDER.toString())
                                .size <= 3
                        ) { //se debe dividir por tres y si tiene menos o igual a 3 se suma -
                            s.insert(s.length - 1, CARD_DATE_DIVIDER.toString())
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        requireView().switchSave.setOnClickListener {
            // The click has already toggled the switch, so isChecked is the new state the user
            // asked for.
            val switch = requireView().findViewById<Switch>(R.id.switchSave)
            if (switch.isChecked) {
                // An invalid form turns the switch back off, so it does not show a save that did
                // not happen.
                if (isFormValid()) {
                    // Only the type, expiry and name are kept; the card number and security code
                    // are never stored, so they are typed again for each payment.
                    SessionManager.session(requireContext()).card = getCard().run { mCard(type, "", date, "", names) }
                } else switch.isChecked = false
            } else {
                // Turning the switch off drops the stored card from the session.
                SessionManager.session(requireContext()).card = null
            }
        }
    }

    private fun initCardIfExist() {
        // The switch is checked in code further down, which does not fire its click listener, so
        // restoring the form does not save the card again.
        val card: mCard? = SessionManager.session(requireContext()).card
        if (card != null) {
            // For cards saved by the switch above, number and security code come back as empty
            // text.
            requireView().etCreditCard.setText(card.numbers)
            requireView().etCvv.setText(card.cvv)
            requireView().etDate.setText(card.date)
            requireView().etNames.setText(card.names)
            // Any other type leaves neither icon highlighted and card_type at its current value.
            if (card.type == "visa")
                showVisa()
            else if (card.type == "mastercard")
                showMc()
            requireView().switchSave.isChecked = true
        }

    }

    // Builds a new FormValidator on every call, registers the four fields and returns its isValid
    // result.
    fun isFormValid(): Boolean {
        val validator = FormValidator(resources)
        validator.addInput(requireView().etCreditCard, 4, true)
        validator.addInput(requireView().etCvv, 3, true)
        validator.addInput(requireView().etDate, 4, true)
        validator.addInput(requireView().etNames, 4, true)
        return validator.isValid
    }

    // Snapshot of the form as typed, including dashes inserted by the watchers, with the brand
    // taken from card_type.
    fun getCard(): mCard {
        return mCard(
            card_type,
            requireView().etCreditCard.text.toString(),
            requireView().etDate.text.toString(),
            requireView().etCvv.text.toString(),
            requireView().etNames.text.toString()
        )
    }

    // The two show methods mirror each other: highlight the tapped brand, clear the other icon's
    // background, swap the card icon and record the brand for getCard.
    private fun showVisa() {
        requireView().ivVisa.setBackgroundResource(R.drawable.shape_round_rect_border_blue_text)
        requireView().ivIconCard.setImageResource(R.drawable.icn_visa)
        requireView().ivMasterCard.background = null
        card_type = "visa"
    }

    private fun showMc() {
        requireView().ivMasterCard.setBackgroundResource(R.drawable.shape_round_rect_border_blue_text)
        requireView().ivIconCard.setImageResource(R.drawable.icn_mastercard)
        requireView().ivVisa.background = null
        card_type = "mastercard"
    }


}
