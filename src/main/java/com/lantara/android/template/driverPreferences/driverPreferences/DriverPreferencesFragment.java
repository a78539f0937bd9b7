/*
 * Shows the user's preferred and blocked drivers from their user metadata and deletes a single
 * driver from either list. A load validates the session, requests the metadata, caches the
 * response in metadata and hands both lists to the adapter. A delete builds a new list without the
 * chosen driver from that cache, sends it as a metadata update and renders the metadata the server
 * returns. The refreshing flag keeps swipe-to-refresh from starting a second load while one is in
 * flight. Both requests are tagged with this fragment so onDestroy can cancel the ones still
 * queued, and a delete needs a completed load because it works from the cache.
 */
package com.lantara.android.template.driverPreferences.driverPreferences;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.R;

import java.util.ArrayList;
import java.util.List;

public class DriverPreferencesFragment extends Fragment {

    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout refreshLayout;
    private ContentLoadingProgressBar progressBar;
    private TextView messageView;
    private DriverPreferencesAdapter adapter;

    /**
     * Last metadata returned by a load or an update. It is null until the first load succeeds, and
     * buildUpdateParams relies on it to find which list holds a driver.
     */
    private UserMetadata metadata;

    /**
     * True from the start of doGetUserMetadata until its response or error arrives; only swipe
     * refreshes check it.
     */
    private boolean refreshing = false;
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lantara_swipe_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

        // swipe refresh layout
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.red_500, R.color.blue_500, R.color.green_500);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running load is ignored; that load's listeners still stop the
                // spinner.
                if (refreshing == false)
                    doGetUserMetadata();
            }
        });

        // driver preferences list
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter casts the hosting activity to its Callback, so this fragment can only live
        // in an activity that implements it, as DriverPreferencesActivity does.
        adapter = new DriverPreferencesAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        messageView = (TextView) view.findViewById(R.id.message);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the initial load shows the progress bar; swipe reloads rely on the refresh spinner.
        // Both are hidden by either listener.
        progressBar.show();
        doGetUserMetadata();
    }

    protected void doGetUserMetadata() {
        if (getActivity() == null)
            return;

        // Set before session validation, so a swipe during that step is ignored too.
        refreshing = true;
        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() != null)
                    VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                            RequestHelper.getInstance(getActivity()).BuildGetUserMetadataRequest(
                                    SessionUtils.getAccessToken(getActivity()),
                                    new Response.Listener() {
                                        @Override
                                        public void onResponse(Object response) {
                                            // The raw listener delivers Object, so the cast to
                                            // UserMetadata is unchecked.
                                            handleMetadata((UserMetadata) response);
                                        }

                                        public void handleMetadata(UserMetadata response) {
                                            // If the fragment has been detached, this returns
                                            // before touching any view or field.
                                            if (getActivity() == null)
                                                return;
                                            refreshing = false;
                                            refreshLayout.setRefreshing(false);
                                            progressBar.hide();

                                            // Cached before rendering, so a delete started from
                                            // the new list works against the same lists the user
                                            // sees.
                                            metadata = response;
                                            showPreferences(response.getPreferredDrivers(), response.getRejectedDrivers());
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // The error path only clears the loading indicators;
                                            // metadata and the shown list keep their previous
                                            // contents.
                                            ErrorHelper.handleError(getActivity(), error, null);
                                            refreshing = false;
                                            refreshLayout.setRefreshing(false);
                                            progressBar.hide();
                                        }
                                    }
                            ).setTag(DriverPreferencesFragment.this)
                    );
            }
        });
    }

    private void showPreferences(List<User> preferredDrivers, List<User> blockedDrivers) {
        adapter.updateData(preferredDrivers, blockedDrivers);

        // Null and empty lists both count as having no entries, so the message shows only when
        // both lists are empty.
        if ((preferredDrivers != null && preferredDrivers.size() > 0)
           || (blockedDrivers != null && blockedDrivers.size() > 0))
            hideMessage();
        else
            showNoPreferencesMessage();
    }

    private void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    private void showNoPreferencesMessage() {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(getString(R.string.no_driver_preferences_set));
    }

    /**
     * Called by the activity after the user confirms. It does nothing when metadata has not loaded
     * or the driver is in neither list, since no request would change anything.
     */
    public void doDeleteDriverPreference(User pUser) {
        if (getActivity() == null)
            return;

        final UserMetadata.UserMetadataUpdateParams params = buildUpdateParams(metadata, pUser);

        // params is null without cached metadata. Both fields null means the driver was found in
        // neither list.
        if (params != null && (params.preferredDrivers != null || params.rejectedDrivers != null)) {
            progressDialog = DialogUtils.BuildProgressDialog(getActivity());
            progressDialog.show();

            // The progress dialog is created here and dismissed by whichever listener runs while
            // the fragment is still attached.
            SessionUtils.validateSession(getActivity(), progressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() != null)
                        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                                RequestHelper.getInstance(getActivity()).BuildUpdateUserMetadataRequest(
                                        SessionUtils.getAccessToken(getActivity()),
                                        params,
                                        new Response.Listener() {
                                            @Override
                                            public void onResponse(Object response) {
                                                handleUpdatedMetadata((UserMetadata) response);
                                            }

                                            public void handleUpdatedMetadata(UserMetadata response) {
                                                if (getActivity() != null) {
                                                    progressDialog.dismiss();
                                                    // The returned metadata replaces the cache, so the
                                                    // next delete starts from the updated lists.
                                                    metadata = response;
                                                    showPreferences(response.getPreferredDrivers(), response.getRejectedDrivers());
                                                    Toast.makeText(getActivity(), getString(R.string.driver_preference_deleted), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                if (getActivity() != null) {
                                                    progressDialog.dismiss();
                                                    ErrorHelper.handleError(getActivity(), error, null);
                                                }
                                            }
                                        }
                                ).setTag(DriverPreferencesFragment.this)
                        );
                }
            });

        }
    }

    /**
     * Copies the cached list that holds pUser and removes the driver from the copy, leaving the
     * other field null. Matching uses contains and remove, so User.equals decides it, and only the
     * first equal entry is removed. Preferred is checked first, so a driver in both lists is
     * removed from preferred only. Example: with preferred [A, B, C], deleting B gives
     * preferredDrivers [A, C] and rejectedDrivers null.
     */
    private UserMetadata.UserMetadataUpdateParams buildUpdateParams(UserMetadata pMetadata, User pUser) {
        if (pMetadata == null)
            return null;

        UserMetadata.UserMetadataUpdateParams updateParams = new UserMetadata.UserMetadataUpdateParams();

        if (pMetadata.getPreferredDrivers() != null && pMetadata.getPreferredDrivers().contains(pUser)) {
            // Working on a copy leaves the cached metadata unchanged until the server's response
            // replaces it.
            updateParams.preferredDrivers = new ArrayList<>(pMetadata.getPreferredDrivers());
            updateParams.preferredDrivers.remove(pUser);

        } else if (pMetadata.getRejectedDrivers() != null && pMetadata.getRejectedDrivers().contains(pUser)) {
            updateParams.rejectedDrivers = new ArrayList<>(pMetadata.getRejectedDrivers());
            updateParams.rejectedDrivers.remove(pUser);
        }

        return updateParams;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // At destroy, not at stop: the list is loaded once and a delete shows a progress dialog, so a request
        // dropped at stop would leave the progress up or the delete unanswered when the screen comes back.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null)
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
    }
}
