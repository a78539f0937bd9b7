/*
 * Builds an AlertDialog listing each whole number from start to end inclusive as a tappable item,
 * and reports the tapped number through Callback. The labels are built once and shared with the
 * click listener, which parses the tapped label back into an int.
 */
package com.lantara.android.shared.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class NumberPickerDialog {

    public static AlertDialog newInstance(Context context, String title, int start, int end, final Callback callback) {

        final String[] items = buildNumberLabels(start, end);

        // create the dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped index into items; e.g. start 5, end 8 gives labels 5 to 8,
                // and tapping index 2 yields 7.
                int value = Integer.parseInt(items[which]);

                // callback
                callback.onSubmit(value);
            }
        });

        return builder.create();
    }

    private static String[]  buildNumberLabels(int start, int end) {

        // end - start + 1 slots cover both ends, e.g. 1 to 3 gives three labels.
        String[] numbers = new String[(end - start) + 1];

        int index = 0;
        for (int i = start; i <= end; i++) {
            numbers[index++] = String.valueOf(i);
        }

        return numbers;
    }

    public interface Callback {

        void onSubmit(int value);
    }
}
