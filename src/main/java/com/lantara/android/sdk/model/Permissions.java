/*
 * Read-only set of twelve boolean capability flags, each with one is-getter. Booleans default to
 * false, so any flag missing from the data reads false. No field carries @Expose.
 */
package com.lantara.android.sdk.model;

public class Permissions {
    /**
     * Its getter is isCanUseDriverVehicles, which keeps the "can" prefix in its name.
     */
    private boolean canUseDriverVehicles;
    private boolean updateRideDetails;
    private boolean viewAvailableDestination;
    private boolean markEnRoute;
    private boolean updateRidePricing;
    /**
     * Charging is split by payment method: invoice, account, cash and credit each have their own
     * flag, so one being true implies nothing about the others.
     */
    private boolean chargeInvoice;
    private boolean chargeAccount;
    private boolean addSurcharges;
    private boolean addTip;
    private boolean viewPricing;
    private boolean chargeCash;
    private boolean chargeCredit;

    public boolean isCanUseDriverVehicles() {
        return canUseDriverVehicles;
    }

    public boolean isChargeCash() {
        return chargeCash;
    }

    public boolean isChargeCredit() {
        return chargeCredit;
    }

    public boolean isChargeInvoice() {
        return chargeInvoice;
    }

    public boolean isChargeAccount() {
        return chargeAccount;
    }

    public boolean isUpdateRideDetails() {
        return updateRideDetails;
    }

    public boolean isViewAvailableDestination() {
        return viewAvailableDestination;
    }

    public boolean isMarkEnRoute() {
        return markEnRoute;
    }

    public boolean isUpdateRidePricing() {
        return updateRidePricing;
    }

    public boolean isAddSurcharges() {
        return addSurcharges;
    }

    public boolean isAddTip() {
        return addTip;
    }

    public boolean isViewPricing() {
        return viewPricing;
    }
}
