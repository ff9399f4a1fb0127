package com.melvivex.deeplinking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.melvivex.unity.UnityInterface;

/**
 * Entry point for links; collects a candidate link from the intent, lets Firebase resolve a
 * dynamic link, forwards one result, then hands over to the main Unity activity.
 */
public class DeepLinkReceiverActivity extends Activity
{
    private String TAG = "[DeepLinkReceiverActivity] ";

	String queryString = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UnityInterface.Log(TAG + "Called");

        //check if called by app link or custom link
        Intent intent = getIntent();
        // The intent data URI is the first candidate link.
        Uri data = intent.getData();
        queryString = null;
        if(data != null)
        {
        	queryString = data.toString();
        }

        // A non-empty "data" extra replaces the URI, so it wins when both are present.
        Bundle extras = intent.getExtras();
        if(extras != null)
        {
            String link = extras.getString("data");
            if(link != null && link.length() > 0)
            {
            	queryString = link;
            }
        }
        else
        {
            UnityInterface.Log(TAG + "No parameter found.");
        }

        // The dynamic link is resolved asynchronously; the queryString field keeps the fallback
        // for the listeners.
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(getIntent())
            .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                @Override
                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                    // Get deep link from result (may be null if no link is found)
                    if(pendingDynamicLinkData != null)
                    {
                        //ipro.PostalCode://?track_campaign_code=y3y2y1&track_offer_name=za0za1
                        UnityInterface.Log(TAG + "***** called by dlink");
                        Uri deepLink = pendingDynamicLinkData.getLink();
                        // A dynamic link result without a link forwards nothing and does not fall
                        // back to queryString.
                        if(deepLink != null)
                        {
                            UnityInterface.Log(TAG + "*** URL : " + deepLink.toString());
                            ProcessData(deepLink.toString());
                        }
                    }
                    else
                    {
                        UnityInterface.Log(TAG + "***** not called by dlink");
                        if(queryString != null)
                        {
                            //NOTE, when called through app link
                            //deep link received on URL as it is but custom link receives packagename+deeplink||////////
                            //ipro.PostalCode://////track_campaign_code=y3y2y1&track_offer_name=za0za1
                            ProcessData(queryString);
                        }
                    }

					// Both the success and failure paths start the main activity and finish this
					// one, so the user always leaves this screen.
					Intent next = new Intent(DeepLinkReceiverActivity.this, UnityInterface.GetMainActivityClass(DeepLinkReceiverActivity.this));
					startActivity(next);
					finish();
                }
            })
            .addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    UnityInterface.Log(TAG + "***** dlink failure listener");
                    // On failure the plain intent link, if any, is still forwarded.
                    if(queryString != null)
                    {
                        //deep link received on URL as it is but custom link receives packagename+deeplink||////////
                        //ipro.PostalCode://////track_campaign_code=y3y2y1&track_offer_name=za0za1
                        ProcessData(queryString);
                    }

					Intent next = new Intent(DeepLinkReceiverActivity.this, UnityInterface.GetMainActivityClass(DeepLinkReceiverActivity.this));
					startActivity(next);
					finish();
                }
            });
    }

		private void ProcessData(String url)
	{
		//ipro.PostalCode://////track_campaign_code=y3y2y1&track_offer_name=za0za1
		DeepLinkingPluginHandler.Instance().SendToApp(url);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        //calling default method from activity
    }

    @Override
    public void onRestart() {
        super.onRestart();
        //calling default method from activity
    }

    @Override
    public void onResume() {
        super.onResume();
        //calling default method from activity
    }

    @Override
    public void onPause() {
        super.onPause();
        //calling default method from activity
    }

    @Override
    public void onStop() {
        super.onStop();
        //calling default method from activity
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //calling default method from activity
    }
}
