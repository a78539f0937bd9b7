/*
 * Adapts scheduled rides to list rows inside LantaraHeaderFooterRecyclerViewAdapter, which holds
 * the items and the row layout and calls prepareItem to bind them. Each row shows the scheduled
 * date and time and the pickup place, and tapping it notifies the Context's Callbacks and marks
 * that row as selected. One selected position is kept, with -1 meaning none, and every change
 * redraws the whole list.
 */
package com.lantara.android.template;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.widget.LantaraHeaderFooterRecyclerViewAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RideListAdapterNew extends LantaraHeaderFooterRecyclerViewAdapter{

	protected static SimpleDateFormat m_dateFormat = new SimpleDateFormat("EEE M/d");

	public interface Callbacks {
		void onRideClicked(RiderRide ride);
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder{
		private TextView dateText;
		private TextView fromText;

		public ItemViewHolder(View itemView){
			super(itemView);
			dateText = (TextView)itemView.findViewById(R.id.tv_ride_date);
			fromText = (TextView)itemView.findViewById(R.id.tv_ride_from);
		}
	}

	/**
	 * Index of the highlighted row, or -1 when no row is selected.
	 */
	private int selectedPosition = -1;
	private Context context;
	private Callbacks listener;

	/**
	 * The context must implement Callbacks, or construction throws.
	 */
	public RideListAdapterNew(Context context, List itemList){
		super(itemList, R.layout.list_item_ride);
		this.context = context;
		try{
			listener = (Callbacks)context;
		} catch (ClassCastException e){
			throw new ClassCastException(context.toString()
					+ " must implement Callbacks");
		}
	}

	@Override
	protected RecyclerView.ViewHolder getItemViewHolder(View v) {
		return new ItemViewHolder(v);
	}

	public void selectView(int position) {
		selectedPosition = position;
		// A full refresh redraws every row so the previously selected one loses its highlight.
		this.notifyDataSetChanged();
	}

	public void deselectView() {
		selectedPosition = -1;
		this.notifyDataSetChanged();
	}

	@Override
	public void prepareItem(RecyclerView.ViewHolder holder, final int position){
		ItemViewHolder itemHolder = (ItemViewHolder)holder;

		final RiderRide ride = (RiderRide) items.get(position);

		if (ride.getScheduledTime() != null) {
			// The scheduled time is shifted by the ride's start UTC offset, in minutes turned into
			// milliseconds, before formatting; with no scheduled time the date text is cleared for
			// a recycled row.
			Date date = DateTimeUtils.convertDate(ride.getScheduledTime(), DateTimeUtils.minutesToMilliseconds(ride.getStartTimeUTCOffset()));
			String dateAndTime = String.format("%s %s", DateTimeUtils.formatShortDate(context, date), DateTimeUtils.formatTime(context, date));
			itemHolder.dateText.setText(dateAndTime);
		} else {
			itemHolder.dateText.setText(null);
		}

		if (ride.getFrom() != null && ride.getFrom().length() > 0) {
			itemHolder.fromText.setText(String.format("%s: %s", context.getString(R.string.from), ride.getFrom()));
		} else {
			// A missing or empty pickup shows the from label, the colon symbol and the
			// not-available text.
			itemHolder.fromText.setText(String.format("%s %s",context.getString(R.string.from).concat(context.getString(R.string.symbol_colon)), context.getString(R.string.na)));
		}

		itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRideClicked(ride);
				// The position captured at bind time becomes the selection, and the full refresh
				// moves the highlight to this row.
				selectedPosition = position;
				notifyDataSetChanged();
			}
		});

		itemHolder.itemView.setSelected(selectedPosition == position);
	}
}
