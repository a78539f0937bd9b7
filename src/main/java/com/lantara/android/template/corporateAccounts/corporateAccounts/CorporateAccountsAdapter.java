/*
 * Renders one row per corporate account, showing only its business name. It starts with an empty
 * list so getItemCount works before any data arrives. The fragment swaps in results through
 * replaceData, which redraws every row.
 */
package com.lantara.android.template.corporateAccounts.corporateAccounts;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.template.R;
import com.google.gson.internal.$Gson$Preconditions;

import java.util.ArrayList;
import java.util.List;

public class CorporateAccountsAdapter extends RecyclerView.Adapter<CorporateAccountsAdapter.ViewHolder> {

    private List<CorporateAccount> accounts;

    public CorporateAccountsAdapter() {
        setAccounts(new ArrayList<CorporateAccount>());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_corporate_account, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CorporateAccount account = accounts.get(position);

        // A null entry or a blank business name clears the text, so a recycled row never keeps the
        // previous account's name.
        if (account != null && !TextUtils.isEmpty(account.getBusinessName())) {
            holder.nameView.setText(account.getBusinessName());
        } else {
            holder.nameView.setText(null);
        }
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * Stores the given list and redraws all rows; a null list is rejected in setAccounts.
     */
    public void replaceData(List<CorporateAccount> accounts) {
        setAccounts(accounts);
        notifyDataSetChanged();
    }

    private void setAccounts(List<CorporateAccount> accounts) {
        // Throws instead of storing null, which keeps accounts non-null for getItemCount and
        // onBindViewHolder.
        this.accounts = $Gson$Preconditions.checkNotNull(accounts);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.corporate_account_item_name);
        }
    }
}
