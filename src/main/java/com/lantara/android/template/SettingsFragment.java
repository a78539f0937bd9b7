/*
 * Builds the settings preference screen. Each preference from the XML resource gets a title, an
 * icon or a click handler that records an analytics event and then opens another screen, a web
 * link, a mail composer or a share intent. The home and work entries start a place picker through
 * the host activity. The picked place comes back via onActivityResult, is merged into the user's
 * saved locations and is sent to the server as a full list. The saved locations are fetched once
 * in onActivityCreated and cached in userMetadata, which mergeLocation reads, so the home and work
 * entries stay disabled until that fetch succeeds.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Location;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.util.SystemUtils;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.driverPreferences.driverPreferences.DriverPreferencesActivity;
import com.lantara.android.template.model.RecentPlace;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Request codes passed to the host activity's startActivityForResult and forwarded back here.
     * They also choose the label that the new location is saved under.
     */
    private static final int HOME_REQUEST = 0;
    private static final int WORK_REQUEST = 1;

    /**
     * Result of the server fetch in loadUserMetadata, and the list that mergeLocation starts from.
     * It is null until that fetch returns.
     */
    private UserMetadata userMetadata;
    /**
     * Shown while an update is sent, and dismissed by that request's response or error listener.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept as fields because the load and update callbacks enable these entries and set their
     * summaries to the saved addresses.
     */
    private Preference home;
    private Preference work;

    /**
     * Fragments are recreated by the platform through a public no-argument constructor.
     */
    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_settings);
        Resources resources = getResources();

        Preference about = findPreference(resources.getString(R.string.dr_pref_about_key));
        // The about title is a format string filled with the app name.
        about.setTitle(resources.getString(R.string.dr_pref_about_client, resources.getString(R.string.app_name)));

        Preference changePassword = findPreference(resources.getString(R.string.dr_pref_change_password_key));
        // Built once and reused on every click.
        final Intent changePasswordIntent = new Intent(getActivity(), ChangePasswordActivity.class);
        changePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null) {
                    AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_change_password_button_clicked));
                }
                startActivity(changePasswordIntent);
                return true;
            }
        });

        final Intent placesIntent = new Intent(getActivity(), PlacesActivity.class);
        // The picker is told not to show locations. The same intent serves both home and work;
        // only the request code differs.
        placesIntent.putExtra(PlacesActivity.EXTRA_SHOW_LOCATIONS, false);
        home = findPreference(resources.getString(R.string.dr_pref_home_key));
        home.setIcon(R.drawable.ic_home_24dp);
        home.setTitle(resources.getString(R.string.home));
        // Home and work are enabled once the saved locations have loaded, as an update replaces the whole list
        home.setEnabled(false);

        home.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null) {
                    AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_home_location_button_clicked));
                }
                // Started through the activity, not the fragment. The result therefore reaches the
                // activity's onActivityResult, which forwards it here with HOME_REQUEST unchanged.
                getActivity().startActivityForResult(placesIntent, HOME_REQUEST);
                return true;
            }
        });

        work = findPreference(resources.getString(R.string.dr_pref_work_key));
        work.setIcon(R.drawable.ic_work_24dp);
        work.setTitle(resources.getString(R.string.work));
        // Stays disabled until loadUserMetadata succeeds, the same as home.
        work.setEnabled(false);

        work.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null) {
                    AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_work_location_button_clicked));
                }
                // WORK_REQUEST makes getLocationLabel save the result under the work label.
                getActivity().startActivityForResult(placesIntent, WORK_REQUEST);
                return true;
            }
        });

        Preference driverPreferences = findPreference(getString(R.string.dr_pref_driver_key));
        driverPreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null) {
                    AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_driver_preferences_button_clicked));
                }
                // Opens a separate screen; no result is expected.
                startActivity(new Intent(getActivity(), DriverPreferencesActivity.class));
                return true;
            }
        });

        Preference linkOne = findPreference(resources.getString(R.string.dr_pref_link_one_key));
        // Opens the configured URL in any app that handles viewing it.
        final Intent linkOneIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.url_link_one)));
        linkOne.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null) {
                    AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_how_it_works_button_clicked));
                }
                startActivity(linkOneIntent);
                return true;
            }
        });

        Preference linkTwo = findPreference(resources.getString(R.string.dr_pref_link_two_key));
        // A mailto intent addressed to the configured contact address, with the subject being the
        // app name followed by " Android".
        final Intent linkTwoIntent = buildContactIntent(resources.getString(R.string.url_link_two), resources.getString(R.string.app_name));
        linkTwo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null) {
                    AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_contact_button_clicked));
                }
                // Started only if some app can handle it, so on a device with no mail app the tap
                // does nothing.
                if (linkTwoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(linkTwoIntent);
                }
                return true;
            }
        });


        Preference build = findPreference(resources.getString(R.string.dr_pref_build_version_key));
        // Shown only when a non-empty version string comes back; otherwise the summary from the
        // XML stays as it is.
        String buildVersion = SystemUtils.GetPackageVersion(getActivity().getPackageManager(), getActivity().getPackageName());
        if (buildVersion.length() > 0) {
            build.setSummary(buildVersion);
        }

        Preference share = findPreference(resources.getString(R.string.dr_pref_share_key));
        share.setTitle(getString(R.string.share));

        share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null) {
                    // Plain-text share whose subject and message both embed the app name. The
                    // message also carries a store URL built from this package name.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title, getString(R.string.app_name)));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message, getString(R.string.app_name), getString(R.string.url_play_store, getActivity().getPackageName())));

                    // As with the contact link, the intent is started only when something can
                    // handle it.
                    if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
        });

        Preference lantara = findPreference(resources.getString(R.string.dr_pref_lantara_key));
        // With the branding flag set, the entry is removed from the screen entirely. Otherwise it
        // opens the configured URL.
        if (getResources().getBoolean(R.bool.hide_branding)) {
            // Do not display lantara so co-branding doesn't occur
            getPreferenceScreen().removePreference(lantara);
        } else {
            final Intent lantaraIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.url_lantara)));
            lantara.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(lantaraIntent);
                    return true;
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loaded here rather than in onCreate because the request needs the host activity. A
        // successful result enables home and work.
        loadUserMetadata();
    }

    /**
     * Creates a mail intent to the given address with the app's name in the subject.
     */
    private Intent buildContactIntent(String email, String appName) {
        // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in one. The
        // bare mailto data limits the intent to mail apps.
        String[] contact = new String[]{email};
        return new Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, contact)
                .putExtra(Intent.EXTRA_SUBJECT, appName + " Android");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks are ignored, and only the two location codes are handled.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case HOME_REQUEST:
                case WORK_REQUEST: {
                    // The picked place arrives as a JSON string and Gson parses it into a
                    // RecentPlace.
                    String newLocation = data.getStringExtra(BundleUtils.EXTRA_PLACE);

                    if (newLocation != null) {
                        Gson gson = new Gson();
                        RecentPlace place = gson.fromJson(newLocation, RecentPlace.class);
                        // For example, a home pick becomes a Location labelled with the home
                        // string. That location replaces any saved one with the same label
                        // ignoring case, and the whole merged list becomes the update.
                        final UserMetadata.UserMetadataUpdateParams updateParams = mergeLocation(toLocation(place, getLocationLabel(requestCode)));
                        // Posted to the current thread's message queue, so the dialog and request
                        // start after onActivityResult has returned rather than inside it.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                updateUserMetadata(updateParams);
                            }
                        });
                    }
                    break;
                }
                default:
            }
        }
    }

    /**
     * Returns update params holding the complete location list, because an update sends the whole
     * list. Existing entries are kept, at most one whose label equals the new label ignoring case
     * is removed, and the new location is appended. For example, saved [Home, Work] plus a new
     * Home gives [Work, Home]. Without loaded metadata the list holds only the new location.
     */
    private UserMetadata.UserMetadataUpdateParams mergeLocation(Location newLocation) {
        List<Location> locations;
        if (userMetadata != null && userMetadata.getLocations() != null) {
            // Retrieve existing list
            locations = userMetadata.getLocations();
            // check if the new one needs to replace an existing one
            String label = newLocation.getLabel().toLowerCase();
            // The break right after the removal stops the loop before the iterator moves on over
            // the changed list. Only the first match is removed.
            for (Location loc : locations) {
                if (label.contentEquals(loc.getLabel().toLowerCase())) {
                    // Existing one needs to be removed so it can be replaced
                    locations.remove(loc);
                    break;
                }
            }
        } else {
            locations = new ArrayList<>();
        }

        // Completed merging the new location in to the lists of locations
        locations.add(newLocation);

        UserMetadata.UserMetadataUpdateParams updateParams = new UserMetadata.UserMetadataUpdateParams();
        updateParams.locations = locations;
        return updateParams;
    }

    /**
     * Address and coordinates come from the picked place, but the label comes from the request
     * code and not from the place.
     */
    private Location toLocation(RecentPlace place, String label) {
        Location loc = new Location();
        loc.setAddress(place.getAddress());
        loc.setCoordinate(LocationUtils.convertLatLngToList(place.getLatLng()));
        loc.setLabel(label);
        return loc;
    }

    /**
     * onActivityResult only calls this with the home or work code, so the other label is the
     * fallback for any other value.
     */
    private String getLocationLabel(int requestCode) {
        String label;
        switch (requestCode) {
            case HOME_REQUEST:
                label = getString(R.string.home);
                break;
            case WORK_REQUEST:
                label = getString(R.string.work);
                break;
            default:
                label = getString(R.string.other);
        }
        return label;
    }

    /**
     * Shows a progress dialog, validates the session (which also receives the dialog), then queues
     * the update with the current access token. A successful response refreshes the home and work
     * summaries from the returned metadata.
     */
    private void updateUserMetadata(final UserMetadata.UserMetadataUpdateParams updateParams) {
        if (getActivity() != null) {
            progressDialog = DialogUtils.BuildProgressDialog(getActivity());
            progressDialog.show();

            SessionUtils.validateSession(getActivity(), progressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    // Checked again because the fragment may have been detached while the session
                    // was being validated.
                    if (getActivity() != null) {
                        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                                RequestHelper.getInstance(getActivity()).BuildUpdateUserMetadataRequest(SessionUtils.getAccessToken(getActivity()),
                                        updateParams,
                                        new Response.Listener<UserMetadata>() {
                                            @Override
                                            public void onResponse(UserMetadata userMetadata) {
                                                handleMetadata(userMetadata);
                                            }

                                            public void handleMetadata(UserMetadata userMetadata) {
                                                // If the fragment has been detached by the time the
                                                // response arrives, both the dismissal and the
                                                // summary refresh are skipped.
                                                if (getActivity() != null) {
                                                    progressDialog.dismiss();
                                                    showLocationSummaries(userMetadata);
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError volleyError) {
                                                if (getActivity() != null) {
                                                    progressDialog.dismiss();
                                                    ErrorHelper.handleError(getActivity(), volleyError);
                                                }
                                            }
                                        }
                                ).setTag(SettingsFragment.this));
                    }
                }
            });
        }
    }

    private void loadUserMetadata() {
        if (getActivity() != null) {
            // Unlike the update, this load shows no progress dialog, so it runs without blocking
            // the screen.
            SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() != null) {
                        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                                RequestHelper.getInstance(getActivity()).BuildGetUserMetadataRequest(SessionUtils.getAccessToken(getActivity()),
                                        new Response.Listener<UserMetadata>() {
                                            @Override
                                            public void onResponse(UserMetadata userMetadata) {
                                                handleMetadata(userMetadata);
                                            }

                                            public void handleMetadata(UserMetadata userMetadata) {
                                                // Stored even when null or when detached, so
                                                // mergeLocation sees the latest result. The entries
                                                // are enabled only for a non-null result while the
                                                // fragment is attached.
                                                SettingsFragment.this.userMetadata = userMetadata;
                                                if (getActivity() != null && userMetadata != null) {
                                                    home.setEnabled(true);
                                                    work.setEnabled(true);
                                                    showLocationSummaries(userMetadata);
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError volleyError) {
                                                // A failed load leaves home and work disabled, so no
                                                // update can be sent from an empty list.
                                                if (getActivity() != null) {
                                                    ErrorHelper.handleError(getActivity(), volleyError);
                                                }
                                            }
                                        }
                                ).setTag(SettingsFragment.this));
                    }
                }
            });
        }

    }

    /**
     * Matches each label against the home and work strings ignoring case. Other labels are
     * skipped, and a later match overwrites an earlier summary.
     */
    private void showLocationSummaries(UserMetadata userMetadata) {
        if (userMetadata.getLocations() != null) {

            for (Location location : userMetadata.getLocations()) {
                String label = location.getLabel().toLowerCase();
                if (label.contentEquals(getString(R.string.home).toLowerCase())) {
                    home.setSummary(location.getAddress());
                } else if (label.contentEquals(getString(R.string.work).toLowerCase())) {
                    work.setSummary(location.getAddress());
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // At destroy, not at stop: the saved locations are loaded once and an update shows a progress dialog.

        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            // Cancels every queued request tagged with this fragment, both the load and any
            // update, so none of their listeners run after the fragment is destroyed.
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }
}
