/*
 * Turns a Volley request error into one user-facing reaction. handleError reads the server error
 * body, lets the caller's Callback claim a fixed set of card and other status codes, and shows an
 * update prompt for code 9001. After that, an auth failure resets the session, a timeout or lost
 * connection without a server body shows a toast, and everything else shows an error dialog with
 * the server's message or a generic one. The shorter overloads pass a null callback and method.
 */
package com.lantara.android.shared.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.android.shared.R;

public class ErrorHelper
{
    public static void handleError(Context context, VolleyError error)
    {
        handleError(context, error, null);
    }

    public static void handleError(Context context, VolleyError error, Callback callback)
    {
        handleError(context, error, callback, null);
    }

    /**
     * method is only forwarded to the callback, so the callback can tell which call failed.
     */
    public static void handleError(Context context, VolleyError error, Callback callback, String method)
    {
        // Retrieve details from error object
        LantaraError lantaraError = ErrorUtils.getLantaraError(error);

        // Check status code for error specifics
        String errorMessage = null;

        if (lantaraError != null)
        {
            // For the listed codes the callback goes first: if it returns true the error is
            // handled and nothing else happens, otherwise handling continues below with the server
            // message.
            switch (lantaraError.getStatus())
            {
                case CardUtils.CODE_CARD_FAILED:
                case CardUtils.CODE_OUTSTANDING_BALANCE:
                case CardUtils.CODE_CREATE_CHARGE_FAILED:
                case CardUtils.CODE_NO_CARD:
                case CardUtils.CODE_CARD_EXPIRED:
                case 2116:
                case 4001:
                case 4002:
                case 4003:
                case 4007:
                    if (callback != null &&
                            callback.onAppSpecificError(context, method, lantaraError))
                    {
                        return;
                    }
                    break;

                // Code 9001 always shows the outdated-version dialog and stops, even when a
                // callback is given.
                case 9001:
                    showVersionOutdatedDialog(context);
                    return;

                default:
                    break;
            }

            // The server message is kept for the dialog, but the auth and network checks below can
            // still end handling first.
            errorMessage = lantaraError.getError();
        }

        // An auth failure resets the auth data unless the server reported the wrong-API-key code,
        // so an AuthFailureError with status 2005 falls through to the error dialog.
        if (error instanceof AuthFailureError &&
                (lantaraError == null || lantaraError.getStatus() != CardUtils.CODE_APIKEYWRONG))
        {
            SessionUtils.invalidateAuthDataAndRefresh(context);
            return;
        }
        else if ((error instanceof TimeoutError || error instanceof NoConnectionError) && lantaraError == null)
        {
            // Timeouts and lost connections get a toast only when there is no server error body;
            // with one, they go on to the dialog.
            int errorMessageId = R.string.no_network_connection;
            if (error instanceof TimeoutError)
            {
                errorMessageId = R.string.error_timeout_message;
            }

            // Show a toast for timeouts and missing connections
            Toast.makeText(context, errorMessageId, Toast.LENGTH_LONG).show();
            return;
        }

        // Otherwise, show a dialog box
        if (android.text.TextUtils.isEmpty(errorMessage))
        {
            // A missing or empty server message falls back to generic text with the app name
            // filled in.
            errorMessage = context.getString(R.string.handle_error_text, context.getString(R.string.app_name));
        }

        // context must be able to host a dialog window, such as a running Activity.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.error))
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static void showVersionOutdatedDialog(final Context context)
    {
        new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.version_outdated))
            .setMessage(context.getString(R.string.version_outdated_text, context.getString(R.string.app_name)))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // The market URI is tried first; if no app handles it, the
                        // ActivityNotFoundException branch opens the web store URL built from the
                        // same package name.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.url_market, context.getPackageName()))));
                    }
                    catch (ActivityNotFoundException exception)
                    {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.url_play_store, context.getPackageName()))));
                    }
                }
            })
            .show();
    }

    /**
     * Returning true from onAppSpecificError claims the error and stops all further handling, and
     * false lets handleError go on to its default reaction.
     */
    public interface Callback
    {
        boolean onAppSpecificError(Context context, String method, LantaraError error);
    }
}
