/*
 * Supplies the rows of the country dialog, each showing a country's flag, name and dial code. Rows
 * are recycled through a view holder stored in each row's tag, so findViewById runs only when a
 * new row is inflated. The count and the row data come from the list given to the constructor,
 * which is the same list the caller indexes when a row is tapped.
 */
package com.lantara.android.shared.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LocaleCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LantaraCountryButtonAdapter extends ArrayAdapter<LocaleCountry> {
    private Context context;
    private List<LocaleCountry> countries = new ArrayList<>();

    // View lookup cache
    private static class CountryViewHolder {
        private ImageView flagView;
        private TextView nameView;
        private TextView codeView;
    }

    public LantaraCountryButtonAdapter(Context context, List<LocaleCountry> countries) {
        super(context, R.layout.dr_listitem_country, countries);
        this.context = context;
        this.countries = countries;
    }

    @Override
    public int getCount() {
        // The size comes from the stored list, which is also the list passed to super, so the
        // adapter's count and the caller's indexes agree.
        return countries.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        LocaleCountry data = countries.get(position);

        // Check if an existing view is being reused, otherwise inflate the view
        CountryViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means no recycled row is available. A reused row already carries its
        // holder in the tag, so its child views need no new lookup.
        if (convertView == null) {
            // get view holder
            viewHolder = new CountryViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.dr_listitem_country, parent, false);

            viewHolder.flagView = (ImageView) convertView.findViewById(R.id.dr_listitem_country_imageview);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.dr_listitem_country_name_textview);
            viewHolder.codeView = (TextView) convertView.findViewById(R.id.dr_listitem_country_code_textview);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CountryViewHolder) convertView.getTag();
        }

        // Builds the same drawable name as the button does; for example code "DE" looks up
        // country_de. Each code in the list needs a matching drawable.
        int id = context.getResources().getIdentifier("country_" + data.getCode().toLowerCase(Locale.ROOT), "drawable", getContext().getPackageName());
        viewHolder.flagView.setImageDrawable(ContextCompat.getDrawable(getContext(), id));

        viewHolder.nameView.setText(data.getName());
        viewHolder.codeView.setText(data.getDialCode());

        // Return the completed view to render on screen
        return convertView;
    }
}
