/*
 * Request is deserialized with Gson from JSON whose keys are the @SerializedName values, and is
 * Serializable so it can be passed whole between components. Every constructor property is a
 * nullable String. Only constructor properties count in the generated equals, hashCode, copy and
 * toString. The body fields and the two helper methods read the hired and completion state.
 */
package com.welderix.appifix.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Request(
        @SerializedName("imgs")
        val images: ArrayList<RequestImage>? = null,
        @SerializedName("horario")
        val schedule: String? = null,
        @SerializedName("dir")
        val address: String? = null,
        @SerializedName("nombre")
        val name: String? = null,
        @SerializedName("idProveedor_app")
        val providerId: String? = null,
        @SerializedName("descr")
        val description: String? = null,
        @SerializedName("presupuesto")
        val budget: String? = null,
        @SerializedName("lat_lng")
        val latLng: String? = null,
        @SerializedName("dispositivo")
        val device: String? = null,
        @SerializedName("fecha_alta")
        val date: String? = null,
        @SerializedName("tel")
        val phone: String? = null,
        @SerializedName("tel_codigo")
        val phoneCode: String? = null,
        @SerializedName("id")
        val id: String? = null,
        @SerializedName("idDispositivos")
        val deviceId: String? = null,
        @SerializedName("urgencia")
        val urgency: String? = null,
        @SerializedName("idUsuarios_app")
        val idUser: String? = null,
        @SerializedName("email")
        val email: String? = null,
        @SerializedName("ciudad")
        val city: String? = null,
        @SerializedName("pais")
        val country: String? = null,
        @SerializedName("fecha_fin")
        val completed: String? = null
) : Serializable {
    /**
     * Declared in the body, so this value and hired below are left out of equality and copy.
     */
    @SerializedName("costo")
    val cost: Int? = null
    @SerializedName("contratado")
    val hired: Int = 0

    /**
     * This list of User entries is mutable, so it can be replaced after parsing.
     */
    @SerializedName("pro")
    var providers: ArrayList<User>? = null
    /**
     * Has no JSON key annotation and is not part of equality, so two requests that differ only in
     * this flag compare equal.
     */
    var isExpanded: Boolean = false

    /**
     * Only the value 1 counts as hired; the default 0 and any other number give false.
     */
    fun isHired(): Boolean = hired == 1

    /**
     * Treats null, the literal text "null" and the empty string all as not completed, so completed
     * = "null" gives false.
     */
    fun isCompleted(): Boolean = (completed != null && completed != "null" && completed != "")
}
