/*
 * Holds the InputField description that each field type builds its view from, and returns it
 * through getField.
 */
package com.lantara.android.template.fields;

import com.lantara.android.sdk.model.InputField;

public class BaseField {

    protected InputField inputField;

    public BaseField(InputField inputField) {
        this.inputField = inputField;
    }

    public InputField getField() {
        return this.inputField;
    }
}
