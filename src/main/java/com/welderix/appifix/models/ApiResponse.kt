/*
 * Wraps a server reply: a nullable numeric success flag and a raw Gson JSON array that callers
 * parse themselves.
 */
package com.welderix.appifix.models

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ApiResponse:Serializable {

    @SerializedName("success")
    var success: Int? =null

    @SerializedName("data")
    var data: JsonArray? = null
}
