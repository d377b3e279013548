/*
 * Top-level Kotlin helpers used across the app for inflating views, showing toasts, launching
 * activities with a slide animation, and formatting dates, HTML, underlined text and grouped
 * numbers. They also build the sectioned device catalogue, read a file into bytes, parse and
 * measure coordinates, convert a Gson array into typed objects and build intents for dialing,
 * WhatsApp, email, SMS and notification routing. Each function stands alone and keeps no state of
 * its own; only findDevice reads the shared session.
 */
package com.welderix.appifix.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.welderix.appifix.R
import com.welderix.appifix.activities.client.ClientRequestListActivity
import com.welderix.appifix.activities.provider.DashboardActivityP
import com.welderix.appifix.activities.provider.FeedbackActivity
import com.welderix.appifix.activities.provider.OpportunitiesActivity
import com.welderix.appifix.activities.provider.OpportunityDetailsActivity
import com.welderix.appifix.models.Device
import com.welderix.appifix.models.Request

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLEncoder
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

fun ViewGroup.inflate(resource: Int): View {
    // Passing the parent with attachToRoot false gives the view the parent's layout params without
    // adding it, so the caller, such as a list adapter, adds it itself.
    return LayoutInflater.from(context).inflate(resource, this, false)
}

//MARK - Context - Toast
fun Context.toast(message:String?) =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/**
 * The Int overloads take a string resource id and resolve it before showing the short toast.
 */
fun Context.toast(res:Int) =
    Toast.makeText(this, getString(res), Toast.LENGTH_SHORT).show()

/**
 * The Fragment overloads need the fragment to be attached, because context!! throws when it is
 * null.
 */
fun Fragment.toast(message:String?) =
    Toast.makeText(context!!, message, Toast.LENGTH_SHORT).show()

fun Fragment.toast(res:Int) =
    Toast.makeText(context!!, getString(res), Toast.LENGTH_SHORT).show()

//MARK - Intents

fun Activity.slideInActivity(activity: Class<*>) {
    // overridePendingTransition must follow startActivity directly so the new screen slides in
    // from the right while this one slides out left.
    startActivity(Intent(this,activity))
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
}

fun Activity.slideInActivity(activity: Class<*>, requestCode: Int) {
    startActivityForResult(Intent(this,activity), requestCode)
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
}

/**
 * finish() runs after the launch and animation so this activity leaves the back stack and Back
 * does not return to it.
 */
fun Activity.slideInFinishActivity(activity: Class<*>) {
    startActivity(Intent(this,activity))
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    finish()
}

fun Activity.slideInActivity(intent: Intent) {
    startActivity(intent)
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
}

fun Activity.slideInActivity(intent: Intent, requestCode: Int) {
    startActivityForResult(intent, requestCode)
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
}

fun Activity.slideInFinishActivity(intent: Intent) {
    startActivity(intent)
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    finish()
}

//MARK - String - Date

fun String?.formatToDate(from:String = "yyyy-MM-dd", to:String = "dd MMM yyyy"): String {
    // A null receiver gives an empty string; text that does not match the from pattern is returned
    // unchanged. The output pattern uses the default locale, so MMM turns into a localized
    // abbreviated month name.
    this?.let {
        try {
            val date: Date = SimpleDateFormat(from).parse(it)
            return SimpleDateFormat(to).format(date)
        }catch (e:Exception){}
        return it
    }
    return ""
}

//MARK - String - HTML
@Suppress("DEPRECATION")
fun String.htmlFormat(): Spanned {
    // API 24 and later need an explicit mode, and legacy mode keeps the result the same as the
    // older single-argument call.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(this)
    }
}


//MARK - String - Underline
fun String?.underLine(): SpannableString {
    this?.let{
        val string = SpannableString(it)
        // The span covers the whole text, from index 0 to its length; a null receiver gives an
        // empty SpannableString.
        string.setSpan(UnderlineSpan(), 0, it.length, 0)
        return string
    }
    return SpannableString("")
}

//MARK - String - Numbers

