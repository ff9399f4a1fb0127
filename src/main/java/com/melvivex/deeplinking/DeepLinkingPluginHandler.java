/*
 * Holds the Unity callback target for deep links in a lazily created singleton and forwards each
 * link to it as JSON. DeepLinkReceiverActivity calls SendToApp, which wraps the url and passes it
 * on. If Unity has not yet called InitService, the message is kept in mResponseData and delivered
 * when it does. When InitService finds nothing pending, it launches DeepLinkReceiverActivity
 * instead, so the launch intent gets checked.
 */
package com.melvivex.deeplinking;

import android.content.Intent;

import com.melvivex.unity.UnityInterface;

import org.json.JSONException;
import org.json.JSONObject;

	public class DeepLinkingPluginHandler
	{
		private static DeepLinkingPluginHandler mInstance = null;
		/**
		 * synchronized so that concurrent first calls create only one instance.
		 */
		public static synchronized DeepLinkingPluginHandler Instance()
		{
			if(mInstance == null)
			{
				mInstance = new DeepLinkingPluginHandler();
			}
			return mInstance;
		}
		
			private String TAG = "[DeepLinkingPluginHandler] : ";
		private String mGameObjectName = null;
		private String mCallBackMethod = null;
			private String mResponseData = null;
			
			public String getmCallBackMethod() 
			{
				return mCallBackMethod;
			}
	
			public String getmGameObjectName() 
			{
				return mGameObjectName;
			}	


		public void DeInitService()
		{
			//reset the callback target and the singleton, called from unity
			mGameObjectName = null;
			mCallBackMethod = null;
			// Dropping the instance means the next Instance call starts fresh, losing any pending
			// mResponseData.
			mInstance = null;

            UnityInterface.Log(TAG + "**** DeInitService called");
		}

		public void InitService(String gameObject, String methodName)
		{
            // Null or empty names return without changing the target or launching anything.
            if(gameObject == null || gameObject.length() <= 0 ||
                   methodName == null || methodName.length() <= 0)
            {
                return;
            }
            
            mGameObjectName = gameObject;
            mCallBackMethod = methodName;

            UnityInterface.Log(TAG + " DeepLink Configured Successfully : || mGameObjectName " + mGameObjectName + " ||mCallBackMethod : " + mCallBackMethod);

			if(mResponseData != null)
			{
				// The buffer is cleared before sending, so the pending message is delivered once.
				String tmp = mResponseData;
				mResponseData = null;
				SendDeepLinkingDataToUnity(tmp);
			}
			else
			{				
				//needs to invoke receiver explicity, called from unity
                UnityInterface.Log(TAG + "calling for first time");
                Intent intent = new Intent(UnityInterface.GetCurrentActivity(), DeepLinkReceiverActivity.class);
                UnityInterface.GetCurrentActivity().startActivity(intent);
			}
		}

			public void SendDeepLinkingDataToUnity(String url)
			{
			if (getmGameObjectName() != null && getmCallBackMethod() != null && url != null)
			{   
				UnityInterface.SendMessage(mGameObjectName, mCallBackMethod, url);
			}
			else
			{
				UnityInterface.Log(TAG + "Waiting for Initialization");
				// Only one message is kept: a second link arriving before initialization replaces
				// the first.
				mResponseData = url;
			}
			}

			//called from DeepLinkReceiverActivity
		public void SendToApp(String url)
		{
			if(url != null && url.length() > 0)
			{
				try 
				{
					JSONObject response = new JSONObject();
					
					JSONObject content = new JSONObject();
					content.put("url", url);
					
					response.put("content", content);
					response.put("status_code", 200);
					response.put("response_type", 1);//it will be determined from plugininterface-c#-calling method from unity
					response.put("error", "");
					
					SendDeepLinkingDataToUnity(response.toString());
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
                    UnityInterface.Log(TAG + e.getMessage());
			}
		}
	}

}
