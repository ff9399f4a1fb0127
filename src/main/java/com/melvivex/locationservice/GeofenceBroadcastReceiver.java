/*
 * Turns a geofence transition broadcast into a JSON POST to the server URL kept in shared
 * preferences. Events with an error are logged and dropped, and so are events that arrive when no
 * URL is stored. Otherwise the request IDs of the triggering fences, the transition type and the
 * stored token go into one object. A background thread sends that object while goAsync keeps the
 * broadcast open. Its finally block releases the broadcast whether the post succeeds or throws.
 */
package com.melvivex.locationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.melvivex.eventtracker.EventTrackerHandler;
import com.melvivex.systemproperties.SystemPropertiesHandler;
import com.melvivex.unity.UnityInterface;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the geofence transitions registered by LocationPluginHandler and reports them, with the
 * stored token, to the geofence server set through _ServerInstanceIPLS.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver
{
  private static final String TAG = "[GeofenceBroadcastReceiver] : ";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
    // An event with an error is logged by its status-code string only; nothing is posted for it.
    if (geofencingEvent.hasError())
    {
      UnityInterface.Log(TAG + GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
      return;
    }

    // The URL and the token are read from shared preferences under LocationPluginHandler's keys.
    // Without a URL there is nowhere to post, so the event ends here.
    final String url = SystemPropertiesHandler.GetSharedPreference(context, LocationPluginHandler.GEO_FENCE_URL, null);
    if (url == null)
    {
      UnityInterface.Log(TAG + "No geofence server URL stored");
      return;
    }

    final JSONObject request = new JSONObject();
    try
    {
      JSONArray fenceIds = new JSONArray();
      // Each triggering fence adds its request ID, so fences "home" and "work" give the array
      // ["home","work"] under LocationPluginHandler.GEO_FENCE.
      for (Geofence geofence : geofencingEvent.getTriggeringGeofences())
      {
        fenceIds.put(geofence.getRequestId());
      }
      request.put(LocationPluginHandler.GEO_FENCE, fenceIds);
      request.put("transition", geofencingEvent.getGeofenceTransition());
      // With no stored token the value is null, and Android's JSONObject.put removes the key
      // rather than storing a null.
      request.put(LocationPluginHandler.IPRO_TOKEN, SystemPropertiesHandler.GetSharedPreference(context, LocationPluginHandler.IPRO_TOKEN, null));
    }
    catch (JSONException e)
    {
      UnityInterface.Log(TAG + e.getMessage());
      return;
    }

    // goAsync must be called before onReceive returns, and the network call can't run on the main
    // thread, hence the separate thread.
    final PendingResult pendingResult = goAsync();
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          UnityInterface.Log(EventTrackerHandler.PostJSON(new URL(url), request.toString(), "Geofence"));
        }
        catch (Exception e)
        {
          UnityInterface.Log(TAG + "Geofence request failed : " + e.getMessage());
        }
        finally
        {
          // Finishing in finally also ends the broadcast when the URL is malformed or PostJSON
          // throws.
          pendingResult.finish();
        }
      }
    }).start();
  }
}
