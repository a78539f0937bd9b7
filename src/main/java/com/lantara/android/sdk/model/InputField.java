/*
 * Describes one field of a server-defined input form: its title, its choice values, numeric bounds
 * and a default, and flags for full-width layout and whether the field is required. inputType
 * holds the integer code of an InputType constant. Nothing here maps an int back to the enum, so a
 * caller compares the code with each constant's getValue().
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InputField {
    @Expose private String title;
    /**
     * Starts as an empty list, so a field without choices returns an empty list rather than null,
     * unless a setter or the JSON supplies null.
     */
    @Expose private List<String> values = new ArrayList<>();
    /**
     * Bound from the JSON key _id rather than a key named Id; getId and setId read and write it.
     */
    @Expose @SerializedName("_id") private String Id;
    /**
     * minValue and maxValue are plain ints that both read 0 when the JSON omits them.
     */
    @Expose private int minValue;
    @Expose private int inputType;
    @Expose private String extraKeyName;
    @Expose private boolean fullWidth;
    @Expose private boolean required;
    @Expose private String defaultValue;
    @Expose private int returnType;
    @Expose private int maxValue;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Stores the caller's list as given, so later changes to that list show through getValues.
     */
    public void setValues(List<String> values) {
        this.values = values;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public String getExtraKeyName() {
        return extraKeyName;
    }

    public void setExtraKeyName(String extraKeyName) {
        this.extraKeyName = extraKeyName;
    }

    public boolean isFullWidth() {
        return fullWidth;
    }

    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getReturnType() {
        return returnType;
    }

    public void setReturnType(int returnType) {
        this.returnType = returnType;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Integer codes for inputType. Unknown is -1, outside the 0 to 7 range of the others. For
     * example, a JSON inputType of 3 equals Picker.getValue(), and 5 equals
     * AirportCheckbox.getValue().
     */
    public enum InputType {
        Unknown(-1),
        Text(0),
        Stepper(1),
        Checkbox(2),
        Picker(3),
        MultiSelect(4),
        AirportCheckbox(5),
        Passengers(6),
        CouponCode(7);

        private int value;

        InputType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
