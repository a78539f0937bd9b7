/*
 * Shows airlines in a dropdown as "IATA: name" rows and narrows them as the user types. A typed
 * prefix matches case-insensitively against the start of either the name or the IATA code. The
 * constructor keeps a separate full copy of the list, so each filter pass starts from every
 * airline. When results are published, the adapter's own displayed list is cleared and refilled
 * with the matches.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lantara.android.sdk.model.Airline;

import java.util.ArrayList;
import java.util.List;

public class AirlinesAdapter extends ArrayAdapter<Airline> implements Filterable {

    /**
     * Unfiltered list that filterAirlines reads; clearing the displayed list in publishResults
     * never touches it.
     */
    private List<Airline> allAirlines;

    public AirlinesAdapter(@NonNull Context context, @LayoutRes int resource, List<Airline> airlines) {
        // The adapter gets its own copy because ArrayAdapter keeps the list it is given, and
        // clear() in publishResults would otherwise empty the caller's list.
        super(context, resource, new ArrayList<>(airlines));
        allAirlines = new ArrayList<>();
        allAirlines.addAll(airlines);
    }

    @Override
    public @NonNull
    View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Airline airline = getItem(position);
        ViewHolder viewHolder;
        // Reuses a recycled row and its holder when one is given; rows always inflate
        // simple_list_item_1, whatever resource the constructor received.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            viewHolder.label = convertView.findViewById(android.R.id.text1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // For example, IATA "XY" and name "Xyair" show as "XY: Xyair", the same format the
        // selection listener in AirportCheckbox writes into the input.
        viewHolder.label.setText(String.format("%s: %s", airline.getIata(), airline.getName()));
        return convertView;
    }

    @Override
    public @NonNull
    Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // An empty constraint matches every airline with a non-empty name or code, because
                // any string starts with "".
                List<Airline> filteredAirlines = filterAirlines(constraint);
                if (filteredAirlines!=null) {
                    results.values = filteredAirlines;
                    results.count = filteredAirlines.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The displayed copy is cleared first; with zero matches it stays empty and
                // observers are told the data is invalidated rather than changed.
                clear();
                if(results!=null && results.count>0) {
                    addAll((ArrayList<Airline>) results.values);
                    notifyDataSetChanged();
                }else{
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private List<Airline> filterAirlines(CharSequence text) {
        List<Airline> matchingAirlines = new ArrayList<>(allAirlines.size());
        for (Airline a : allAirlines) {
            if (matchesPrefix(a.getName(), text) || matchesPrefix(a.getIata(), text)) {
                matchingAirlines.add(a);
            }
        }
        return matchingAirlines;
    }

    private boolean matchesPrefix(String label, CharSequence entry) {
        // A null or empty label never matches. Both sides are lowercased, so typing "xy" matches
        // the code "XY" and also a name such as "Xyair".
        return !TextUtils.isEmpty(label) && label.toLowerCase().startsWith(entry.toString().toLowerCase());
    }

    /**
     * Caches the row's label so findViewById runs once per inflated row.
     */
    public static class ViewHolder {
        private TextView label;
    }
}
