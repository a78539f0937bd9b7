/*
 * Builds each REST endpoint URL of the API as a string. Every getter starts from base(), which
 * reads the lantara.api.url system property on each call and falls back to the sandbox or
 * production root chosen at construction, then appends a path and sometimes a query. Private
 * helpers build the shared pieces: user() puts "me" in place of a null id, ride() and driverRide()
 * prefix the rider and driver ride paths, and loc() formats a coordinate pair. Nothing is cached,
 * so a property change takes effect on the next URL built.
 */
package com.lantara.android.sdk.api;

import com.lantara.android.sdk.model.data.PagingParams;
import com.lantara.android.sdk.model.temp.TempRide;

import java.util.List;

// With URL_PROPERTY set, MapsDownloadTask sends the ride fragments' Directions requests (buildDirectionsUrl) to that
// server too, at <base>maps/api/directions/json?origin=..&destination=..
public class UrlHelper {
    public static final String PRODUCTION_URL = "https://api.lantara.com/v1/";
    public static final String SANDBOX_URL = "https://sandbox-api.lantara.com/v1/";
    public static final String URL_PROPERTY = "lantara.api.url";

    /**
     * Read only when the system property is unset or empty.
     */
    private boolean sandboxMode;

    public UrlHelper(boolean sandboxMode) {
        this.sandboxMode = sandboxMode;
    }

    /**
     * Guarantees a trailing slash so callers can append paths directly: a property value ending in
     * "v2" becomes "v2/". An empty value falls back to the built-in roots.
     */
    private String base() {
        String url = System.getProperty(URL_PROPERTY);
        if (url != null && !url.isEmpty()) return url.endsWith("/") ? url : url + "/";
        return sandboxMode ? SANDBOX_URL : PRODUCTION_URL;
    }

    /**
     * A null userId becomes the literal "me", so user(null) gives <base>users/me and user("42")
     * gives <base>users/42.
     */
    private String user(String userId) { return base() + "users/" + (userId == null ? "me" : userId); }
    private String ride(String rideId) { return base() + "rides/" + rideId; }
    /**
     * Driver ride actions live under driver/rides/, apart from the drivers/ paths used for nearby
     * drivers, ratings, vehicles and ride lists.
     */
    private String driverRide(String rideId) { return base() + "driver/rides/" + rideId; }

    /**
     * Joins the first two entries with a comma, so [37.5, -122.25] gives "37.5,-122.25". A null
     * list, or one with fewer than two entries, gives an empty string, and the query parameter is
     * then sent with no value.
     */
    private static String loc(List<Float> l) {
        return l == null || l.size() < 2 ? "" : l.get(0) + "," + l.get(1);
    }

    // Auth & session
    public String getEmailSignupURL() { return base() + "auth/signup"; }
    public String getEmailLoginURL() { return base() + "auth/login"; }
    public String getForgotPasswordURL() { return base() + "auth/password/forgot"; }
    public String getChangeTemporaryPasswordURL() { return base() + "auth/password/temporary"; }
    public String getLogoutURL() { return base() + "auth/logout"; }
    public String getCreateSessionURL() { return base() + "sessions"; }
    public String getUpdateSessionURL() { return base() + "sessions"; }
    public String getAppConfigURL() { return base() + "config/android"; }

    // Users
    public String getUserPrivateProfileURL() { return user(null); }
    public String getUpdateUserURL() { return user(null); }
    public String getUserPublicProfileURL(String userId) { return user(userId); }
    public String getUpdateUserPhotoURL() { return user(null) + "/photo"; }
    public String getChangePasswordURL() { return user(null) + "/password"; }
    public String getUpdateLocationURL() { return user(null) + "/location"; }
    public String getUserMetadataURL() { return user(null) + "/metadata"; }
    public String getSetDefaultCompanyURL() { return user(null) + "/default-company"; }
    public String getRatingsRiderURL(String riderId) { return user(riderId) + "/ratings"; }
    public String getFailedRidesURL(String userId) { return user(userId) + "/failed-rides"; }
    public String getReconcileFailedRidesURL(String userId) { return user(userId) + "/failed-rides/reconcile"; }

