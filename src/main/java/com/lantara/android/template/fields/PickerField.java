/*
 * Shows an input that opens a dialog listing the InputField's values when tapped. Choosing one
 * fills the text, marks the field selected and clears any error. Completeness depends on that
 * selected flag, not on the text. A non-empty default value counts as already selected. buildView
 * must run first because it assigns the context and the views used by the dialog listener.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class PickerField extends BaseField implements IField {
    private Context context;
    private TextInputLayout pickerLayout;
    private AutoCompleteTextView pickerInput;
    /**
     * Set by a default value or a dialog choice and never reset.
     */
    private boolean selected = false;

    public PickerField(InputField inputField) {
        super(inputField);
    }

    public InputField getField() {
        return inputField;
    }

    @Override
    public View buildView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.template_pickerfield, null, false);
        pickerLayout = view.findViewById(R.id.pickerfield_til_picker_label);
        pickerInput = view.findViewById(R.id.pickerfield_textview_picker);
        pickerLayout.setHint(inputField.getTitle());
        if (!TextUtils.isEmpty(inputField.getDefaultValue())) {
            pickerInput.setText(inputField.getDefaultValue());
            selected = true;
        }
        pickerInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    showPicker(context);
                }
                return true;
            }
        });
        return view;
    }

    private DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is an index into the values list, in the same order as the options array built
            // in showPicker.
            String selectedOption = inputField.getValues().get(which);
            pickerInput.setText(selectedOption);
            selected = true;
            pickerLayout.setError(null);
        }
    };

    private void showPicker(Context context) {
        // The values are copied to an array each time, so the dialog lists whatever the InputField
        // holds at that moment.
        String[] options = inputField.getValues().toArray(new String[inputField.getValues().size()]);
        // The title inserts the lowercased field title into a string resource.
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.input_choose_title, inputField.getTitle().toLowerCase()))
                .setItems(options, itemListener).show();
    }

    public String getStringForField() {
        if (isValid()) {
            return getValue();
        } else {
            return null;
        }
    }

    @Override
    public boolean isValid() {
        if (inputField.isRequired()) {
            return isCompleted(true);
        } else {
            return true;
        }
    }

    @Override
    public boolean isCompleted(boolean showError) {
        boolean isValid = true;
        if (!selected) {
            isValid = false;
            if (showError)
                pickerLayout.setError(context.getString(R.string.error_field_required));
        }
        return isValid;
    }

    protected String getValue() {
        // Returns the shown text; when nothing was selected or defaulted, this is "".
        return this.pickerInput.getText().toString();
    }
}
