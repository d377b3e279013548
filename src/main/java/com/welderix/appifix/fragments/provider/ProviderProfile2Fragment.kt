/*
 * Edits the session user's description and contact fields: phone, phone code, email, WhatsApp,
 * Facebook, Instagram and web. initViews copies each field from the user into its matching text
 * input when the view is created. saveUser copies the inputs back onto that same user object. Both
 * work through requireView, so they depend on the fragment's view existing.
 */
package com.welderix.appifix.fragments.provider

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.welderix.appifix.R
import com.welderix.appifix.helpers.SessionManager

class ProviderProfile2Fragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_provider_profile2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews(){
        // Each user property fills the input with the matching id; whats goes to etWhatsapp.
        SessionManager.session(requireContext()).user.apply {
            requireView().findViewById<TextInputEditText>(R.id.etDescription)
                .setText(description)
            requireView().findViewById<TextInputEditText>(R.id.etPhone)
                .setText(phone)
            requireView().findViewById<TextInputEditText>(R.id.etEmail)
                .setText(email)
            requireView().findViewById<TextInputEditText>(R.id.etWhatsapp)
                .setText(whats)
            requireView().findViewById<TextInputEditText>(R.id.etFacebook)
                .setText(facebook)
            requireView().findViewById<TextInputEditText>(R.id.etInstagram)
                .setText(instagram)
            requireView().findViewById<TextInputEditText>(R.id.etWeb)
                .setText(web)
            requireView().findViewById<TextInputEditText>(R.id.etPhoneCode)
                .setText(phoneCode)
        }
    }

    /**
     * Must run while the view exists, or requireView throws IllegalStateException. Every field is
     * overwritten with the raw input text, so an empty input stores an empty string, with no
     * trimming or checks.
     */
    fun saveUser(){
        SessionManager.session(requireContext()).user.apply {
            description = requireView().findViewById<TextInputEditText>(R.id.etDescription)
                .text.toString()
            phone = requireView().findViewById<TextInputEditText>(R.id.etPhone)
                .text.toString()
            email = requireView().findViewById<TextInputEditText>(R.id.etEmail)
                .text.toString()
            whats = requireView().findViewById<TextInputEditText>(R.id.etWhatsapp)
                .text.toString()
            facebook = requireView().findViewById<TextInputEditText>(R.id.etFacebook)
                .text.toString()
            instagram = requireView().findViewById<TextInputEditText>(R.id.etInstagram)
                .text.toString()
            web = requireView().findViewById<TextInputEditText>(R.id.etWeb)
                .text.toString()
            phoneCode = requireView().findViewById<TextInputEditText>(R.id.etPhoneCode)
                .text.toString()
        }
    }
}