    // Cards
    public String getCardsURL(String userId) { return user(userId) + "/cards"; }
    public String getCreateCardURL(String userId) { return user(userId) + "/cards"; }
    /**
     * Unlike the other card URLs, this one takes no user id and always targets users/me.
     */
    public String getUpdateCardURL(String cardId) { return user(null) + "/cards/" + cardId; }
    public String getDeleteCardURL(String userId, String cardId) { return user(userId) + "/cards/" + cardId; }
    public String getSetPrimaryCardURL(String userId, String cardId) { return user(userId) + "/cards/" + cardId + "/primary"; }

    // Companies, corporate accounts, airlines, service levels, quotes
    public String getCompaniesURL() { return base() + "companies"; }
    /**
     * A null surchargeId gives the collection path companies/<id>/surcharges; otherwise the id is
     * appended as one more segment.
     */
    public String getSurchargesURL(String companyId, String surchargeId) {
        return base() + "companies/" + companyId + "/surcharges" + (surchargeId == null ? "" : "/" + surchargeId);
    }
    public String getCorporateAccountsURL() { return base() + "corporate-accounts"; }
    public String getJoinCorporateAccountURL() { return base() + "corporate-accounts/join"; }
    public String getAirlinesURL() { return base() + "airlines"; }
    /**
     * pickupLocation needs at least two entries, and doubles print in Java's form, so {40.0,
     * -73.5} gives location=40.0,-73.5.
     */
    public String getServiceLevelsURL(double[] pickupLocation, boolean trafficTime) {
        return base() + "service-levels?location=" + pickupLocation[0] + "," + pickupLocation[1] + "&trafficTime=" + trafficTime;
    }
    /**
     * The required parameters always appear, even when loc() yields an empty string, while group,
     * couponCode and startTime are added only when non-null. Only the coupon code is URL-encoded,
     * so "SAVE 10" becomes "SAVE+10". startTime is sent as epoch milliseconds from Date.getTime().
     */
    public String getQuoteURL(TempRide ride, boolean includeTaxes) {
        StringBuilder url = new StringBuilder(base()).append("quotes?serviceLevel=").append(ride.getServiceLevelId())
                .append("&startLoc=").append(loc(ride.getStartLoc())).append("&destLoc=").append(loc(ride.getDestLoc()))
                .append("&passengers=").append(ride.getPassengers()).append("&includeTaxes=").append(includeTaxes);
        if (ride.getGroupId() != null) url.append("&group=").append(ride.getGroupId());
        if (ride.getCouponCode() != null) url.append("&couponCode=").append(encode(ride.getCouponCode()));
        if (ride.getStartTime() != null) url.append("&startTime=").append(ride.getStartTime().getTime());
        return url.toString();
    }

    // Rider rides
    public String getCreateRideURL() { return base() + "rides"; }
    public String getRidesURL() { return base() + "rides"; }
    public String getRideURL(String rideId) { return ride(rideId); }
    public String getUpdateRideURL(String rideId) { return ride(rideId); }
    /**
     * The page number is appended as given; the driver history uses driver/rides/history instead.
     */
    public String getRideHistoryRiderURL(int page) { return base() + "rides/history?page=" + page; }
    public String getRiderCancelRideURL(String rideId) { return ride(rideId) + "/cancel"; }
    public String getRateDriverURL(String rideId) { return ride(rideId) + "/rating"; }
    public String getReportDriverURL(String rideId) { return ride(rideId) + "/report"; }
    public String getTipRideURL(String rideId) { return ride(rideId) + "/tip"; }
    public String getUploadTipSignatureURL(String rideId) { return ride(rideId) + "/tip-signature"; }
    public String getRideReceiptURL(String rideId) { return ride(rideId) + "/receipt"; }
    public String getResendRideReceiptURL(String rideId) { return ride(rideId) + "/receipt"; }
    /**
     * userId is appended to the query without encoding, and getMessagesRiderURL builds the
     * identical URL.
     */
    public String getMessageDriverURL(String rideId, String userId) { return ride(rideId) + "/messages" + (userId == null ? "" : "?userId=" + userId); }
    public String getMessagesRiderURL(String rideId, String userId) { return ride(rideId) + "/messages" + (userId == null ? "" : "?userId=" + userId); }

