/*
 * Receives Firebase Cloud Messaging pushes and new tokens and routes them into the app's
 * notification flow. onMessageReceived turns a data payload into a ResponseData through
 * ParseRemoteNotification and lets a notification payload supply its message. It then hands the
 * result to Unity when the app is in the foreground, or builds a system notification on a worker
 * thread when it is not. Either way it reports a "Received" tracking event with the current time
 * in seconds and the notification id. onNewToken passes each refreshed token to
 * RemoteNotificationPluginHandler, which delivers it to Unity with code 800.
 */
package com.melvivex.firebase.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvivex.eventtracker.EventTrackerHandler;
import com.melvivex.localnotification.LocalNotification;
import com.melvivex.localnotification.LocalNotificationConstants;
import com.melvivex.localnotification.LocalNotificationIterms;
import com.melvivex.localnotification.LocalNotificationTracker;
import com.melvivex.localnotification.ResponseData;
import com.melvivex.unity.UnityInterface;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class IProFirebaseMessagingService extends FirebaseMessagingService
{

    private static final String TAG = "FirebaseMsgService";

    // <editor-fold defaultstate="collapsed" desc="Parsing Remote Message">
    private ResponseData ParseRemoteNotification(Map<String, String> data)
    {
        // A null map yields null rather than an empty ResponseData.
        if (data == null) return null;

        JSONObject jsonExtra = new JSONObject();
        ResponseData responseData;


        String id = "";
        // Pushes start with code 802; the foreground path sets 802 again before sending, and a tap
        // on the system notification replaces it with 801.
        String code = "802";
        String title = "";
        String basePath = "";
        // Image keys missing from the payload stay null, so LocalNotification fetches no image
        // for them.
        String iconUrl = null;
        String largeImgUrl = null;
        String shortUrl = "";
        String bgImgUrl = null;
        String msg = "";
        // Known keys fill their own fields and any other key goes into jsonExtra, so for example
        // {id: "7", tl: "Hi", level: "3"} gives id 7, title Hi and content {"level":"3"}.
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            System.out.println(entry.getKey() + "/" + entry.getValue());
            if (entry.getKey().equals(LocalNotificationConstants.ID))
                id = entry.getValue();
            else if (entry.getKey().equals(LocalNotificationConstants.BASE_PATH))
                basePath = entry.getValue();
            else if (entry.getKey().equals(LocalNotificationConstants.TITLE))
                title = entry.getValue();
            else if (entry.getKey().equals(LocalNotificationConstants.NOTIFICATION_IMAGE_ICON))
                iconUrl = entry.getValue();
            else if (entry.getKey().equals(LocalNotificationConstants.NOTIFICATION_LARGE_IMAGE))
                largeImgUrl = entry.getValue();
            else if (entry.getKey().equals(LocalNotificationConstants.SHORTEN_URL))
                shortUrl = entry.getValue();
            else if (entry.getKey().equals(LocalNotificationConstants.NOTIFICATION_BACKGROUND_IMAGE))
            {
                bgImgUrl = entry.getValue();
            }
            else if (entry.getKey().equals(LocalNotificationConstants.MSG))
                msg = entry.getValue();
            else
            {
                try
                {
                    // putOpt skips a null value, so a key mapped to null is left out of the
                    // extras.
                    jsonExtra.putOpt(entry.getKey(), entry.getValue());
                } catch (JSONException exception)
                {
                    UnityInterface.Log(exception.getMessage());
                }
            }

        }

        // jsonExtra is passed even when empty; ResponseData.ToJson leaves out content that has no
        // keys.
        responseData = new ResponseData(id, basePath, title, iconUrl, largeImgUrl, shortUrl, bgImgUrl, msg, code, jsonExtra);
        return responseData;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Firebase Overrides">
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {

        UnityInterface.Log("From: " + remoteMessage.getFrom());

        // When a push has both a data and a notification payload, the parsed data keeps its id,
        // images and extras, and the notification's body becomes its message.
        ResponseData response = null;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            UnityInterface.Log("Message data payload: " + remoteMessage.getData());

            response = ParseRemoteNotification(remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
        {
            UnityInterface.Log("Message Notification Body: " +
                    remoteMessage.getNotification().getBody());

            // Without a data payload the object has only a message, so its id stays null and the
            // tracker below omits "nid".
            if (response == null)
                response = new ResponseData();
            response.setMessage(remoteMessage.getNotification().getBody());
        }


        // A message with neither payload produces no UI and no tracking event.
        if (response != null)
        {
            boolean isAppRunning = UnityInterface.IsRunningInForeground(this);
            if (isAppRunning)
            {
                RemoteNotificationPluginHandler.SendNotificationToUnity(response);
                // Sent to Unity.
            }
            else
            {
                // Show a system notification instead.
                LocalNotification notification = new LocalNotification();
                // createNotifAsyc does the image downloads on a new thread, so this callback
                // returns without waiting on the network.
                notification.createNotifAsyc(this, response);
            }

            // Fractions of a second are dropped, for example 5999 ms becomes 5 s.
            long timeStampInSeconds  = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            LocalNotificationIterms localNotificationIterms = new LocalNotificationIterms();
            localNotificationIterms.TimeStamp = String.valueOf(timeStampInSeconds);
            // A data payload without the id key leaves id as the empty string, which ToJSON also
            // leaves out of nid.
            localNotificationIterms.NotificationID = response.getId();
            localNotificationIterms.Status = "Received";

            // Each tracker here holds a single item, so the JSON sent has one entry in its notif
            // array.
            LocalNotificationTracker logEventsObj = new LocalNotificationTracker();
            logEventsObj.notifItemList.add(localNotificationIterms);
            // ToJSON returns null if serialization fails, and that null is what gets passed on.
            EventTrackerHandler.RequestNotificationTracker(logEventsObj.ToJSON());
        }
    }

    @Override
    public void onNewToken(String token)
    {
        UnityInterface.Log("New Firebase token: " + token);
        Log.i(TAG, token);

        // Forward the token to Unity.
        RemoteNotificationPluginHandler.SendToken(token);

    }
    // </editor-fold>
}