fun String?.formatThousands(): String {
    var string = this.orEmpty()
    if (string.isNotEmpty()) {
        try {
            // Existing commas are stripped first so the value can be reformatted: "1,234567"
            // becomes 1234567.0 and is printed as "1,234,567". Text that is not a number is
            // returned as given.
            val plain = string.replace(",", "")
            val numberFormat = NumberFormat.getNumberInstance(Locale.US)
            // The US number format groups by thousands with commas and keeps at most three
            // fraction digits, so "1234.56789" becomes "1,234.568".
            string = numberFormat.format(plain.toDouble())
        } catch (e: Exception) {
            return string
        }
    }
    return string
}

fun Double?.formatThousands(): String {
    val numberFormat = NumberFormat.getNumberInstance(Locale.US)
    // A null Double gives an empty string instead of "null".
    return this?.let { numberFormat.format(it) }.orEmpty()
}

fun Context.openLink(url: String?) {
    url?.let{
        // A null or empty URL does nothing; otherwise a VIEW intent lets the system pick an app
        // for the link.
        if (it.isNotEmpty()) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        }
    }
}

//MARK - Devices

fun getAppDevices(): ArrayList<Device> {
    val  items =  ArrayList<Device>()

    // Ids are fixed numbers that do not follow list position, so 4 (iPad) comes before 2
    // (cellphone); lookups by id must not depend on the order.
    val mobiles = Device(null, R.string.mobile_devices, null)
    // VIEW_HEADER marks a section header row, which has no id or icon. Items that follow a header
    // belong to it until the next header.
    mobiles.viewType = Device.VIEW_HEADER
    items.add(mobiles)
    items.add(Device(1, R.string.d_iphone, R.drawable.icn_iphone))
    items.add(Device(4, R.string.d_ipad, R.drawable.icn_ipad))
    items.add(Device(2, R.string.d_cellphone, R.drawable.icn_celular))
    items.add(Device(3, R.string.d_smartwatch, R.drawable.icn_smartwatch))
    items.add(Device(5, R.string.d_tablets, R.drawable.icn_tablet))

    val computers = Device(null, R.string.computers_and_x, null)
    computers.viewType = Device.VIEW_HEADER
    items.add(computers)
    items.add(Device(6, R.string.d_mac, R.drawable.icn_mac))
    items.add(Device(7, R.string.d_computer, R.drawable.icn_computer))
    items.add(Device(8, R.string.d_printer, R.drawable.icn_printer))

    val servers = Device(null, R.string.servers_and_networks, null)
    servers.viewType = Device.VIEW_HEADER
    items.add(servers)
    items.add(Device(9, R.string.d_server, R.drawable.icn_server))
    items.add(Device(10, R.string.d_rounter, R.drawable.icn_router))
    items.add(Device(11, R.string.d_network, R.drawable.icn_network))
    items.add(Device(12, R.string.d_accesspoint, R.drawable.icn_accesspoint))

    val others = Device(null, R.string.others, null)
    others.viewType = Device.VIEW_HEADER
    items.add(others)
    items.add(Device(13, R.string.d_drone, R.drawable.icn_drone))
    items.add(Device(14, R.string.d_other, R.drawable.icn_other))
    return items
}

