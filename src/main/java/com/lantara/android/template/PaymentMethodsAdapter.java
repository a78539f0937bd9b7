/*
 * Binds a list of Card objects to RecyclerView rows. Each row shows a brand icon, a primary
 * marker, a "brand ending in last four" line and a caption. The caption is either the expiry date
 * or, in red, a status word when the card failed or is expired. The hosting Context must implement
 * Callbacks: the constructor casts it once, and every row's click and long click go to it with
 * that row's card. updateData swaps the whole list and redraws all rows.
 */
package com.lantara.android.template;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantara.android.sdk.model.Card;
import com.lantara.creditcardinput.util.CardUtils;

import java.util.Calendar;
import java.util.List;

public class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodsAdapter.ViewHolder> {

    /**
     * The list is read by position in onBindViewHolder and sized in getItemCount. It is held by
     * reference and replaced wholesale by updateData.
     */
    private List<Card> cards;

    private Context context;

    /**
     * This is the same object as context, cast in the constructor, and it receives every row's
     * click and long click.
     */
    private Callbacks callbacks;

    public interface Callbacks {

        void onCardClicked(Card card);

        void onCardLongClicked(Card card);

    }

    /**
     * notifyDataSetChanged rebinds every visible row, because the adapter cannot tell which items
     * changed.
     */
    public void updateData(List<Card> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }

    public PaymentMethodsAdapter(Context context, List<Card> cards) {
        this.context = context;
        this.cards = cards;

        // A context that does not implement Callbacks fails here at construction, with a message
        // naming the context, instead of failing later on the first click.
        try {
            this.callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callbacks");
        }
    }

    @Override
    public PaymentMethodsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the item layout's params are resolved against it.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_payment_methods, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PaymentMethodsAdapter.ViewHolder holder, int position) {
        final Card card = cards.get(position);

        holder.cardIcon.setImageResource(CardUtils.getBrandFromString(card.getBrand()).getImageResource());
        holder.primaryIcon.setVisibility(card.isPrimary() ? View.VISIBLE : View.GONE);
        // For example, a primary card of brand X ending 4242 reads "X <ending in> 4242
        // (<primary>)", with the bracketed words taken from string resources; other cards drop the
        // final bracketed part.
        holder.cardNumberText.setText(card.isPrimary() ?
                String.format("%s %s %s (%s)", card.getBrand(), context.getString(R.string.ending_in), card.getLastFour(),
                        context.getString(R.string.primary)) :
                String.format("%s %s %s", card.getBrand(), context.getString(R.string.ending_in), card.getLastFour()));

        // A failed or expired card shows its status word; otherwise a card expiring month 3 of
        // year Y reads "<expires>: 3 / Y". A non-empty label is then appended after " - ".
        String caption = needsAttention(card) ? getStatusText(card) : String.format("%s: %s / %s",
                context.getString(R.string.expires), card.getExpirationMonth(), card.getExpirationYear());
        if (!TextUtils.isEmpty(card.getLabel())) {
            caption = caption.concat(String.format(" - %s", card.getLabel()));
        }

        holder.expirationText.setText(caption);
        holder.expirationText.setTextColor(needsAttention(card) ? context.getResources().getColor(R.color.red_dark) :
            context.getResources().getColor(R.color.black_light));

        // Listeners are reattached on every bind because rows are recycled, so each one must
        // capture the card at this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onCardClicked(card);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no ordinary click follows it.
                callbacks.onCardLongClicked(card);
                return true;
            }
        });
    }

    private boolean needsAttention(Card card) {
        return card.isFailed() || isExpired(card);
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1, so months compare as 1 to 12. A card is expired
     * only once its month has passed: if the current month is 5, a card ending month 4 of this
     * year is expired, month 5 is not, and any earlier year is.
     */
    private boolean isExpired(Card card) {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        return card.getExpirationYear() < currentYear ||
                card.getExpirationYear() == currentYear && card.getExpirationMonth() < currentMonth;
    }

    /**
     * Expiry takes priority, so a card that is both failed and expired shows the expired word.
     */
    private String getStatusText(Card card) {
        return isExpired(card) ? context.getString(R.string.card_expired_caps) : context.getString(R.string.card_declined_caps);
    }

    @Override
    public int getItemCount() {
        return this.cards.size();
    }

    /**
     * Looks up the four row views once per inflated row, so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView cardIcon;
        private ImageView primaryIcon;
        private TextView cardNumberText;
        private TextView expirationText;

        public ViewHolder(View view) {
            super(view);

            this.cardIcon = (ImageView) view.findViewById(R.id.iv_payment_methods_card_icon);
            this.primaryIcon = (ImageView) view.findViewById(R.id.iv_payment_methods_primary);
            this.cardNumberText = (TextView) view.findViewById(R.id.tv_payment_methods_card_number);
            this.expirationText = (TextView) view.findViewById(R.id.tv_payment_methods_card_expiration);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
