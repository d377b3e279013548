/*
 * Validates EditText fields in the order they were added, keeping each field, its type and its
 * required flag at the same index of three parallel lists. isValid checks every field without
 * stopping at the first failure, so each field gets its own error, and returns true only when none
 * failed.
 */
package com.welderix.appifix.helpers;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import com.welderix.appifix.R;

import java.util.ArrayList;

/**
 * Checks the added fields; each failing field shows its error on itself.
 * Types: 2 e-mail, 3 digits, 4 any text.
 */
public class FormValidator
{
	private static final int TYPE_EMAIL = 2;
	private static final int TYPE_DIGITS = 3;
	
	private final Resources resources;
	private final ArrayList<EditText> fields = new ArrayList<>();
	private final ArrayList<Integer> types = new ArrayList<>();
	private final ArrayList<Boolean> required = new ArrayList<>();
	
	public FormValidator(Resources resources) {
		this.resources = resources;
	}
	
	public void addInput(EditText field, int type, boolean isRequired) {
		fields.add(field);
		types.add(type);
		required.add(isRequired);
	}
	
	public boolean isValid() {
		boolean valid = true;
		for (int i = 0; i < fields.size(); i++) {
			EditText field = fields.get(i);
			String text = field.getText().toString();
			Integer error = null;
			// Empty text is checked only for being required, so an empty optional field passes
			// whatever its type.
			if (text.isEmpty()) {
				if (required.get(i))
					error = R.string.form_validator_error_required;
			} else if (types.get(i) == TYPE_EMAIL && !Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
				error = R.string.form_validator_error_email;
			} else if (types.get(i) == TYPE_DIGITS && !TextUtils.isDigitsOnly(text)) {
				error = R.string.form_validator_error_digits;
			}
			// A null error clears any message left by an earlier call.
			field.setError(error == null ? null : resources.getString(error));
			if (error != null)
				valid = false;
		}
		return valid;
	}
}
