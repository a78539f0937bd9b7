/*
 * Builds a coupon-code text input, prefilled from a non-empty default, next to a button whose
 * clicks go to the listener given at construction. A required field needs non-empty text. The
 * returned value is trimmed, and each edit clears the error. buildView must run first because it
 * assigns the context and both views.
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
import android.widget.Button;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class CouponField extends BaseField implements IField {

    private Context context;
    private TextInputLayout couponLayout;
    private TextInputEditText couponInput;
    private View.OnClickListener onClickListener;

    public CouponField(InputField inputField, View.OnClickListener listener) {
        super(inputField);
        // FieldFactory passes whatever coupon listener it holds, which can be null; the button
        // then gets no click handler.
        this.onClickListener = listener;
    }

    @Override
    public View buildView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.template_couponfield, null, false);
        couponLayout = view.findViewById(R.id.couponfield_til_coupon_label);
        couponInput = view.findViewById(R.id.couponfield_tiet_coupon);
        couponInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                couponLayout.setError(null);
            }
        });
        couponLayout.setHint(inputField.getTitle());
        // Only a non-empty default prefills the input; otherwise the input starts empty.
        if (inputField.getDefaultValue() != null && inputField.getDefaultValue().length() > 0) {
            couponInput.setText(inputField.getDefaultValue());
        }
        Button button = view.findViewById(R.id.b_coupon);
        button.setOnClickListener(onClickListener);
        return view;
    }

    /**
     * Returns null only for a required field that is empty; an optional empty field gives "".
     */
    public String getStringForField() {
        if (isValid()) {
            return getValue();
        } else {
            return null;
        }
    }

    protected String getValue() {
        // The text is trimmed here, but isCompleted checks the untrimmed text, so "  " counts as
        // filled and is returned as "".
        return this.couponInput.getText().toString().trim();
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
        if (TextUtils.isEmpty(couponInput.getText().toString())) {
            isValid = false;
            if (showError)
                couponLayout.setError(context.getString(R.string.error_field_required));
        }
        return isValid;
    }
}
