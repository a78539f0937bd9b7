/*
 * Builds Volley request objects for the service's REST endpoints from one process-wide instance
 * that initialize creates. initialize collects device and app details into a DeviceInfo. The
 * private constructor then creates a UrlHelper, HeaderHelper and BodyHelper that the builders
 * share. Each Build method combines an HTTP method, a URL from UrlHelper, headers from
 * HeaderHelper and, where needed, a body from BodyHelper with the caller's listeners, and returns
 * the request object to the caller. initialize must run before getInstance, which otherwise
 * throws.
 */
package com.lantara.android.sdk.api;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lantara.android.sdk.model.Airline;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.model.DeviceInfo;
import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.Rating;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.model.data.PagingParams;
import com.lantara.android.sdk.model.temp.DriveHistoryWrapper;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverEndedRide;
import com.lantara.android.sdk.model.temp.DriverLocation;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.util.SystemUtils;
import com.lantara.android.sdk.volley.CustomMultipartRequest;
import com.lantara.android.sdk.volley.CustomResponseRequest;
import com.lantara.android.sdk.volley.CustomStringRequest;
import com.lantara.android.sdk.volley.GsonRequest;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

/**
 * All builders are final instance methods that read the helper fields and deviceInfo without
 * assigning them, so an instance never changes after construction; a later initialize call builds
 * a new instance rather than altering this one.
 */
public class RequestHelper {
    // Initialization
    private static Context appContext;
    /**
     * Set only by initialize and read by getInstance. It stays null until the first initialize
     * call, and each further call overwrites it with a freshly built object.
     */
    private static RequestHelper instance;
    /**
     * The false default never survives, because the constructor always assigns the value passed
     * through initialize.
     */
    private boolean sandboxMode = false;

    // Global Variables
    private DeviceInfo deviceInfo;
    /**
     * Stored once by the constructor; the same key is also handed to HeaderHelper, and that is
     * where every builder's headers come from.
     */
    private String apiKey;

    // Helpers
    private UrlHelper urlHelper;
    /**
     * Supplies the headers of every request: getStandardHeader for the JSON, string and
     * plain-response requests, and getMultipartHeader for the three file uploads.
     */
    private HeaderHelper headerHelper;
    /**
     * Builds request bodies. Builders that send no body either pass null explicitly or use the
     * shorter GsonRequest constructor that has no body argument.
     */
    private BodyHelper bodyHelper;

    /**
     * Private, so initialize is the only way to create an instance. The static appContext is
     * written here as well, so it always refers to the Application from the most recent initialize
     * call.
     */
    private RequestHelper(Application application, boolean sandboxMode, String apiKey, DeviceInfo deviceInfo) {
        appContext = application;
        this.sandboxMode = sandboxMode;
        this.apiKey = apiKey;

        // UrlHelper gets the sandbox flag and HeaderHelper gets the key and device details only at
        // construction, so changing either means calling initialize again to build a new
        // RequestHelper.
        this.urlHelper = new UrlHelper(sandboxMode);
        this.headerHelper = new HeaderHelper(apiKey, deviceInfo);
        this.bodyHelper = new BodyHelper();
        // Kept because the session, login and signup builders pass deviceInfo into their bodies,
        // so every one of them reports the same device details.
        this.deviceInfo = deviceInfo;
    }

    /**
     * Returns whatever object the most recent initialize call stored, so the same object comes
     * back on every call between two initialize calls; while none exists it throws a
     * RuntimeException instead of returning null.
     */
    public static synchronized RequestHelper getInstance(Context context) {
        // The context parameter is ignored; initialize() must have been called first.
        if (instance == null)
            throw new RuntimeException("RequestHelper not initialized.");
        return instance;
    }

    /**
     * Gathers device and app details and then replaces any existing instance, so requests built
     * after a second call use the new key and sandbox flag.
     */
    public static void initialize(Application application, String apiKey, boolean sandboxMode) {
        // Each text field joins values with fixed separators: manufacturer "X" and model "Y" give
        // "X - Y", and os.version "4.14" with SDK level 30 gives "4.14 (SDK: 30)". The app label
        // passes through replaceAll("\\W", ""), which deletes every character other than ASCII
        // letters, digits and underscore, so "Ride & Go 2" becomes "RideGo2". The package version
        // comes from SystemUtils and the last argument is a fixed string.
        DeviceInfo deviceInfo = new DeviceInfo(
                Build.BRAND + " - " + Build.DISPLAY,
                Build.MANUFACTURER + " - " + Build.MODEL,
                System.getProperty("os.version") + " (SDK: " + Build.VERSION.SDK_INT + ")",
                application.getApplicationInfo().loadLabel(application.getPackageManager()).toString().replaceAll("\\W", ""),
                SystemUtils.GetPackageVersion(application.getPackageManager(), application.getPackageName()),
                "1.1");
        // Assigned only after DeviceInfo and the helpers are fully built, so an exception while
        // reading package data leaves any earlier instance in place.
        instance = new RequestHelper(application, sandboxMode, apiKey, deviceInfo);
    }

    /***** PUBLIC REQUEST BUILDERS *****/

    public final GsonRequest BuildGetAirlinesRequest(String authToken,
                                                     Response.Listener<List<Airline>> listener,
                                                     Response.ErrorListener errorListener) {
        // An anonymous TypeToken subclass keeps the generic element type at runtime, so Gson can
        // build Airline objects for each array entry instead of generic maps. The same pattern
        // appears in every list builder below. This GET passes null as the body explicitly.
        return new GsonRequest<List<Airline>>(Request.Method.GET,
                urlHelper.getAirlinesURL(),
                new TypeToken<Collection<Airline>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                null,
                listener,
                errorListener);
    }

    /**
     * PUT with no body: only the ride id, placed in the URL, tells the server which ride is meant,
     * and the reply is parsed as a DriverRide. The listener is raw, so the compiler does not check
     * that it accepts DriverRide.
     */
    public final GsonRequest BuildSetDriverArrivedRequest(String authToken,
                                                          String rideId,
                                                          Response.Listener listener,
                                                          Response.ErrorListener errorListener) {
        return new GsonRequest<DriverRide>(Request.Method.PUT,
                urlHelper.getSetDriverArrivedURL(rideId),
                DriverRide.class,
                headerHelper.getStandardHeader(authToken),
                null,
                listener,
                errorListener);
    }

