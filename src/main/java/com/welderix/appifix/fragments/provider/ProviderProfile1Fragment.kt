/*
 * Shows the session's device catalogue as a three-column grid of headers and selectable device
 * buttons, and reports which ones the user picked. onViewCreated fills the fragment-level list
 * from SessionManager and pre-selects the user's devices, then initViews wires the grid's layout
 * manager and the inner DeviceAdapter. The adapter and the span lookup both index that one shared
 * list by position, so it must be filled before they run. Taps flip isSelected on list entries,
 * and getDevices later returns the entries that are still selected.
 */
package com.welderix.appifix.fragments.provider

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welderix.appifix.R
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.models.Device

class ProviderProfile1Fragment : Fragment() {
    /**
     * Shared by the span lookup, the adapter and getDevices, so its order is the on-screen order.
     */
    private var devices: ArrayList<Device> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_provider_profile1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SessionManager.session(requireContext()).apply {
            // Copies the session's device list, then marks the ones the user already has so they
            // start selected. Matching uses Device equality through contains. The list outlives
            // the view, so it is emptied first.
            this@ProviderProfile1Fragment.devices.clear()
            this@ProviderProfile1Fragment.devices.addAll(this.devices)
            // Entries not in the user's list keep whatever isSelected value they already had; only
            // matches are set to true.
            this@ProviderProfile1Fragment.devices.map { device ->
                if (this.user.devices.contains(device)) device.isSelected = true
            }
        }
        initViews()
    }

    private fun initViews(){
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .layoutManager = GridLayoutManager(requireContext(), 3).apply {
                this.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup(){
                    override fun getSpanSize(position: Int): Int {
                        // A header takes all three spans and so gets a row of its own, while each
                        // device item takes one span, so items sit three to a row.
                        return if(devices[position].viewType == Device.VIEW_HEADER) spanCount else 1
                    }
                }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .adapter = DeviceAdapter()
    }

    /**
     * Returns a new list of only the entries whose isSelected is set, in display order.
     */
    fun getDevices(): ArrayList<Device> = devices.filter{ it.isSelected } as ArrayList<Device>

    inner class DeviceAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when(viewType){
                Device.VIEW_HEADER -> {
                    HeaderViewHolder(parent.inflate(R.layout.header_list_device))
                }
                Device.VIEW_ITEM -> {
                    parent.inflate(R.layout.item_list_device_button).apply view@{
                        (this.layoutParams as GridLayoutManager.LayoutParams).apply {
                            // The width comes from the parent's measured width with integer
                            // division, for example 900 px gives 900 / 3 - 25 = 275 px.
                            this.width = (parent.measuredWidth/3) - 25
                            this@view.layoutParams = this
                        }
                    }.let {
                        DeviceViewHolder(it)
                    }
                }
                else -> throw Exception("No holders was found")
            }
        }

        override fun getItemCount(): Int = devices.size

        override fun getItemViewType(position: Int): Int = devices[position].viewType

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
            when(holder){
                is DeviceViewHolder -> {
                    devices[pos].apply {
                        holder.bindDevice(this)
                    }.let {
                        holder.itemView.setOnClickListener {
                            // The tap flips the flag on the shared entry, and notifyDataSetChanged
                            // rebinds every row so the colours match the new state.
                            devices[pos].isSelected = !devices[pos].isSelected
                            notifyDataSetChanged()
                        }
                    }


                }
                is HeaderViewHolder -> {
                    holder.itemView.findViewById<TextView>(R.id.tvHeaderDevice)
                        .setText(devices[pos].titleResource)
                }
            }
        }

        inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bindDevice(device: Device){
                itemView.apply {
                    findViewById<TextView>(R.id.tvTitleDevice)
                        .setText(device.titleResource)
                    findViewById<ImageView>(R.id.ivDevice)
                        .setImageResource(device.imageResource!!)
                    // Both branches set the background, text colour and icon tint, so a recycled
                    // view never keeps the look of the device it showed before.
                    if (device.isSelected) {
                        findViewById<LinearLayout>(R.id.llContentDevice)
                            .setBackgroundResource(R.drawable.shadow_button_pink)
                        findViewById<TextView>(R.id.tvTitleDevice)
                            .setTextColor(Color.WHITE)
                        findViewById<ImageView>(R.id.ivDevice)
                            .setColorFilter(Color.WHITE)
                    } else {
                        findViewById<LinearLayout>(R.id.llContentDevice)
                            .setBackgroundResource(R.drawable.shadow_stroke_button_pink)
                        findViewById<TextView>(R.id.tvTitleDevice)
                            .setTextColor(ContextCompat.getColor(itemView.context, R.color.pink_button))
                        findViewById<ImageView>(R.id.ivDevice)
                            .setColorFilter(ContextCompat.getColor(itemView.context, R.color.pink_button))
                    }
                }
            }
        }
    }

    /**
     * Has no binding of its own; onBindViewHolder sets the header title directly.
     */
    inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
    }
}
