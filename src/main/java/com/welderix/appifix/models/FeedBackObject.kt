/*
 * Holds one feedback record decoded by Gson: a rating with its text, the user's and provider's
 * comments, and device and cost details.
 */
package com.welderix.appifix.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FeedBackObject(
    @SerializedName("cal_txt")
    val calTxt: String? = null,
    @SerializedName("dispositivo")
    val device: String? = null,
    @SerializedName("costo")
    val cost: String? =null,
    @SerializedName("id")
    val id: String? =null,
    @SerializedName("fecha_creacion")
    val createdAt:String? =null,
    @SerializedName("idDispositivos")
    val devicesId:String? =null,
    @SerializedName("cal")
    val rate: Int? = null,
    @SerializedName("coment")
    val userComment:String? =null,
    @SerializedName("coment_proveedor_app")
    val providerComment:String? =null,
    ):Serializable
