/*
 * Describes a credit package decoded by Gson, with cost, discount and credit count all held as
 * nullable strings.
 */
package com.welderix.appifix.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AppifixPackage(
     @SerializedName("costo")
    val cost:String? =null,
     @SerializedName("per_dis")
    val discount:String? = null,
     @SerializedName("id")
    val id:String? = null,
     @SerializedName("creditos")
    val credits:String? = null,
     @SerializedName("fecha_creacion")
    val createdAt:String? = null,
    ):Serializable{
        /**
         * Set locally, not read from JSON, and left out of equals, hashCode and copy because it
         * sits outside the constructor.
         */
        var isSelected:Boolean = false
    }
