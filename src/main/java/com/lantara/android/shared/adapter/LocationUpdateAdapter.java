/*
 * Lists LocationUpdate records, each row giving when the update happened, whether it succeeded and
 * its message. Rows are reused when offered, but the three TextViews are looked up again on every
 * getView call. Every field is rewritten each time, so a recycled row never keeps an earlier
 * record's values.
 */
package com.lantara.android.shared.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LocationUpdate;
import com.lantara.android.shared.util.DateTimeUtils;

import java.util.Date;
import java.util.List;

public class LocationUpdateAdapter extends ArrayAdapter<LocationUpdate> {

    public LocationUpdateAdapter(Context context, List<LocationUpdate> locationUpdates) {
        // Resource id 0 is passed because getView inflates list_item_location_update itself.
        super(context, 0, locationUpdates);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // Get the data item for this position
        final LocationUpdate locationUpdate = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_location_update, parent, false);
        }

        TextView textViewDate = (TextView) convertView.findViewById(R.id.location_update_itemview_date);
        TextView textViewStatus = (TextView) convertView.findViewById(R.id.location_update_itemview_status);
        TextView textViewMessage = (TextView) convertView.findViewById(R.id.location_update_itemview_message);

        if (locationUpdate != null) {

            // timeStamp is read as milliseconds since the epoch, as Date(long) expects; zero or
            // negative means no time, and the date is blanked rather than showing the epoch.
            if (locationUpdate.timeStamp > 0) {
                Date date = new Date(locationUpdate.timeStamp);
                // Joins the short date and the time from DateTimeUtils with a single space, both
                // formatted for the adapter's context.
                textViewDate.setText(String.format("%s %s",
                        DateTimeUtils.formatShortDate(getContext(), date),
                        DateTimeUtils.formatTime(getContext(), date)));
            } else {
                textViewDate.setText("");
            }

            // The success flag picks both label and colour: the success string in green_500, or
            // the error string in red_500.
            textViewStatus.setText(getContext().getString(locationUpdate.success ? R.string.success : R.string.error));
            textViewStatus.setTextColor(ContextCompat.getColor(getContext(), locationUpdate.success ? R.color.green_500 : R.color.red_500));

            // A null or empty message becomes an empty string so a recycled row doesn't keep the
            // old message.
            if (!TextUtils.isEmpty(locationUpdate.message)) {
                textViewMessage.setText(locationUpdate.message);
            } else {
                textViewMessage.setText("");
            }
        }

        return convertView;
    }
}
