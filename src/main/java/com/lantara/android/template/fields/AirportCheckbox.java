/*
 * Builds a form field where a switch reveals airline and flight-number inputs; while it is on, the
 * field needs an airline picked from the dropdown and a non-empty flight number. Airlines come
 * from a preferences cache valid for three days. If that cache is missing or stale, a network
 * request starts the first time the switch turns on, and the fetched list is written back to the
 * cache. selectedAirlineCode is set only by choosing a dropdown row and is cleared by any later
 * edit of the airline text or by switching off. buildView must run before the other methods
 * because it assigns the context and every view.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Airline;
import com.lantara.android.sdk.model.InputField;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AirportCheckbox extends BaseField implements IField {

    private TextInputLayout airlineLayout;
    private AutoCompleteTextView airlineInput;
    private TextInputLayout flightNumberLayout;
    private TextInputEditText flightNumberInput;
    private Switch enabledSwitch;
    private LinearLayout valuesContainer;

    private Context context;

    /**
     * Null means no usable list yet; the switch listener then starts a fetch instead of building
     * the dropdown.
     */
    private List<Airline> airlines;
    private ArrayAdapter airlineAdapter;

    /**
     * IATA code of the chosen dropdown row, or null. This, not the visible text, is what
     * getAirlineValue returns.
     */
    private String selectedAirlineCode;


    public AirportCheckbox(InputField inputField) {
        super(inputField);
    }

    @Override
    public View buildView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.template_airportcheckboxfield, null, false);
        // loadCachedAirlines reads the context field, so the field is assigned before this call.
        airlines = loadCachedAirlines();
        airlineLayout = view.findViewById(R.id.airportcheckboxfield_til_airline_label);
        airlineInput = view.findViewById(R.id.et_airportcheckboxfield_airline_value);
        airlineInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem indexes the adapter's currently filtered list, so the position refers to
                // the visible match.
                Airline selectedAirline = (Airline) airlineAdapter.getItem(position);
                // This setText fires afterTextChanged, which nulls selectedAirlineCode, so the
                // code must be assigned after it, as on the next line.
                airlineInput.setText(String.format("%s: %s", selectedAirline.getIata(), selectedAirline.getName()));
                selectedAirlineCode = selectedAirline.getIata();
            }
        });
        airlineInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, typed or programmatic, drops the selection, so the user has to pick
                // from the dropdown again.
                airlineLayout.setError(null);
                selectedAirlineCode = null;
            }
        });
        flightNumberLayout = view.findViewById(R.id.airportcheckboxfield_til_flightnumber_label);
        flightNumberInput = view.findViewById(R.id.airportcheckboxfield_tiet_flightnumber_value);
        flightNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                flightNumberLayout.setError(null);
            }
        });
        enabledSwitch = view.findViewById(R.id.cb_airportcheckboxfield_value);
        valuesContainer = view.findViewById(R.id.ll_airportcheckboxfield_values_container);
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A cached or already fetched list is reused; otherwise the dropdown is filled
                    // when the request answers.
                    if (airlines == null)
                        fetchAirlines();
                    else
                        showAirlineAdapter(airlines);
                    valuesContainer.setVisibility(View.VISIBLE);
                    airlineInput.requestFocus();
                } else {
                    // Switching off drops the airline selection but leaves the flight number text
                    // in place.
                    selectedAirlineCode = null;
                    valuesContainer.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }

    private List<Airline> loadCachedAirlines() {
        List<Airline> airlines = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing timestamp defaults to 0, so the age is huge and the cache counts as expired.
        // Stored 2 days ago, the age is 172,800,000 ms, which is at most 259,200,000, so the cache
        // is valid.
        final long airlinesTimestamp = prefs.getLong("airlines_timestamp", 0);
        final boolean isCacheValid = (System.currentTimeMillis() - airlinesTimestamp) <= TimeUnit.DAYS.toMillis(3);
        if (isCacheValid) {
            // If the timestamp is fresh but the JSON is missing, Gson returns null for a null
            // string, and a fetch follows.
            String airlinesJson = prefs.getString("mAirlines", null);
            Gson gson = new Gson();
            Type type = new TypeToken<Collection<Airline>>() {
            }.getType();
            airlines = gson.fromJson(airlinesJson, type);
        }
        return airlines;
    }

    private void fetchAirlines() {
        // The input shows a loading text and is disabled while waiting; both callbacks re-enable
        // it and clear the text.
        airlineInput.setText(context.getString(R.string.loading));
        airlineInput.setEnabled(false);
        // The request carries the session access token and goes onto the shared Volley queue.
        VolleyHelper.getInstance(context).addToRequestQueue(RequestHelper.getInstance(context).BuildGetAirlinesRequest(SessionUtils.getAccessToken(context), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleAirlines((List<Airline>) response);
            }

            public void handleAirlines(List<Airline> airlines) {
                AirportCheckbox.this.airlines = airlines;
                // Clearing the text fires the airline watcher, which also resets the selection.
                airlineInput.setText(null);
                airlineInput.setEnabled(true);
                cacheAirlines(airlines);
                showAirlineAdapter(airlines);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the airlines field stays null, so the next time the switch turns on
                // the fetch is retried.
                airlineInput.setText(null);
                airlineInput.setEnabled(true);
            }
        }));
    }

    private void showAirlineAdapter(List<Airline> airlines) {
        // A new adapter is built each time, so filtering starts from the full list.
        airlineAdapter = new AirlinesAdapter(context, android.R.layout.simple_list_item_1, airlines);
        airlineInput.setAdapter(airlineAdapter);
    }

    private void cacheAirlines(List<Airline> airlines) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Gson gson = new Gson();
        prefs.putString("mAirlines", gson.toJson(airlines));
        // The timestamp is saved with the list so the cache age counts from this fetch; apply
        // writes asynchronously.
        prefs.putLong("airlines_timestamp", System.currentTimeMillis());
        prefs.apply();
    }

    /**
     * Returns null when validation fails; otherwise returns the airline code and the flight
     * number, in that order.
     */
    public String[] getStringsForField() {
        if (isValid()) {
            return getValue();
        } else {
            return null;
        }
    }

    protected String[] getValue() {
        // With the switch off, the airline slot is null and the flight number may still hold
        // earlier text.
        return new String[]{getAirlineValue(), getFlightNumberValue()};
    }

    protected String getAirlineValue() {
        return selectedAirlineCode;
    }

    protected String getFlightNumberValue() {
        return flightNumberInput.getText().toString();
    }

    public boolean isValid() {
        // isCompleted returns true whenever the switch is off, so a required field with the switch
        // off still passes.
        if (inputField.isRequired() || enabledSwitch.isChecked()) {
            return isCompleted(true);
        } else {
            return true;
        }
    }

    public boolean isCompleted(boolean showError) {
        // Both checks run before returning, so with showError both missing inputs are marked at
        // once.
        if (enabledSwitch.isChecked()) {
            boolean isValid = true;
            if (selectedAirlineCode == null) {
                if (showError)
                    airlineLayout.setError(context.getString(R.string.error_field_required));
                isValid = false;
            }
            if (TextUtils.isEmpty(flightNumberInput.getText().toString())) {
                if (showError)
                    flightNumberLayout.setError(context.getString(R.string.error_field_required));
                isValid = false;
            }
            return isValid;
        } else {
            return true;
        }
    }

    /**
     * Changing the checked state runs the switch listener, so turning it on here may start the
     * airline fetch.
     */
    public void setChecked(boolean checked) {
        this.enabledSwitch.setChecked(checked);
    }
}
