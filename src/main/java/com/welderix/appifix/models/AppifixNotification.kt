/*
 * Describes one notification as Gson reads it from JSON, mapping the server's key names onto
 * read-only English property names.
 */
package com.welderix.appifix.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class AppifixNotification(
    @SerializedName("idNot")
    val id:String? = null,
    @SerializedName("descr")
    val description:String? = null,
    @SerializedName("presupuesto")
    val budget:String? = null,
    @SerializedName("costo")
    val cost:String? = null,
    @SerializedName("titulo")
    val title:String? = null,
    @SerializedName("fecha_creacion")
    val createdAt:String? = null,
    @SerializedName("idSolicitudes")
    val idRequest:String? = null,
    @SerializedName("solicitud")
    val request:ArrayList<Request> = arrayListOf(),
    @SerializedName("type")
    val type:String? = null,
):Serializable
