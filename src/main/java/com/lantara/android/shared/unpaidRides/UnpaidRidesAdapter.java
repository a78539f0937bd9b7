/*
 * Binds a list of per-currency unpaid ride summaries to list rows, showing each summary's ride
 * count as a plural string and its total as a formatted price. Rows are recycled through a
 * ViewHolder kept in each row view's tag.
 */
package com.lantara.android.shared.unpaidRides;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.UnpaidRides;
import com.lantara.android.shared.util.TextUtils;

import java.util.List;

public class UnpaidRidesAdapter extends ArrayAdapter<UnpaidRides>
{
    private Context context;
    private List<UnpaidRides> rideList;

    public UnpaidRidesAdapter(Context context, List<UnpaidRides> items)
    {
        // The super constructor gets no items, so ArrayAdapter's own storage stays empty; getCount
        // and getView read rideList instead, which is why both are overridden together.
        super(context, R.layout.dr_listitem_unpaid_ride);
        this.context = context;
        // The caller's list is kept by reference, not copied.
        rideList = items;
    }

    @Override
    public int getCount()
    {
        return this.rideList.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        final UnpaidRides ride = this.rideList.get(position);

        ViewHolder holder;
        // A null view means no recycled row is available; the new row stores its holder as the tag
        // so later reuse skips findViewById.
        if (view == null)
        {
            holder = new ViewHolder();

            view = LayoutInflater.from(this.context).inflate(R.layout.dr_listitem_unpaid_ride, parent, false);
            holder.countView = (TextView) view.findViewById(R.id.dr_unpaid_ride_count);
            holder.amountView = (TextView) view.findViewById(R.id.dr_unpaid_ride_amount);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // The count is passed twice, once to pick the plural form and once as the format argument,
        // so a count of 1 selects the singular text.
        holder.countView.setText(this.context.getResources().getQuantityString(R.plurals.num_rides, ride.getCount(), ride.getCount()));
        holder.amountView.setText(TextUtils.formatPriceAsString(ride.getTotal(), ride.getCurrency()));

        return view;
    }

    static class ViewHolder
    {
        private TextView amountView;
        private TextView countView;
    }
}