//MARK - Read File bytes
fun readBytesFromFile(filePath: String): ByteArray  {

    var fileInputStream: FileInputStream? = null
    var bytesArray: ByteArray? = null

    try {
        // Creating file
        val file = File(filePath)
        // The array is sized from the file length before the stream opens, and a single read call
        // fills it.
        bytesArray = ByteArray(file.length().toInt())

        //read file into bytes[]
        fileInputStream = FileInputStream(file)
        fileInputStream.read(bytesArray)
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        try {
            fileInputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    // The array is assigned before any IOException can be caught, so this returns the allocated
    // buffer.
    return bytesArray!!
}

//MARK - LatLng

fun String?.getLatLngObj(): LatLng? {
    this?.let{
        val split =  it.split(",")
        if(split.size == 2) {
            val lat = split[0].toDouble()
            val lng = split[1].toDouble()
            return LatLng(lat,lng)
        }
    }
    return null
}

//MARK - JsonArray to ArrayList Object<T>

fun <T> JsonArray.getTo(clazz: Class<T>): ArrayList<T> {
    val items = ArrayList<T>()
    this.forEach {
        // Each element is deserialized on its own into clazz, so the list keeps the array's order
        // and length.
        items.add(Gson().fromJson(it, clazz))
    }
    return items
}

//MARK - LatLng

fun LatLng.distanceTo(latLng: LatLng): Int {
    val firstLocation = Location("point A")
    firstLocation.latitude = this.latitude
    firstLocation.longitude = this.longitude

    val secondLocation = Location("point B")
    secondLocation.latitude = latLng.latitude
    secondLocation.longitude = latLng.longitude

    // Location.distanceTo returns metres, and dividing by 1000 gives kilometres.
    val distance = firstLocation.distanceTo(secondLocation)/1000

    // roundToInt rounds a tie upward, so 1499 m gives 1 km and 1500 m gives 2 km.
    return distance.roundToInt()
}

//MARK - Find Device

fun Context.findDevice(id: Int): Device? {
    // The first device in the session list with a matching id is returned; null if none matches.
    SessionManager.session(this).devices.forEach {
        if(it.id == id){
            return it
        }
    }
    return null
}

//MARK - Call

fun Context.call(countryCode: String?, phone: String?) {
    if (phone.isNullOrEmpty()) return
    if (countryCode.isNullOrEmpty()) return
    // Both parts are required, and the number is dialed as "+" plus the code plus the phone.
    // ACTION_DIAL only opens the dialer and does not place the call.
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+${countryCode}${phone}")))
}

//MARK - WhatsApp

fun Context.whatsapp(code: String?, phone: String?) {
    if (phone.isNullOrEmpty()) return
    val text = ""
    val toNumber = "${code.orEmpty()}${phone}" // Replace with mobile phone number without +Sign or leading zeros, but with country code
    //Suppose your country is India and your phone number is “xxxxxxxxxx”, then you need to send “91xxxxxxxxxx”.

    val  uri  = "https://api.whatsapp.com/send?phone=$toNumber&text=" + URLEncoder.encode(text, "UTF-8")
    val  i = Intent(Intent.ACTION_VIEW)
    try {
        // setPackage limits the intent to the WhatsApp app; if it is missing, startActivity throws
        // and the catch only logs the error.
        i.setPackage("com.whatsapp")

        i.data = Uri.parse(uri)
        startActivity(i)

    } catch (e: Exception){
        e.printStackTrace()
    }
}

//MARK - Email

fun Context.sendEmail(email: String?) {
    if (email.isNullOrEmpty()) return
    // SENDTO with a mailto URI limits the choice to email apps, and the chooser asks the user
    // which one to use every time.
    val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:$email")
        putExtra(Intent.EXTRA_EMAIL, arrayListOf(email))
        putExtra(Intent.EXTRA_SUBJECT, "Appifix")
        putExtra(Intent.EXTRA_TEXT,"")
    }
    startActivity(Intent.createChooser(emailIntent, "Send Email"))

}

//MARK - SMS

fun Context.sms(phone: String?) {
    if (phone.isNullOrEmpty()) return
    // The smsto URI opens a messaging app addressed to the phone, with an empty body.
    val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("smsto:$phone")
        putExtra("sms_body", "")
    }
    startActivity(smsIntent)
}

/**
 * The receiver is the rating: every star is first reset to empty, then the first N are filled, so
 * 3 with five views fills stars one to three. A rating of zero or less leaves all stars empty, and
 * it must not exceed the list size.
 */
fun Int.rateWithArray(imageArray: ArrayList<ImageView>) {
    imageArray.forEach {
        it.setImageResource(R.drawable.icn_star_empty)
    }
    for (i in 1..this) {
        imageArray[i-1].setImageResource(R.drawable.icn_start_yellow)
    }
}

//MARK - Handle Intent
fun Context.handleIntent(type: String, request: Request): Intent? {
    // Maps a push type to its target screen; an unknown type gives null so the caller can skip
    // navigation.
    val intent = when(type) {
        "endSolicitud" -> Intent(this, FeedbackActivity::class.java)
        "addSolicitud" -> Intent(this, OpportunitiesActivity::class.java)
        "addSolicitudPro" -> OpportunityDetailsActivity.newIntent(this, request)
        "addSolicitudUsr" -> ClientRequestListActivity.newIntent(this, request)
        "adminNotification" -> Intent(this, DashboardActivityP::class.java)
        else -> null
    }
    intent?.apply {
        // NEW_TASK with CLEAR_TASK lets the intent start from a non-activity context and makes the
        // target the only activity in its task.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }
    return intent
}