    /**
     * Same shape as the driver cancel builder below, with the same Ride reply type. Only the URL
     * method differs, so each party reaches its own endpoint.
     */
    public final GsonRequest BuildRiderCancelRideRequest(String authToken,
                                                         String rideId,
                                                         Response.Listener listener,
                                                         Response.ErrorListener errorListener) {
        return new GsonRequest<Ride>(Request.Method.PUT,
                urlHelper.getRiderCancelRideURL(rideId),
                Ride.class,
                headerHelper.getStandardHeader(authToken),
                null,
                listener,
                errorListener);
    }

    /**
     * PUT with a null body; the ride id in the URL is the only request data besides the auth
     * header.
     */
    public final GsonRequest BuildDriverCancelRideRequest(String authToken,
                                                          String rideId,
                                                          Response.Listener listener,
                                                          Response.ErrorListener errorListener) {
        return new GsonRequest<Ride>(Request.Method.PUT,
                urlHelper.getDriverCancelRideURL(rideId),
                Ride.class,
                headerHelper.getStandardHeader(authToken),
                null,
                listener,
                errorListener);
    }

    /**
     * The URL takes no arguments, so the old and new passwords travel only in the body built by
     * BodyHelper. The reply is parsed as a User.
     */
    public final GsonRequest BuildChangePasswordRequest(String authToken,
                                                        String oldPassword,
                                                        String newPassword,
                                                        Response.Listener listener,
                                                        Response.ErrorListener errorListener) {
        return new GsonRequest<User>(Request.Method.PUT,
                urlHelper.getChangePasswordURL(),
                User.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getChangePasswordBody(oldPassword, newPassword),
                listener,
                errorListener);
    }

    /**
     * Unlike the password change above, no auth token reaches the header builder. The email and
     * temporary password travel in the body together with the new password.
     */
    public final GsonRequest BuildChangeTemporaryPasswordRequest(String email,
                                                                 String temporaryPassword,
                                                                 String newPassword,
                                                                 Response.Listener listener,
                                                                 Response.ErrorListener errorListener) {
        return new GsonRequest<User>(Request.Method.PUT,
                urlHelper.getChangeTemporaryPasswordURL(),
                User.class,
                headerHelper.getStandardHeader(null),
                bodyHelper.getChangeTemporaryPasswordBody(email, temporaryPassword, newPassword),
                listener,
                errorListener);
    }

    /**
     * finalCostCents and suggestTip go only into the body, while the URL carries just the ride id.
     * The reply parses as DriverEndedRide, the same type the end-ride builder returns.
     */
    public final GsonRequest BuildChargeRideRequest(String authToken,
                                                    String rideId,
                                                    int finalCostCents,
                                                    boolean suggestTip,
                                                    Response.Listener listener,
                                                    Response.ErrorListener errorListener) {
        return new GsonRequest<DriverEndedRide>(Request.Method.PUT,
                urlHelper.getChargeRideURL(rideId),
                DriverEndedRide.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getChargeRideBody(finalCostCents, suggestTip),
                listener,
                errorListener);
    }

    /**
     * Passes null as userId, so UrlHelper builds the card URL without a user id. The six-argument
     * overload below builds the actual request.
     */
    public final GsonRequest BuildCreateCardRequest(String authToken,
                                                    String token,
                                                    String zip,
                                                    Response.Listener listener,
                                                    Response.ErrorListener errorListener) {
        return BuildCreateCardRequest(authToken, null, token, zip, listener, errorListener);
    }

    public final GsonRequest BuildCreateCardRequest(String authToken,
                                                    String userId,
                                                    String token,
                                                    String zip,
                                                    Response.Listener listener,
                                                    Response.ErrorListener errorListener) {
        // POST, so the body built from the token and zip is sent with the request, and the reply
        // is parsed as a single Card.
        return new GsonRequest<Card>(Request.Method.POST,
                urlHelper.getCreateCardURL(userId),
                Card.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getCreateCardBody(token, zip),
                listener,
                errorListener);
    }

    /**
     * Delegates with a null invite code, which reaches the body builder unchanged.
     */
    public final GsonRequest BuildCreateSessionRequest(String pushToken,
                                                       Response.Listener listener,
                                                       Response.ErrorListener errorListener) {
        return BuildCreateSessionRequest(pushToken, null, listener, errorListener);
    }

    public final GsonRequest BuildCreateSessionRequest(String pushToken, String inviteCode,
                                                       Response.Listener listener,
                                                       Response.ErrorListener errorListener) {
        // No auth token is passed to the header builder. The body carries the deviceInfo gathered
        // in initialize plus the push token and invite code, so the device details sent here match
        // those sent by login and signup.
        return new GsonRequest<Session>(Request.Method.POST,
                urlHelper.getCreateSessionURL(),
                Session.class,
                headerHelper.getStandardHeader(null),
                bodyHelper.getCreateSessionBody(deviceInfo, pushToken, inviteCode),
                listener,
                errorListener);
    }

    /**
     * PUT to the session URL with the same token-less headers as creation. deviceInfo and the push
     * token are sent again, but no invite code. Here the listener is typed and must accept a
     * Session.
     */
    public final GsonRequest BuildUpdateSessionRequest(String pushToken,
                                                       Response.Listener<Session> listener,
                                                       Response.ErrorListener errorListener) {
        return new GsonRequest<Session>(Request.Method.PUT,
                urlHelper.getUpdateSessionURL(),
                Session.class,
                headerHelper.getStandardHeader(null),
                bodyHelper.getUpdateSessionBody(deviceInfo, pushToken),
                listener,
                errorListener);
    }

