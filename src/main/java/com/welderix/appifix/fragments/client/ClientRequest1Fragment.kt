/*
 * Shows the session's devices as a single-choice checklist and exposes the chosen one through
 * getSelectedDevice. onViewCreated copies the devices from SessionManager into a local list,
 * clears every selection and attaches the adapter. If a "request" argument is present, it then
 * checks the device whose id matches that request. The adapter reads that same list for its count,
 * its view types and its binding. A tap on a row's checkbox clears every selection, toggles that
 * row, and redraws the list.
 */
package com.welderix.appifix.fragments.client

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import com.welderix.appifix.R
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.models.Device
import com.welderix.appifix.models.Request

class ClientRequest1Fragment : Fragment() {

    private var devices: ArrayList<Device> = arrayListOf()
    private val deviceAdapter = DeviceAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_client_request1, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Devices must be in the list before initViews attaches the adapter and before
        // fillRequestData searches it for the saved device. A recreated view starts from an empty
        // list, so no device is listed twice.
        devices.clear()
        devices.addAll(SessionManager.session(requireContext()).devices)
        // Starts with nothing checked, so a new request has no device until the user picks one or
        // fillRequestData marks the saved one.
        devices.map { it.isSelected = false }
        initViews()
        arguments?.get("request")?.let {
            fillRequestData(it as Request)
        }
    }

    /**
     * Matches the device id, turned to a string, against request.deviceId. If nothing matches, no
     * row is checked and getSelectedDevice stays null. The adapter is already attached, so it must
     * be notified for the checked row to show.
     */
    private fun fillRequestData(request: Request) {
        devices.firstOrNull {
            it.id.toString() == request.deviceId
        }?.let {
            it.isSelected = true
            deviceAdapter.notifyDataSetChanged()
        }
    }

    private fun initViews() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = deviceAdapter
    }

    /**
     * The click handler keeps at most one device selected, so this yields that device, or null
     * when nothing is chosen.
     */
    val getSelectedDevice: Device?
        get() = devices.find {
            it.isSelected
        }

    /**
     * Holds no data of its own. It reads the fragment's devices list, so any change to that list
     * needs a notify call before it shows on screen.
     */
    inner class DeviceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // View type 1 is a section header, 2 is a device row
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                // Any other viewType throws, so every entry in devices must carry one of these two
                // types.
                Device.VIEW_ITEM -> DeviceViewHolder(parent.inflate(R.layout.item_list_device))
                Device.VIEW_HEADER -> HeaderViewHolder(parent.inflate(R.layout.header_list_device))
                else -> throw Exception("No holders was found")
            }

        override fun getItemCount(): Int = devices.size

        override fun getItemViewType(position: Int): Int = devices[position].viewType

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.apply {
                // Header rows only get their title text. Device rows get a title, an image and a
                // checkbox.
                if (this is DeviceViewHolder) bindDevice(devices[position])
                else if (this is HeaderViewHolder) {
                    itemView.findViewById<TextView>(R.id.tvHeaderDevice).setText(devices[position].titleResource)
                }
            }
        }

        inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bindDevice(device: Device) {
                itemView.apply {
                    findViewById<TextView>(R.id.tvTitleDevice).setText(device.titleResource)
                    // Rows bound as devices need imageResource set, because the !! throws on null.
                    findViewById<ImageView>(R.id.ivDevice).setImageResource(device.imageResource!!)
                    findViewById<MaterialCheckBox>(R.id.checkBoxDevice).isChecked =
                        device.isSelected
                    // Only the click listener below changes selection. This means setting
                    // isChecked while binding a recycled row never feeds back into devices.
                    findViewById<MaterialCheckBox>(R.id.checkBoxDevice).setOnCheckedChangeListener(
                        null
                    )
                    // Example: row 3 is checked and the user taps row 5, so isCheck is true, all
                    // rows clear and row 5 becomes checked. Tapping row 5 again gives false, which
                    // leaves nothing checked. adapterPosition is read at click time, so a recycled
                    // holder acts on the row it now shows.
                    findViewById<MaterialCheckBox>(R.id.checkBoxDevice).setOnClickListener {
                        // Only one device can be selected at a time
                        val isCheck = !devices[adapterPosition].isSelected
                        devices.map { it.isSelected = false }
                        devices[adapterPosition].isSelected = isCheck
                        // The whole list is refreshed because the row that was checked before may
                        // sit anywhere in the list.
                        this@DeviceAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Has no binding of its own; onBindViewHolder sets its title.
     */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
