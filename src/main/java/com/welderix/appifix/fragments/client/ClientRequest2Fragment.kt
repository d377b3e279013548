/*
 * Collects a budget, a schedule and an urgency from three spinners, plus a free-text description,
 * for a client request. initViews fills each spinner from a string-array resource. It also
 * installs a listener that styles the shown text and copies that text into selectedBudget,
 * selectedSchedule or selectedUrgency. When a "request" argument is present, the spinners are then
 * moved to its saved values and the description is filled in. validateForm checks the three fields
 * and the description in a fixed order. The selected fields hold display text, not positions.
 */
package com.welderix.appifix.fragments.client

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.welderix.appifix.R
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.models.Request

class ClientRequest2Fragment : Fragment() {

    /**
     * These are written only by the spinner listeners, and stay null until a listener has run with
     * a TextView as the shown child.
     */
    var selectedBudget: String? = null
    var selectedSchedule: String? = null
    var selectedUrgency: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_client_request2, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Adapters and listeners must exist before fillRequestData calls setSelection. Otherwise
        // there is nothing to select, and no listener to record the chosen text.
        initViews()
        arguments?.get("request")?.let {
            fillRequestData(it as Request)
        }
    }

    /**
     * Matching is by exact text against the same arrays that fill the spinners, so saved values
     * must equal an entry. Each setSelection leads to the spinner's listener, which is what fills
     * the selected fields for an edited request.
     */
    private fun fillRequestData(request: Request) {
        requireView().findViewById<AppCompatSpinner>(R.id.spinnerBudget).setSelection(
            resources.getStringArray(R.array.budget_range).indexOf(request.budget)
        )
        requireView().findViewById<AppCompatSpinner>(R.id.spinnerSchedule).setSelection(
            resources.getStringArray(R.array.schedule_service).indexOf(request.schedule)
        )
        requireView().findViewById<AppCompatSpinner>(R.id.spinnerUrgency).setSelection(
            resources.getStringArray(R.array.urgency_type).indexOf(request.urgency)
        )
        requireView().findViewById<TextInputEditText>(R.id.editTextDescription).setText(request.description)
    }

    private fun initViews() {
        requireView().findViewById<AppCompatSpinner>(R.id.spinnerBudget).adapter =
            ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, resources.getStringArray(R.array.budget_range)).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }

        requireView().findViewById<AppCompatSpinner>(R.id.spinnerBudget).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Reads the text from the spinner's first child, the view showing the current
                    // choice, rather than using position. Example: picking the third entry of
                    // budget_range gives position 2, and the child shows that entry, so
                    // selectedBudget becomes its text. If the child is not a TextView, nothing is
                    // styled and selectedBudget keeps its old value.
                    parent.apply {
                        getChildAt(0).apply {
                            (this as? TextView)?.apply {
                                setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_text))
                                setTextSize(14f)
                                setTypeface(Typeface.DEFAULT_BOLD)
                                selectedBudget = text.toString()
                            }
                        }
                    }
                }

                // Nothing changes here, so selectedBudget keeps whatever it held before.
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        requireView().findViewById<AppCompatSpinner>(R.id.spinnerSchedule).adapter =
            ArrayAdapter<String>(
                requireContext(),
                android.R.layout.simple_spinner_item,
                resources.getStringArray(R.array.schedule_service)
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }

        // Same pattern as the budget spinner, but it writes selectedSchedule.
        requireView().findViewById<AppCompatSpinner>(R.id.spinnerSchedule).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    parent.apply {
                        getChildAt(0).apply {
                            (this as? TextView)?.apply {
                                setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_text))
                                setTextSize(14f)
                                setTypeface(Typeface.DEFAULT_BOLD)
                                selectedSchedule = text.toString()
                            }
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        requireView().findViewById<AppCompatSpinner>(R.id.spinnerUrgency).adapter =
            ArrayAdapter<String>(
                requireContext(),
                android.R.layout.simple_spinner_item,
                resources.getStringArray(R.array.urgency_type)
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }

        // Same pattern again, writing selectedUrgency.
        requireView().findViewById<AppCompatSpinner>(R.id.spinnerUrgency).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    parent.apply {
                        getChildAt(0).apply {
                            (this as? TextView)?.apply {
                                setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_text))
                                setTextSize(14f)
                                setTypeface(Typeface.DEFAULT_BOLD)
                                selectedUrgency = text.toString()
                            }
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

    }



    /**
     * Stops at the first failure, so only one toast appears. For example, with the schedule
     * missing and the description empty, only the schedule message shows. An empty string counts
     * as missing, like null. The description check uses the current text length, so any character,
     * spaces included, passes. The view must exist, because requireView throws otherwise.
     */
    fun validateForm(): Boolean {
        return when {
            selectedBudget.isNullOrEmpty() -> {
                toast(getString(R.string.add_a_budget))
                false
            }
            selectedSchedule.isNullOrEmpty() -> {
                toast(getString(R.string.add_a_schedule))
                false
            }
            selectedUrgency.isNullOrEmpty() -> {
                toast(getString(R.string.add_urgency_type))
                false
            }
            requireView().findViewById<TextInputEditText>(R.id.editTextDescription).length() == 0 -> {
                toast(getString(R.string.add_a_description_of_your_needs))
                false
            }
            else -> true
        }
    }

}
