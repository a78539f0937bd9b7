/*
 * Builds a single checkbox titled from the InputField. A required box counts as complete only when
 * ticked, and any change in its checked state clears the error. getBooleanForField returns false
 * both for an unticked box and for a required box that fails validation. buildView must run first
 * because it assigns the checkbox and the context.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class CheckboxField extends BaseField implements IField {

    private CheckBox checkBox;

    private Context context;

    public CheckboxField(InputField inputField) {
        super(inputField);
    }

    @Override
    public View buildView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.template_checkboxfield, null, false);
        checkBox = view.findViewById(R.id.cb_checkboxfield_value);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle clears the error that isCompleted may have set.
                checkBox.setError(null);
            }
        });
        checkBox.setText(inputField.getTitle());
        return view;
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
        // An unticked optional box still counts as complete.
        if (!checkBox.isChecked() && inputField.isRequired()) {
            isValid = false;
            if (showError)
                checkBox.setError(context.getString(R.string.error_field_required));
        }
        return isValid;
    }

    public boolean getBooleanForField() {
        // For a required box, isValid also shows the error when the box is unticked.
        if (isValid()) {
            return getValue();
        } else {
            return false;
        }
    }

    protected boolean getValue() {
        return this.checkBox.isChecked();
    }
}
