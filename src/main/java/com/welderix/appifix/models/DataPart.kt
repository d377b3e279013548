/*
 * Pairs a file name with raw bytes; the type never depends on either of them.
 */
package com.welderix.appifix.models

/**
 * One file of a multipart body. Every part is sent with the JPEG content type.
 */
class DataPart(val fileName: String, val content: ByteArray) {
    val type = "image/jpeg"
}
