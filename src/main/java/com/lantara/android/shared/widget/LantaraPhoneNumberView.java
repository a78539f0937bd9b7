/*
 * A composite row that pairs a LantaraCountryButton with a text field for the number. Both are
 * found by id after the layout inflates, and getPhone returns only the digits that were typed.
 */
package com.lantara.android.shared.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lantara.android.shared.R;

public class LantaraPhoneNumberView extends LinearLayout {
    public EditText mEditText;
    public LantaraCountryButton mCountryButton;

    /**
     * A view built in code gets no XML inflation pass, so onFinishInflate is called directly to
     * fill mCountryButton and mEditText.
     */
    public LantaraPhoneNumberView(Context context) {
        super(context);
        init(context, null, 0);
        onFinishInflate();
    }

    public LantaraPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LantaraPhoneNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        inflate(getContext(), R.layout.dr_view_phone_number, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mCountryButton = (LantaraCountryButton) findViewById(R.id.dr_phone_number_view_country_button);
        mEditText = (EditText) findViewById(R.id.dr_phone_number_view_edittext);
    }

    public String getPhone() {
        // Every non-digit character is removed, so "(555) 123-4567" becomes "5551234567", and an
        // empty field gives an empty string. This works only after onFinishInflate has filled
        // mEditText.
        return mEditText.getText().toString().replaceAll("[\\D]", "");
    }
}
