/*
 * Shows a provider's name and description, wires buttons and icons to call, WhatsApp, SMS, email
 * and web links, and lists the provider's devices in a three-column grid. The provider arrives
 * either from the fragment arguments once the view exists, or through setProvider. Both paths end
 * in initViews, which needs the view and context to be present. DeviceAdapter reads the current
 * provider's devices each time it counts or binds.
 */
package com.welderix.appifix.fragments.client

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welderix.appifix.R
import com.welderix.appifix.helpers.call
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.helpers.openLink
import com.welderix.appifix.helpers.sms
import com.welderix.appifix.helpers.whatsapp
import com.welderix.appifix.models.Device
import com.welderix.appifix.models.User
import kotlinx.android.synthetic.main.fragment_provider_info.view.*
import kotlinx.android.synthetic.main.item_list_device_button.view.*

class ProviderInfoFragment : Fragment() {
    // Set only in onViewCreated or setProvider; reading it earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var provider: User
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_provider_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the arguments or the entry are missing, provider stays unset and the views keep their
        // layout defaults.
        arguments?.let { it ->
            it.getSerializable(ProviderKeyArgs)?.let {
                // Throws ClassCastException if the stored value is not a User.
                provider = it as User
                initViews()
            }
        }
    }

    // Every view!! and context!! here requires the fragment to be attached with its view created.
    // Calling it again replaces the listeners and the adapter rather than adding to them.
    private fun initViews() {
        view!!.tvProviderName.text = provider.name
        view!!.tvInfo.text = provider.description
        view!!.btnCall.setOnClickListener {
            context!!.call(provider.phoneCode, provider.phone)
        }
        view!!.btnWhatsapp.setOnClickListener {
            context!!.whatsapp(provider.phoneCode, provider.whats)
        }
        view!!.btnMessage.setOnClickListener {
            context!!.sms(provider.phone)
        }
        view!!.ivFace.setOnClickListener {
            context!!.openLink(provider.facebook)
        }
        view!!.ivWeb.setOnClickListener {
            context!!.openLink(provider.web)
        }
        view!!.ivMail.setOnClickListener {
            sendMail(provider.email)
        }
        view!!.ivInsta.setOnClickListener {
            context!!.openLink(provider.instagram)
        }
        view!!.rvDevices.layoutManager = GridLayoutManager(context!!, 3)
        view!!.rvDevices.adapter = DeviceAdapter()

    }

    // Called before the view exists, initViews fails at view!!.
    fun setProvider(provider: User) {
        this.provider = provider
        initViews()
    }

    fun sendMail(email: String) {
        // The address goes in as the mailto scheme-specific part, so ACTION_SENDTO is offered only
        // to apps that handle that scheme.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject")
        intent.putExtra(Intent.EXTRA_TEXT, "Body")
        startActivity(Intent.createChooser(intent, "Send email..."))
    }


    inner class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val view = parent.inflate(R.layout.item_list_device_button)
            // Three items per row: each cell takes a third of the list width
            val params = view.layoutParams as GridLayoutManager.LayoutParams
            // A list 900 px wide gives cells 300 px wide; integer division drops any remainder.
            params.width = parent.measuredWidth/3
            view.layoutParams = params
            return DeviceViewHolder(view)
        }

        override fun getItemCount(): Int {
            return provider.devices.size
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            holder.bindDevice(provider.devices[position])
        }

        inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bindDevice(device: Device) {
                itemView.tvTitleDevice.setText(device.titleResource)
                // A null imageResource throws here.
                itemView.ivDevice.setImageResource(device.imageResource!!)
                // Every cell gets the same pink background with white text and icon, whatever the
                // device.
                itemView.llContentDevice.setBackgroundResource(R.drawable.shadow_button_pink)
                itemView.tvTitleDevice.setTextColor(Color.WHITE)
                itemView.ivDevice.setColorFilter(Color.WHITE)
            }
        }
    }

    companion object{
        /**
         * Key under which callers put a serializable User in the fragment's arguments.
         */
        const val ProviderKeyArgs = "provider"
    }
}
