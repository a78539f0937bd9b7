/*
 * Describes one named surcharge amount with taxable and driver-editable flags, built either by
 * Gson, whose "_id" key fills id, or by the static factories. New instances start driver-editable
 * because the constructor sets that flag, and the factories keep it.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a surcharge entry in a ride
 */
public class Surcharge {

    /**
     * Leaves the surcharge non-taxable; for example CreateSurcharge("Airport", 500) gives amount
     * 500, taxable false and driverEditable true.
     */
    public static final Surcharge CreateSurcharge(String name, int amount) {

        Surcharge surcharge = new Surcharge();
        surcharge.setDescription(name);
        surcharge.setAmount(amount);

        surcharge.setTaxable(false);
        return surcharge;
    }

    public static final Surcharge CreateSurcharge(String name, int amount, boolean taxable) {

        Surcharge surcharge = new Surcharge();
        surcharge.setDescription(name);
        surcharge.setAmount(amount);
        surcharge.setTaxable(taxable);

        return surcharge;
    }

    /**
     * Changes the passed object in place and returns that same reference, so its taxable flag,
     * driverEditable and id stay as they were; a null argument throws NullPointerException.
     */
    public static final Surcharge UpdateSurcharge(Surcharge existingSurcharge, String name, int amount) {

        Surcharge surcharge = existingSurcharge;
        surcharge.setDescription(name);
        surcharge.setAmount(amount);

        return surcharge;
    }

    public Surcharge() {
        driverEditable = true;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    private String description;
    private int amount;
    private boolean driverEditable;
    private boolean taxable;

    public boolean isDriverEditable() {
        return driverEditable;
    }

    public void setDriverEditable(boolean driverEditable) {
        this.driverEditable = driverEditable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    @SerializedName("_id")
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
