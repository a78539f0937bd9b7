/*
 * Binds a list of past rides to rows showing the driver's photo and label, the start date and
 * time, the price and the start and end places. The adapter keeps its own list, replaced as a
 * whole by updateData, and reports row taps to the Context passed in, which must implement
 * Callbacks. Each bind first clears the row, then fills only the fields the ride has.
 */
package com.lantara.android.template;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RideHistoryAdapter extends RecyclerView.Adapter<RideHistoryAdapter.ViewHolder>{

    /**
     * The adapter's own copy; the caller's list is copied in by updateData, so later changes to
     * the caller's list appear only after another updateData call.
     */
    private List<RiderRide> rides;
    private Context context;
    private Callbacks listener;

    /**
     * A null list is ignored and the current rows stay; an empty list clears them.
     */
    public void updateData(List<RiderRide> rides){
    	if (rides != null) {
			this.rides.clear();
			this.rides.addAll(rides);
			notifyDataSetChanged();
		}
    }

    public interface Callbacks {
    	void onRideClicked(RiderRide ride);
	}

    /**
     * The context must implement Callbacks, or construction throws; RideHistoryActivity does.
     */
    public RideHistoryAdapter(Context context){
    	this.context = context;
        this.rides = new ArrayList<>();
        try {
            this.listener = (Callbacks)context;
        } catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ride_history_new, parent, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
		final RiderRide ride = rides.get(position);

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRideClicked(ride);
			}
		});

		// A recycled row keeps nothing of the ride it showed before.
		Picasso.with(context).cancelRequest(holder.driverPhoto);
		// After this clearing, any field the ride lacks shows as empty rather than a stale value.
		holder.driverPhoto.setImageDrawable(null);
		holder.driverLabel.setText(null);
		holder.dateText.setText(null);
		holder.priceText.setText(null);
		holder.startText.setText(null);
		holder.endText.setText(null);

		if (ride.getAcceptedDriver() != null && ride.getAcceptedDriver().getDriver() != null) {
			DriveSession driverSession = ride.getAcceptedDriver().getDriver();
			// Picasso loads the photo asynchronously, showing the profile drawable while loading
			// and on failure; with no photo URL the image stays cleared.
			if (!TextUtils.isEmpty(driverSession.getPhoto())) {
				Picasso.with(context)
						.load(driverSession.getPhoto())
						.placeholder(R.drawable.ic_profile_big)
						.error(R.drawable.ic_profile_big)
						.into(holder.driverPhoto);

			}

			if (!TextUtils.isEmpty(driverSession.getLabel())) {
				holder.driverLabel.setText(driverSession.getLabel());
			}
		}



		if (ride.getRideStartedTime() != null) {
			// The start time is shifted by the ride's UTC offset, given in minutes and turned into
			// milliseconds, then shown as the formatted date-at-time text followed by the ride's
			// time zone.
			Date date = DateTimeUtils.convertDate(ride.getRideStartedTime(), DateTimeUtils.minutesToMilliseconds(ride.getStartTimeUTCOffset()));
			String dateAndTime = String.format("%s %s", context.getString(R.string.dr_date_at_time, DateTimeUtils.formatShortDate(context, date), DateTimeUtils.formatTime(context, date)), ride.getStartTimeZone());
			holder.dateText.setText(dateAndTime);
		}

		if (ride.getTransaction() != null) {
			// The price is formatted with the currency from the ride's pricing.
			holder.priceText.setText(com.lantara.android.shared.util.TextUtils.formatPriceAsString(ride.getTransaction().getAmount(), ride.getPricing().getCurrency()));
		}

		if (ride.getFrom() != null) {
			holder.startText.setText(ride.getFrom());
		}

		if (ride.getTo() != null) {
			// An empty destination shows the destination-unspecified text, while a null one leaves
			// the field blank.
			holder.endText.setText(ride.getTo().length() > 0 ? ride.getTo() : context.getString(R.string.destination_unspecified));
		}
    }

    @Override
    public int getItemCount() {
        return this.rides.size();
    }

    /**
     * Finds each row view once so binding avoids repeated lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

		private CircleImageView driverPhoto;
    	private TextView dateText;
    	private TextView priceText;
    	private TextView startText;
		private TextView endText;
    	private TextView driverLabel;

    	public ViewHolder(View view){
    		super(view);

    		driverPhoto = (CircleImageView) view.findViewById(R.id.dr_ride_history_driver_photo);
			dateText = (TextView) view.findViewById(R.id.dr_ride_history_date);
			priceText = (TextView) view.findViewById(R.id.dr_ride_history_price);
			startText = (TextView) view.findViewById(R.id.dr_ride_history_start);
			endText = (TextView) view.findViewById(R.id.dr_ride_history_end);
			driverLabel = (TextView) view.findViewById(R.id.dr_ride_history_driver_label);
    	}
    }
}
