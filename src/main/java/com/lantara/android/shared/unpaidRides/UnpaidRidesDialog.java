/*
 * Shows unpaid ride summaries as a list in an alert dialog. newInstance serializes the list to
 * JSON in the fragment arguments, onCreate parses it back, and onCreateDialog hands it to
 * UnpaidRidesAdapter. Passing the list through arguments lets it be rebuilt when the system
 * re-creates the fragment.
 */
package com.lantara.android.shared.unpaidRides;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lantara.android.shared.model.UnpaidRides;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class UnpaidRidesDialog extends DialogFragment
{
    private List<UnpaidRides> rides = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments must be set, as newInstance does; a missing key leaves the empty list, so the
        // dialog shows no rows.
        String json = getArguments().getString("extra_unpaidrides");
        if (json != null)
        {
            // The TypeToken keeps the generic element type, so Gson builds UnpaidRides objects
            // rather than plain maps.
            this.rides = new Gson().fromJson(json, new TypeToken<ArrayList<UnpaidRides>>(){}.getType());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Unpaid Rides");
        builder.setAdapter(new UnpaidRidesAdapter(getContext(), this.rides), null);

        return builder.create();
    }

    public static UnpaidRidesDialog newInstance(List<UnpaidRides> rides)
    {
        UnpaidRidesDialog dialog = new UnpaidRidesDialog();

        Bundle args = new Bundle();
        // The same key string must be used here and in onCreate.
        args.putString("extra_unpaidrides", new Gson().toJson(rides));
        dialog.setArguments(args);

        return dialog;
    }
}
