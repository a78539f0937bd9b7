/*
 * Hosts the ride-history screen with a back toolbar and, as the adapter's Callbacks, opens the
 * receipt screen for a tapped ride, handing it over as Gson JSON in the intent extras.
 */
package com.lantara.android.template;

import android.content.Intent;
import android.os.Bundle;

import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.BundleUtils;
import com.google.gson.Gson;

public class RideHistoryActivity extends BaseActivity implements RideHistoryAdapter.Callbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ride_history);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		setToolbarBack();
	}

	@Override
	public void onRideClicked(RiderRide ride) {
		Intent startReceiptActivity = new Intent(this, RideReceiptActivity.class);
		Gson gson = new Gson();
		String json = gson.toJson(ride);
		startReceiptActivity.putExtra(BundleUtils.EXTRA_RIDE, json);
		startActivity(startReceiptActivity);
	}

}