    // Driver side
    public String getDriveSessionURL() { return base() + "drive-session"; }
    public String getGoOnlineURL() { return base() + "drive-session"; }
    public String getGoOfflineURL() { return base() + "drive-session/offline"; }
    /**
     * Goes through loc(), so a null or short list sends location= with no value.
     */
    public String getDriversNearbyURL(List<Float> location) { return base() + "drivers/nearby?location=" + loc(location); }
    public String getRatingsDriverURL(String driverId) { return base() + "drivers/" + driverId + "/ratings"; }
    /**
     * A null driverId becomes "me", and cachetime is appended as given.
     */
    public String getDriverVehiclesURL(String driverId, int cachetime) {
        return base() + "drivers/" + (driverId == null ? "me" : driverId) + "/vehicles?cachetime=" + cachetime;
    }
    public String getFleetVehiclesURL(String driverId, int cachetime) {
        return base() + "drivers/" + (driverId == null ? "me" : driverId) + "/fleet-vehicles?cachetime=" + cachetime;
    }
    /**
     * Each parameter present is followed by '&', and startId is read only when paging is non-null.
     * Example: status "active", perPage 20 and no startId give
     * <base>drivers/me/rides?status=active&perPage=20&. With no status and no paging, the URL ends
     * in "rides?".
     */
    public String getDriverRides(String driverId, String status, PagingParams paging) {
        StringBuilder url = new StringBuilder(base()).append("drivers/").append(driverId == null ? "me" : driverId).append("/rides?");
        if (status != null) url.append("status=").append(status).append('&');
        if (paging != null) {
            url.append("perPage=").append(paging.getPerPage()).append('&');
            if (paging.getStartId() != null) url.append("startId=").append(paging.getStartId());
        }
        return url.toString();
    }
    public String getRideHistoryDriverURL(int page) { return base() + "driver/rides/history?page=" + page; }
    public String getDriverRideURL(String rideId) { return driverRide(rideId); }
    public String getFulfillRideURL(String rideId) { return driverRide(rideId) + "/fulfill"; }
    public String getDeclineRideURL(String rideId) { return driverRide(rideId) + "/decline"; }
    public String getSetRideEnRouteURL(String rideId) { return driverRide(rideId) + "/en-route"; }
    public String getSetDriverArrivedURL(String rideId) { return driverRide(rideId) + "/arrived"; }
    public String getStartRideURL(String rideId) { return driverRide(rideId) + "/start"; }
    public String getEndRideURL(String rideId) { return driverRide(rideId) + "/end"; }
    public String getChargeRideURL(String rideId) { return driverRide(rideId) + "/charge"; }
    public String getDriverCancelRideURL(String rideId) { return driverRide(rideId) + "/cancel"; }
    public String getDriverTipRideURL(String rideId) { return driverRide(rideId) + "/tip"; }
    public String getRateRiderURL(String rideId) { return driverRide(rideId) + "/rating"; }
    public String getMessageRiderURL(String rideId) { return driverRide(rideId) + "/messages"; }
    public String getMessagesDriverURL(String rideId) { return driverRide(rideId) + "/messages"; }

    // Vehicles
    public String getCreateVehicleURL() { return base() + "vehicles"; }
    public String getVehicleURL(String vehicleId) { return base() + "vehicles/" + vehicleId; }
    public String getDeleteVehicleURL(String vehicleId) { return base() + "vehicles/" + vehicleId; }
    public String getUpdateVehiclePhotoURL(String vehicleId) { return base() + "vehicles/" + vehicleId + "/photo"; }

    /**
     * Encodes in the application/x-www-form-urlencoded style, so spaces become '+'. Every Java
     * platform must support UTF-8, so the catch that returns s unchanged is not expected to run.
     */
    private static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }
}