    /**
     * The jwt parameter goes straight to getStandardHeader, exactly where other builders pass
     * authToken. BodyHelper serializes the TempRide, and the reply is parsed as a RiderRide rather
     * than a Ride.
     */
    public final GsonRequest BuildCreateRideRequest(String jwt,
                                                    TempRide ride,
                                                    Response.Listener listener,
                                                    Response.ErrorListener errorListener) {
        return new GsonRequest<RiderRide>(Request.Method.POST,
                urlHelper.getCreateRideURL(),
                RiderRide.class,
                headerHelper.getStandardHeader(jwt),
                bodyHelper.getCreateRideBody(ride),
                listener,
                errorListener);
    }

    /**
     * The Vehicle passed in goes to BodyHelper. The listener receives a Vehicle parsed from the
     * reply, and the argument object is not what comes back.
     */
    public final GsonRequest BuildCreateVehicleRequest(String authToken,
                                                       Vehicle vehicle,
                                                       Response.Listener listener,
                                                       Response.ErrorListener errorListener) {
        return new GsonRequest<Vehicle>(Request.Method.POST,
                urlHelper.getCreateVehicleURL(),
                Vehicle.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getCreateVehicleBody(vehicle),
                listener,
                errorListener);
    }

    /**
     * PUT with a null body that carries only the ride id in the URL; the reply parses as a Ride,
     * like the cancel builders.
     */
    public final GsonRequest BuildDeclineRideRequest(String authToken, String rideId,
                                                     Response.Listener listener,
                                                     Response.ErrorListener errorListener) {
        return new GsonRequest<Ride>(Request.Method.PUT,
                urlHelper.getDeclineRideURL(rideId),
                Ride.class,
                headerHelper.getStandardHeader(authToken),
                null,
                listener,
                errorListener);
    }

    /**
     * Delegates with a null userId, leaving UrlHelper to build the delete URL from the card id
     * alone.
     */
    public final GsonRequest BuildDeleteCardRequest(String authToken,
                                                    String cardId,
                                                    Response.Listener listener,
                                                    Response.ErrorListener errorListener) {
        return BuildDeleteCardRequest(authToken, null, cardId, listener, errorListener);
    }

