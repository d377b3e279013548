/*
 * Exercises ApiClient's two request kinds against the backend and checks how each reply is read:
 * the first element of data as an object, the whole of data as an array, a plain string, a JSON
 * object, a boolean and the error message. call queues one request built by make and settles until
 * the backend has answered. It returns whatever a listener received.
 */
package com.welderix.appifix.rules

import com.android.volley.Request
import com.android.volley.Request.Method.POST
import com.android.volley.Response
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.welderix.appifix.AppTest
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.ApiClient.GsonRequest
import com.welderix.appifix.api.ApiClient.MultipartRequest
import com.welderix.appifix.api.*
import com.welderix.appifix.models.User
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.UUID

class ApiClientTest : AppTest() {
    /**
     * The client is fetched and settled first so that settle's watch hooks its queue before the
     * request is added. Otherwise inFlight would not count the request and the second settle could
     * return early. Success stores the parsed value and failure the error's message, so either is
     * compared with one expected value. null means neither listener ran.
     */
    private fun <T> call(make: (Response.Listener<T>, Response.ErrorListener) -> Request<T>): Any? {
        var out: Any? = null
        val api = ApiClient.getInstance(Host.app)
        Host.settle()
        api.addToRequestQueue(make(Response.Listener { out = it }, Response.ErrorListener { out = it.message }))
        Host.settle()
        return out
    }

    /**
     * A random address keeps runs from clashing on an existing email. The new provider's id is
     * returned as a string.
     */
    private fun newProvider() = post("addUsrPro", "email" to "p${UUID.randomUUID()}@example.com", "nombre" to "Pedro",
            "password" to "secreto", "tipo_login" to "CO").asJsonArray[0].asJsonObject["id"].asString

    @Test // GsonRequest: data[0] as an object, asArray, and getJsonObj as a string, the message alone, an object and a boolean
    fun gsonReplies() {
        val client = loginClient("Luz")
        // With no parameter map, the reply still names the client that loginClient logged in.
        val user = call<User> { ok, err -> GsonRequest(apiGetUser, User::class.java, POST, null, true, ok, err, false) }
        assertEquals("Luz", (user as User).name)
        post("addSolicitud", "id" to client.id, "idDis" to "1", "pres" to "500")
        // The trailing true is the only difference from the User call, and the reply is read as an
        // array. The request stored just before is its first entry.
        val list = call<JsonArray> { ok, err -> GsonRequest(apiUserGetRequests, JsonArray::class.java, POST, null, true, ok, err, false, true) }
        assertEquals("500", (list as JsonArray)[0].asJsonObject["presupuesto"].asString)
        // String, JsonObject and Boolean result types each receive data as that type: ok, the bare
        // message, an object with indi, and true.
        assertEquals("ok", call<String> { ok, err -> GsonRequest(true, apiSendToken, String::class.java, POST,
                mutableMapOf("token_app" to "t1", "tipo" to "cliente"), true, ok, err, false) })
        assertEquals("Mensaje enviado", call<String> { ok, err -> GsonRequest(true, apiRecoverPassUser, String::class.java, POST,
                mapOf("email" to "Luz@example.com"), false, ok, err, false) })
        val feed = call<JsonObject> { ok, err -> GsonRequest(true, apiGetFeedbackGlobal, JsonObject::class.java, POST,
                mapOf("id" to newProvider()), false, ok, err, false) }
        assertTrue((feed as JsonObject).has("indi"))
        // javaObjectType is java.lang.Boolean; in Kotlin, Boolean::class.java names the primitive
        // type.
        assertEquals(true, call<Boolean> { ok, err -> GsonRequest(true, apiGetUserByToken, Boolean::class.javaObjectType, POST,
                mapOf("token" to client.token.toString()), false, ok, err, false) })
    }

    @Test // MultipartRequest: files sent, data[0] as an object, and asArray
    fun multipartReplies() {
        val client = loginClient()
        // Three bytes of content are enough, because the assertions look only at how many images
        // were stored and how the stored name ends.
        val photo = File(Host.app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Files go as a map from form field name to file path. The created request comes back as
        // an array whose first entry lists one stored image.
        val created = call<JsonArray> { ok, err -> MultipartRequest(apiUserAddRequest, JsonArray::class.java, POST,
                mutableMapOf("idDis" to "9", "pres" to "800"), true, hashMapOf("img1" to photo.path), ok, err, false, true) }
        val request = (created as JsonArray)[0].asJsonObject
        // Device 9 is the server device, as findDevice(9) in ExtensionsTest also shows.
        assertEquals("Servidor", request["dispositivo"].asString)
        assertEquals(client.id, request["idUsuarios_app"].asString)
        assertEquals(1, request["imgs"].asJsonArray.size())
        val provider = call<User> { ok, err -> MultipartRequest(apiEditUserPro, User::class.java, POST,
                mutableMapOf("id" to newProvider(), "descr" to "Taller"), false, hashMapOf("img_prin" to photo.path), ok, err, false) }
        assertEquals("Taller", (provider as User).description)
        // The stored image name ends with the form field name, so the check ignores the rest of
        // the generated name.
        assertTrue(provider.image!!.endsWith("-img_prin"))
    }

    @Test // error envelope {"success":0,"data":message}: the message reaches the error listener of both kinds of request
    fun errorEnvelope() {
        // A fresh account makes the wrong-password login fail on the password rather than on a
        // missing user.
        val email = "p${UUID.randomUUID()}@example.com"
        post("addUsrPro", "email" to email, "nombre" to "Pedro", "password" to "secreto", "tipo_login" to "CO")
        assertEquals("Correo o contraseña incorrectos", call<User> { ok, err -> GsonRequest(apiLoginPro, User::class.java, POST,
                mapOf("email" to email, "password" to "otra"), false, ok, err, false) })
        assertEquals("Falta el campo email", call<String> { ok, err -> GsonRequest(true, apiRecoverPassPro, String::class.java, POST,
                mapOf("email" to ""), false, ok, err, false) })
        // An empty file map still goes through the multipart path, and an unknown id yields the
        // error envelope.
        assertEquals("No se encontró el registro nadie", call<User> { ok, err -> MultipartRequest(apiEditUserPro, User::class.java, POST,
                mutableMapOf("id" to "nadie"), false, hashMapOf(), ok, err, false) })
    }
}
