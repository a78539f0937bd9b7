/*
 * Loads the rider's ride history page by page into a RecyclerView, with pull-to-refresh and more
 * pages fetched when the list is scrolled to its end. Each request first validates the session,
 * then asks for rides starting at the number already held, appends the result to rides and hands
 * the whole list to the adapter. The loading flag keeps refresh and scrolling from starting a
 * second request while one is pending. When third-party drivers are enabled, a miles total is
 * computed once from the first non-empty result. Pending requests are tagged with the fragment and
 * cancelled when it is destroyed.
 */
package com.lantara.android.template;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.utils.FeatureUtils;

import java.util.ArrayList;
import java.util.List;

public class RideHistoryFragment extends Fragment {

	private RideHistoryAdapter adapter;
	private SwipeRefreshLayout swipeRefresh;
	private ContentLoadingProgressBar progressBar;
	private TextView messageView;
	/**
	 * Set when a request is queued and cleared on its response or error; refresh and scroll paging
	 * skip while it is set.
	 */
	private boolean loading = false;

	/**
	 * Accumulates every page loaded; its size is the offset sent for the next page.
	 */
	private List<RiderRide> rides = new ArrayList<>();
	/**
	 * True until the miles text has been shown once; it is only set in onActivityCreated.
	 */
	private boolean milesPending = false;
	private boolean thirdPartyDrivers = false;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ride_history, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setColorSchemeResources(R.color.red_500, R.color.blue_500, R.color.green_500);

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh empties the held rides so the request starts from offset zero; the
				// adapter keeps showing the old rows until the response arrives.
				if (!loading) {
					rides.clear();
					doGetRideHistory();
				}
			}
		});

		RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// When the last visible row reaches the last held ride, the next page is
				// requested; with no rides held, scrolling never loads.
				if (rides != null && rides.size() > 0 && layoutManager.findLastVisibleItemPosition() >= rides.size()-1 && !loading) {
					doGetRideHistory();
				}
			}
		});

		// Passes the activity, which must implement the adapter's Callbacks.
		adapter = new RideHistoryAdapter(getActivity());
		recyclerView.setAdapter(adapter);

		messageView = (TextView) view.findViewById(R.id.message);

		progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress);

	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		thirdPartyDrivers = FeatureUtils.shouldShowThirdPartyDrivers(getActivity());
		milesPending = true;
		// The feature flag and miles flag are set before the first load, so updateList sees them
		// when the first page arrives.
		doGetRideHistory();
	}

	/**
	 * Runs nothing when detached; otherwise the request is queued only after SessionUtils reports
	 * a valid session.
	 */
	protected void doGetRideHistory(){
		if(getActivity() != null) {
			SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
				@Override
				public void onSessionValid() {
					if (getActivity() != null){
						loading = true;
						// rides.size() is read here, when the request is built, so the offset
						// matches the rides held at that moment.
						VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetRideHistoryRiderRequest(SessionUtils.getAccessToken(getActivity()), rides.size(), new Response.Listener<List<RiderRide>>() {
							@Override
							public void onResponse(List<RiderRide> rides) {
								if (getActivity() != null) {
									loading = false;
									swipeRefresh.setRefreshing(false);
									progressBar.hide();

									if (rides != null) {
										// The response parameter shadows the field, hence the
										// qualified name; a null page adds nothing but the list is
										// still refreshed.
										RideHistoryFragment.this.rides.addAll(rides);
									}
									updateList();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse (VolleyError error){
								if (getActivity() != null){
									// On error the held rides stay unchanged and only the loading
									// and refresh indicators are reset.
									ErrorHelper.handleError(getActivity(), error, null);
									loading = false;
									swipeRefresh.setRefreshing(false);
									progressBar.hide();
								}
							}
						}).setTag(RideHistoryFragment.this));
					}
				}
			});
		}

	}


	/**
	 * The full held list is copied to the adapter on each call, and the empty message is shown
	 * only when no ride is held.
	 */
	private void updateList() {
		adapter.updateData(rides);
		if (rides.size() > 0) {
			hideMessage();

			if (thirdPartyDrivers && milesPending && getView() != null) {
				// Base of 2000 plus the amount of every transaction divided by 100
				int miles = 2000;

				// For example, two rides with transaction amounts 1500 and 2500 give 2000 + 15 +
				// 25 = 2040 miles; rides without a transaction add nothing.
				for (RiderRide ride : rides) {
					if (ride.getTransaction() != null) {
						miles += (ride.getTransaction().getAmount() / 100);
					}
				}

				// Clearing the flag stops the miles from being recomputed when later pages or
				// refreshes arrive.
				milesPending = false;

				TextView milesText = (TextView) getView().findViewById(R.id.ride_history_textview_miles);
				milesText.setText(getString(R.string.message_yaymiles, miles));
				milesText.setVisibility(View.VISIBLE);
			}
		} else {
			showEmptyMessage();
		}
	}

	private void hideMessage() {
		messageView.setVisibility(View.GONE);
	}

	private void showEmptyMessage() {
		messageView.setVisibility(View.VISIBLE);
		// The text is set only when it differs from the no-rides title.
		if (!messageView.getText().toString().contentEquals(getString(R.string.no_rides_received_title))) {
			messageView.setText(getString(R.string.no_rides_received_title));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// At destroy, not at stop: a page dropped at stop would leave loading set, and no page is asked for again on start.

		if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
			VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
		}
	}

}
