/*
 * Shared gateway for delivering ResponseData to a Unity object. Unity calls Init with the
 * receiving object and method names; until then SendNotificationToUnity keeps the latest payload
 * in mResponseData, and Init flushes it once both names are set. Init also registers the
 * notification channel that LocalNotification posts to on Android 8 and later.
 */
package com.melvivex.localnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.melvivex.unity.UnityInterface;

public class LocalNotificationPluginHandler
{
    // <editor-fold defaultstate="collapsed" desc="Static Members">
    public static final String NOTIFICATION_CHANNEL_ID = "10001" ;
    /**
     * Synchronized, so the service, a worker thread and Unity all share one instance.
     */
    public static synchronized LocalNotificationPluginHandler Instance()
    {
        if (mInstance == null)
        {
            mInstance = new LocalNotificationPluginHandler();
        }
        return mInstance;
    }
    private static LocalNotificationPluginHandler mInstance;
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Private Members">
    private String TAG = "[LocalNotificationPluginHandler] : ";
    private String mGameObjectName = null;
    private String mCallBackMethod = null;
    /**
     * Holds one pending payload; a second send before Init replaces the first.
     */
    private ResponseData mResponseData = null;
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Callback Handler">
    public void Init(String aGameObjectName, String aCallBackMethod)
    {

        // If either name is null, nothing is stored, any pending payload stays buffered and no
        // channel is created.
        if (aGameObjectName != null && aCallBackMethod != null)
        {
            mGameObjectName = aGameObjectName;
            mCallBackMethod = aCallBackMethod;

            UnityInterface.Log(TAG + "Configured Successfully : || mGameObjectName " + mGameObjectName +
                    " ||mCallBackMethod : " + mCallBackMethod);

            if (mResponseData != null)
            {
                // Cleared before the send so that a later Init call does not deliver the same
                // payload again.
                ResponseData res = mResponseData;
                mResponseData = null;
                SendNotificationToUnity(res);
            }

            // Repeated Init calls create the channel again with the same ID, which Android treats
            // as an update of the existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel.
                CharSequence name = "Notifications";
                String description = "Notifications";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                mChannel.setDescription(description);
                // Register the channel with the system.
                NotificationManager notificationManager = UnityInterface.GetApplicationContext().getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(mChannel);
            }

            return;
        }

        UnityInterface.Log(TAG + "Configuration Failed. aGameObjectName=" + aGameObjectName +
                " || aCallBackMethod=" + aCallBackMethod);
    }
    public void SendNotificationToUnity(ResponseData pResponseData)
    {
        UnityInterface.Log("[SendNotificationToUnity()] : ResponseData = " + pResponseData.ToJsonUnity());
        if (Instance().getmGameObjectName() != null && Instance().getmCallBackMethod() != null && pResponseData != null)
        {
            // Unity receives the Unity-form JSON, where the title key is TITLE_UNITY and the short
            // URL key is SHORTEN_URL_UNITY.
            UnityInterface.SendMessage(Instance().getmGameObjectName(), Instance().getmCallBackMethod(), pResponseData.ToJsonUnity());
        }
        else
        {
            UnityInterface.Log(TAG + "Waiting for Initialization");
            mResponseData = pResponseData;
        }
    }
    // </editor-fold>

    public String getmCallBackMethod()
    {
        return mCallBackMethod;
    }

    public String getmGameObjectName()
    {
        return mGameObjectName;
    }
}
