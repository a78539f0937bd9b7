/*
 * Read-only holder of a country's name, dial code and code; with no setters or constructor, its
 * fields can only be filled by reflection.
 */
package com.lantara.android.shared.model;

public class LocaleCountry
{
    private String name;
    private String dial_code;
    private String code;

    public String getName()
    {
        return name;
    }

    public String getDialCode()
    {
        return dial_code;
    }

    public String getCode()
    {
        return code;
    }
}
