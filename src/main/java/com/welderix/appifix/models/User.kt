/*
 * User is a mutable Gson-mapped profile that is also Serializable, with defaults for fields the
 * JSON omits. The upload fields have no key annotation and sit beside the parsed ones.
 * getLatLngObj turns the comma-separated latLng text into a map coordinate.
 */
package com.welderix.appifix.models

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class User : Serializable {

    @SerializedName("img_por")
    var coverImage: String? = null
    @SerializedName("credito")
    var credit: Int? = null
    @SerializedName("doc2")
    var doc2: String? = null
    @SerializedName("iden")
    var identificationImage: String? = null
    @SerializedName("img_prin")
    var image: String? = null
    @SerializedName("cal")
    var rate: Int = 0
    var uploadCover: String? = null
    var uploadDocumentPath: String? = null
    var uploadIdPath: String? = null
    var uploadImage: String? = null
    @SerializedName("num_solicitudes")
    var requestCount: String = ""
    @SerializedName("tel")
    var phone: String = ""
    @SerializedName("tel_codigo")
    var phoneCode: String = ""
    @SerializedName("tipo_login")
    var loginType: String = ""
    @SerializedName("dir")
    var address: String = ""
    @SerializedName("nombre")
    var name: String = ""
    @SerializedName("token")
    var token: Any = ""
    @SerializedName("descr")
    var description: String = ""
    @SerializedName("whats")
    var whats: String = ""
    @SerializedName("whats_codigo")
    var whatsCode: String = ""
    @SerializedName("lat_lng")
    var latLng: String? = ""
    @SerializedName("web")
    var web: String = ""
    @SerializedName("fecha_alta")
    var date: String = ""
    @SerializedName("id")
    var id: String = ""
    @SerializedName("fb")
    var facebook: String = ""
    @SerializedName("email")
    var email: String = ""
    @SerializedName("ig")
    var instagram: String = ""
    @SerializedName("total_serv")
    var services: String = ""
    @SerializedName("no_noti")
    var notificationCount: String = ""
    @SerializedName("tuto")
    var tutorial: Int = 1
    @SerializedName("total_contratadas")
    var hiredRequest: String = ""
    @SerializedName("Estatus")
    var status: String = ""
    /**
     * Has no key annotation, so it defaults to an empty list.
     */
    var devices = ArrayList<Device>()
        set

    /**
     * Matches the status text "Activo" exactly, case included.
     */
    val isActive: Boolean
        get() = status == "Activo"

    /**
     * latLng "19.4,-99.1" gives LatLng(19.4, -99.1), while "null,null" or text without exactly one
     * comma gives LatLng(0.0, 0.0). A null latLng throws at the !!, and a non-numeric part makes
     * parseDouble throw.
     */
    fun getLatLngObj(): LatLng {
        val parts = latLng!!.split(",")
        if (parts.size == 2 && parts[0] != "null" && parts[1] != "null") {
            val lat = java.lang.Double.parseDouble(parts[0])
            val lng = java.lang.Double.parseDouble(parts[1])
            return LatLng(lat, lng)
        }
        return LatLng(0.0, 0.0)
    }

    /**
     * tutorial defaults to 1, so this is false unless the JSON sets tuto to 0.
     */
    fun showTutorial(): Boolean = tutorial == 0

}
