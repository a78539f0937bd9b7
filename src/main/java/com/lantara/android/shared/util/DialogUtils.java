/*
 * Builds and shows the app's common dialogs: profile and price dialogs as fragments under fixed
 * tags, a progress dialog whose message gets an ellipsis symbol, a one-button alert, and a number
 * picker. The fragment dialogs go through a FragmentManager, so the system restores them after
 * configuration changes, while the alert and the picker are plain dialogs tied to the given
 * context.
 */
package com.lantara.android.shared.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.R;
import com.lantara.android.shared.dialog.NumberPickerDialog;
import com.lantara.android.shared.dialog.PriceDialog;
import com.lantara.android.shared.dialog.ProfileDialog;

public class DialogUtils
{
    public static void ShowProfileDialog(User user, boolean isDriver, FragmentManager fm)
    {
        // The fixed tag lets findFragmentByTag find the dialog; showing it again adds a second
        // fragment under the same tag.
        final String dialogTag = "profileDialog";

        ProfileDialog dialog = ProfileDialog.newInstance(user, isDriver);
        dialog.show(fm, dialogTag);
    }

    public static void ShowPriceDialog(String title, String name, int price, String currencyCode, boolean editableName, String callbackTag, FragmentManager fm)
    {
        final String dialogTag = "priceDialog";

        PriceDialog dialog = PriceDialog.newInstance(title, name, price, currencyCode, editableName, callbackTag);
        dialog.show(fm, dialogTag);
    }

    public static ProgressDialog BuildProgressDialog(Context context)
    {
        // The default message is the loading string, and the overload below appends the ellipsis
        // symbol to it.
        return BuildProgressDialog(context, context.getString(R.string.loading));
    }

    public static ProgressDialog BuildProgressDialog(Context context, String message)
    {
        ProgressDialog progressDialog = new ProgressDialog(context);

        // message must not be null; the ellipsis is appended here, so callers pass their text
        // without one.
        message = message.concat(context.getString(R.string.symbol_ellipse));
        progressDialog.setMessage(message);
        // Indeterminate gives a spinner with no progress value; the dialog is returned unshown,
        // for the caller to show and dismiss.
        progressDialog.setIndeterminate(true);

        return progressDialog;
    }

    public static void ShowSimpleDialog(Context context, String title, String message)
    {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    public static void showNumberPickerDialog(Context context, String title, int min, int max, NumberPickerDialog.Callback callback)
    {
        // newInstance returns an AlertDialog rather than a fragment, so it is shown directly
        // without a FragmentManager.
        AlertDialog numberPickerDialog = NumberPickerDialog.newInstance(context, title, min, max, callback);
        numberPickerDialog.show();
    }
}
