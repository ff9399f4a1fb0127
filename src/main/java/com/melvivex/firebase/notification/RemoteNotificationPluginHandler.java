/*
 * Bridges Firebase tokens and remote pushes to Unity through the shared
 * LocalNotificationPluginHandler instance, stamping each with a code: 800 for a token and 802 for
 * a push. Init asks Firebase for the instance ID asynchronously, so the token arrives later in the
 * completion listener, not in the return value.
 */
package com.melvivex.firebase.notification;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.melvivex.localnotification.LocalNotificationPluginHandler;
import com.melvivex.localnotification.ResponseData;
import com.melvivex.unity.UnityInterface;

public class RemoteNotificationPluginHandler
{

    // <editor-fold defaultstate="collapsed" desc="FirebaseSDK Initialize">
    public static String Init()
    {

        // The listener runs once the request completes; on failure it only logs and no token is
        // sent.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
                {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task)
                    {
                        if (!task.isSuccessful())
                        {
                            UnityInterface.Log("Firebase getInstanceId failed : " + task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        SendToken(token);
                    }
                });

        UnityInterface.Log("FirebaseInstanceId : " + FirebaseInstanceId.getInstance().getToken());

        // Always returns an empty string; the token reaches Unity only as the later code 800
        // message.
        return "";
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Receiving Remote Notification">
    static void SendNotificationToUnity(ResponseData responseData)
    {

        // Overwrites whatever code the data carried, so every foreground push reaches Unity as
        // 802.
        responseData.setCode("802");
        LocalNotificationPluginHandler.Instance().SendNotificationToUnity(responseData);
    }

    static void SendToken(String token)
    {
        // Only code and token are set, so the Unity JSON holds just those two keys.
        ResponseData responseData = new ResponseData("800", token);

        LocalNotificationPluginHandler.Instance().SendNotificationToUnity(responseData);
    }
    // </editor-fold>
}
