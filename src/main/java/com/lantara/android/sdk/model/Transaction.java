/*
 * Holds a ride payment's status, its integer amounts and a list of surcharges. status is a plain
 * int, and PaymentStatus supplies the values it is compared against.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Transaction {
    @Expose private int status;
    @Expose private int amount;
    @Expose private int subtotal;
    @Expose private int tip;
    @Expose private int tax;
    @Expose private int fee;
    @Expose private int discount;
    @Expose private int tolls;
    @Expose private int waiting;
    @Expose private int surcharge;
    /**
     * Null when the JSON has no surcharges key.
     */
    @Expose private List<Surcharge> surcharges;

    public int getStatus() {
        return status;
    }

    public int getAmount() {
        return amount;
    }

    public int getSubtotal() {
        return subtotal;
    }

    public int getTip() {
        return tip;
    }

    public int getTax() {
        return tax;
    }

    public int getFee() {
        return fee;
    }

    public int getDiscount() {
        return discount;
    }

    public int getTolls() {
        return tolls;
    }

    public int getWaiting() {
        return waiting;
    }

    public int getSurcharge() {
        return surcharge;
    }

    public List<Surcharge> getSurcharges() {
        return surcharges;
    }

    /**
     * Maps each payment state to its int, so a status of 2 matches Failed.getValue(). There is no
     * lookup from int to constant, so callers compare ints.
     */
    public enum PaymentStatus {
        Pending(0),
        Complete(1),
        Failed(2);

        private final int value;

        PaymentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
