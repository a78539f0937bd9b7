/*
 * Binds LineItem objects to list rows that show the item's key as a label next to its value.
 * getView inflates a row only when no recycled view is offered. It caches the row's two TextViews
 * in a ViewHolder kept as the row's tag and refills them on each call.
 */
package com.lantara.android.shared.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LineItem;

import java.util.List;

public class LineItemAdapter extends ArrayAdapter<LineItem> {

    public LineItemAdapter(Context context, List<LineItem> lineItems) {
        // The layout is handed to ArrayAdapter, but getView inflates it itself and never uses the
        // superclass binding.
        super(context, R.layout.list_item_line_item, lineItems);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // Get the data item for this position
        LineItem lineItem = getItem(position);

        ViewHolder viewHolder;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_line_item, parent, false);

            viewHolder.label = (TextView) convertView.findViewById(R.id.line_item_textview_label);
            viewHolder.value = (TextView) convertView.findViewById(R.id.line_item_textview_value);

            // Keeping the holder as the tag lets recycled rows skip findViewById; any recycled
            // convertView is cast back to ViewHolder, so it must come from this adapter.
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null item leaves a recycled row showing its previous text.
        if (lineItem != null) {

            viewHolder.label.setText(lineItem.getKey());

            viewHolder.value.setText(lineItem.getValue());
        }

        return convertView;
    }

    public static class ViewHolder {

        private TextView label;
        private TextView value;
    }
}
