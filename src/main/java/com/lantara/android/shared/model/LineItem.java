/*
 * A key-value pair that create fills in once, offering only getters afterwards.
 */
package com.lantara.android.shared.model;

public class LineItem
{
    private String key;
    private String value;

    public static LineItem create(String key, String value)
    {
        LineItem lineItem = new LineItem();
        lineItem.key = key;
        lineItem.value = value;
        return lineItem;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}
