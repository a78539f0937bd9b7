/*
 * Builds a single text input, hinted with the field title and prefilled from a non-empty default.
 * A required field needs non-empty text, and each edit clears the error. getStringForField returns
 * the raw, untrimmed text, or null when a required field is empty. buildView must run first
 * because it assigns the context and the views.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class TextField extends BaseField implements IField {

    private Context context;
    private TextInputLayout textLayout;

    private TextInputEditText textInput;

    public TextField(InputField inputField) {
        super(inputField);
    }

    @Override
    public View buildView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.template_textfield, null, false);
        textLayout = view.findViewById(R.id.textfield_textinputlayout_textfield_label);
        textInput = view.findViewById(R.id.et_textfield_value);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the required-field error shown by isCompleted.
                textLayout.setError(null);
            }
        });
        textLayout.setHint(inputField.getTitle());
        if (inputField.getDefaultValue() != null && inputField.getDefaultValue().length() > 0) {
            textInput.setText(inputField.getDefaultValue());
        }
        return view;
    }

    public String getStringForField() {
        if (isValid()) {
            return getValue();
        } else {
            return null;
        }
    }

    /**
     * Unlike CouponField, the text is not trimmed.
     */
    public String getValue() {
        return this.textInput.getText().toString();
    }

    public boolean isValid() {
        if (inputField.isRequired()) {
            return isCompleted(true);
        } else {
            return true;
        }
    }

    public boolean isCompleted(boolean showError) {
        boolean isValid = true;
        // Whitespace-only text is not empty here, so it counts as filled.
        if (TextUtils.isEmpty(textInput.getText().toString())) {
            isValid = false;
            if (showError)
                textLayout.setError(context.getString(R.string.error_field_required));
        }
        return isValid;
    }
}
