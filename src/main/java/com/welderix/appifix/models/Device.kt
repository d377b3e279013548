/*
 * Describes a device list row built from resource ids, with a selection flag and a viewType
 * marking header or item.
 */
package com.welderix.appifix.models

import java.io.Serializable

data class Device(
    val id: Int?,
    val titleResource: Int,
    val imageResource: Int?
) : Serializable {

    var isSelected = false

    companion object {
        const val VIEW_HEADER = 1
        const val VIEW_ITEM = 2
    }

    var viewType = VIEW_ITEM
}
