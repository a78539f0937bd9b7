/*
 * Loads the signed-in user's corporate accounts through a Volley request and switches the screen
 * between three states: a progress bar, the swipe-refresh list, or a message line. The first load
 * shows the progress bar once the activity exists. Later loads run silently on every resume and on
 * swipe-to-refresh. Each result, if the fragment is still attached, ends in showAccounts,
 * showEmptyState or showLoadError. The views and adapter are created in onViewCreated and shared
 * by all of these paths, so loadAccounts must not run before the view exists.
 */
package com.lantara.android.template.corporateAccounts.corporateAccounts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.R;

import java.util.ArrayList;
import java.util.List;

public class CorporateAccountsFragment extends Fragment {

    private SwipeRefreshLayout refreshLayout;
    private ContentLoadingProgressBar progressBar;
    private TextView messageView;
    private CorporateAccountsAdapter adapter;

    public static CorporateAccountsFragment newInstance() {
        return new CorporateAccountsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lantara_swipe_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new CorporateAccountsAdapter();

        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Fixed size lets RecyclerView skip re-measuring itself when the content changes; changes
        // to the row count still arrive through notifyDataSetChanged in replaceData.
        list.setHasFixedSize(true);
        list.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads without the progress bar, since the swipe spinner
                // already shows activity. The spinner is stopped again in showAccounts or
                // showMessage.
                loadAccounts(false);
            }
        });

        messageView = (TextView) view.findViewById(R.id.message);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load shows the progress bar. onResume follows on first start as well and
        // issues its own silent load.
        loadAccounts(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads silently whenever the screen returns to the foreground, such as on return from
        // the add-account screen that the activity opens.
        loadAccounts(false);
    }

    /**
     * showProgress only decides whether showLoading runs first; the request is the same either
     * way. The access token is read at call time, and nothing is sent while the fragment is
     * detached.
     */
    private void loadAccounts(boolean showProgress) {
        if (showProgress) {
            showLoading();
        }

        if (getActivity() != null) {
            VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                    RequestHelper.getInstance(getActivity()).BuildGetCorporateAccountsRequest(
                            SessionUtils.getAccessToken(getActivity()),
                            new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    // The raw listener delivers Object, so this cast is unchecked
                                    // and only the List type is verified here.
                                    handleAccounts((List<CorporateAccount>) response);
                                }

                                public void handleAccounts(List<CorporateAccount> response) {
                                    // A response can arrive after the fragment is detached; the
                                    // null-activity check then skips every view update.
                                    if (getActivity() != null) {
                                        if (!response.isEmpty()) {
                                            showAccounts();
                                            adapter.replaceData(response);
                                        } else {
                                            showEmptyState();
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (getActivity() != null) {
                                        showLoadError();
                                        ErrorHelper.handleError(getActivity(), error);
                                    }
                        }
            }));
        }
    }

    private void showLoadError() {
        showMessage(getString(R.string.error_loading_accounts));
    }

    /**
     * Shared by the empty and error states. It hides the progress bar and the whole list, stops
     * any swipe spinner, and shows msg in place of the list.
     */
    private void showMessage(String msg) {
        progressBar.hide();
        refreshLayout.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        messageView.setText(msg);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showMessage: the list becomes visible and both the progress bar and the message are
     * hidden.
     */
    private void showAccounts() {
        progressBar.hide();
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
        messageView.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        // The adapter is cleared first, so rows from an earlier successful load do not linger
        // behind the message.
        adapter.replaceData(new ArrayList<CorporateAccount>());
        showMessage(getString(R.string.error_no_accounts));
    }

    /**
     * Hides both the list and the message while the progress bar shows. The swipe spinner is left
     * alone because only the first load passes showProgress as true.
     */
    private void showLoading() {
        progressBar.show();
        refreshLayout.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }

}
