/*
 * Sends a refreshed Firebase instance ID token to the server. onTokenRefresh reads the new token,
 * logs it and passes it to sendTokenToServer. sendTokenToServer waits for
 * SessionUtils.validateSession to report a valid session, then queues an update-session request on
 * the shared Volley queue. The Session in a successful response is written back through
 * SessionUtils.setAuthData, and an error response is only logged.
 */
package com.lantara.android.template;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DRFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Tag for every log line written by this service and its anonymous listeners.
     */
    private final String logTag = DRFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(logTag, "Refreshed token: " + refreshedToken);

        // Send the Instance ID token to the server with the current session.
        sendTokenToServer(refreshedToken);
    }

    /**
     * The token is final because the nested anonymous callbacks capture it.
     */
    private void sendTokenToServer(final String token) {
        // The request is built only inside onSessionValid, so no token is sent unless the session
        // check reports a valid session.
        SessionUtils.validateSession(this, new SessionUtils.Callback(){
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(DRFirebaseInstanceIDService.this).addToRequestQueue(
                        RequestHelper.getInstance(DRFirebaseInstanceIDService.this).BuildUpdateSessionRequest(token,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        // The listener is raw, so the response arrives as Object
                                        // and is cast, on the assumption that the update-session
                                        // request yields a Session.
                                        saveSession((Session) response);
                                    }

                                    public void saveSession(Session session) {
                                        // Stores the session the server returned, so the locally
                                        // kept auth data matches what the server now holds for
                                        // this token.
                                        SessionUtils.setAuthData(DRFirebaseInstanceIDService.this, session);

                                        Log.d(logTag, "Refreshed token sent to server successfully");
                                    }

                                },
                                new Response.ErrorListener(){
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // The VolleyError is dropped, and nothing here records or
                                        // resends the token after a failure.
                                        Log.d(logTag, "Error sending refreshed token to server");
                                    }
                                }
                        )
                );
            }
        });
    }
}
