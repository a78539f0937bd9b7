/*
 * Contract every form field implements: build its view, check its own completeness, and expose its
 * InputField.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.view.View;

import com.lantara.android.sdk.model.InputField;

public interface IField {
    View buildView(Context context);

    boolean isValid();

    boolean isCompleted(boolean showError);

    InputField getField();
}
