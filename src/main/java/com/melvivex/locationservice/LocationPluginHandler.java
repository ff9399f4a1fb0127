/*
 * Singleton bridge between Unity scripts and Android location services. It reports fine-location
 * permission and GPS provider state to a Unity game object as JSON strings whose status_code field
 * holds one of the constants below, and it keeps Play Services geofences in step with a fence list
 * sent as JSON. _InitIPLS must run first: it stores the Unity object and method every message
 * targets and, when asked, creates the geofencing client the geofence path calls. _ConfigIPLS
 * parses the fences, and UpdateGeoFence diffs them against the ids saved in shared preferences by
 * the previous call, removes the dropped ones, adds the new set and saves its ids. The interactive
 * permission and location-settings flow is handed to the ManageLocationSettings Activity, which
 * reports back through SendMessageToUnity.
 */
package com.melvivex.locationservice;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.melvivex.systemproperties.SystemPropertiesHandler;
import com.melvivex.unity.UnityInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GoogleApiClient callbacks are implemented so that this object can be handed to the client
 * builder in requestLocationAccess; their bodies take no action.
 */
public class LocationPluginHandler  implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Values sent to Unity in the status_code field. Permission codes 0 to 2 and location-service
     * codes 3 to 6 share one numbering, so a single Unity callback can tell every message apart.
     */
    public static final int  PermissionDenied        = 1;
    public static final int  NeverAskPermission      = 2;
    public static final int  PermissionGranted       = 0;

    public static final int  LocationAccessDenied    = 4;
    public static final int  LocationAccessGranted   = 3;
    /**
     * Sent by ManageLocationSettings when it is destroyed before any of its paths has reported a
     * result.
     */
    public static final int  Retry                   = 5;
    /**
     * Sent by the GPS receiver together with a gps_state boolean when the provider is switched on
     * or off.
     */
    public static final int  LocationProviderState   = 6;

    /**
     * The permission request made from requestLocationPermission uses this code; the answer
     * arrives in the calling Activity's own permission callback, not in this class.
     */
    public static final int LOCATION_PERMISSION_REQ_CODE = 1000;

    /**
     * Prefix for the log lines written through UnityInterface.Log.
     */
    private String TAG = "[LocationPluginHandler] : ";
    /**
     * Unity target for every message; both fields stay null until _InitIPLS accepts two non-null
     * names.
     */
    private String mGameObjectName = null;
    private String mCallBackMethod = null;
    /**
     * Last seen GPS state as the string "true" or "false", or null before the first reading; the
     * receiver compares against it to detect a real change.
     */
    String currentLocationState = null;
    boolean isRequestForLocationAccess = false;

    /**
     * Fetched again from the system service on each state check rather than cached once.
     */
    LocationManager mLocationManager;
    LocationSettingsRequest mLocationSettingsRequest;
    SettingsClient mSettingsClient;
    GoogleApiClient mGoogleApiClient;

  /**
   * Key of the fence array inside the JSON that _ConfigIPLS receives.
   */
  static final String GEO_FENCE = "geofence";
  /**
   * Assigned only in _InitIPLS, so geofences can be added or removed only after that call has
   * created it.
   */
  private GeofencingClient geofencingClient;
  /**
   * Built on first use in getGeofencePendingIntent and reused afterwards.
   */
  private PendingIntent geofencePendingIntent;

  /**
   * Preference key holding the ids registered by the last update as a JSON array string, for
   * example ["a","c"].
   */
  private static final String IPRO_GEO_FENCE_IDS = "ipgeofenceid";
  /**
   * Preference keys under which _ServerInstanceIPLS stores the server URL and _ConfigIPLS stores
   * the token.
   */
  public static final String  GEO_FENCE_URL   = "geofenceurl";
  public static final String  IPRO_TOKEN   = "iptoken";

  /**
   * Registers the fences only when fine location is granted. Without the permission the call is
   * skipped, yet UpdateGeoFence still saves the ids afterwards.
   */
  private void AddGeofence(Context context, GeofencingClient geofencingClient, GeofencingRequest geofencingRequest, PendingIntent geofencePendingIntent)
  {
    if(IsLocationPermissionAllowed())
    {
      geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent);
    }
  }

  /**
   * Maps each IProFence to a circular Geofence keyed by its fenceId, never expiring, and firing on
   * both enter and exit. Output order follows the input, and an empty list gives an empty result.
   */
  private List<Geofence> GenerateGeoFence(List<IProFence> aFenceList)
  {
    List<Geofence> generatedGeoFenceList = new ArrayList<>();
    for(IProFence fence : aFenceList)
    {
      // The request id set here is the same id later passed to RemoveGeoFence and saved in
      // preferences, so fenceId is what links the three.
      generatedGeoFenceList.add(new Geofence.Builder().setRequestId(fence.fenceId).
              setCircularRegion(fence.latitude,fence.longitude,fence.radius).setExpirationDuration(Geofence.NEVER_EXPIRE).
              setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
    }
    return generatedGeoFenceList;
  }

  /**
   * Creates the single shared instance on first call. ManageLocationSettings and the Unity
   * callbacks both reach the stored target and clients through it.
   */
  public static LocationPluginHandler Instance()
  {
    if (mInstance == null)
    {
      mInstance = new LocationPluginHandler();
    }
    return mInstance;
  }

  private static LocationPluginHandler mInstance = null;

  @Override
  public void onConnected(@Nullable Bundle bundle)
  {

  }

  @Override
  public void onConnectionSuspended(int i)
  {

  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
  {

  }

  /**
   * Unregisters fences by the request ids given to them in GenerateGeoFence.
   */
  private void RemoveGeoFence(List<String> aRequestToRemoveFenceIDList)
  {
    geofencingClient.removeGeofences(aRequestToRemoveFenceIDList);
  }

  /**
   * Makes the registered fences match aNewFenceList. Stored ids that are missing from the new list
   * are removed, then every new fence is added and the new ids are saved. Example: stored
   * ["a","b"] and new fences a and c: b is removed, a and c are added, and ["a","c"] is saved.
   */
  private void UpdateGeoFence(List<IProFence> aNewFenceList)
  {
    // Null when nothing has been stored yet, as on the first update; the removal step is then
    // skipped entirely.
    String oldFenceList        = SystemPropertiesHandler.GetSharedPreference(UnityInterface.GetApplicationContext(), IPRO_GEO_FENCE_IDS, null);

    if(oldFenceList != null)
    {
      // If the stored string is not a valid JSON array, the catch swallows the error and the
      // removal step is skipped, but the add below still runs.
      try
      {
        JSONArray jOldFenceList = new JSONArray(oldFenceList);

        List<String> oldFenceIDList = new ArrayList<>();

        for(int i = 0; i < jOldFenceList.length(); i++)
        {
          String fenceID = jOldFenceList.getString(i);
          oldFenceIDList.add(fenceID);
        }

        if(!oldFenceIDList.isEmpty())
        {
          List<String> requestToRemoveFenceIDList = new ArrayList<>();
          for(String id : oldFenceIDList)
          {
            // Stays true only when no fence in the new list carries this id, which marks the old
            // id for removal. The inner loop checks every new fence, one pass over the new list
            // for each old id.
            boolean isFenceNeedToAdded = true;

            for(IProFence fence : aNewFenceList)
            {
              if(fence.fenceId.equals(id))
              {
                isFenceNeedToAdded = false;// Fence with this id is already exists
              }
            }

            if(isFenceNeedToAdded)
            {
              //We dont need to added this fence
              requestToRemoveFenceIDList.add(id);
            }
          }

          // A remove call is made only when at least one old id has been dropped, so repeating the
          // same id set adds fences without removing any.
          if(!requestToRemoveFenceIDList.isEmpty())
          {
            //Remove the this geofences
            RemoveGeoFence(requestToRemoveFenceIDList);
          }
        }
      }
      catch (Exception aE)
      {
      }
    }

    //now we can add new geofences
    List<Geofence> fenceList = GenerateGeoFence(aNewFenceList);
    GeofencingRequest geofencingRequest = getGeofencingRequest(fenceList);// Generate Request for client
    PendingIntent geofencePendingIntent = getGeofencePendingIntent(); // Get pending intent for broadcast reciever

    // Fences already registered under the same ids are passed again with the full new list, not
    // only the ones that were added.
    AddGeofence(UnityInterface.GetApplicationContext(), //context
            geofencingClient,                 //geofence client
            geofencingRequest,                //fencerequest
            geofencePendingIntent);           //broadcast reciever pending intent

    // The ids are saved even when AddGeofence skipped registration for lack of permission, so the
    // next update diffs against this list anyway.
    UpdateGeoFenceInPreference(aNewFenceList);
  }

  /**
   * Only the ids are kept, as a JSON array string, because the diff in UpdateGeoFence needs
   * nothing else.
   */
  private void UpdateGeoFenceInPreference(List<IProFence>aFenceList)
  {
    JSONArray jFenceArray = new JSONArray();

    for(IProFence fence : aFenceList)
    {
      jFenceArray.put(fence.fenceId);
    }

    SystemPropertiesHandler.SetSharedPreference(UnityInterface.GetApplicationContext(),IPRO_GEO_FENCE_IDS, jFenceArray.toString());
  }

  private PendingIntent getGeofencePendingIntent()
    {
      // Reuse the PendingIntent if we already have it.
      if (geofencePendingIntent != null)
      {
        return geofencePendingIntent;
      }
      Intent intent = new Intent(UnityInterface.GetApplicationContext(), GeofenceBroadcastReceiver.class);
      // Request code 0 with FLAG_UPDATE_CURRENT targets one broadcast to
      // GeofenceBroadcastReceiver, so transitions of every fence land there.
      geofencePendingIntent = PendingIntent.getBroadcast(UnityInterface.GetApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      return geofencePendingIntent;
    }

  private GeofencingRequest getGeofencingRequest(List<Geofence> aFenceList)
  {
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

    // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
    // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
    // is already inside that geofence.
    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

    // Add the geofences to be monitored by geofencing service.
    builder.addGeofences(aFenceList);

    // Return a GeofencingRequest.
    return builder.build();
  }


     /**
      * Reports GPS provider switches to Unity only when the state really changes.
      * IsLocationServiceEnabled fills currentLocationState while it is null, so the first reading
      * becomes the baseline and sends nothing. Example: the stored value is "true" and the user
      * turns GPS off; the new value "false" differs, so {"status_code":6,"gps_state":false} is
      * sent.
      */
     public  BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver()
     {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter admits two actions, but only PROVIDERS_CHANGED is handled here.
            if ("android.location.PROVIDERS_CHANGED".equals(intent.getAction()))
            {
                boolean isProviderEnabled = IsLocationServiceEnabled();
                // Turned into a string so it can be compared with, and stored in,
                // currentLocationState.
                String locationState = String.valueOf(isProviderEnabled);

                if(currentLocationState == null)
                {
                    currentLocationState = locationState;
                    Log.d("*** set LocationPr ***",(locationState));
                }
                else if (!currentLocationState.equalsIgnoreCase(locationState))
                {
                    // The new state is stored before sending, so a JSON failure below still
                    // updates the baseline.
                    currentLocationState = locationState;
                    Log.d("*** isLocationPr ***",(currentLocationState));
                    try
                    {
                      JSONObject obj = new JSONObject();
                      obj.put("status_code", LocationProviderState);
                      obj.put("gps_state", isProviderEnabled);
                      UnityInterface.SendMessage(mGameObjectName, mCallBackMethod, obj.toString());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
     };

    /**
     * @method : checkLocationPermission()
     * @return : int (PermissionGranted(0), PermissionDenied(1), NeverAskPermission(2)
     */
    public int checkLocationPermission()
    {
        //Check if permission is granted by user for control service, PERMISSION_GRANTED(0) | PERMISSION_DENIED(-1)
        //when using ContextCompat.checkSelfPermission.

        int locationAccessPermissionState;

       if(IsLocationPermissionAllowed())
       {
          locationAccessPermissionState = PermissionGranted;
       }
       else
       {
          // Denied once, never asked, or denied for good: it can be requested again, and only a
          // request's result tells the last apart, which ManageLocationSettings reports as
          // NeverAskPermission.
          locationAccessPermissionState = PermissionDenied;
       }
       return locationAccessPermissionState;
    }


    /**
     * Checks fine location only; holding coarse location alone counts as not allowed.
     */
    public boolean IsLocationPermissionAllowed()
    {
      Context context = UnityInterface.GetApplicationContext();
      return (ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * @method : registerLocationStateChangeListener()
     */

    void registerLocationStateChangeListener()
    {
        // The receiver is registered on the current Activity, not the application context, so
        // DeInit must unregister it from that same Activity.
        IntentFilter locationServiceStateReceiverIntent = new IntentFilter("android.location.PROVIDERS_CHANGED");
        locationServiceStateReceiverIntent.addAction("android.intent.action.PROVIDER_CHANGED");

        UnityInterface.GetCurrentActivity().registerReceiver(gpsSwitchStateReceiver, locationServiceStateReceiverIntent);
    }

    /**
     * @method : requestLocationPermission()
     */
    void requestLocationPermission()
    {
        Activity activity = UnityInterface.GetCurrentActivity();

        // checkLocationPermission yields PermissionGranted or PermissionDenied. Denied asks the
        // system for the permission; granted is reported to Unity at once.
        int permistionState = checkLocationPermission();
        switch (permistionState)
        {
            case PermissionDenied :
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQ_CODE);
                break;

            case PermissionGranted :
            case NeverAskPermission :
                try
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status_code", permistionState);

                    UnityInterface.SendMessage(mGameObjectName, mCallBackMethod, jsonObject.toString());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Sends the given code through the singleton's stored target. ManageLocationSettings calls it
     * with 1 or 2 after a refused permission request.
     */
    public void LocationPermissionResult(int permitionStatus)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status_code", permitionStatus);

            UnityInterface.SendMessage(LocationPluginHandler.Instance().getmGameObjectName(), LocationPluginHandler.Instance().getmCallBackMethod(), jsonObject.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs registerLocationStateChangeListener to have run on this same Activity, because Android
     * throws IllegalArgumentException when an unregistered receiver is unregistered.
     */
    public void DeInit()
    {
      Activity currentActivity = UnityInterface.GetCurrentActivity();
      currentActivity.unregisterReceiver(gpsSwitchStateReceiver);
    }

    /**
     * When GPS is off, asks Play Services whether the settings fit a high-accuracy request and
     * reports LocationAccessGranted on success. On failure it either reports LocationAccessDenied
     * or shows the system dialog to turn location on. When GPS is already on,
     * LocationAccessGranted is reported at once.
     */
    void requestLocationAccess()
    {
        int locationAccessPermissionState = checkLocationAccess();

        if(locationAccessPermissionState == LocationAccessDenied)
        {
            Context context = UnityInterface.GetApplicationContext();

            // Built once against the Activity current at that time and kept for later calls;
            // connect is called only when the client is not already connected.
            if (mGoogleApiClient == null)
            {
                mGoogleApiClient = new GoogleApiClient.Builder(UnityInterface.GetCurrentActivity())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();
            }

            if (!mGoogleApiClient.isConnected())
            {
                mGoogleApiClient.connect();
            }

            Activity activity = UnityInterface.GetCurrentActivity();

            if (mSettingsClient == null)
            {
                mSettingsClient = LocationServices.getSettingsClient(context);
            }

            // Intervals are in milliseconds: updates every 10 s, and never faster than every 2 s.
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setFastestInterval(2000).setInterval(10000);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            // With setAlwaysShow(true), the resolution dialog is shown as one that the user must
            // answer.
            builder.setAlwaysShow(true);

            mLocationSettingsRequest = builder.build();

            // Both listeners are bound to the Activity, so the Tasks API drops them if that
            // Activity stops before the check completes.
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse)
                {
                    try
                    {
                        isRequestForLocationAccess = false;
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status_code", LocationAccessGranted);
                        UnityInterface.SendMessage(mGameObjectName, mCallBackMethod, jsonObject.toString());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }).addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    try
                    {
                        isRequestForLocationAccess = false;

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status_code", LocationAccessDenied);

                        // A failure the user can't resolve, or whose dialog can't start, is
                        // reported as denied at once.
                        if (!(e instanceof ResolvableApiException))
                        {
                            UnityInterface.SendMessage(mGameObjectName, mCallBackMethod, jsonObject.toString());
                            return;
                        }

                        try
                        {
                            ResolvableApiException apiException = (ResolvableApiException) e;
                            // The dialog's outcome goes to the Activity's onActivityResult with
                            // request code 11.
                            apiException.startResolutionForResult(activity, 11);
                        }
                        catch (IntentSender.SendIntentException sendEx)
                        {
                            // If the dialog cannot be launched, the result is reported as denied,
                            // the same as an unresolvable failure.
                            UnityInterface.SendMessage(mGameObjectName, mCallBackMethod, jsonObject.toString());
                        }
                    }
                    catch (JSONException e1)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            // GPS is already on here, so the code sent is LocationAccessGranted, the only value
            // checkLocationAccess returns besides LocationAccessDenied.
            try
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status_code", locationAccessPermissionState);
                UnityInterface.SendMessage(mGameObjectName, mCallBackMethod, jsonObject.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * @method : IsLocationServiceEnabled()
     * @return : boolean
     */
    public boolean IsLocationServiceEnabled()
    {
        Context context = UnityInterface.GetApplicationContext();

        boolean isLocationProviderEnable;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked, so a device with network location alone reads as off.
        isLocationProviderEnable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Seeds the baseline on the first call from any caller, which keeps the receiver from
        // reporting that first reading as a change.
        if(currentLocationState == null)
        {
            currentLocationState = String.valueOf(isLocationProviderEnable);
        }

        return isLocationProviderEnable;
    }

    /**
     * Maps the GPS state to LocationAccessGranted when it is on and LocationAccessDenied when it
     * is off.
     */
    public int checkLocationAccess()
    {
        Context context = UnityInterface.GetApplicationContext();

        int locationAccessState;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if(IsLocationServiceEnabled())
        {
            //location is enabled
            locationAccessState = LocationAccessGranted;
        }
        else
        {
            locationAccessState = LocationAccessDenied;   //location is disabled
        }

        return  locationAccessState;
    }

    /**
     * Sets the Unity target every later message uses, and optionally registers the GPS receiver
     * and creates a new geofencing client. If either name is null, nothing is set and only a log
     * line is written. Passing false for aRecreateGeofencingClient keeps any earlier client.
     */
    public void _InitIPLS(String aGameObjectName, String aCallBackMethod,
                        boolean aRecreateGeofencingClient, boolean aRegisterLocationStateChangeListener)
    {
      if (aGameObjectName != null && aCallBackMethod != null)
      {
        mGameObjectName = aGameObjectName;
        mCallBackMethod = aCallBackMethod;

        if(aRegisterLocationStateChangeListener)
        {
           registerLocationStateChangeListener();
        }

        if(aRecreateGeofencingClient)
        {
           geofencingClient = LocationServices.getGeofencingClient(UnityInterface.GetApplicationContext());
        }
      }
      else
        UnityInterface.Log(TAG + "Configuration Failed. aGameObjectName=" + aGameObjectName + " || aCallBackMethod=" + aCallBackMethod);
    }

    /**
     * Hands the whole permission-then-location flow to ManageLocationSettings, which reports each
     * result to Unity and then finishes.
     */
    public void _RequestLocationAccess()
    {
        Activity activity = UnityInterface.GetCurrentActivity();
        Intent intent = new Intent(activity, ManageLocationSettings.class);
        activity.startActivity(intent);
    }

    public void _DeInitIPLS()
    {

    }

    /**
     * Unity-facing wrappers: this one returns LocationAccessGranted or LocationAccessDenied, and
     * the next returns PermissionGranted or PermissionDenied.
     */
    public int _CheckLocationAccess()
    {
        return checkLocationAccess();
    }

    public int _CheckLocationPermission()
    {
        return checkLocationPermission();
    }

    /**
     * Opens this app's page in the system settings directly; no result is sent to Unity
     * afterwards.
     */
    public void _ShowAppPermissionSettings()
    {
        Activity activity = UnityInterface.GetCurrentActivity();

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);

        activity.startActivity(intent);
    }

    /**
     * Opens the same settings page through ManageLocationSettings. Its onCreate sees this action,
     * and once the user comes back it reruns the permission and location checks and reports the
     * outcome.
     */
    public void _RequestOpenAppPermissionSettings()
    {
        Activity activity = UnityInterface.GetCurrentActivity();
        Intent intent = new Intent(activity, ManageLocationSettings.class);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        activity.startActivity(intent);
    }

    public String getmGameObjectName()
    {
        return mGameObjectName;
    }

    public String getmCallBackMethod()
    {
        return mCallBackMethod;
    }

    /**
     * Lets ManageLocationSettings reach the target stored by _InitIPLS on the shared instance.
     */
    public void SendMessageToUnity(String message)
    {
        UnityInterface.SendMessage(Instance().getmGameObjectName(), Instance().getmCallBackMethod(), message);
    }

    public void _GoToLocationAccessSettings()
    {

    }

    public void _GoToLocationPermissionSettings()
    {

    }

    /**
     * A null or empty URL is ignored and any stored URL is kept.
     */
    public void _ServerInstanceIPLS(String serverInstanceUrl)
    {
      if(serverInstanceUrl != null && !serverInstanceUrl.isEmpty())
      {
        SystemPropertiesHandler.SetSharedPreference(UnityInterface.GetApplicationContext(),GEO_FENCE_URL,serverInstanceUrl);
      }
    }

  public void __StartSignificantIPLS()
  {

  }

  public void _StopSignificantIPLS()
  {

  }

  /**
   * Expects {"geofence":[fence objects]}; any parse error drops the whole update with a log line,
   * but the token is still stored.
   */
  public void _ConfigIPLS(String aIPROFenceList, String aIPROToken)
  {
    try
    {
      JSONObject jObject = new JSONObject(aIPROFenceList);
      JSONArray jArr = jObject.getJSONArray(GEO_FENCE);

      //Add Geofence

      List<IProFence> iProFenceList = new ArrayList<>();
      for(int i=0; i<jArr.length(); i++)
      {
        // One bad entry, such as a radius that doesn't parse, throws before UpdateGeoFence runs.
        // Registered fences and stored ids then stay as they were.
        iProFenceList.add(new IProFence(jArr.getJSONObject(i)));
      }
      UpdateGeoFence(iProFenceList);
    }
    catch (Exception aE)
    {
      UnityInterface.Log(TAG + "Geofence update Failed. " + aE);
    }

    // Runs after the fence attempt whatever its outcome; a null or empty token is skipped.
    if(aIPROToken != null && !aIPROToken.isEmpty())
    {
      SystemPropertiesHandler.SetSharedPreference(UnityInterface.GetApplicationContext(), IPRO_TOKEN, aIPROToken);
    }
  }

}
