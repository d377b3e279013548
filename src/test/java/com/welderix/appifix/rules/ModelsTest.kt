/*
 * Checks how the session reads a provider's devices from a getUsrPro reply, and the hired and
 * completed flags that Gson-built Request objects report.
 */
package com.welderix.appifix.rules

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.welderix.appifix.AppTest
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.models.Request
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelsTest : AppTest() {
    @Test // SessionManager: the user's devices from "disp", in its order, unknown ids dropped, kept in the session
    fun devicesFromDisp() {
        val provider = loginProvider()
        // Ids 9, 1 and 99 are stored in that order. Since 99 matches no known device, the session
        // keeps 9 and 1.
        post("addDisPro", "id" to provider.id, "lstDis" to "9,1,99")
        val session = SessionManager.session(Host.app)
        session.setUserWithDevices(post("getUsrPro", "id" to provider.id).asJsonArray[0].asJsonObject)
        assertEquals(listOf(9, 1), session.user.devices.map { it.id })
        // begin clears SessionManager's instance as a new process would, so the next session
        // proves the devices were persisted, not just held in memory.
        Host.begin()
        assertEquals(listOf(9, 1), SessionManager.session(Host.app).user.devices.map { it.id })
        // An object with only an id has no disp, which leaves the user with no devices rather than
        // the earlier ones.
        SessionManager.session(Host.app).setUserWithDevices(JsonObject().apply { addProperty("id", provider.id) })
        assertEquals(0, SessionManager.session(Host.app).user.devices.size)
    }

    @Test // Request: hired only when contratado is 1, completed only with a real fecha_fin
    fun hiredAndCompleted() {
        fun req(json: String) = Gson().fromJson(json, Request::class.java)
        // Only a contratado of exactly 1 counts as hired; a missing field and 2 do not.
        assertEquals(listOf(false, true, false), listOf("{}", """{"contratado":1}""", """{"contratado":2}""").map { req(it).isHired() })
        // A missing fecha_fin, the text null and empty text all count as not completed; only an
        // actual date does.
        assertEquals(listOf(false, false, false, true), listOf("{}", """{"fecha_fin":"null"}""", """{"fecha_fin":""}""",
                """{"fecha_fin":"2024-03-05 10:00:00"}""").map { req(it).isCompleted() })
    }
}
