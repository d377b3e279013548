/*
 * Shows how many credits a request costs next to the user's current balance, with a button to buy
 * more and an expandable list of questions and answers. onCreate first fills mQuestions from two
 * string arrays, then reads the Request extra and wires the views only if that extra is present.
 * The inner adapter reads mQuestions directly and flips each item's expanded flag on tap, then
 * redraws every row.
 */
package com.welderix.appifix.activities.provider

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welderix.appifix.R
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.htmlFormat
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.models.Question
import com.welderix.appifix.models.Request

class NecessaryCreditsActivity : AppCompatActivity() {
    /**
     * Filled once in onCreate and shared with QuestionAdapter, which reads items by position and
     * changes their isExpanded flag.
     */
    var mQuestions: ArrayList<Question> = arrayListOf()

    private lateinit var request: Request

    companion object {
        const val EXTRA_REQUEST = "extra.request.necessary.credits"

        /**
         * Stores the request as a serializable extra, which onCreate reads back under the same
         * key.
         */
        fun newIntent(context: Context, request: Request): Intent =
            Intent(context, NecessaryCreditsActivity::class.java).putExtra(EXTRA_REQUEST, request)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_necessary_credits)
        // Runs before the extra check, so the list is filled even when no request is passed.
        getQuestions(mQuestions)
        // initViews reads request, so it runs only after the extra is found and cast; without the
        // extra no views are wired.
        intent.getSerializableExtra(EXTRA_REQUEST)?.let {
            request = it as Request
            initViews()
        }
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = QuestionAdapter()
        }
        // Finishing here means that returning from BuyCreditsActivity does not land back on this
        // screen.
        findViewById<AppCompatButton>(R.id.btnBuyCredits).setOnClickListener {
            startActivity(Intent(this, BuyCreditsActivity::class.java))
            finish()
        }
        // The balance comes from the stored session user rather than a fresh profile fetch.
        val user = SessionManager.session(this).user
        val userCredits = user.credit
        // The cost is put into the string resource, and the result goes through htmlFormat so that
        // markup in it is rendered.
        findViewById<TextView>(R.id.tvTitle).text =
            getString(R.string.you_need_n_credits, request.cost.toString()).htmlFormat()
        findViewById<TextView>(R.id.tvUserName).text = request.name
        findViewById<TextView>(R.id.tvRequestCost).text = getString(R.string._credits, request.cost.toString())
        findViewById<TextView>(R.id.tvNecessaryCredits).text = request.cost.toString()
        findViewById<TextView>(R.id.tvMCredits).text = userCredits.toString()

    }

    // Pairs each question with the answer at the same index in the answers array.
    private fun getQuestions(questions: ArrayList<Question>) {
        // The answers array is indexed by each question's position, so it needs at least as many
        // entries as the questions array; question 2 is paired with answers_array[2].
        resources.getStringArray(R.array.questions_array).forEachIndexed { i, s ->
            questions.add(Question(s, resources.getStringArray(R.array.answers_array)[i]))
        }
    }


    inner class QuestionAdapter : RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder =
            QuestionViewHolder(parent.inflate(R.layout.item_list_question_expandable))

        override fun getItemCount(): Int = mQuestions.size

        override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
            holder.bindQuestion(mQuestions[position])
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Flipping the flag alone changes nothing on screen; notifyDataSetChanged
                    // rebinds every row so bindQuestion reapplies the visibility and the arrow.
                    mQuestions[position].isExpanded = !mQuestions[position].isExpanded
                    notifyDataSetChanged()
                }
            })
        }

        inner class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bindQuestion(question: Question) {
                // Expanded shows tvContent with an up arrow on the right of the question;
                // collapsed removes tvContent from the layout with GONE and shows a down arrow.
                if (question.isExpanded) {
                    itemView.findViewById<TextView>(R.id.tvContent).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tvQuestion).setCompoundDrawablesWithIntrinsicBounds(0,
                        0,
                        R.drawable.ic_keyboard_arrow_up,
                        0)
                } else {
                    itemView.findViewById<TextView>(R.id.tvContent).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.tvQuestion).setCompoundDrawablesWithIntrinsicBounds(0,
                        0,
                        R.drawable.ic_keyboard_arrow_down,
                        0)
                }
                itemView.findViewById<TextView>(R.id.tvQuestion).text = question.title
                itemView.findViewById<TextView>(R.id.tvContent).text = question.description
            }
        }
    }


}
