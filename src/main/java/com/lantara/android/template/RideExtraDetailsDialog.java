/*
 * Shows a dialog where the rider edits extra details of a pending ride: driver instructions, a
 * promo code and, when opened in round-trip mode, a return date and time. The ride arrives as JSON
 * in the fragment arguments, is decoded in onCreate and fills the views in onCreateView. Turning
 * the round-trip switch on opens a date picker and then a time picker, which write into
 * returnCalendar. The save menu item copies the fields back onto the ride, passes it to the
 * hosting activity's Callback and closes the dialog.
 */
package com.lantara.android.template;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.DateTimeUtils;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

public class RideExtraDetailsDialog extends DialogFragment {

	/**
	 * Argument key for the flag that shows or hides the round-trip section.
	 */
	private static final String ROUND_TRIP = "roundTrip";

	private Callback callback;
	private TempRide tempRide;
	private LinearLayout roundTripLayout;
	private TextView returnDateView;
	private Switch roundTripSwitch;
	private EditText driverInstructionsInput;
	private EditText promoCodeInput;
	private boolean roundTrip;

	/**
	 * Holds the chosen return date and time; it starts at the moment onCreate runs until a ride's
	 * return time or a picker overwrites it.
	 */
	private Calendar returnCalendar;

	/**
	 * The ride is passed as a Gson string, so the dialog edits a decoded copy, and the caller sees
	 * the changes only through the Callback.
	 */
	public static RideExtraDetailsDialog newInstance(TempRide ride, boolean roundTrip) {
		RideExtraDetailsDialog instance = new RideExtraDetailsDialog();
		Bundle args = new Bundle();
		Gson gson = new Gson();
		String json = gson.toJson(ride);
		args.putString(BundleUtils.EXTRA_RIDE, json);
		args.putBoolean(ROUND_TRIP, roundTrip);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement Callback, or attaching fails with the rethrown
			// exception naming it.
			callback = (Callback) context;
		} catch (ClassCastException e){
			throw new ClassCastException(context.toString() + " must implement Callbacks");
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		returnCalendar = Calendar.getInstance();

		Bundle args = getArguments();
		if (args != null) {
			String json = args.getString(BundleUtils.EXTRA_RIDE, null);
			if (json != null) {
				Gson gson = new Gson();
				tempRide = gson.fromJson(json, TempRide.class);
			}

			// When there are no arguments, tempRide stays null and roundTrip stays false.
			roundTrip = args.getBoolean(ROUND_TRIP, false);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_ride_extra_details, container, false);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.tb_lantara);
		toolbar.setTitle(getString(R.string.extra_details_caps));
		Drawable closeIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(), R.drawable.ic_close_24dp));
		DrawableCompat.setTint(closeIcon, ContextCompat.getColor(getActivity(), android.R.color.white));
		toolbar.setNavigationIcon(closeIcon);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		toolbar.inflateMenu(R.menu.ride_extra_details);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = false;

				int id = item.getItemId();
				// Only the save item is handled, and only it triggers saveDetails; other items
				// return false.
				if (id == R.id.ride_extra_details_menuitem_save) {
					saveDetails();
					handled = true;
				}

				return handled;
			}
		});

		roundTripLayout = (LinearLayout) view.findViewById(R.id.ride_extra_details_linearlayout_roundtrip);
		if (roundTrip) {
			roundTripLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDatePicker();
				}
			});
			// The layout's enabled state also records whether a return date has been picked; the
			// date picker's cancel listener reads it to decide whether to turn the switch back
			// off.
			roundTripLayout.setEnabled(false);
			returnDateView = (TextView) view.findViewById(R.id.ride_extra_details_textview_returndate);

			roundTripSwitch = (Switch) view.findViewById(R.id.ride_extra_details_switch_roundtrip);
			// An existing return time fills the calendar and turns the switch on before the
			// listener below is registered, so this prefill does not open the date picker.
			if (tempRide.getReturnTime() != null) {
				returnCalendar.setTime(tempRide.getReturnTime());
				roundTripSwitch.setChecked(true);
				setReturnDateEnabled(true);
				updateReturnDateText();
			}

			// Switching on starts the date, then time, pick; switching off only hides the date,
			// and returnCalendar keeps its value until the next pick.
			roundTripSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					if (isChecked) {
						showDatePicker();
					} else {
						setReturnDateEnabled(false);
					}
				}
			});
		} else {
			roundTripLayout.setVisibility(View.GONE);
		}

		driverInstructionsInput = (EditText) view.findViewById(R.id.ride_extra_details_edittext_driverinstructions);
		driverInstructionsInput.setText(tempRide.getCustomerNotes());
		promoCodeInput = (EditText) view.findViewById(R.id.ride_extra_details_edittext_promocode);
		promoCodeInput.setText(tempRide.getCouponCode());

		return view;
	}

	/**
	 * Without a callback nothing is saved and the dialog stays open.
	 */
	private void saveDetails() {
		if (callback != null) {
			String instructions = driverInstructionsInput.getText().toString();
			String promoCode = promoCodeInput.getText().toString();

			// Empty fields are stored as null, so clearing the promo code removes it from the ride
			// rather than storing "".
			tempRide.setCustomerNotes(TextUtils.isEmpty(instructions) ? null : instructions);
			tempRide.setCouponCode(TextUtils.isEmpty(promoCode) ? null: promoCode);
			// The return time is kept only in round-trip mode with the switch on; the &&
			// short-circuits, so roundTripSwitch, which is only found in round-trip mode, is never
			// read otherwise.
			tempRide.setReturnTime(roundTrip && roundTripSwitch.isChecked() ? returnCalendar.getTime() : null);

			callback.onRideExtraDetailsSaved(tempRide);

			dismiss();
		}
	}

	private void showDatePicker() {
		// Pickers open only while the dialog is attached and resumed; otherwise the call does
		// nothing.
		if (getActivity() != null && isResumed()) {
			// The picker always opens at today's date, not at a return date already chosen.
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, int year, int month, int day) {
					onDatePicked(year, month, day);
				}
			};

			DatePickerDialog datePicker = new DatePickerDialog(getActivity(), listener, year, month, day);
			datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only a first pick turns round trip off; backing out of editing a set return
					// date keeps it.
					if (!roundTripLayout.isEnabled()) {
						roundTripSwitch.setChecked(false);
					}
				}
			});
			datePicker.show();
		}
	}

	/**
	 * Sets only the date fields, so the hour and minute already in returnCalendar stay until a
	 * time is picked. The return date is enabled and shown before the time picker opens, so
	 * cancelling the time picker keeps the new date with the old time.
	 */
	private void onDatePicked(int year, int month, int day) {
		returnCalendar.set(Calendar.YEAR, year);
		returnCalendar.set(Calendar.MONTH, month);
		returnCalendar.set(Calendar.DAY_OF_MONTH, day);

		setReturnDateEnabled(true);

		updateReturnDateText();

		if (getActivity() != null && isResumed()) {
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
					onTimePicked(hourOfDay, minute);
				}
			};

			TimePickerDialog timePicker = new TimePickerDialog(getActivity(), listener, hour, minute, DateFormat.is24HourFormat(getActivity()));
			timePicker.show();
		}
	}

	/**
	 * Enabling shows the return-date text and marks a date as picked; disabling hides it.
	 */
	private void setReturnDateEnabled(boolean enabled) {
		roundTripLayout.setEnabled(enabled);
		returnDateView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows date and time side by side, each formatted by DateTimeUtils.
	 */
	private void updateReturnDateText() {
		if (getActivity() != null) {
			String dateText = DateTimeUtils.formatDate(getActivity(), returnCalendar.getTime());
			String timeText = DateTimeUtils.formatTime(getActivity(), returnCalendar.getTime());
			returnDateView.setText(String.format("%s %s", dateText, timeText));
		}
	}

	/**
	 * Only hour and minute change; the date set in onDatePicked stays.
	 */
	private void onTimePicked(int hour, int minute) {
		returnCalendar.set(Calendar.HOUR_OF_DAY, hour);
		returnCalendar.set(Calendar.MINUTE, minute);

		updateReturnDateText();
	}

	/**
	 * Implemented by the hosting activity to receive the edited ride when the rider saves.
	 */
	public interface Callback {
		void onRideExtraDetailsSaved(TempRide ride);
	}

}
