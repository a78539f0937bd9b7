// Stand-in for the Lyft SDK's DeepLinkParams: what a Lyft app deep link asks for.
package com.lyft.deeplink;

public class DeepLinkParams {
    final String clientId, rideType;
    final double pickupLat, pickupLng, dropoffLat, dropoffLng;

    private DeepLinkParams(Builder b) {
        clientId = b.clientId;
        rideType = b.rideType;
        pickupLat = b.pickupLat;
        pickupLng = b.pickupLng;
        dropoffLat = b.dropoffLat;
        dropoffLng = b.dropoffLng;
    }

    public static class Builder {
        private String clientId, rideType;
        private double pickupLat, pickupLng, dropoffLat, dropoffLng;

        public Builder setClientId(String clientId) { this.clientId = clientId; return this; }

        public Builder setRideType(String rideType) { this.rideType = rideType; return this; }

        public Builder setPickupLocation(double lat, double lng) { pickupLat = lat; pickupLng = lng; return this; }

        public Builder setDropoffLocation(double lat, double lng) { dropoffLat = lat; dropoffLng = lng; return this; }

        public DeepLinkParams build() { return new DeepLinkParams(this); }
    }
}
