/*
 * Checks FormValidator's field types and required flag with real EditTexts. check builds a
 * one-field validator for a text and returns the error placed on the field. Along the way it
 * asserts that the form counts as valid exactly when the field has no error. Here 2, 3 and 4 are
 * the type codes exercised as e-mail, digits and text.
 */
package com.welderix.appifix.rules

import android.widget.EditText
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.helpers.FormValidator
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class FormValidatorTest : AppTest() {
    /**
     * A getter, so each use reads the resources of the current application.
     */
    private val res get() = Host.app.resources

    private fun check(type: Int, text: String, required: Boolean = true): String? {
        val field = EditText(Host.app).apply { setText(text) }
        val valid = FormValidator(res).apply { addInput(field, type, required) }.isValid
        assertEquals(field.error == null, valid)
        return field.error?.toString()
    }

    @Test // FormValidator: e-mail, digits and text types, required and optional empties, the error on the field
    fun typesAndRequired() {
        assertEquals(res.getString(R.string.form_validator_error_required), check(4, ""))
        // An empty optional field passes even with the e-mail type, so emptiness is settled before
        // the type is checked.
        assertNull(check(2, "", false))
        assertEquals(res.getString(R.string.form_validator_error_email), check(2, "ana@"))
        assertNull(check(2, "ana@example.com"))
        // A single dash fails the digits type.
        assertEquals(res.getString(R.string.form_validator_error_digits), check(3, "55-12"))
        assertNull(check(3, "5512"))
        // The text type accepts what the e-mail type refuses.
        assertNull(check(4, "ana@"))
    }

    @Test // FormValidator: every field is checked, one bad field makes the form invalid, a fixed one loses its error
    fun allFieldsChecked() {
        val name = EditText(Host.app)
        val phone = EditText(Host.app).apply { setText("abc") }
        val validator = FormValidator(res).apply { addInput(name, 4, true); addInput(phone, 3, true) }
        assertFalse(validator.isValid)
        assertEquals(res.getString(R.string.form_validator_error_required), name.error.toString())
        assertEquals(res.getString(R.string.form_validator_error_digits), phone.error.toString())
        // The fields are not added again: isValid reads their current text on each call and clears
        // the error it set before.
        name.setText("Ana")
        phone.setText("5512")
        assertEquals(true, validator.isValid)
        assertNull(name.error)
    }
}
