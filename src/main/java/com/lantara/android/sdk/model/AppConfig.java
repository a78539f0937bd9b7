/*
 * Read-only app configuration: a new-version flag with its store listing, phone and email, and
 * how-it-works and terms text. No field carries @Expose, so a Gson instance that filters on that
 * annotation leaves every value at its default.
 */
package com.lantara.android.sdk.model;

public class AppConfig {
    private boolean newAppAvailable;
    private StoreListing storeListing;
    private String phone;
    private String email;
    private String howItWorks;
    private String termsOfService;

    public String getEmail() {
        return email;
    }

    public String getHowItWorks() {
        return howItWorks;
    }

    public boolean isNewAppAvailable() {
        return newAppAvailable;
    }

    public String getPhone() {
        return phone;
    }

    public StoreListing getStoreListing() {
        return storeListing;
    }

    public String getTermsOfService() {
        return termsOfService;
    }
}
