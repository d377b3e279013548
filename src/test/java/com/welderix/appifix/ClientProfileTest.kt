/*
 * Drives the client onboarding and profile screens and reads the outcome back from the backend
 * through getUsr. Skipping onboarding must record the tutorial as read and open the profile.
 * Saving must reject bad input, store the name and phone code, and open the dashboard. When the
 * profile was opened from the dashboard, it must instead finish with RESULT_OK so the dashboard
 * retitles itself.
 */
package com.welderix.appifix

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.welderix.appifix.activities.OnBoardActivity
import com.welderix.appifix.activities.SplashScreenActivity
import com.welderix.appifix.activities.client.DashboardActivityC
import com.welderix.appifix.activities.client.ProfileActivityC
import com.welderix.appifix.start.Host
import kotlinx.android.synthetic.main.activity_dashboard_c.*
import kotlinx.android.synthetic.main.activity_on_board.*
import kotlinx.android.synthetic.main.activity_profile_c.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ClientProfileTest : AppTest() {
    /**
     * Fetches the user record fresh on each call, so every assertion sees what the backend holds
     * after the save.
     */
    private fun saved(id: String) = post("getUsr", "id" to id).asJsonArray[0].asJsonObject

    // Job 3: four pages; Skip marks the tutorial read and opens the profile
    @Test
    fun onboardingSkipReadsTutorialAndOpensProfile() {
        val user = loginClient()
        val onBoard = Host.launch(OnBoardActivity::class.java)
        // The carousel's pager is its first child, and its adapter holds the pages.
        assertEquals(4, (onBoard.carouselViewOnBoard.getChildAt(0) as ViewPager).adapter!!.count)
        onBoard.btnSkipOnBoard.performClick()
        Host.settle()
        assertEquals(1, saved(user.id)["tuto"].asInt)
        assertEquals(ProfileActivityC::class.java, Host.next(onBoard)!!.javaClass)
    }

    // Job 4: validated, saved, then the dashboard opens
    @Test
    fun profileIsValidatedSavedAndOpensDashboard() {
        val user = loginClient()
        val profile = Host.launch(ProfileActivityC::class.java)
        profile.etEmailProfileC.setText("no-mail")
        profile.btnSave.performClick()
        Host.settle()
        // An address without @ fails the e-mail check and the empty phone code fails as required;
        // both errors show after a single click.
        assertNotNull(profile.etEmailProfileC.error)
        assertNotNull(profile.etPhoneCode.error)
        profile.etNameProfileC.setText("Ana Maria")
        profile.etEmailProfileC.setText("ana.maria@example.com")
        profile.etPhoneCode.setText("52")
        profile.btnSave.performClick()
        Host.settle()
        assertEquals("Ana Maria", saved(user.id)["nombre"].asString)
        assertEquals("52", saved(user.id)["tel_codigo"].asString)
        assertEquals(DashboardActivityC::class.java, Host.next(profile)!!.javaClass)
    }

    // Job 4: opened from the dashboard's drawer it returns a result that retitles the dashboard
    @Test
    fun profileFromDashboardReturnsResult() {
        loginClient()
        val splash = Host.launch(SplashScreenActivity::class.java)
        Host.advance(1000)
        val dashboard = Host.next(splash) as DashboardActivityC
        dashboard.navigationView.menu.performIdentifierAction(R.id.iProfile, 0)
        val profile = Host.next(dashboard)!!
        profile.etNameProfileC.setText("Ana Lucia")
        profile.etPhoneCode.setText("52")
        profile.btnSave.performClick()
        Host.settle()
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)
        assertTrue(profile.isFinishing)
        // deliverResult hands the finished profile's result to the dashboard, which then shows the
        // new name in its toolbar.
        Host.deliverResult(profile)
        assertEquals("Ana Lucia", dashboard.toolbar.title)
    }
}
