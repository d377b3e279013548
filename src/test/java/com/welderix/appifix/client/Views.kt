/*
 * Helpers shared by the client tests, working on top of AppTest's post and Robolectric shadows.
 * lay gives a view a fixed 1080 by 1920 layout pass and runs pending work, and row, page and
 * provider depend on it because RecyclerView only creates and binds rows during layout. request
 * and interested build backend state directly, while myRequests, provider and menu open the
 * request list and work its rows and popup menu as taps would.
 */
package com.welderix.appifix.client

import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.activities.client.ClientCreateRequestActivity
import com.welderix.appifix.activities.client.ClientRequestListActivity
import com.welderix.appifix.activities.client.DashboardActivityC
import com.welderix.appifix.fragments.client.ClientRequest1Fragment
import com.welderix.appifix.models.User
import com.welderix.appifix.start.Host
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.util.UUID

/**
 * Exact 1080 by 1920 specs lay the whole tree out as on a phone screen; Host.settle then runs
 * whatever the layout posted.
 */
fun lay(v: View) {
    v.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY))
    v.layout(0, 0, 1080, 1920)
    Host.settle()
}

/** The view with this id in the last shown dialog that has one. */
fun inDialog(id: Int): View = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<View>(id) }.last()

/**
 * Lays the list out before looking up the row; the !! fails with NullPointerException when
 * position i has no bound holder, such as a row below the 1920-pixel height.
 */
fun row(rv: RecyclerView, i: Int): View {
    lay(rv)
    return rv.findViewHolderForAdapterPosition(i)!!.itemView
}

/** The device checked on the first step of the request wizard, if any. */
fun ClientCreateRequestActivity.selectedDevice() =
    (supportFragmentManager.fragments.first { it is ClientRequest1Fragment } as ClientRequest1Fragment).getSelectedDevice

/**
 * First attached fragment of type T; requireView throws if its view is not created yet. The decor
 * view is laid out after the view is fetched, so its rows are bound by the time the caller reads
 * them.
 */
inline fun <reified T : Fragment> FragmentActivity.page(): View =
    supportFragmentManager.fragments.first { it is T }.requireView().also { lay(window.decorView) }

/**
 * Adds a request straight on the backend with fixed values that tests check later: device 7,
 * budget "$500 - $1,000", TARDE, SIN PRISA and lat_lng "19.4,-99.1". Returns the new request's id.
 */
fun AppTest.request(client: User, descr: String = "No enciende"): String =
    post("addSolicitud", "id" to client.id, "idDis" to "7", "pres" to "$500 - $1,000", "horario" to "TARDE",
        "urgencia" to "SIN PRISA", "descr" to descr, "dir" to "Calle 1", "lat_lng" to "19.4,-99.1",
        "ciudad" to "CDMX", "pais" to "MX").asJsonArray[0].asJsonObject["id"].asString

/** A provider registered on another device who acquires the request with a coupon's credits. */
fun AppTest.interested(requestId: String, name: String = "Pedro"): String {
    // A random email makes every call register a new provider, so one test can add several.
    val id = post("addUsrPro", "email" to "${UUID.randomUUID()}@example.com", "nombre" to name, "password" to "x",
        "tipo_login" to "CO").asJsonArray[0].asJsonObject["id"].asString
    // Contact data checked by the list's call, chat and SMS buttons; 52 is the phone code placed
    // in front.
    post("editUsrPro", "id" to id, "tel" to "5511112222", "tel_codigo" to "52", "whats" to "5533334444",
        "fb" to "https://fb.example/$name", "descr" to "Reparo de todo")
    // Devices 1 and 7, shown as two rows on the details info tab.
    post("addDisPro", "id" to id, "lstDis" to "1,7")
    post("addCupon", "id" to id, "cupon" to "BIENVENIDA")
    // Takes the request, which makes this provider appear under it in the client's list.
    post("addSolicitudUsr", "id" to id, "idSol" to requestId)
    return id
}

val ClientRequestListActivity.rv: RecyclerView get() = findViewById(R.id.recyclerViewRequest)

/** Expands request [i] of the list and returns its first provider's row. */
fun provider(list: ClientRequestListActivity, i: Int): View {
    // The first tap expands the request; the row is fetched again after a new layout so its nested
    // provider list is bound.
    row(list.rv, i).performClick()
    return row(row(list.rv, i).findViewById(R.id.recyclerViewProviders), 0)
}

/** Taps item [item] of request [i]'s menu in the list. */
fun menu(list: ClientRequestListActivity, i: Int, item: Int) {
    // Opens the row's popup, then calls the shadow's click listener with the chosen item as a tap
    // would, and settles the work that follows.
    row(list.rv, i).findViewById<View>(R.id.ivMore).performClick()
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    Host.settle()
}

fun myRequests(): ClientRequestListActivity {
    // Starts from the client dashboard and returns the list activity its tap opened.
    val dash = Host.launch(DashboardActivityC::class.java)
    dash.findViewById<View>(R.id.ivMyRequest).performClick()
    return Host.next(dash) as ClientRequestListActivity
}
