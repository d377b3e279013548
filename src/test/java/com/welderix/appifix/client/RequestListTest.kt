/*
 * Exercises the client's request list: editing a request from its menu with every field prefilled,
 * expanding rows, contacting a provider, deleting, and hiring from the list's dialog or from the
 * details screen. Backend state comes from post and the shared helpers, and every check of a
 * change reads the backend again through lstSolicitudes as well as the screen. The list shows the
 * newest request first, which decides the row indexes used throughout.
 */
package com.welderix.appifix.client

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.activities.client.ClientCreateRequestActivity
import com.welderix.appifix.activities.client.ClientRequestListActivity
import com.welderix.appifix.activities.client.ProviderDetailsActivity
import com.welderix.appifix.fragments.client.ClientRequest2Fragment
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RequestListTest : AppTest() {
    /**
     * Text of the TextView with this id inside the given view.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * The client's requests as the backend now lists them, newest first.
     */
    private fun requests(id: String) = post("lstSolicitudes", "id" to id).asJsonArray.map { it.asJsonObject }

    @Test // job 7
    fun editRequestFromMenuPrefilled() {
        val client = loginClient()
        val id = request(client)
        shadowOf(Host.app).grantPermissions(ACCESS_FINE_LOCATION)
        val list = myRequests()
        menu(list, 0, R.id.iEdit)
        val a = Host.next(list) as ClientCreateRequestActivity
        val next = a.findViewById<View>(R.id.btnContinue)
        // request() creates every request with device "7", so the wizard opens with id 7 checked.
        assertEquals(7, a.selectedDevice()?.id)
        next.performClick()
        val v = a.page<ClientRequest2Fragment>()
        assertEquals("$500 - $1,000", v.findViewById<Spinner>(R.id.spinnerBudget).selectedItem)
        assertEquals("No enciende", text(v, R.id.editTextDescription))
        v.findViewById<TextView>(R.id.editTextDescription).text = "No enciende ni carga"
        // Three taps from step two: to step three, to step four, then send.
        repeat(3) { next.performClick(); lay(a.window.decorView) }
        val sent = requests(client.id).single()
        // The id is unchanged, so the edit updated the request instead of adding one; only the
        // description differs from what request() stored.
        assertEquals(listOf(id, "7", "$500 - $1,000", "TARDE", "SIN PRISA", "No enciende ni carga", "19.4,-99.1"),
            listOf("id", "idDispositivos", "presupuesto", "horario", "urgencia", "descr", "lat_lng").map { sent[it].asString })
    }

    @Test // job 8
    fun listExpandContactAndDelete() {
        val client = loginClient()
        request(client, "Sin proveedores")
        val wanted = request(client, "Con proveedor")
        interested(wanted, "Luis")
        val list = myRequests()
        // Newest first: "Con proveedor" with one provider, then "Sin proveedores" with none.
        assertEquals(listOf("Con proveedor", "1 proveedores", "Sin proveedores", "0 proveedores"), (0..1).flatMap {
            listOf(text(row(list.rv, it), R.id.tvItemDescription), text(row(list.rv, it), R.id.tvItemProvidersCount)) })
        // A request that has a provider gets no menu button.
        assertEquals(View.GONE, row(list.rv, 0).findViewById<View>(R.id.ivMore).visibility)
        val p = provider(list, 0)
        assertEquals("Luis", text(p, R.id.tvProviderName))
        // Each contact button starts its own intent: dial uses "+" with the 52 code before tel,
        // the chat link joins code and the whats number, and SMS uses tel alone.
        for ((button, action, uri) in listOf(Triple(R.id.btnCall, Intent.ACTION_DIAL, "tel:+525511112222"),
                Triple(R.id.btnWhatsapp, Intent.ACTION_VIEW, "https://api.whatsapp.com/send?phone=525533334444&text="),
                Triple(R.id.btnMessage, Intent.ACTION_SENDTO, "smsto:5511112222"))) {
            p.findViewById<View>(button).performClick()
            val started = shadowOf(list).nextStartedActivity
            assertEquals(action to uri, started.action to started.dataString)
        }
        // Expanding row 1 collapses row 0, which provider() had opened, and shows the empty text
        // because row 1 has no providers.
        row(list.rv, 1).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(row(list.rv, 0).findViewById<View>(R.id.recyclerViewProviders),
            row(list.rv, 1).findViewById(R.id.tvEmptyProviders)).map { it.visibility })
        // A second tap on the same row collapses it.
        row(list.rv, 1).performClick()
        assertEquals(View.GONE, row(list.rv, 1).findViewById<View>(R.id.tvEmptyProviders).visibility)
        // Deletes the request without providers; both the adapter and the backend drop to the one
        // that has a provider.
        menu(list, 1, R.id.iDelete)
        assertEquals(1, list.rv.adapter!!.itemCount)
        assertEquals(listOf(wanted), requests(client.id).map { it["id"].asString })
    }

    @Test // job 9
    fun hireFromListDialogAndFromDetails() {
        val client = loginClient()
        val first = request(client)
        val second = request(client)
        val luis = interested(first, "Luis")
        val mario = interested(second, "Mario")
        val list = myRequests()
        // Row 1 is the older request, whose provider is Luis; its hire button opens a dialog
        // confirmed with btnHired.
        provider(list, 1).findViewById<View>(R.id.btnHireActive).performClick()
        inDialog(R.id.btnHired).performClick()
        Host.settle()
        // After the backend answers, a dialog names the hired provider.
        assertEquals("Luis", (inDialog(R.id.tvProviderNameHired) as TextView).text)
        provider(list, 0).performClick()
        val d = Host.next(list) as ProviderDetailsActivity
        d.findViewById<View>(R.id.ivHire).performClick()
        inDialog(R.id.btnHired).performClick()
        Host.settle()
        // After hiring from the details screen, its hire icon reads rate_.
        assertEquals(d.getString(R.string.rate_), text(d.window.decorView, R.id.ivHire))
        assertEquals(mapOf(first to luis, second to mario),
            requests(client.id).associate { it["id"].asString to it["idProveedor_app"].asString })
    }

    @Test // job 9: hiring a request that another device already hired is refused with the backend's message
    fun hireRefusedWhenAlreadyHired() {
        val client = loginClient()
        val id = request(client)
        val luis = interested(id, "Luis")
        interested(id, "Mario")
        val list = myRequests()
        // Luis is hired on the backend after the list has loaded, so the list still offers hiring.
        post("addSolicitudPro", "id" to luis, "idSol" to id)
        provider(list, 0).findViewById<View>(R.id.btnHireActive).performClick()
        inDialog(R.id.btnHired).performClick()
        Host.settle()
        // The backend's refusal text is shown as a toast.
        assertEquals("La solicitud ya fue contratada", ShadowToast.getTextOfLatestToast())
        // The request stays hired to Luis.
        assertEquals(luis, requests(client.id).single()["idProveedor_app"].asString)
    }
}
