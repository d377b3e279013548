/*
 * Holds the state that the tests and AppStart share: a count of backend requests in flight, the
 * request queue being watched, and which activity started each launched one for a result. begin
 * must run first, since it starts the backend, resets the app's singletons and creates the API
 * client whose queue watch hooks. launch and next build activities and then settle, which spins
 * the main looper until the count is zero. deliverResult relies on the parent that next recorded.
 */
package com.welderix.appifix.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkManagerInitializer
import com.android.volley.RequestQueue
import com.welderix.appifix.BuildConfig
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.notifications.NotificationUtils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stub.backend.Backend
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Plays the host's part for the app under Robolectric, as a phone would and no more: a fresh process with
 * the backend replacement running, WorkManager's manifest provider created, each activity that the app
 * starts launched, and each result delivered back to the activity that asked for it.
 */
object Host {
    /**
     * Raised when the watched queue queues a request and lowered when one finishes; settle waits
     * for zero.
     */
    private val inFlight = AtomicInteger()
    /**
     * The queue the listener is attached to, so watch hooks each queue once and again only when
     * the client's queue changes.
     */
    private var watched: RequestQueue? = null
    /**
     * Maps each activity launched by next for a result to the activity that started it and its
     * request code. begin clears it, and deliverResult removes an entry once it is used.
     */
    private val parents = HashMap<Activity, Pair<Activity, Int>>()

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A fresh process: backend up, the app's singletons as a new process has them, WorkManager initialised. */
    fun begin() {
        Backend.start(URI(BuildConfig.API_URL).port)
        // Nulling these static fields drops the instances kept from an earlier test, so the app
        // creates them afresh. A field name that does not exist makes getDeclaredField throw and
        // fails begin.
        for ((cls, field) in listOf(SessionManager::class.java to "mInstance", NotificationUtils::class.java to "GENERAL_CHANNEL_ID",
                WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance"))
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        parents.clear()
        // Creating WorkManager's initializer provider under its authority sets WorkManager up
        // again after its instances were cleared above, so it must come after that loop.
        Robolectric.setupContentProvider(WorkManagerInitializer::class.java, "com.welderix.appifix.workmanager-init")
        // The client is created only if none exists yet, since its instance field is not reset
        // above; watch then hooks its queue.
        if (apiClient() == null) ApiClient.getInstance(app)
        watch()
    }

    /** Launches an activity as the launcher or a notification would, and lets it settle. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { settle() }

    /** Launches the activity that [from] started last, remembering it for a result; null when it started none. */
    fun next(from: Activity): Activity? {
        val shadow = shadowOf(from)
        // Robolectric records each start in both lists: take it from both.
        val forResult = shadow.nextStartedActivityForResult
        val intent = shadow.nextStartedActivity ?: return null
        // The class is loaded from the intent's component name, so an intent without a component
        // fails here at the !!.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // A parent is recorded only for a start made for a result with a non-negative request
        // code. After a plain start, deliverResult does nothing.
        return launch(cls, intent).also { if (forResult != null && forResult.requestCode >= 0) parents[it] = from to forResult.requestCode }
    }

    /** Delivers the result of a finished activity to the one that started it for a result. */
    fun deliverResult(child: Activity) {
        // Returns without effect for an activity no parent started for a result. Because the entry
        // is removed, a second call also does nothing.
        val (parent, requestCode) = parents.remove(child) ?: return
        val shadow = shadowOf(child)
        // Hands the child's result code and data to the parent through receiveResult. It is given
        // an intent naming the child's class to match the start it answers.
        shadowOf(parent).receiveResult(Intent(app, child.javaClass), shadow.resultCode, shadow.resultIntent)
        settle()
    }

    /** Runs the main looper until every request to the backend has answered and been delivered. */
    fun settle(timeoutMs: Long = 15000) {
        // Hooks the client's current queue first, in case it was created since the last watch.
        watch()
        val deadline = System.currentTimeMillis() + timeoutMs
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < deadline) {
            // The looper is idled again once the count reaches zero, because delivering a response
            // can post work that queues further requests. Only two zero readings in a row end the
            // wait.
            looper.idle()
            if (inFlight.get() == 0) {
                looper.idle()
                if (inFlight.get() == 0) return
            }
            // Volley runs requests on its own threads, so the main thread sleeps briefly between
            // checks instead of spinning.
            Thread.sleep(10)
        }
        // After the timeout, 15 seconds by default, the test fails instead of hanging.
        throw AssertionError("the backend did not answer in time")
    }

    /** Lets time pass on the main looper (delayed posts such as the splash's), then settles. */
    fun advance(ms: Long) {
        // idleFor moves the main looper's clock forward by ms, running posts that were delayed up
        // to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    /** The app's request client, read without touching the context it keeps. */
    private fun apiClient() = ApiClient::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.get(null) as ApiClient?

    private fun watch() {
        // Without a client there is nothing to count yet; the next settle or begin tries again.
        val queue = apiClient()?.requestQueue ?: return
        if (queue === watched) return
        watched = queue
        // Counting queued and finished events covers every request the app adds, whichever screen
        // adds it; other events are ignored.
        queue.addRequestEventListener { _, event ->
            when (event) {
                RequestQueue.RequestEvent.REQUEST_QUEUED -> inFlight.incrementAndGet()
                RequestQueue.RequestEvent.REQUEST_FINISHED -> inFlight.decrementAndGet()
            }
        }
    }

    /** The texts that a person sees on the activity's window. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // A hidden view is skipped together with all its children.
            if (!v.isShown) return
            // Blank texts are left out. Buttons are TextViews, so their labels count.
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        // Exact 1080 by 1920 specs give the window a phone-sized layout, and the bitmap takes the
        // size that layout produced.
        val w = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        val h = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        root.measure(w, h)
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The folder is created when missing, and an existing file is overwritten.
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
