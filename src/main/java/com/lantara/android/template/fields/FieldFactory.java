/*
 * Maps an InputField's numeric input type to the matching field class. Stepper and Passengers both
 * become StepperField. Any type not listed yields null, so callers must check the result. A coupon
 * listener has to be set before getField is called for a coupon field, because it is handed over
 * at construction.
 */
package com.lantara.android.template.fields;

import android.view.View;

import com.lantara.android.sdk.model.InputField;

public class FieldFactory {

    private View.OnClickListener couponListener;

    public IField getField(InputField inputField) {
        IField iField = null;
        // Each branch compares the raw type number with one enum constant's value.
        if (inputField.getInputType() == InputField.InputType.Text.getValue()) {
            iField = new TextField(inputField);
        } else if (inputField.getInputType() == InputField.InputType.Stepper.getValue() || inputField.getInputType() == InputField.InputType.Passengers.getValue()) {
            iField = new StepperField(inputField);
        } else if (inputField.getInputType() == InputField.InputType.Checkbox.getValue()) {
            iField = new CheckboxField(inputField);
        } else if (inputField.getInputType() == InputField.InputType.Picker.getValue()) {
            iField = new PickerField(inputField);
        } else if (inputField.getInputType() == InputField.InputType.AirportCheckbox.getValue()) {
            iField = new AirportCheckbox(inputField);
        } else if (inputField.getInputType() == InputField.InputType.CouponCode.getValue()) {
            // A listener set later through setCouponListener does not reach CouponFields that were
            // already built.
            iField = new CouponField(inputField, couponListener);
        }
        return iField;
    }

    public void setCouponListener(View.OnClickListener couponListener) {
        this.couponListener = couponListener;
    }
}
