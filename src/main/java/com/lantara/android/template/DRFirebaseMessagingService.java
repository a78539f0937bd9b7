/*
 * Turns Firebase data messages into local broadcasts and, for most modes, system notifications.
 * onMessageReceived parses "lantara_mode" into the notificationId field. broadcastNotification and
 * both PendingIntent builders read that field as the action selector, extra and request code, so
 * it must be set before any of them run. Modes 12–14 are only broadcast. Mode 5 is a chat message:
 * it is suppressed while that ride's chat is open, and otherwise gets a reply action. Every other
 * mode gets the app name as title and opens MainActivity.
 */
package com.lantara.android.template;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.RideUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DRFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * -1 means the message had no mode. This is a field, not a local, because the helper methods
     * read it.
     */
    private int notificationId = -1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Read the data payload.
        Map<String, String> pushData = remoteMessage.getData();
        String messageBody = pushData.get("message");
        // Must come before createMainPendingIntent, which uses this value as its request code.
        notificationId = getNotificationType(pushData);
        String objectId = pushData.get("lantara_objectId");

        // These modes are only broadcast, without a notification.
        if(notificationId == 12
                || notificationId == 13
                || notificationId == 14) {
            // Returning here skips building the notification entirely.
            broadcastNotification(objectId);
            return;
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(messageBody);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(getNotificationIcon())
                .setContentText(messageBody)
                .setColor(ContextCompat.getColor(this, R.color.client_primary))
                .setStyle(bigTextStyle);

        boolean showNotification = true;

        String title = null;
        Uri soundUri = getNotificationSound();
        // This is the default target. Case 5 replaces it with the chat intent.
        PendingIntent pendingIntent = createMainPendingIntent();

        switch (notificationId){
            case 5:
                // Example: if ChatActivity is showing ride "abc" and a mode-5 message carries
                // lantara_objectId "abc", this is false. The title stays null and nothing is
                // posted, but the broadcast below is still sent.
                showNotification = !isChatOpenForRide(objectId);
                if (showNotification) {
                    title = getString(R.string.new_chat_message);
                    // The request code is 5 with FLAG_UPDATE_CURRENT, so each new chat
                    // notification overwrites the ride id in the earlier pending intent.
                    pendingIntent = createChatPendingIntent(objectId);

                    // The typed or spoken reply is delivered to ChatActivity under
                    // EXTRA_VOICE_REPLY.
                    RemoteInput remoteInput = new RemoteInput.Builder(ChatActivity.EXTRA_VOICE_REPLY)
                            .setLabel(getString(R.string.reply))
                            .build();

                    NotificationCompat.Action wearableReplyAction = new NotificationCompat.Action.Builder(R.drawable.ic_reply_24dp,
                            getString(R.string.reply),
                            pendingIntent)
                            .addRemoteInput(remoteInput)
                            .setAllowGeneratedReplies(true).build();
                    builder.addAction(wearableReplyAction);

                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                    builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                }
                break;
            default:
                title = getString(R.string.app_name);

                break;
        }

        builder.setContentTitle(title)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        // The broadcast goes out whether or not a notification is shown.
        broadcastNotification(objectId);

        if (showNotification) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

            // The notification id equals the mode, so a newer message of the same mode replaces
            // the previous notification.
            notificationManager.notify(notificationId, builder.build());
        }
    }

    private int getNotificationIcon() {
        return R.drawable.ic_notification;
    }

    private boolean isChatOpenForRide(String rideId) {
        RiderRide ride = RideUtils.getRide(this);
        // All four checks must pass. The null check on ride comes before getId(), and a null
        // rideId makes equals return false.
        if (ActivityUtils.getOpenActivities() > 0
                && ActivityUtils.isInChat()
                && ride != null
                && ride.getId().equals(rideId)) {
            //Don't notify if the chat is open
            return true;
        }
        return false;
    }

    private void broadcastNotification(String rideId) {
        Intent intent = null;
        // Mode 5 uses the chat action. Every other mode, including 12–14, uses the generic event
        // action.
        if(notificationId == 5) {
            intent = new Intent("com.lantara.android.action.NEWCHAT");
        }
        else {
            intent = new Intent("com.lantara.android.action.EVENT");
        }
        intent.putExtra("com.lantara.android.extra.NOTIFICATION_ID", notificationId);
        intent.putExtra("com.lantara.android.extra.PUSHOBJECT_ID", rideId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private PendingIntent createChatPendingIntent(String rideId){
        Intent intent = new Intent(this, ChatActivity.class);
        // Marks that the activity was launched from the notification rather than from inside the
        // app.
        intent.putExtra("OpenedDirectly", true);
        intent.putExtra(BundleUtils.EXTRA_RIDE_ID, rideId);
        return PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createMainPendingIntent(){
        Intent intent = new Intent(this, MainActivity.class);
        return PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Uri getNotificationSound(){
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Example: mode "5" gives 5, and a missing key gives -1. A non-numeric mode makes
     * Integer.valueOf throw NumberFormatException out of onMessageReceived.
     */
    private int getNotificationType(Map<String, String> pushData) {
        int notificationId = -1;
        String mode = pushData.get("lantara_mode");
        if(mode != null) {
            notificationId = Integer.valueOf(mode);
        }
        return notificationId;
    }
}
