/*
 * Maps the JSON keys "1", "6" and "12" onto three nullable string values named for those month
 * spans.
 */
package com.welderix.appifix.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FeedBackRate(
    @SerializedName("1")
    val month1: String? = null,
    @SerializedName("6")
    val month6: String? =null,
    @SerializedName("12")
    val month12:String? =null,
    ): Serializable
