/*
 * Feeds a RecyclerView comparison list of DetailedService rows and keeps their order in step with
 * a chosen sort key. updateData rebuilds the backing list from the given services plus a
 * separately held lyftServices list, sorts it by ETA or price, then refreshes the whole list.
 * onBindViewHolder styles each row as a corporate row, a PROVIDER_CLIENT row or a PROVIDER_LYFT
 * row. It fills the ETA and price cells with a double dash when they are invalid and bolds the
 * column that matches the sort key. Each ViewHolder reports taps through the Callback given to the
 * constructor.
 */
package com.lantara.android.template;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.ViewUtils;
import com.lantara.android.template.model.DetailedService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DetailedServiceAdapter extends RecyclerView.Adapter<DetailedServiceAdapter.ViewHolder> {
    /**
     * These are the two recognised sort keys, compared with contentEquals. Any other value passed
     * to setSortOrder leaves the list in insertion order and leaves the typefaces as the recycled
     * view last had them.
     */
    public static final String SORT_ORDER_PRICE = "price";
    public static final String SORT_ORDER_ETA = "eta";

    /**
     * Defaults to ETA, so a list that is never given a sort order is ordered and bolded by ETA.
     */
    private String sortOrder = SORT_ORDER_ETA;
    private Context context;
    private Callback callback;
    private List<DetailedService> services = new ArrayList<>();
    /**
     * Kept apart from services and appended to it on every updateData, so these rows survive each
     * refresh of the main data.
     */
    private List<DetailedService> lyftServices = new ArrayList<>();

    public DetailedServiceAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Only stores the key. Rows are reordered at the next updateData, while rows bound in the
     * meantime already bold the new column.
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Replaces the stored list with the given elements but does not touch the displayed rows; they
     * appear only after the next updateData.
     */
    public void setLyftServices(List<DetailedService> services) {
        lyftServices.clear();
        lyftServices.addAll(services);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_service_compare, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes the merged and sorted list built in updateData.
        DetailedService service = services.get(position);
        // The service is rebound every time because a recycled holder still points at the row it
        // showed before, so a tap reports the row now shown.
        holder.setItem(service);
        holder.setCallback(callback);
        // A recycled holder's pending photo must not land on this service's icon.
        Picasso.with(context).cancelRequest(holder.icon);

        // Corporate rows get the business image and name on a highlighted background. Each branch
        // sets every styled property (padding, background, tint, badge, colours) because one
        // holder can be reused across row types.
        if (service.getLevelType() == ServiceLevel.LevelType.Corporate.getValue()) {
            if (!TextUtils.isEmpty(service.getBusinessImage())) {
                // No padding lets the loaded photo fill the circle; without a URL the stock
                // drawable is inset by 8dp instead.
                holder.icon.setPadding(0, 0, 0, 0);
                Picasso.with(context).load(service.getBusinessImage()).placeholder(R.drawable.ic_service_corporate).error(R.drawable.ic_service_corporate).into(holder.icon);
            } else {
                int padding = (int)ViewUtils.convertDpToPx(context.getResources().getDisplayMetrics(), 8);
                holder.icon.setPadding(padding, padding, padding, padding);
                holder.icon.setImageResource(R.drawable.ic_service_corporate);
            }
            holder.icon.setBackgroundResource(R.drawable.bg_client_circle);
            // setColorFilter with a transparent colour leaves the image as drawn, which clears the
            // white tint a PROVIDER_LYFT row sets on this view.
            holder.icon.setColorFilter(ContextCompat.getColor(context, android.R.color.transparent));
            holder.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.white_light));
            holder.descriptionView.setText(service.getBusinessName());
            holder.descriptionContainer.setBackgroundResource(R.drawable.bg_client_rounded);
            holder.corporateIcon.setVisibility(View.VISIBLE);
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_corporate));
        } else {
            if (service.getProvider().contentEquals(DetailedService.PROVIDER_CLIENT)) {
                if (!TextUtils.isEmpty(service.getPhoto())) {
                    Picasso.with(context).load(service.getPhoto()).placeholder(R.drawable.ic_service_car).error(R.drawable.ic_service_car).into(holder.icon);
                    holder.icon.setPadding(0, 0, 0, 0);
                } else {
                    int padding = (int)ViewUtils.convertDpToPx(context.getResources().getDisplayMetrics(), 8);
                    holder.icon.setPadding(padding, padding, padding, padding);
                    holder.icon.setImageResource(R.drawable.ic_service_car);
                }
                holder.icon.setBackgroundResource(R.drawable.bg_client_circle);
                holder.icon.setColorFilter(ContextCompat.getColor(context, android.R.color.transparent));
            } else if (service.getProvider().contentEquals(DetailedService.PROVIDER_LYFT)) {
                // These rows show a fixed logo tinted white on their own circle background, always
                // with the 8dp inset.
                holder.icon.setImageResource(R.drawable.ic_integration_logo_lyft);
                holder.icon.setBackgroundResource(R.drawable.bg_lyft_circle);
                holder.icon.setColorFilter(ContextCompat.getColor(context, android.R.color.white));
                int padding = (int)ViewUtils.convertDpToPx(context.getResources().getDisplayMetrics(), 8);
                holder.icon.setPadding(padding, padding, padding, padding);
            }
            // Undoes the corporate styling in case this holder last showed a corporate row.
            holder.corporateIcon.setVisibility(View.GONE);
            holder.descriptionContainer.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            holder.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.black_light));
            holder.descriptionView.setText(service.getDescription());
            holder.container.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }

        holder.titleView.setText(service.getName());

        // getEta is in seconds. An ETA of 300 becomes an end time 300000 ms after now, and
        // calculateTime formats the span between the two times.
        if (service.isValidEta()) {
            holder.etaView.setText(
                DateTimeUtils.calculateTime(
                    context,
                    System.currentTimeMillis(),
                    System.currentTimeMillis() + DateTimeUtils.secondsToMilliseconds(
                        service.getEta())
                )
            );
        } else {
            holder.etaView.setText(context.getString(R.string.symbol_double_dash));
        }

        if (service.isValidPrice()) {
            // The fully qualified name avoids the clash with the imported android.text.TextUtils.
            holder.priceView.setText(com.lantara.android.shared.util.TextUtils.formatPriceAsString(service.getPrice(), service.getCurrencyCode(), false));
        } else {
            holder.priceView.setText(context.getString(R.string.symbol_double_dash));
        }

        // Both typefaces are set so a recycled view never keeps the bold column from its previous
        // binding.
        if (sortOrder.contentEquals(SORT_ORDER_ETA)) {
            holder.etaView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.priceView.setTypeface(Typeface.DEFAULT);
        } else if (sortOrder.contentEquals(SORT_ORDER_PRICE)) {
            holder.priceView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.etaView.setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    /**
     * Updates the data displayed in the service compare list
     */
    public void updateData(List<DetailedService> detailedServices) {
        // Before sorting, the order is the given services followed by lyftServices.
        // Collections.sort is stable, so entries with equal keys keep that order.
        services.clear();
        services.addAll(detailedServices);
        services.addAll(lyftServices);
        sort();
        notifyDataSetChanged();
    }

    /**
     * Dispatches on sortOrder; an unknown key skips sorting entirely.
     */
    private void sort() {
        if (sortOrder.contentEquals(SORT_ORDER_ETA)) {
            sortByEta();
        } else if (sortOrder.contentEquals(SORT_ORDER_PRICE)) {
            sortByPrice();
        }
    }

    /**
     * Valid prices come first in ascending order, found by subtraction: prices 1200 and 900 give
     * 300, so 900 sorts first. A valid price beats an invalid one (-1 or 1), and two invalid
     * prices compare equal, so they stay in their prior order.
     */
    private void sortByPrice() {
        Collections.sort(services, new Comparator<DetailedService>() {
            @Override
            public int compare(DetailedService lhs, DetailedService rhs) {
                return comparePrices(lhs, rhs);
            }

            public int comparePrices(DetailedService lhs, DetailedService rhs) {
                if (lhs.isValidPrice() && rhs.isValidPrice()) {
                    return lhs.getPrice() - rhs.getPrice();
                } else {
                    return lhs.isValidPrice() == rhs.isValidPrice() ? 0 : lhs.isValidPrice() ? -1 : 1;
                }
            }
        });
    }

    /**
     * Uses the same ordering as sortByPrice, applied to ETAs. Valid ETAs come first in ascending
     * order, for example 240 before 600, followed by the rows without a valid ETA in their prior
     * order.
     */
    private void sortByEta() {
        Collections.sort(services, new Comparator<DetailedService>() {
            @Override
            public int compare(DetailedService lhs, DetailedService rhs) {
                return compareEtas(lhs, rhs);
            }

            public int compareEtas(DetailedService lhs, DetailedService rhs) {
                if (lhs.isValidEta() && rhs.isValidEta()) {
                    return lhs.getEta() - rhs.getEta();
                } else {
                    return lhs.isValidEta() == rhs.isValidEta() ? 0 : lhs.isValidEta() ? -1 : 1;
                }
            }
        });
    }

    /**
     * Looks up the row's views once and turns a tap anywhere on the row into a callback carrying
     * the service last given through setItem.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout container;
        private LinearLayout descriptionContainer;
        private ImageView icon;
        private ImageView corporateIcon;
        private TextView titleView;
        private TextView descriptionView;
        private TextView etaView;
        private TextView priceView;
        private DetailedService service;
        private Callback callback;

        public ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.service_compare_imageview_icon);
            corporateIcon = (ImageView) itemView.findViewById(R.id.service_compare_imageview_corporate_icon);
            descriptionContainer = (LinearLayout) itemView.findViewById(R.id.service_compare_linearlayout_description);
            titleView = (TextView) itemView.findViewById(R.id.service_compare_textview_title);
            descriptionView = (TextView) itemView.findViewById(R.id.service_compare_textview_description);
            container = (LinearLayout) itemView.findViewById(R.id.service_compare_linearlayout_container);
            etaView = (TextView) itemView.findViewById(R.id.service_compare_textview_eta);
            priceView = (TextView) itemView.findViewById(R.id.service_compare_textview_price);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both are null until the first bind, so a tap on an unbound row does nothing.
            if (callback != null && service != null) {
                callback.onServiceLevelClicked(service);
            }
        }

        public void setItem(DetailedService service) {
            this.service = service;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }
    }

    /**
     * Defines communicator between ViewHolder and Container Activity/Fragment
     */
    public interface Callback {
        /**
         * Receives the DetailedService whose row was tapped.
         */
        void onServiceLevelClicked(DetailedService detailedService);
    }
}
