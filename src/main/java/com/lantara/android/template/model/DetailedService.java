/*
 * Holds one ride option for display: its provider tag (client or lyft), name, description, ETA,
 * price with currency, photo and corporate account details. It also carries flags that tell
 * whether the ETA and price are real values. The three-argument constructor fills these from a
 * ServiceLevel and an optional Quote. The one-argument constructor leaves everything but the
 * provider at its default, for callers to fill in with setters.
 */
package com.lantara.android.template.model;

import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.ServiceLevel;

public class DetailedService {
    public final static String PROVIDER_CLIENT = "client";
    public final static String PROVIDER_LYFT = "lyft";

    private String provider;
    private String name;
    private String description;
    private int eta;
    private int price;
    private ServiceLevel serviceLevel;
    /**
     * Ride type passed to the Lyft deep link; no constructor sets it, only setType does.
     */
    private String type;
    /**
     * These flags tell a real 0 price or ETA apart from an unset one, so check them before showing
     * eta or price.
     */
    private boolean isValidEta;
    private boolean isValidPrice;

    //corporate account info
    private int levelType;
    private String businessName;
    private String businessImage;

    private String currencyCode;
    private String photo;

    public DetailedService(String provider) {
        this.provider = provider;
    }

    /**
     * level must be non-null because it is dereferenced at once. quote may be null, which leaves
     * price and ETA at 0 with both flags false.
     */
    public DetailedService(String provider, ServiceLevel level, Quote quote) {
        this.provider = provider;
        this.name = level.getName();
        this.description = level.getDescription();

        this.serviceLevel = level;

        if (quote != null) {
            // Price is taken only from a valid estimate; otherwise it stays 0 and isValidPrice
            // stays false.
            if (quote.isValidEstimate()) {
                this.price = quote.getTotal();
                // Currency defaults to usd and is replaced by the pricing currency when pricing
                // exists, so a quote with total 1250 and no pricing gives price 1250 and
                // currencyCode usd.
                this.currencyCode = "usd";
                if (quote.getPricing() != null) {
                    this.currencyCode = quote.getPricing().getCurrency();
                }
                this.isValidPrice = true;
            }

            // Only the first ETA in the list is used; a null or empty list leaves isValidEta
            // false.
            if (quote.getEtas() != null && !quote.getEtas().isEmpty()) {
                this.eta = quote.getEtas().get(0).getDuration();
                this.isValidEta = true;
            }
        } else {
            this.isValidPrice = false;
            this.isValidEta = false;
        }

        this.photo = level.getPhoto();

        this.levelType = level.getLevelType();
        // Business name and image stay null when the level has no corporate account.
        if (level.getCorporateAccount() != null) {
            this.businessName = level.getCorporateAccount().getBusinessName();
            this.businessImage = level.getCorporateAccount().getImage();
        }

    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getEta() {
        return eta;
    }

    public void setEta(int eta) {
        this.eta = eta;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getLevelType() {
        return levelType;
    }

    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBusinessImage() {
        return businessImage;
    }

    public void setBusinessImage(String businessImage) {
        this.businessImage = businessImage;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * serviceLevel and photo have no setters, so only the three-argument constructor sets them.
     */
    public ServiceLevel getServiceLevel() {
        return serviceLevel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isValidEta() {
        return isValidEta;
    }

    public void setValidEta(boolean validEta) {
        isValidEta = validEta;
    }

    public boolean isValidPrice() {
        return isValidPrice;
    }

    public void setValidPrice(boolean validPrice) {
        isValidPrice = validPrice;
    }

    public String getPhoto() {
        return photo;
    }
}
