/*
 * Lays out two driver lists, preferred and blocked, as one RecyclerView sequence with a text
 * header before each non-empty list, and forwards taps on a driver row to the hosting Callback.
 * updateData rebuilds items, which holds header strings at header positions and null placeholders
 * for preferred rows, so that the blocked header sits at the right index. Blocked rows after that
 * header fall past the end of items. getItemCount, getItemViewType and getUser all derive
 * positions from the two list sizes, so they must stay consistent with the layout built in
 * updateData.
 */
package com.lantara.android.template.driverPreferences.driverPreferences;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.template.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DriverPreferencesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * Holds header titles at header positions and null at preferred-row positions when both lists
     * are present. It never holds entries for blocked rows and is empty when both lists are empty.
     */
    private List<String> items;
    private List<User> preferredDrivers;
    private List<User> blockedDrivers;

    private Callback callback;

    public void updateData(List<User> preferredDrivers, List<User> blockedDrivers) {
        // Null lists become empty ones, so the size checks below and in getItemCount never see
        // null.
        this.preferredDrivers = preferredDrivers != null ? preferredDrivers : new ArrayList<User>();
        this.blockedDrivers = blockedDrivers != null ? blockedDrivers : new ArrayList<User>();

        items.clear();

        // With 2 preferred and 3 blocked drivers, items becomes [preferred title, null, null,
        // blocked title]. With only preferred drivers it is just [preferred title], because
        // positions past the last entry are already treated as rows.
        if (this.preferredDrivers.size() > 0) {
            items.add(context.getString(R.string.preferred_drivers));
            if (this.blockedDrivers.size() > 0) {
                for (User user : this.preferredDrivers) {
                    items.add(null);
                }
                items.add(context.getString(R.string.blocked_drivers));
            }
        } else if (this.blockedDrivers.size() > 0) {
            items.add(context.getString(R.string.blocked_drivers));
        }

        notifyDataSetChanged();
    }

    public DriverPreferencesAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        preferredDrivers = new ArrayList<>();
        blockedDrivers = new ArrayList<>();

        try {
            // The context must implement Callback. One that does not fails here, at construction,
            // with a message naming it, rather than on the first tap.
            callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callback");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 1 is a driver row. Headers (type 2) and any other type get the platform's one-line
        // text layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_driver_preference, parent, false);
            holder = new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            holder = new HeaderViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int pPosition) {
        if (pHolder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) pHolder, pPosition);
        } else {
            bindItem((ItemViewHolder) pHolder, pPosition);
        }
    }

    private void bindHeader(HeaderViewHolder holder, int position) {
        holder.titleView.setText(items.get(position));
    }

    private void bindItem(ItemViewHolder holder, int position) {
        final User user = getUser(position);

        // Without a first name the name text is not set at all, so a last name alone is never
        // shown.
        if (user.getFirstName() != null) {
            String name;
            if (user.getLastName() != null)
                name = user.getFirstName() + " " + user.getLastName();
            else
                name = user.getFirstName();
            holder.nameView.setText(name);
        }

        // Photos load asynchronously behind a placeholder. With no photo URL, any pending load for
        // this recycled view is cancelled first; otherwise it could finish later and paint another
        // driver's photo into the row.
        if (!TextUtils.isEmpty(user.getPhoto())) {
            Picasso.with(context)
                    .load(user.getPhoto())
                    .placeholder(R.drawable.ic_profile_big)
                    .error(R.drawable.ic_profile_big)
                    .into(holder.photoView);
        } else {
            Picasso.with(context).cancelRequest(holder.photoView);
            holder.photoView.setImageDrawable(null);
        }

        // The listener is replaced on every bind and captures the user bound now, so a tap always
        // reports the driver currently shown in the row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onDriverClicked(user);
            }
        });
    }

    // Adapter positions include the section headers, so they are shifted before indexing the lists.
    private User getUser(int position) {
        User user;
        // Example with 2 preferred and 3 blocked: position 0 is the header, and 1 and 2 map to
        // preferred 0 and 1. Position 3 is the blocked header, and 4 to 6 map to blocked 4 - (2 +
        // 2) = 0 through 2. With no preferred drivers, blocked rows start at position 1.
        if (position <= preferredDrivers.size())
            user = preferredDrivers.get(position - 1);
        else if (preferredDrivers.size() > 0)
            user = blockedDrivers.get(position - (preferredDrivers.size() + 2));
        else
            user = blockedDrivers.get(position - 1);
        return user;
    }

    private boolean isHeaderPosition(int pPosition) {
        // Positions past the end of items are never headers, which is how blocked rows after the
        // blocked title are recognised. Null entries mark preferred rows.
        return pPosition < items.size() && items.get(pPosition) != null;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty items list means both driver lists are empty and getItemCount is 0.
        if (items.size() == 0) {
            return -1;
        }
        return isHeaderPosition(position) ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        if (items.size() > 0) {
            // One header per non-empty list. For example, 2 preferred and 3 blocked give 2 + 3 + 2
            // = 7 positions, and 0 preferred with 3 blocked give 3 + 1 = 4.
            if (preferredDrivers.size() > 0 && blockedDrivers.size() > 0)
                return preferredDrivers.size() + blockedDrivers.size() + 2;
            else
                return preferredDrivers.size() + blockedDrivers.size() + 1;
        } else {
            return  0;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(android.R.id.text1);
        }

    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView photoView;
        private TextView nameView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            photoView = (CircleImageView) itemView.findViewById(R.id.dr_driver_preference_photo);
            nameView = (TextView) itemView.findViewById(R.id.dr_driver_preference_name);
        }

    }

    public interface Callback {
        void onDriverClicked(User user);
    }
}
