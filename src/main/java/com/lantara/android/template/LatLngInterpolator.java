/*
 * Moves a map position part of the way from one LatLng to another, where fraction 0 gives the
 * start and 1 gives the end. Spherical follows the great circle between the two points on a unit
 * sphere. LinearFixed blends latitude and longitude as plain numbers. Both are stateless, so one
 * instance can be shared.
 */
package com.lantara.android.template;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
	LatLng interpolate(float fraction, LatLng a, LatLng b);

	class Spherical implements LatLngInterpolator {

		@Override
		public LatLng interpolate(float fraction, LatLng from, LatLng to) {
			double fromLat = Math.toRadians(from.latitude);
			double fromLng = Math.toRadians(from.longitude);
			double toLat = Math.toRadians(to.latitude);
			double toLng = Math.toRadians(to.longitude);
			double cosFromLat = Math.cos(fromLat);
			double cosToLat = Math.cos(toLat);

			// Computes Spherical interpolation coefficients.
			double angle = angularDistance(fromLat, fromLng, toLat, toLng);
			double sinAngle = Math.sin(angle);
			// The endpoints are the same point or opposite points, so the weights below would
			// divide by almost zero; the start point is returned instead.
			if (sinAngle < 1E-6) {
				return from;
			}
			// These are slerp weights: at fraction 0, a = sin(angle)/sin(angle) = 1 and b = 0,
			// which gives back from.
			double a = Math.sin((1 - fraction) * angle) / sinAngle;
			double b = Math.sin(fraction * angle) / sinAngle;

			// Converts from polar to vector and interpolate.
			double x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat *
					Math.cos(toLng);
			double y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat *
					Math.sin(toLng);
			double z = a * Math.sin(fromLat) + b * Math.sin(toLat);

			// Converts interpolated vector back to polar.
			double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
			double lng = Math.atan2(y, x);
			return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
		}

		/**
		 * Haversine formula for the central angle in radians between two points, with all inputs
		 * in radians.
		 */
		private double	angularDistance(double fromLat, double fromLng,
										double toLat, double toLon) {
			double dLat = fromLat - toLat;
			double dLon = fromLng - toLon;
			return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) +
					Math.cos(fromLat) * Math.cos(toLat) *
							Math.pow(Math.sin(dLon / 2), 2)));
		}
	}

	class LinearFixed implements LatLngInterpolator {

		@Override
		public LatLng interpolate(float fraction, LatLng a, LatLng b) {
			double lat = (b.latitude - a.latitude) * fraction + a.latitude;
			double lngDelta = b.longitude - a.longitude;
			// Take the shortest path across the 180th meridian.
			if (Math.abs(lngDelta) > 180) {
				lngDelta -= Math.signum(lngDelta) * 360;
			}
			double lng = lngDelta * fraction + a.longitude;
			return new LatLng(lat, lng);
		}
	}
}
