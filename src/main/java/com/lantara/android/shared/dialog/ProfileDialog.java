/*
 * Shows a user's photo, name and contact details, and for drivers an average rating fetched from
 * the server. newInstance serialises the User to JSON in the arguments and onCreate restores it.
 * onCreateView looks up the views, and onViewCreated calls bindUser to fill them. The current user
 * sees the full name, email, phone and an edit button that forwards to the host's Callback; anyone
 * else sees only a first name. Rating requests are tagged with this fragment so onStop cancels any
 * still pending.
 */
package com.lantara.android.shared.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Rating;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.R;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

@SuppressLint("ValidFragment")
public class ProfileDialog extends DialogFragment {

    public static final String TAG = LogUtils.makeLogTag(ProfileDialog.class);

    private Callback callback;

    /**
     * Rebuilt from the JSON argument in onCreate, so a recreated fragment gets the user back
     * without it being passed again.
     */
    private User user;
    /**
     * Decides whether the rating bar is shown and ratings are loaded.
     */
    private boolean isDriver;

    private TextView nameView;
    private TextView emailView;
    private TextView phoneView;
    private CircleImageView photoView;
    private Button editButton;
    private RatingBar ratingBar;

    public interface Callback {

        void onEditProfile();
    }

    public static ProfileDialog newInstance(User user,boolean isDriver) {
        ProfileDialog dialog = new ProfileDialog();

        Bundle args = new Bundle();
        // Gson turns the User into a string that fits in the Bundle; onCreate reads it back under
        // the same key.
        String userJson = new Gson().toJson(user);
        args.putString(BundleUtils.EXTRA_USER, userJson);
        args.putBoolean(BundleUtils.EXTRA_ISDRIVER,isDriver);
        dialog.setArguments(args);
        return dialog;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement Callback, which only the edit button uses.
            callback = (Callback) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userJson = getArguments().getString(BundleUtils.EXTRA_USER);
        user = new Gson().fromJson(userJson, User.class);
        isDriver = getArguments().getBoolean(BundleUtils.EXTRA_ISDRIVER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_profile, container, false);
        nameView = (TextView) view.findViewById(R.id.tv_profile_name_value);
        emailView = (TextView) view.findViewById(R.id.tv_profile_email);
        phoneView = (TextView) view.findViewById(R.id.tv_profile_phone);
        // Formats the phone number as text is set on the view.
        phoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        photoView = (CircleImageView) view.findViewById(R.id.iv_profile_pic);
        editButton = (Button) view.findViewById(R.id.b_profile_edit);
        ratingBar = (RatingBar)view.findViewById(R.id.rb_profile);

        // Drops the dialog's title bar; requestFeature must run before the dialog's content is
        // set, which DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding waits until onCreateView has assigned every view field.
        bindUser();
    }

    private void loadDriverRatings()
    {
        // The activity is checked again inside the callback because session validation may finish
        // after the dialog has detached.
        if(getActivity() != null) {
            SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if(getActivity() != null) {
                        // Requests driver ratings with the session's access token and this user's
                        // id; the fragment tag lets onStop cancel it.
                        VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetRatingsDriverRequest(
                                SessionUtils.getAccessToken(getActivity()),
                                user.getId(),
                                new Response.Listener<List<Rating>>() {
                                    @Override
                                    public void onResponse(List<Rating> response) {
                                        handleRatings(response);
                                    }

                                    public void handleRatings(List<Rating> ratings) {
                                        displayAverageRating(ratings);
                                    }
                                }, new Response.ErrorListener() {
                                    // Errors are ignored, and the rating bar keeps its current
                                    // value.
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                }).setTag(ProfileDialog.this));
                    }
                }
            });
        }
    }

    private void bindUser() {
        // Picasso shows ic_profile_big while loading and on failure; with no photo URL the view
        // keeps its layout image.
        if (!TextUtils.isEmpty(user.getPhoto())) {
            Picasso.with(getActivity()).load(user.getPhoto()).placeholder(R.drawable.ic_profile_big).error(R.drawable.ic_profile_big).into(photoView);
        }
        // Both branches set the button's visibility and listener explicitly, so the result doesn't
        // depend on layout defaults or on an earlier bind.
        if(UserUtils.isCurrentUser(getActivity(),user.getId())) {

            nameView.setText(user.getFirstName()+" "+user.getLastName());
            if(editButton.getVisibility()!=View.VISIBLE)
            {
                editButton.setVisibility(View.VISIBLE);
            }
            editButton.setOnClickListener(editClickListener);
            // A null email or phone leaves that view's existing text in place.
            if (user.getEmail() != null) {
                emailView.setText(user.getEmail());
            }
            if (user.getPhone() != null) {
                phoneView.setText(user.getPhone());
            }
        }
        else
        {
            nameView.setText(user.getFirstName());
            if(editButton.getVisibility()!=View.GONE)
            {
                editButton.setVisibility(View.GONE);
            }
            editButton.setOnClickListener(null);

            // Contact details are hidden when viewing another user's profile.
            emailView.setVisibility(View.GONE);
            phoneView.setVisibility(View.GONE);
        }
        // Only drivers get a visible rating bar; the current user loads driver ratings, while any
        // other user loads rider ratings and has the edit button hidden again.
        if(isDriver)
        {
            ratingBar.setVisibility(View.VISIBLE);
            if(UserUtils.isCurrentUser(getActivity(),user.getId()))
            {
                loadDriverRatings();
            }
            else{
                editButton.setVisibility(View.GONE);
                loadRiderRatings();
            }
        }
    }

    private void loadRiderRatings()
    {
        if(getActivity() != null) {
            SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if(getActivity() != null) {
                        // Same flow as loadDriverRatings, using the rider ratings request instead.
                        VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetRatingsRiderRequest(
                                SessionUtils.getAccessToken(getActivity()),
                                user.getId(),
                                new Response.Listener<List<Rating>>() {
                                    @Override
                                    public void onResponse(List<Rating> response) {
                                        handleRatings(response);
                                    }

                                    public void handleRatings(List<Rating> ratings) {
                                        displayAverageRating(ratings);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                }).setTag(ProfileDialog.this));
                    }
                }
            });
        }
    }

    private void displayAverageRating(List<Rating> ratings)
    {
        float rating = 0;
        // A null or empty list leaves the bar untouched, so no division by zero happens.
        if(ratings!=null && ratings.size()>0)
        {
            for (Rating ra:ratings)
            {
                rating=ra.getRating()+rating;
            }
            rating=ratings.size()>0 ? rating/ratings.size() : 0;
            // The mean is halved for display, e.g. ratings 8, 6 and 10 average 8 and show as 4.
            ratingBar.setRating((rating/2));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(VolleyHelper.getInstance(getActivity()).getRequestQueue()!=null)
        {
            // Cancels every request tagged with this fragment so no late response tries to update
            // views after the dialog stops.
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(ProfileDialog.this);
        }
    }

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Editing is left entirely to the host activity.
            callback.onEditProfile();
        }
    };
}
