/*
 * Renders a mixed list of section headers and selectable service levels in a RecyclerView. A null
 * entry in the list marks a header row and every other entry is a service level, so
 * getItemViewType decides both which holder onCreateViewHolder builds and which bind method
 * onBindViewHolder calls. updateData replaces the whole list and redraws it. Corporate levels show
 * an account image, business name and tinted background, while other levels show their own photo
 * and description. Tapping a row passes its ServiceLevel to the Callback given at construction.
 */
package com.lantara.android.template;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.model.ServiceLevel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ServiceLevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Headers sit in this list as null entries and service levels as non-null ones. It stays the
     * adapter's own list, because updateData fills it rather than keeping the caller's list.
     */
    private List<ServiceLevel> serviceLevels;
    private Context context;
    /**
     * Handed to every service-level holder on bind, so every row reports its taps through this one
     * listener.
     */
    private Callback callback;

    public ServiceLevelAdapter(Context context, Callback callback) {
        this.serviceLevels = new ArrayList<>();
        this.context = context;
        this.callback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 0 is the header type from getItemViewType. Any other value gets a service-level
        // row.
        if (viewType == 0) {
            return new ServiceLevelHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_service_title, parent, false));
        } else {
            return new ServiceLevelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_service, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same null check that chose the holder in onCreateViewHolder, so the cast below
        // always matches the holder created for this position.
        if (getItemViewType(position) == 0) {
            bindHeaderViewHolder((ServiceLevelHeaderViewHolder) holder, position);
        } else {
            bindServiceLevelViewHolder((ServiceLevelViewHolder) holder, position);
        }
    }

    private void bindHeaderViewHolder(ServiceLevelHeaderViewHolder holder, int position) {
        // Only a header at position 0 gets the accounts title. A header at any later position gets
        // the personal title, so at most two different titles appear.
        if (position == 0) {
            // Corporate Ride Holder
            holder.headerTitle.setText(context.getString(R.string.accounts));
        } else {
            // Personal Ride Holder
            holder.headerTitle.setText(context.getString(R.string.personal));
        }

    }

    private void bindServiceLevelViewHolder(ServiceLevelViewHolder holder, int position) {
        // Indexes the full list directly, because headers take positions in the same list and are
        // not offset out.
        ServiceLevel serviceLevel = serviceLevels.get(position);
        // The item and callback are reset on every bind because holders are recycled; onClick
        // reads whatever was set last.
        holder.setItem(serviceLevel);
        holder.setCallback(callback);
        // A recycled holder's pending photo must not land on this level's icon.
        Picasso.with(context).cancelRequest(holder.icon);

        // Compares the raw level type with the Corporate enum's value. Every other type falls
        // through to the personal styling below.
        if (serviceLevel.getLevelType() == ServiceLevel.LevelType.Corporate.getValue()) {
            if (serviceLevel.getCorporateAccount() != null) {
                CorporateAccount account = serviceLevel.getCorporateAccount();
                if (!TextUtils.isEmpty(account.getImage())) {
                    Picasso.with(context)
                            .load(account.getImage())
                            .placeholder(R.drawable.ic_service_corporate)
                            .error(R.drawable.ic_service_corporate)
                            .into(holder.icon);

                    // Once a remote image is requested, padding and background are cleared so the
                    // loaded image fills the icon view.
                    holder.icon.setPadding(0,0,0,0);
                    holder.icon.setBackgroundResource(0);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_service_corporate);
                }

                // Light text colour, shown over the rounded description background that is set
                // below.
                holder.description.setTextColor(ContextCompat.getColor(context, R.color.white_light));
                holder.description.setText(account.getBusinessName());
            } else {
                holder.icon.setImageResource(R.drawable.ic_service_corporate);
                // Clears any text left on a recycled holder when the corporate level has no
                // account.
                holder.description.setText(null);
            }


            // Applied in both corporate cases, with or without an account.
            holder.descriptionLayout.setBackgroundResource(R.drawable.bg_client_rounded);
            holder.corporateIcon.setVisibility(View.VISIBLE);
            holder.containerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_corporate));
        } else {
            if (!TextUtils.isEmpty(serviceLevel.getPhoto())) {
                Picasso.with(context)
                        .load(serviceLevel.getPhoto())
                        .placeholder(R.drawable.ic_service_car)
                        .error(R.drawable.ic_service_car)
                        .into(holder.icon);

                holder.icon.setPadding(0,0,0,0);
                holder.icon.setBackgroundResource(0);
            } else {
                holder.icon.setImageResource(R.drawable.ic_service_car);
            }


            holder.corporateIcon.setVisibility(View.GONE);
            // Each view that the corporate branch styles is reset here. Without this, a recycled
            // corporate holder would keep its badge, description background, text colour and
            // container tint.
            holder.descriptionLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            holder.description.setTextColor(ContextCompat.getColor(context, R.color.black_light));
            holder.description.setText(serviceLevel.getDescription());
            holder.containerLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }

        // The name is shown for both kinds of level.
        holder.title.setText(serviceLevel.getName());

    }

    @Override
    public int getItemViewType(int position) {
        ServiceLevel item = serviceLevels.get(position);
        // Null entries are headers (type 0) and anything else is a service level (type 1).
        return (item == null) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return serviceLevels.size();
    }

    /**
     * Clears before adding so the list matches services exactly. notifyDataSetChanged redraws
     * every row, since no finer change events are worked out.
     */
    public void updateData(List<ServiceLevel> services) {
        serviceLevels.clear();
        serviceLevels.addAll(services);
        notifyDataSetChanged();
    }

    public interface Callback {
        void onServiceLevelClicked(ServiceLevel serviceLevel);
    }

    /**
     * Keeps its bound item and callback so that a tap can report which level was chosen.
     */
    public static class ServiceLevelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Callback callback;
        private ServiceLevel item;

        private ImageView icon;
        private ImageView corporateIcon;
        private LinearLayout descriptionLayout;
        private FrameLayout containerLayout;
        private TextView title;
        private TextView description;

        public ServiceLevelViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_ride_services_icon);
            corporateIcon = (ImageView) itemView.findViewById(R.id.iv_service_corporate);
            descriptionLayout = (LinearLayout) itemView.findViewById(R.id.ll_service_description);
            containerLayout = (FrameLayout) itemView.findViewById(R.id.framelayout_service_container);
            title = (TextView) itemView.findViewById(R.id.tv_ride_services_title);
            description = (TextView) itemView.findViewById(R.id.tv_ride_services_description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Ignores taps until bind has set both the item and the callback.
            if (callback != null && item != null) {
                callback.onServiceLevelClicked(item);
            }
        }

        public void setItem(ServiceLevel item) {
            this.item = item;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }
    }

    /**
     * Holder for a header row; its text is chosen by position in bindHeaderViewHolder.
     */
    public static class ServiceLevelHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerTitle;

        public ServiceLevelHeaderViewHolder(View itemView) {
            super(itemView);
            headerTitle = (TextView) itemView.findViewById(R.id.tv_service_title_header);
        }

    }
}
