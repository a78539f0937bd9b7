/*
 * Base RecyclerView adapter that lays out positions as header views first, then data items, then
 * footer views. Subclasses create the item ViewHolder and bind items, while headers and footers
 * are caller-owned Views that are placed into a FrameLayout holder at bind time. Every position
 * calculation depends on the current sizes of headers and items. Each change to those lists is
 * therefore followed by a notify call that keeps RecyclerView in step.
 */
package com.lantara.android.shared.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class LantaraHeaderFooterRecyclerViewAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = 111;  // Declaring Variable to Understand which View is being worked on
    public static final int TYPE_FOOTER = 222;  // IF the view under inflation and population is header or Footer
    public static final int TYPE_ITEM = 333;

    /**
     * Raw list supplied by the caller. showItems changes it in place, so the caller's own list
     * changes too.
     */
    protected List items = new ArrayList();
    /**
     * Holds the items moved out by showItems(false) until showItems(true) puts them back.
     */
    private List hiddenItems = new ArrayList();
    private List<View> headers = new ArrayList<>();
    private List<View> footers = new ArrayList<>();
    private final int itemLayoutId;

    public LantaraHeaderFooterRecyclerViewAdapter(List items, int itemLayoutId) {
        this.items = items;
        this.itemLayoutId = itemLayoutId;
    }

    /**
     * Replaces only the list reference and keeps hiddenItems, so a later showItems(true) appends
     * those earlier hidden items to the new list.
     */
    public void updateData(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        //Check if the position is Header or Item and Inflate the view accordingly
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);

            vh = getItemViewHolder(view);     //Creating ViewHolder and passing the object of type view
        } else {
            // Headers and footers both get an empty FrameLayout here; the actual view is added to
            // it in onBindViewHolder.
            FrameLayout layout = new FrameLayout(parent.getContext());
            layout.setLayoutParams(new ViewGroup.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            vh = new HeaderFooterViewHolder(layout);     //Creating ViewHolder and passing the object of type view
        }

        return vh; // Returning the created object
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        // Example with 2 headers, 3 items and 1 footer: positions 0-1 are headers, positions 2-4
        // map to items 0-2 through index - 2, and position 5 maps to footer 5 - 3 - 2 = 0.
        if (index < headers.size()) {
            View view = headers.get(index);
            bindHeaderFooterView((HeaderFooterViewHolder) holder, view);
        } else if (index >= headers.size() + items.size()) {
            View view = footers.get(index - items.size() - headers.size());
            bindHeaderFooterView((HeaderFooterViewHolder) holder, view);
        } else {
            prepareItem(holder, index - headers.size());
        }
    }

    protected abstract RecyclerView.ViewHolder getItemViewHolder(View view);
    public abstract void prepareItem(RecyclerView.ViewHolder holder, int index);

    private void bindHeaderFooterView(HeaderFooterViewHolder holder, View view) {
        holder.container.removeAllViews();
        // A View can have only one parent, so it is detached from any earlier container before it
        // is added here. This matters when a holder is recycled or the view is still attached
        // elsewhere.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        holder.container.addView(view);
    }

    @Override
    public int getItemCount() {
        return headers.size() + items.size() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < headers.size() ? TYPE_HEADER : position >= headers.size() + items.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    public void addHeader(View header) {
        // Duplicates are ignored. The new header goes last in the header block, so after adding,
        // its position is headers.size() - 1.
        if (!headers.contains(header)) {
            headers.add(header);
            notifyItemInserted(headers.size() - 1);
        }
    }

    public void removeHeader(View header) {
        if (headers.contains(header)) {
            // The position is read while the header is still in the list, because indexOf would no
            // longer find it after the removal.
            notifyItemRemoved(headers.indexOf(header));
            headers.remove(header);
        }
    }

    public void addFooter(View footer) {
        if (!footers.contains(footer)) {
            footers.add(footer);
            // Footers come after all headers and items, so the new footer takes the last position
            // overall.
            notifyItemInserted(headers.size() + items.size() + footers.size() - 1);
        }
    }

    public void removeFooter(View footer) {
        if (footers.contains(footer)) {
            notifyItemRemoved(headers.size() + items.size() + footers.indexOf(footer));
            footers.remove(footer);
        }
    }

    public void showItems(boolean show) {
        // A full notifyDataSetChanged is used because the whole item block appears or disappears
        // at once.
        if (show) {
            items.addAll(hiddenItems);
            hiddenItems.clear();
        } else {
            hiddenItems.addAll(items);
            items.clear();
        }
        notifyDataSetChanged();
    }

    //VIEWHOLDER
    //View Holder Of Header View and Footer View
    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout container;

        public HeaderFooterViewHolder(View view) {
            super(view);
            this.container = (FrameLayout) view;
        }
    }
}
