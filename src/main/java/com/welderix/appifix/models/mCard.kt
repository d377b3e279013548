/*
 * mCard holds card fields as plain strings, and the companion gives the type values.
 */
package com.welderix.appifix.models

import java.io.Serializable

class mCard(val type: String, val numbers: String, val date: String, val cvv: String, val names: String) : Serializable {
    companion object {
        const val TYPE_VISA = "visa"
        const val TYPE_MC = "mastercard"
    }
}
