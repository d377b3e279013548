/*
 * Wraps one image string read from the JSON key img.
 */
package com.welderix.appifix.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RequestImage(@SerializedName("img")
                        val img: String? = null) : Serializable
