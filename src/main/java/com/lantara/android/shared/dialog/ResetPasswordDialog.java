/*
 * Asks for an email address, prefilled from its argument, and passes the entered address to the
 * host activity's Callback when OK is pressed. newInstance stores the email in the arguments.
 * onCreateDialog reads it and builds the AlertDialog, and onActivityCreated then asks for the
 * keyboard once the dialog exists.
 */
package com.lantara.android.shared.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.lantara.android.shared.R;

public class ResetPasswordDialog extends DialogFragment {

    private EditText emailField;

    private Callback callback;

    /**
     * Holds the argument value first, then the field's text once OK is pressed.
     */
    private String email;

    public interface Callback {

        void onResetPassword(String email);
    }

    public static ResetPasswordDialog newInstance(String email) {
        ResetPasswordDialog dialog = new ResetPasswordDialog();
        Bundle args = new Bundle();
        args.putString("extra_email", email);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement Callback; otherwise attaching fails with a
            // ClassCastException carrying a clearer message.
            callback = (Callback) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set after the dialog exists so the keyboard appears with it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_reset_password, null);

        email = getArguments().getString("extra_email");

        // get fields
        emailField = (EditText)view.findViewById(R.id.et_reset_email_value);

        // The email argument must be non-null since length() is called on it; append leaves the
        // cursor after the prefilled text.
        if(email.length()>0) {
            emailField.append(email);
        }

        emailField.requestFocus();

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_password)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The field is read at click time, so edits made in the dialog are what
                        // gets reported; AlertDialog closes itself after either button.
                        email = emailField.getText().toString();

                        callback.onResetPassword(email);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(view)
                .create();



        return dialog;
    }

}