    public final GsonRequest BuildDeleteCardRequest(String authToken,
                                                    String userId,
                                                    String cardId,
                                                    Response.Listener listener,
                                                    Response.ErrorListener errorListener) {
        // DELETE uses the GsonRequest constructor without a body argument, so only the URL, built
        // from the optional user id and the card id, names what to remove. The reply still parses
        // as a Card.
        return new GsonRequest<Card>(Request.Method.DELETE,
                urlHelper.getDeleteCardURL(userId, cardId),
                Card.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildDeleteVehicleRequest(String authToken,
                                                       String vehicleId,
                                                       Response.Listener listener,
                                                       Response.ErrorListener errorListener) {
        // Like the card delete, the vehicle id in the URL is the only request data, and the reply
        // is parsed as a Vehicle.
        return new GsonRequest<Vehicle>(Request.Method.DELETE,
                urlHelper.getDeleteVehicleURL(vehicleId),
                Vehicle.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    /**
     * PUT, not POST, to the login URL with no auth token in the headers. Email, password, push
     * token and deviceInfo all travel in the body, and the reply is parsed as a Session.
     */
    public final GsonRequest BuildEmailLoginRequest(String email,
                                                    String password,
                                                    String pushToken,
                                                    Response.Listener listener,
                                                    Response.ErrorListener errorListener) {
        return new GsonRequest<Session>(Request.Method.PUT,
                urlHelper.getEmailLoginURL(),
                Session.class,
                headerHelper.getStandardHeader(null),
                bodyHelper.getEmailLoginBody(deviceInfo, email, password, pushToken),
                listener,
                errorListener);
    }

    /**
     * Uses the same URL, headers, method and reply type as BuildEmailLoginRequest. Only the
     * BodyHelper method differs, so the two login paths differ only in how the body is built.
     */
    public final GsonRequest BuildLegacyEmailLoginRequest(String email,
                                                          String password,
                                                          String pushToken,
                                                          Response.Listener listener,
                                                          Response.ErrorListener errorListener) {
        return new GsonRequest<Session>(Request.Method.PUT,
                urlHelper.getEmailLoginURL(),
                Session.class,
                headerHelper.getStandardHeader(null),
                bodyHelper.getLegacyEmailLoginBody(deviceInfo, email, password, pushToken),
                listener,
                errorListener);
    }

    /**
     * POST with no auth token. The body holds the profile fields, credentials, push token and
     * deviceInfo, and the reply is a Session, like login.
     */
    public final GsonRequest BuildEmailSignupRequest(String email,
                                                     String password,
                                                     String firstname,
                                                     String lastname,
                                                     String phone,
                                                     String pushToken,
                                                     Response.Listener listener,
                                                     Response.ErrorListener errorListener) {
        return new GsonRequest<Session>(Request.Method.POST,
                urlHelper.getEmailSignupURL(),
                Session.class,
                headerHelper.getStandardHeader(null),
                bodyHelper.getEmailSignupBody(deviceInfo, email, password, firstname, lastname, phone, pushToken),
                listener,
                errorListener);
    }

    /**
     * Shares URL and method with BuildEmailSignupRequest. Only the legacy body builder differs,
     * mirroring the two login builders.
     */
    public final GsonRequest BuildLegacyEmailSignupRequest(String email,
                                                           String password,
                                                           String firstname,
                                                           String lastname,
                                                           String phone,
                                                           String pushToken,
                                                           Response.Listener listener,
                                                           Response.ErrorListener errorListener) {
        return new GsonRequest<Session>(Request.Method.POST,
                urlHelper.getEmailSignupURL(),
                Session.class,
                headerHelper.getStandardHeader(null),
                bodyHelper.getLegacyEmailSignupBody(deviceInfo, email, password, firstname, lastname, phone, pushToken),
                listener,
                errorListener);
    }

    /**
     * Distance, duration and the dropoff coordinates go into the body, and the ride id goes into
     * the URL. The order of values in dropoffLocation is whatever BodyHelper expects, since this
     * method passes the array through untouched.
     */
    public final GsonRequest BuildEndRideRequest(String authToken,
                                                 String rideId,
                                                 double distance,
                                                 int duration,
                                                 double[] dropoffLocation,
                                                 Response.Listener listener,
                                                 Response.ErrorListener errorListener) {
        return new GsonRequest<DriverEndedRide>(Request.Method.PUT,
                urlHelper.getEndRideURL(rideId),
                DriverEndedRide.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getEndRideBody(distance, duration, dropoffLocation),
                listener,
                errorListener);
    }

    /**
     * CustomResponseRequest takes no response type, unlike GsonRequest, so nothing here says how
     * the reply is parsed. Sent without an auth token, with the email and token in the body.
     */
    public final CustomResponseRequest BuildForgotPasswordRequest(String email, String token, Response.Listener listener, Response.ErrorListener errorListener) {
        return new CustomResponseRequest(Request.Method.PUT,
                urlHelper.getForgotPasswordURL(),
                headerHelper.getStandardHeader(null),
                bodyHelper.getForgotPasswordBody(email, token),
                listener,
                errorListener);
    }

    public final GsonRequest BuildFulfillRideRequest(String jwt,
                                                     String rideId,
                                                     Response.Listener listener,
                                                     Response.ErrorListener errorListener) {
        // PUT with a null body and the ride id in the URL; the jwt goes to the header builder just
        // as authToken does elsewhere.
        return new GsonRequest<DriverRide>(Request.Method.PUT,
                urlHelper.getFulfillRideURL(rideId),
                DriverRide.class,
                headerHelper.getStandardHeader(jwt),
                null,
                listener,
                errorListener);
    }

    /**
     * Delegates with a null userId, so the card list URL is built without a user id.
     */
    public final GsonRequest BuildGetCardsRequest(String authToken,
                                                  Response.Listener listener,
                                                  Response.ErrorListener errorListener) {
        return BuildGetCardsRequest(authToken, null, listener, errorListener);
    }

    public final GsonRequest BuildGetCardsRequest(String authToken,
                                                  String userId,
                                                  Response.Listener listener,
                                                  Response.ErrorListener errorListener) {
        // GET through the body-less constructor. The userId, possibly null from the overload
        // above, only shapes the URL.
        return new GsonRequest<List<Card>>(Request.Method.GET,
                urlHelper.getCardsURL(userId),
                new TypeToken<Collection<Card>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetCompaniesRequest(String authToken,
                                                      Response.Listener listener,
                                                      Response.ErrorListener errorListener) {
        // GET list request with no URL arguments; only the token in the headers varies between
        // calls.
        return new GsonRequest<List<Company>>(Request.Method.GET,
                urlHelper.getCompaniesURL(),
                new TypeToken<Collection<Company>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetCorporateAccountsRequest(String authToken,
                                                              Response.Listener listener,
                                                              Response.ErrorListener errorListener) {
        // GET list request with no URL arguments. Each array entry is parsed as a
        // CorporateAccount.
        return new GsonRequest<List<CorporateAccount>>(Request.Method.GET,
                urlHelper.getCorporateAccountsURL(),
                new TypeToken<Collection<CorporateAccount>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetDriversNearbyRequest(String authToken,
                                                          List<Float> location,
                                                          Response.Listener<List<DriverLocation>> listener,
                                                          Response.ErrorListener errorListener) {
        // GET carries no body, so the location list is encoded into the URL by UrlHelper. The
        // listener is typed and must accept List<DriverLocation>.
        return new GsonRequest<List<DriverLocation>>(Request.Method.GET,
                urlHelper.getDriversNearbyURL(location),
                new TypeToken<Collection<DriverLocation>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetDriveSessionRequest(String authToken,
                                                         Response.Listener listener,
                                                         Response.ErrorListener errorListener) {
        // GET with no URL arguments; the reply is the same DriveSessionNoCarCompany type returned
        // by the go-online and go-offline builders.
        return new GsonRequest<DriveSessionNoCarCompany>(Request.Method.GET,
                urlHelper.getDriveSessionURL(),
                DriveSessionNoCarCompany.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetFailedRidesRequest(String authToken,
                                                        Response.Listener listener,
                                                        Response.ErrorListener errorListener) {
        // Delegates with a null userId.
        return BuildGetFailedRidesRequest(authToken, null, listener, errorListener);
    }

    public final GsonRequest BuildGetFailedRidesRequest(String authToken,
                                                        String userId,
                                                        Response.Listener listener,
                                                        Response.ErrorListener errorListener) {
        // GET whose URL takes the optional userId; the reply is a list of Ride objects, the same
        // list type the reconcile builder returns.
        return new GsonRequest<List<Ride>>(Request.Method.GET,
                urlHelper.getFailedRidesURL(userId),
                new TypeToken<Collection<Ride>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetMessagesDriverRequest(String authToken,
                                                           String rideId,
                                                           String userId,
                                                           Response.Listener listener,
                                                           Response.ErrorListener errorListener) {
        // The URL is built from the ride id alone, while the rider variant below also places the
        // user id in the URL. Both parse the reply as a Chat.
        return new GsonRequest<Chat>(Request.Method.GET,
                urlHelper.getMessagesDriverURL(rideId),
                Chat.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetMessagesRiderRequest(String authToken,
                                                          String rideId,
                                                          String userId,
                                                          Response.Listener listener,
                                                          Response.ErrorListener errorListener) {
        // Both the ride id and the user id go into the URL; no body is sent.
        return new GsonRequest<Chat>(Request.Method.GET,
                urlHelper.getMessagesRiderURL(rideId, userId),
                Chat.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetQuoteRequest(String authToken,
                                                  TempRide ride,
                                                  Response.Listener listener,
                                                  Response.ErrorListener errorListener) {
        // Delegates with includeTaxes set to false.
        return BuildGetQuoteRequest(authToken, ride, false, listener, errorListener);
    }

    public final GsonRequest BuildGetQuoteRequest(String authToken,
                                                  TempRide ride,
                                                  boolean includeTaxes,
                                                  Response.Listener listener,
                                                  Response.ErrorListener errorListener) {
        // GET, so getQuoteURL encodes the TempRide and the tax flag into the URL rather than
        // sending a body. The reply is parsed as a Quote.
        return new GsonRequest<Quote>(Request.Method.GET,
                urlHelper.getQuoteURL(ride, includeTaxes),
                Quote.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetRatingsDriverRequest(String authToken, String driverId, Response.Listener listener, Response.ErrorListener errorListener) {
        // The driver id in the URL selects the ratings; each array entry is parsed as a Rating,
        // the same as in the rider variant below.
        return new GsonRequest<List<Rating>>(Request.Method.GET,
                urlHelper.getRatingsDriverURL(driverId),
                new TypeToken<Collection<Rating>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetRatingsRiderRequest(String authToken, String riderId, Response.Listener listener, Response.ErrorListener errorListener) {
        // Mirrors the driver ratings builder with the rider id in the URL.
        return new GsonRequest<List<Rating>>(Request.Method.GET,
                urlHelper.getRatingsRiderURL(riderId),
                new TypeToken<Collection<Rating>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetRideHistoryDriverRequest(String authToken,
                                                              int page,
                                                              Response.Listener listener,
                                                              Response.ErrorListener errorListener) {
        // The page number goes into the URL. The reply is parsed as a DriveHistoryWrapper object,
        // while the rider history below comes back as a plain list.
        return new GsonRequest<DriveHistoryWrapper>(Request.Method.GET,
                urlHelper.getRideHistoryDriverURL(page),
                DriveHistoryWrapper.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetRideHistoryRiderRequest(String authToken, int page, Response.Listener listener, Response.ErrorListener errorListener) {
        // Paging works through the URL as for drivers, but each array entry is parsed directly as
        // a RiderRide.
        return new GsonRequest<List<RiderRide>>(Request.Method.GET,
                urlHelper.getRideHistoryRiderURL(page),
                new TypeToken<Collection<RiderRide>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetDriverRideRequest(String authToken, String rideId, Response.Listener listener, Response.ErrorListener errorListener) {
        // Uses getDriverRideURL and parses a DriverRide, whereas the rider variant below uses
        // getRideURL and parses a RiderRide, so the same ride id yields a different reply type for
        // each side.
        return new GsonRequest<DriverRide>(Request.Method.GET,
                urlHelper.getDriverRideURL(rideId),
                DriverRide.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetRiderRideRequest(String authToken, String rideId, Response.Listener listener, Response.ErrorListener errorListener) {
        // Rider-side lookup by ride id; the reply is parsed as a RiderRide.
        return new GsonRequest<RiderRide>(Request.Method.GET,
                urlHelper.getRideURL(rideId),
                RiderRide.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetRidesRequest(String authToken, Response.Listener listener, Response.ErrorListener errorListener) {
        // GET with no URL arguments; the reply is a list of RiderRide, the type used by the rider
        // history builder too.
        return new GsonRequest<List<RiderRide>>(Request.Method.GET,
                urlHelper.getRidesURL(),
                new TypeToken<Collection<RiderRide>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final CustomStringRequest BuildGetRideReceiptRequest(String authToken,
                                                                String rideId,
                                                                Response.Listener listener,
                                                                Response.ErrorListener errorListener) {
        // CustomStringRequest is built without an HTTP method argument, unlike every other builder
        // here. It gets only the receipt URL, the headers and the listeners.
        return new CustomStringRequest(urlHelper.getRideReceiptURL(rideId),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetServiceLevelsRequest(String authToken,
                                                          double[] pickupLocation,
                                                          boolean trafficTime,
                                                          Response.Listener listener,
                                                          Response.ErrorListener errorListener) {
        // GET, so the pickup coordinates and the traffic flag are both encoded into the URL. Each
        // array entry is parsed as a ServiceLevel.
        return new GsonRequest<List<ServiceLevel>>(Request.Method.GET,
                urlHelper.getServiceLevelsURL(pickupLocation, trafficTime),
                new TypeToken<Collection<ServiceLevel>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetUserMetadataRequest(String authToken,
                                                         Response.Listener listener,
                                                         Response.ErrorListener errorListener) {
        // GET on the metadata URL; BuildUpdateUserMetadataRequest uses the same URL with PUT.
        return new GsonRequest<UserMetadata>(Request.Method.GET,
                urlHelper.getUserMetadataURL(),
                UserMetadata.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetUserPrivateProfileRequest(String authToken,
                                                               Response.Listener listener,
                                                               Response.ErrorListener errorListener) {
        // GET with no URL arguments; the token in the headers is the only request data.
        return new GsonRequest<User>(Request.Method.GET,
                urlHelper.getUserPrivateProfileURL(),
                User.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetUserPublicProfileRequest(String authToken,
                                                              String userId,
                                                              Response.Listener listener,
                                                              Response.ErrorListener errorListener) {
        // The user id in the URL selects the profile; the reply is parsed as a User, the same type
        // as the private profile.
        return new GsonRequest<User>(Request.Method.GET,
                urlHelper.getUserPublicProfileURL(userId),
                User.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetDriverVehiclesRequest(String authToken,
                                                           Response.Listener listener,
                                                           Response.ErrorListener errorListener) {
        // Delegates with a null driverId and a cachetime of 0.
        return BuildGetDriverVehiclesRequest(authToken, null, 0, listener, errorListener);
    }

    public final GsonRequest BuildGetDriverVehiclesRequest(String authToken,
                                                           String driverId,
                                                           int cachetime,
                                                           Response.Listener listener,
                                                           Response.ErrorListener errorListener) {
        // driverId and cachetime only shape the URL through getDriverVehiclesURL. Each array entry
        // is parsed as a Vehicle.
        return new GsonRequest<List<Vehicle>>(Request.Method.GET,
                urlHelper.getDriverVehiclesURL(driverId, cachetime),
                new TypeToken<Collection<Vehicle>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetFleetVehiclesRequest(String authToken,
                                                          Response.Listener listener,
                                                          Response.ErrorListener errorListener) {
        // Delegates with the same null driverId and zero cachetime defaults as the driver vehicle
        // overload.
        return BuildGetFleetVehiclesRequest(authToken, null, 0, listener, errorListener);
    }

    public final GsonRequest BuildGetFleetVehiclesRequest(String authToken,
                                                          String driverId,
                                                          int cachetime,
                                                          Response.Listener listener,
                                                          Response.ErrorListener errorListener) {
        // Same arguments and reply type as the driver vehicle builder, but the URL comes from
        // getFleetVehiclesURL.
        return new GsonRequest<List<Vehicle>>(Request.Method.GET,
                urlHelper.getFleetVehiclesURL(driverId, cachetime),
                new TypeToken<Collection<Vehicle>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetVehicleRequest(String authToken,
                                                    String vehicleId,
                                                    Response.Listener<Vehicle> listener,
                                                    Response.ErrorListener errorListener) {
        // The vehicle id goes into the URL. Here the listener is typed and must accept a Vehicle.
        return new GsonRequest<Vehicle>(Request.Method.GET,
                urlHelper.getVehicleURL(vehicleId),
                Vehicle.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGoOnlineRequest(String authToken,
                                                  String latitude,
                                                  String longitude,
                                                  String vehicleId,
                                                  Response.Listener listener,
                                                  Response.ErrorListener errorListener) {
        // Latitude and longitude arrive as Strings and go unchanged to BodyHelper with the vehicle
        // id. The POST reply is a DriveSessionNoCarCompany, the same type go-offline and the
        // session lookup return.
        return new GsonRequest<DriveSessionNoCarCompany>(Request.Method.POST,
                urlHelper.getGoOnlineURL(),
                DriveSessionNoCarCompany.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getGoOnlineBody(latitude, longitude, vehicleId),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGoOfflineRequest(String authToken,
                                                   Response.Listener listener,
                                                   Response.ErrorListener errorListener) {
        // PUT with a null body; the token alone tells the request apart from any other go-offline
        // call.
        return new GsonRequest<DriveSessionNoCarCompany>(Request.Method.PUT,
                urlHelper.getGoOfflineURL(),
                DriveSessionNoCarCompany.class,
                headerHelper.getStandardHeader(authToken),
                null,
                listener,
                errorListener);
    }

    public final GsonRequest BuildJoinCorporateAccountRequest(String authToken,
                                                              String accessCode,
                                                              Response.Listener listener,
                                                              Response.ErrorListener errorListener) {
        // POST carrying the access code in the body; the reply is parsed as a single
        // CorporateAccount.
        return new GsonRequest<CorporateAccount>(Request.Method.POST,
                urlHelper.getJoinCorporateAccountURL(),
                CorporateAccount.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getJoinCorporateAccountBody(accessCode),
                listener,
                errorListener);
    }

    public final CustomResponseRequest BuildLogoutRequest(String authToken,
                                                          Response.Listener listener,
                                                          Response.ErrorListener errorListener) {
        // PUT with a null body and the token in the headers. Like forgot-password, it uses
        // CustomResponseRequest and gives no response type.
        return new CustomResponseRequest(Request.Method.PUT,
                urlHelper.getLogoutURL(),
                headerHelper.getStandardHeader(authToken),
                null,
                listener,
                errorListener);
    }

    public final GsonRequest BuildMessageDriverRequest(String authToken,
                                                       String rideId,
                                                       String userId,
                                                       String message,
                                                       Response.Listener listener,
                                                       Response.ErrorListener errorListener) {
        // The ride id and user id go into the URL and the message text into the body; the reply is
        // parsed as a Chat.
        return new GsonRequest<Chat>(Request.Method.POST,
                urlHelper.getMessageDriverURL(rideId, userId),
                Chat.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getMessageBody(message),
                listener,
                errorListener);
    }

    public final GsonRequest BuildMessageRiderRequest(String authToken,
                                                      String rideId,
                                                      String message,
                                                      Response.Listener listener,
                                                      Response.ErrorListener errorListener) {
        // Unlike the driver message builder, the URL takes only the ride id. Both use the same
        // getMessageBody for the text.
        return new GsonRequest<Chat>(Request.Method.POST,
                urlHelper.getMessageRiderURL(rideId),
                Chat.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getMessageBody(message),
                listener,
                errorListener);
    }

    public final GsonRequest BuildRateDriverRequest(String authToken, String rideId, int score, String comment, Response.Listener listener, Response.ErrorListener errorListener) {
        // score and comment are passed to getRatingBody unchecked, so any range rule on the score
        // is left to BodyHelper or the server. The rider rating builder below shares this body
        // builder.
        return new GsonRequest<Rating>(Request.Method.POST,
                urlHelper.getRateDriverURL(rideId),
                Rating.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getRatingBody(score, comment),
                listener,
                errorListener);
    }

    public final GsonRequest BuildRateRiderRequest(String authToken, String rideId, int score, String comment, Response.Listener listener, Response.ErrorListener errorListener) {
        // Same body builder and reply type as the driver rating; only the URL differs.
        return new GsonRequest<Rating>(Request.Method.POST,
                urlHelper.getRateRiderURL(rideId),
                Rating.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getRatingBody(score, comment),
                listener,
                errorListener);
    }

    public final GsonRequest BuildReconcileFailedRidesRequest(String authToken,
                                                              Response.Listener listener,
                                                              Response.ErrorListener errorListener) {
        // Delegates with a null userId.
        return BuildReconcileFailedRidesRequest(authToken, null, listener, errorListener);
    }

    public final GsonRequest BuildReconcileFailedRidesRequest(String authToken,
                                                              String userId,
                                                              Response.Listener listener,
                                                              Response.ErrorListener errorListener) {
        // POST with a null body, where the URL carries the optional user id. The reply is a list
        // of Ride, the same type the failed-rides lookup returns.
        return new GsonRequest<List<Ride>>(Request.Method.POST,
                urlHelper.getReconcileFailedRidesURL(userId),
                new TypeToken<Collection<Ride>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                null,
                listener,
                errorListener);
    }

    public final GsonRequest BuildReportDriverRequest(String authToken, String rideId, String reason, Response.Listener listener, Response.ErrorListener errorListener) {
        // The ride id goes into the URL and the reason text into the body. The reply is parsed as
        // a Ride.
        return new GsonRequest<Ride>(Request.Method.POST,
                urlHelper.getReportDriverURL(rideId),
                Ride.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getReportBody(reason),
                listener,
                errorListener);
    }

    public final GsonRequest BuildResendRideReceiptRequest(String authToken,
                                                           String rideId,
                                                           Response.Listener listener,
                                                           Response.ErrorListener errorListener) {
        // POST with a null body; the reply is parsed as a User rather than a ride or receipt type.
        return new GsonRequest<User>(Request.Method.POST,
                urlHelper.getResendRideReceiptURL(rideId),
                User.class,
                headerHelper.getStandardHeader(authToken),
                null,
                listener,
                errorListener);
    }

    public final GsonRequest BuildSetDefaultCompanyRequest(String authToken,
                                                           String companyId,
                                                           Response.Listener listener,
                                                           Response.ErrorListener errorListener) {
        // The company id travels in the body, not the URL, since getSetDefaultCompanyURL takes no
        // arguments.
        return new GsonRequest<Company>(Request.Method.PUT,
                urlHelper.getSetDefaultCompanyURL(),
                Company.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getSetDefaultCompanyBody(companyId),
                listener,
                errorListener);
    }

    public final GsonRequest BuildSetPrimaryCardRequest(String authToken,
                                                        String cardId,
                                                        Response.Listener listener,
                                                        Response.ErrorListener errorListener) {
        // Delegates with a null userId.
        return BuildSetPrimaryCardRequest(authToken, null, cardId, listener, errorListener);
    }

    public final GsonRequest BuildSetPrimaryCardRequest(String authToken,
                                                        String userId,
                                                        String cardId,
                                                        Response.Listener listener,
                                                        Response.ErrorListener errorListener) {
        // PUT with a null body; both ids go into the URL. The reply is parsed as the full list of
        // Card objects rather than a single card.
        return new GsonRequest<List<Card>>(Request.Method.PUT,
                urlHelper.getSetPrimaryCardURL(userId, cardId),
                new TypeToken<Collection<Card>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                null,
                listener,
                errorListener);
    }

    public final GsonRequest BuildSetRideEnRouteRequest(String authToken, String rideId, Response.Listener listener, Response.ErrorListener errorListener) {
        // This PUT uses the six-argument GsonRequest constructor, the one the GET and DELETE
        // builders use, so it gives no body argument at all rather than an explicit null.
        return new GsonRequest<DriverRide>(Request.Method.PUT,
                urlHelper.getSetRideEnRouteURL(rideId),
                DriverRide.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildUpdateUserMetadataRequest(String authToken,
                                                            UserMetadata.UserMetadataUpdateParams params,
                                                            Response.Listener listener,
                                                            Response.ErrorListener errorListener) {
        // Shares its URL with the metadata GET; the PUT method and the body built from the update
        // params distinguish it.
        return new GsonRequest<UserMetadata>(Request.Method.PUT,
                urlHelper.getUserMetadataURL(),
                UserMetadata.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getUpdateUserMetadataBody(params),
                listener,
                errorListener);
    }

    public final GsonRequest BuildStartRideRequest(String authToken, String rideId, Response.Listener listener, Response.ErrorListener errorListener) {
        // PUT with a null body and the ride id in the URL; the reply is a DriverRide, as for the
        // other driver ride steps.
        return new GsonRequest<DriverRide>(Request.Method.PUT,
                urlHelper.getStartRideURL(rideId),
                DriverRide.class,
                headerHelper.getStandardHeader(authToken),
                null,
                listener,
                errorListener);
    }

    /**
     * The amount goes to getTipRideBody. Like the driver tip builder below, it uses
     * CustomResponseRequest, so no reply type is given.
     */
    public final CustomResponseRequest BuildTipRideRequest(String authToken, String rideId, int amount, Response.Listener listener, Response.ErrorListener errorListener) {
        return new CustomResponseRequest(Request.Method.PUT,
                urlHelper.getTipRideURL(rideId),
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getTipRideBody(amount),
                listener,
                errorListener);
    }

    public final CustomResponseRequest BuildDriverTipRideRequest(String authToken, String rideId, int amount, Response.Listener listener, Response.ErrorListener errorListener) {
        // Same body builder as the rider tip; only the URL method differs.
        return new CustomResponseRequest(Request.Method.PUT,
                urlHelper.getDriverTipRideURL(rideId),
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getTipRideBody(amount),
                listener,
                errorListener);
    }

    public final GsonRequest BuildUpdateCardRequest(String authToken, Card card, Response.Listener listener, Response.ErrorListener errorListener) {
        // card must be non-null: its id is read for the URL before the request is built, so a null
        // card throws NullPointerException here. The whole card also goes to getUpdateCardBody.
        return new GsonRequest<Card>(Request.Method.PUT,
                urlHelper.getUpdateCardURL(card.getId()),
                Card.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getUpdateCardBody(card),
                listener,
                errorListener);
    }

    public final GsonRequest BuildUpdateLocationRequest(String authToken, JSONArray homeCoords, float homeRadius, float homeMiles, Response.Listener listener, Response.ErrorListener errorListener) {
        // The JSONArray of coordinates and both float values go unchanged to BodyHelper. The reply
        // is parsed as a User.
        return new GsonRequest<User>(Request.Method.PUT,
                urlHelper.getUpdateLocationURL(),
                User.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getUpdateLocationBody(homeCoords, homeRadius, homeMiles),
                listener,
                errorListener);
    }

    public final GsonRequest BuildUpdateRideRequest(String authToken,
                                                    String rideId,
                                                    Ride.RideUpdateParams params,
                                                    Response.Listener listener,
                                                    Response.ErrorListener errorListener) {
        // The ride id shapes the URL and the update params form the body. The reply is a
        // DriverRide.
        return new GsonRequest<DriverRide>(Request.Method.PUT,
                urlHelper.getUpdateRideURL(rideId),
                DriverRide.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getUpdateRideBody(params),
                listener,
                errorListener);
    }

    public final GsonRequest BuildUpdateUserRequest(String authToken,
                                                    User user,
                                                    Response.Listener listener,
                                                    Response.ErrorListener errorListener) {
        // The User passed in is serialized by BodyHelper; the listener receives a separately
        // parsed User.
        return new GsonRequest<User>(Request.Method.PUT,
                urlHelper.getUpdateUserURL(),
                User.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getUpdateUserBody(user),
                listener,
                errorListener);
    }

    public final CustomMultipartRequest BuildUpdateUserPhotoRequest(String authToken,
                                                                    String fileName,
                                                                    File photo,
                                                                    Response.Listener listener,
                                                                    Response.ErrorListener errorListener) {
        // getMultipartHeader receives the file name, and the File itself goes to the request; no
        // BodyHelper body is used. This upload uses PUT while the vehicle photo and tip signature
        // uploads use POST.
        return new CustomMultipartRequest(Request.Method.PUT,
                urlHelper.getUpdateUserPhotoURL(),
                headerHelper.getMultipartHeader(authToken, fileName),
                photo,
                listener,
                errorListener);
    }

    public final CustomMultipartRequest BuildUpdateVehiclePhotoRequest(String authToken,
                                                                       String vehicleId,
                                                                       String fileName,
                                                                       File photo,
                                                                       Response.Listener listener,
                                                                       Response.ErrorListener errorListener) {
        // The only upload that passes an extra argument from getUpdateVehiclePhotoBody, so it
        // calls a different CustomMultipartRequest constructor than the other two.
        return new CustomMultipartRequest(Request.Method.POST,
                urlHelper.getUpdateVehiclePhotoURL(vehicleId),
                headerHelper.getMultipartHeader(authToken, fileName),
                photo,
                bodyHelper.getUpdateVehiclePhotoBody(),
                listener,
                errorListener);
    }

    public final CustomMultipartRequest BuildUploadTipSignatureRequest(String authToken,
                                                                       String rideId,
                                                                       String fileName,
                                                                       File image,
                                                                       Response.Listener listener,
                                                                       Response.ErrorListener errorListener) {
        // POST upload with the ride id in the URL and the file name in the headers; no extra body
        // argument is given.
        return new CustomMultipartRequest(Request.Method.POST,
                urlHelper.getUploadTipSignatureURL(rideId),
                headerHelper.getMultipartHeader(authToken, fileName),
                image,
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetSurchargesRequest(String authToken,
                                                       String companyId,
                                                       Response.Listener<List<Surcharge>> listener,
                                                       Response.ErrorListener errorListener) {
        // getSurchargesURL serves all four surcharge builders: list and create pass null as the
        // second argument, update and delete pass an id, and the HTTP method tells the operations
        // apart.
        return new GsonRequest<List<Surcharge>>(Request.Method.GET,
                urlHelper.getSurchargesURL(companyId, null),
                new TypeToken<Collection<Surcharge>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildCreateSurchargeRequest(String authToken,
                                                         String companyId,
                                                         Surcharge newSurcharge,
                                                         Response.Listener<Surcharge> listener,
                                                         Response.ErrorListener errorListener) {
        // POST to the same URL as the list request, with the new Surcharge serialized by
        // getSurchargeBody; the reply is the Surcharge the server returns.
        return new GsonRequest<Surcharge>(Request.Method.POST,
                urlHelper.getSurchargesURL(companyId, null),
                Surcharge.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getSurchargeBody(newSurcharge),
                listener,
                errorListener);
    }

    public final GsonRequest BuildUpdateSurchargeRequest(String authToken,
                                                         String companyId,
                                                         Surcharge surcharge,
                                                         Response.Listener<Surcharge> listener,
                                                         Response.ErrorListener errorListener) {
        // surcharge must be non-null, since its id is read for the URL before the request exists.
        // Update and create share getSurchargeBody.
        return new GsonRequest<Surcharge>(Request.Method.PUT,
                urlHelper.getSurchargesURL(companyId, surcharge.getId()),
                Surcharge.class,
                headerHelper.getStandardHeader(authToken),
                bodyHelper.getSurchargeBody(surcharge),
                listener,
                errorListener);
    }

    public final GsonRequest BuildDeleteSurchargeRequest(String authToken,
                                                         String companyId,
                                                         String surchargeId,
                                                         Response.Listener<Surcharge> listener,
                                                         Response.ErrorListener errorListener) {
        // DELETE with no body; only the surcharge id in the URL names the entry.
        return new GsonRequest<Surcharge>(Request.Method.DELETE,
                urlHelper.getSurchargesURL(companyId, surchargeId),
                Surcharge.class,
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetAppConfigRequest( Response.Listener<List<AppConfig>> listener, Response.ErrorListener errorListener) {
        // The method takes no token at all, and getStandardHeader always receives null here. Each
        // array entry is parsed as an AppConfig.
        return new GsonRequest<List<AppConfig>>(Request.Method.GET,
                urlHelper.getAppConfigURL(),
                new TypeToken<Collection<AppConfig>>(){}.getType(),
                headerHelper.getStandardHeader(null),
                listener,
                errorListener);
    }

    public final GsonRequest BuildGetDriverRidesRequest(String authToken,
                                                        String driverId,
                                                        String status,
                                                        PagingParams paging,
                                                        Response.Listener<List<DriverRide>> listener,
                                                        Response.ErrorListener errorListener) {
        // The driver id, status and paging params are all encoded into the URL by getDriverRides.
        // The listener is typed and must accept List<DriverRide>.
        return new GsonRequest<List<DriverRide>>(Request.Method.GET,
                urlHelper.getDriverRides(driverId, status, paging),
                new TypeToken<Collection<DriverRide>>(){}.getType(),
                headerHelper.getStandardHeader(authToken),
                listener,
                errorListener);
    }
}
