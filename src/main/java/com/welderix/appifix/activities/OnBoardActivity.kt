/*
 * Shows a four-page onboarding carousel whose pages depend on whether the session user is a
 * client. When the user skips, it tells the server the tutorial was read and then moves to the
 * matching profile screen. initViews builds all pages up front and gives them to the carousel by
 * index. readTutorial posts to the client or provider endpoint and finishes this activity whatever
 * the outcome.
 */
package com.welderix.appifix.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.welderix.appifix.R
import com.welderix.appifix.activities.client.ProfileActivityC
import com.welderix.appifix.activities.provider.ProviderProfileActivity
import com.welderix.appifix.api.ApiClient
import com.welderix.appifix.api.apiReadTutorialProvider
import com.welderix.appifix.api.apiReadTutorialUser
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.slideInFinishActivity
import kotlinx.android.synthetic.main.activity_on_board.*

class OnBoardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_board)
        initViews()
    }

    private fun initViews() {
        val session = SessionManager.session(this)

        val listOfViews: ArrayList<View>
        // The first page is shared by both roles; pages two to four are client or provider
        // variants.
        if (session.isClient){
            val view = layoutInflater.inflate(R.layout.on_board_view_1,null)
            val view2 = layoutInflater.inflate(R.layout.on_board_view_2_c,null)
            val view3 = layoutInflater.inflate(R.layout.on_board_view_3_c,null)
            val view4 = layoutInflater.inflate(R.layout.on_board_view_4_c,null)
            listOfViews = arrayListOf(view,view2,view3,view4)
        }else{
            val view = layoutInflater.inflate(R.layout.on_board_view_1,null)
            val view2 = layoutInflater.inflate(R.layout.on_board_view_2_p,null)
            val view3 = layoutInflater.inflate(R.layout.on_board_view_3_p,null)
            val view4 = layoutInflater.inflate(R.layout.on_board_view_4_p,null)
            listOfViews = arrayListOf(view,view2,view3,view4)
        }
        // This must equal the size of listOfViews, because the listener indexes that list directly
        // by position.
        carouselViewOnBoard.pageCount = 4
        carouselViewOnBoard.setViewListener { position ->
            listOfViews[position]
        }

        btnSkipOnBoard.setOnClickListener {
            readTutorial()
        }
    }

    private fun readTutorial() {
        val session = SessionManager.session(this)
        val apiUrl = if (session.isClient) {
            apiReadTutorialUser
        } else {
            apiReadTutorialProvider
        }

        ApiClient.getInstance(this).addToRequestQueue(
            ApiClient.GsonRequest(
                apiUrl,
                String::class.java,
                Request.Method.POST,
                null,
                true,
                Response.Listener { response ->
                    val preferenceSession = SessionManager.session(this)
                    // The response body is ignored; on success only the role decides which profile
                    // screen replaces this one.
                    if (preferenceSession.isClient){
                        slideInFinishActivity(ProfileActivityC::class.java)
                    }else{
                        slideInFinishActivity(ProviderProfileActivity::class.java)
                    }
                },
                Response.ErrorListener {
                    // Errors lead to the same screen as success, so a failed call never leaves the
                    // user on onboarding, though the read flag may not have reached the server.
                    val session = SessionManager.session(this)
                    if (session.isClient){
                        slideInFinishActivity(ProfileActivityC::class.java)
                    }else{
                        slideInFinishActivity(ProviderProfileActivity::class.java)
                    }
                },
                true
            )
        )
    }
}
