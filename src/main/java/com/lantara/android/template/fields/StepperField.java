/*
 * Shows a whole number with minus and plus buttons, bounded by the InputField's min and max; a max
 * of 0 means no upper bound. The start value is the default parsed as an int, otherwise the min if
 * positive, otherwise 1. The field is always valid and complete, and its value is read back from
 * the displayed text.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class StepperField extends BaseField implements View.OnClickListener, IField {

    private TextView valueView;
    private TextView minusView;
    private TextView plusView;

    /**
     * These flags record which button was disabled at a bound, so the next step the other way can
     * re-enable it.
     */
    private boolean minReached = false;
    private boolean maxReached = false;
    private int count = 1;

    public StepperField(InputField inputField) {
        super(inputField);
    }

    @Override
    public View buildView(Context context) {
        if (inputField.getDefaultValue() != null && inputField.getDefaultValue().length() > 0) {
            // A default that is not a whole number makes Integer.valueOf throw
            // NumberFormatException.
            this.count = Integer.valueOf(inputField.getDefaultValue());
        } else if (inputField.getMinValue() > 0) {
            this.count = inputField.getMinValue();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.template_stepperfield, null, false);
        TextView titleView = view.findViewById(R.id.tv_stepperfield_title);
        minusView = view.findViewById(R.id.tv_stepperfield_minus);
        // Both buttons start clickable even when the start value sits on a bound; the guards in
        // decrement and increment keep the count inside the range. With min 1 and start 1, a minus
        // tap changes nothing.
        minusView.setOnClickListener(this);
        valueView = view.findViewById(R.id.tv_stepperfield_value);
        valueView.setText(String.valueOf(count));
        plusView = view.findViewById(R.id.tv_stepperfield_plus);
        plusView.setOnClickListener(this);
        titleView.setText(inputField.getTitle());
        return view;
    }

    public Integer getIntegerForField() {
        if (isValid()) {
            return getValue();
        } else {
            return null;
        }
    }

    protected Integer getValue() {
        return Integer.valueOf(valueView.getText().toString());
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isCompleted(boolean showError) {
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_stepperfield_minus) {
            decrement();
        } else if (id == R.id.tv_stepperfield_plus) {
            increment();
        }
    }

    private void decrement() {
        // With min 1 and max 3, pressing minus at 3 gives 2; maxReached was true, so plus becomes
        // clickable again.
        if (count > inputField.getMinValue()) {
            --count;
            valueView.setText(String.valueOf(count));
            if (count == inputField.getMinValue()) {
                minusView.setClickable(false);
                minReached = true;
            } else if (maxReached) {
                plusView.setClickable(true);
                maxReached = false;
            }
        }
    }

    private void increment() {
        // A max of 0 skips the upper limit, so plus keeps counting up.
        if (count < inputField.getMaxValue() || inputField.getMaxValue() == 0) {
            ++count;
            valueView.setText(String.valueOf(count));
            // With max 3, pressing plus at 2 gives 3, and plus stops being clickable.
            if (count == inputField.getMaxValue()) {
                plusView.setClickable(false);
                maxReached = true;
            } else if (minReached) {
                minusView.setClickable(true);
                minReached = false;
            }
        }
    }
}
