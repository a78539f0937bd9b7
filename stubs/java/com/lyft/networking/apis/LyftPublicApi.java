// Stand-in for the Lyft SDK's LyftPublicApi: no network; answers as retrofit2 Calls computed from the coordinates,
// delivered on the main thread. Drivers stand at fixed places: each 0.01-degree cell holds 0-2 drivers of each ride
// type, placed by a random generator seeded with the cell and type; a query sees the 3x3 cells around its point.
// An ETA is one minute plus the nearest driver's straight-line drive at 20 mph; a fare is the type's base + per mile
// + per minute over the straight-line trip at 20 mph, less or more 10%.
package com.lyft.networking.apis;

import android.os.Handler;
import android.os.Looper;

import com.lyft.lyftbutton.RideTypeEnum;
import com.lyft.networking.ApiConfig;
import com.lyft.networking.apiObjects.CostEstimate;
import com.lyft.networking.apiObjects.CostEstimateResponse;
import com.lyft.networking.apiObjects.Eta;
import com.lyft.networking.apiObjects.EtaEstimateResponse;
import com.lyft.networking.apiObjects.LatLng;
import com.lyft.networking.apiObjects.NearbyDriver;
import com.lyft.networking.apiObjects.NearbyDriversByRideType;
import com.lyft.networking.apiObjects.NearbyDriversResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LyftPublicApi {
    private static final double CELL_DEGREES = 0.01, METERS_PER_SECOND = 8.94, METERS_PER_MILE = 1609.344;

    /**
     * The config is ignored here, so no client token is sent or checked; the Lyft SDK sends the
     * client token with each request.
     */
    public LyftPublicApi(ApiConfig apiConfig) {
    }

    public Call<EtaEstimateResponse> getEtas(double lat, double lng, String rideType) {
        EtaEstimateResponse response = new EtaEstimateResponse();
        response.eta_estimates = new ArrayList<>();
        for (RideTypeEnum type : types(rideType)) {
            double nearest = Double.MAX_VALUE;
            for (LatLng driver : drivers(lat, lng, type)) {
                nearest = Math.min(nearest, meters(lat, lng, driver.lat, driver.lng));
            }
            Eta eta = new Eta();
            eta.ride_type = type.key;
            eta.display_name = type.displayName;
            eta.eta_seconds = nearest == Double.MAX_VALUE ? null : (int) Math.round(60 + nearest / METERS_PER_SECOND);
            response.eta_estimates.add(eta);
        }
        return new Answer<>(response, "eta?lat=" + lat + "&lng=" + lng + "&ride_type=" + rideType);
    }

    public Call<CostEstimateResponse> getCosts(double startLat, double startLng, String rideType, double endLat, double endLng) {
        double meters = meters(startLat, startLng, endLat, endLng);
        int seconds = (int) Math.round(meters / METERS_PER_SECOND);
        CostEstimateResponse response = new CostEstimateResponse();
        response.cost_estimates = new ArrayList<>();
        for (RideTypeEnum type : types(rideType)) {
            double cents = type.baseCents + type.centsPerMile * meters / METERS_PER_MILE + type.centsPerMinute * seconds / 60.0;
            CostEstimate estimate = new CostEstimate();
            estimate.ride_type = type.key;
            estimate.display_name = type.displayName;
            estimate.currency = "USD";
            estimate.estimated_cost_cents_min = (int) Math.round(cents * 0.9);
            estimate.estimated_cost_cents_max = (int) Math.round(cents * 1.1);
            estimate.estimated_duration_seconds = seconds;
            estimate.estimated_distance_miles = meters / METERS_PER_MILE;
            response.cost_estimates.add(estimate);
        }
        return new Answer<>(response, "cost?start_lat=" + startLat + "&start_lng=" + startLng + "&ride_type=" + rideType
                + "&end_lat=" + endLat + "&end_lng=" + endLng);
    }

    public Call<NearbyDriversResponse> getDrivers(double lat, double lng) {
        NearbyDriversResponse response = new NearbyDriversResponse();
        response.nearby_drivers = new ArrayList<>();
        for (RideTypeEnum type : types(null)) {
            NearbyDriversByRideType byType = new NearbyDriversByRideType();
            byType.ride_type = type.key;
            byType.drivers = new ArrayList<>();
            for (LatLng location : drivers(lat, lng, type)) {
                NearbyDriver driver = new NearbyDriver();
                driver.locations = Collections.singletonList(location);
                byType.drivers.add(driver);
            }
            if (!byType.drivers.isEmpty()) {
                response.nearby_drivers.add(byType);
            }
        }
        return new Answer<>(response, "drivers?lat=" + lat + "&lng=" + lng);
    }

    // The given type, or all of them for "all" or none.
    private static List<RideTypeEnum> types(String rideType) {
        List<RideTypeEnum> types = new ArrayList<>();
        for (RideTypeEnum type : RideTypeEnum.values()) {
            if (type != RideTypeEnum.ALL && (rideType == null || rideType.equals(RideTypeEnum.ALL.key) || rideType.equals(type.key))) {
                types.add(type);
            }
        }
        return types;
    }

    private static List<LatLng> drivers(double lat, double lng, RideTypeEnum type) {
        List<LatLng> drivers = new ArrayList<>();
        long row = (long) Math.floor(lat / CELL_DEGREES), column = (long) Math.floor(lng / CELL_DEGREES);
        for (long i = row - 1; i <= row + 1; i++) {
            for (long j = column - 1; j <= column + 1; j++) {
                Random random = new Random(i * 73856093L ^ j * 19349663L ^ type.ordinal() * 83492791L);
                for (int n = random.nextInt(3); n > 0; n--) {
                    drivers.add(new LatLng((i + random.nextDouble()) * CELL_DEGREES, (j + random.nextDouble()) * CELL_DEGREES));
                }
            }
        }
        return drivers;
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static class Answer<T> implements Call<T> {
        private final T body;
        private final String path;
        private boolean executed, canceled;

        Answer(T body, String path) {
            this.body = body;
            this.path = path;
        }

        @Override
        public Response<T> execute() {
            // Calling execute or enqueue a second time succeeds again here, whereas retrofit2
            // throws IllegalStateException for a Call that was already executed.
            executed = true;
            // A canceled call still returns a successful Response here, whereas in retrofit2
            // execute on a canceled call fails with an IOException.
            return Response.success(body);
        }

        @Override
        public void enqueue(final Callback<T> callback) {
            // As with execute, a Call that was already executed can be enqueued again here,
            // whereas retrofit2 rejects it with IllegalStateException.
            executed = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (canceled) {
                        callback.onFailure(Answer.this, new IOException("Canceled"));
                    } else {
                        callback.onResponse(Answer.this, Response.success(body));
                    }
                }
            });
        }

        @Override
        public boolean isExecuted() { return executed; }

        @Override
        public void cancel() { canceled = true; }

        @Override
        public boolean isCanceled() { return canceled; }

        @Override
        public Call<T> clone() { return new Answer<>(body, path); }

        @Override
        public Request request() { return new Request.Builder().url("https://api.lyft.com/v1/" + path).build(); }
    }
}
