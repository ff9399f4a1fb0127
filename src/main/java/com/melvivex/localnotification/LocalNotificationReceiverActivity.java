/*
 * Opened when the user taps a notification built by LocalNotification. It rebuilds the
 * ResponseData from the intent's JSON extra, marks it with code 801, sends it to Unity, then
 * starts the Unity main activity and finishes itself.
 */
package com.melvivex.localnotification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvivex.unity.UnityInterface;

public class LocalNotificationReceiverActivity extends Activity
{
    private String TAG = "[LocalNotificationReceiverActivity] : ";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        UnityInterface.Log(TAG + " called");

        Intent intent = getIntent();

        String strResponseData = intent.getStringExtra("ResponseData");

        ResponseData responseData = null;

        if (strResponseData != null && strResponseData.length() > 0)
        {
            // Malformed JSON is logged by the constructor and leaves an object with all fields
            // null, which is still marked and sent.
            responseData = new ResponseData(strResponseData);
        }

        if (responseData != null)
        {
            responseData.setCode("801");
            LocalNotificationPluginHandler.Instance().SendNotificationToUnity(responseData);
        }
        else{
            UnityInterface.Log("ResponseData is empty.");
        }

        // Brings the Unity activity forward whether or not a payload was found.
        startActivity(new Intent(this, UnityInterface.GetMainActivityClass(this)));
        finish();
    }
}
