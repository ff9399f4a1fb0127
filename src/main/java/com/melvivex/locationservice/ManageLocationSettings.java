/*
 * Runs the permission and then the location-service prompts started by LocationPluginHandler, and
 * reports each outcome to Unity through the handler singleton. For the app-details action,
 * onCreate opens the system settings page instead, and onStart reruns the checks when the user
 * returns. Otherwise onCreate starts the permission flow. A granted permission leads on to
 * requestLocationAccess, whose settings check may show a dialog that is answered in
 * onActivityResult. Every reporting path sets isFinishCalled before finish, so onDestroy sends
 * Retry only when the Activity closes without having reported.
 */
package com.melvivex.locationservice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.melvivex.unity.UnityInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageLocationSettings extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    GoogleApiClient mGoogleApiClient;
    SettingsClient mSettingsClient;
    LocationManager mLocationManager;
    LocationSettingsRequest mLocationSettingsRequest;

    /**
     * The permission request uses this code, but onRequestPermissionsResult does not check it.
     */
    public static final int LOCATION_PERMISSION_REQ_CODE = 1000;
    /**
     * onActivityResult reports granted only for this code together with RESULT_OK.
     */
    public static final int LOCATION_ACCESS_REQ_CODE = 1001;

    /**
     * Armed by the first onStart after the settings page was opened, so the following onStart,
     * when the user returns, reruns the checks.
     */
    boolean isWaitForAppSettingsClosed;
    boolean isAppSettingsOpened = false;

    /**
     * Marks that a result has already been sent; onDestroy sends Retry only while this is still
     * false.
     */
    boolean isFinishCalled = false;


    /**
     * Same settings check as the handler's version, but run on this Activity. Each outcome is sent
     * and the Activity finished, except when the resolution dialog opens; its answer arrives in
     * onActivityResult, which reports and finishes.
     */
    void requestLocationAccess()
    {
        int locationAccessPermissionState = LocationPluginHandler.Instance().checkLocationAccess();

        if(locationAccessPermissionState == LocationPluginHandler.LocationAccessDenied)
        {
            Context context = UnityInterface.GetApplicationContext();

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

            if (mSettingsClient == null)
            {
                mSettingsClient = LocationServices.getSettingsClient(context);
            }

            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setFastestInterval(2000).setInterval(10000);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            builder.setAlwaysShow(true);

            mLocationSettingsRequest = builder.build();

            // Listeners are tied to this Activity, so they are removed if it stops before the task
            // completes.
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status_code", LocationPluginHandler.LocationAccessGranted);
                        LocationPluginHandler.Instance().SendMessageToUnity(jsonObject.toString());

                        isFinishCalled = true;
                        finish();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                        try
                        {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("status_code", LocationPluginHandler.LocationAccessDenied);

                            // A failure the user can't resolve is reported as denied at once.
                            if (!(e instanceof ResolvableApiException))
                            {
                                LocationPluginHandler.Instance().SendMessageToUnity(jsonObject.toString());
                                isFinishCalled = true;
                                finish();
                                return;
                            }

                            try
                            {
                                ResolvableApiException apiException = (ResolvableApiException) e;
                                // Launched from this Activity, so the answer returns here with
                                // LOCATION_ACCESS_REQ_CODE.
                                apiException.startResolutionForResult(ManageLocationSettings.this, LOCATION_ACCESS_REQ_CODE);
                            }
                            catch (IntentSender.SendIntentException sendEx)
                            {
                                LocationPluginHandler.Instance().SendMessageToUnity(jsonObject.toString());
                                isFinishCalled = true;
                                finish();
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
            // GPS is already on: the result is reported as granted and the Activity closes without
            // showing anything.
            try
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status_code", LocationPluginHandler.LocationAccessGranted);
                LocationPluginHandler.Instance().SendMessageToUnity(jsonObject.toString());

                isFinishCalled = true;
                finish();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Granted goes straight on to the location-service check. Denied opens the system permission
     * dialog, whose answer lands in onRequestPermissionsResult.
     */
    void RequestLocationPermission()
    {
        int permistionState = LocationPluginHandler.Instance().checkLocationPermission();
        switch (permistionState)
        {
            case LocationPluginHandler.PermissionDenied :
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQ_CODE);
                break;

            case LocationPluginHandler.PermissionGranted :
                //try request for location access
                requestLocationAccess();
                break;

             case LocationPluginHandler.NeverAskPermission :
                try
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status_code", permistionState);
                    LocationPluginHandler.Instance().SendMessageToUnity(jsonObject.toString());

                    isFinishCalled = true;
                    finish();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other request code, or a dismissed dialog, counts as denied. Example: code 1001 with
        // RESULT_OK sends 3; code 1001 with RESULT_CANCELED sends 4.
        int locationState = (requestCode == LOCATION_ACCESS_REQ_CODE && resultCode == RESULT_OK) ? LocationPluginHandler.LocationAccessGranted : LocationPluginHandler.LocationAccessDenied;

        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status_code", locationState);
            LocationPluginHandler.Instance().SendMessageToUnity(jsonObject.toString());

            isFinishCalled = true;
            finish();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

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

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The intent action chooses the flow. The app-details action opens the settings page and
        // waits for the user's return in onStart; any other intent starts the permission flow at
        // once.
        if(intent != null && intent.getAction() != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction()))
        {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            String pkgName = this.getPackageName();

            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The settings page starts in a new task. isAppSettingsOpened then makes onStart arm
            // the recheck instead of acting right away.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.fromParts("package", pkgName, null));

            isAppSettingsOpened = true;
            startActivity(i);
        }
        else
        {
            RequestLocationPermission();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The client exists only if requestLocationAccess reached the GPS-off branch.
        if(mGoogleApiClient != null)
        {
            if(mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())
            {
                mGoogleApiClient.disconnect();
            }
        }

        // Reached when the Activity is destroyed before any path has reported, so Unity gets Retry
        // instead of waiting with no answer.
        if(!isFinishCalled)
        {
            try
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status_code", LocationPluginHandler.Retry);
                LocationPluginHandler.Instance().SendMessageToUnity(jsonObject.toString());

                isFinishCalled = true;
                finish();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * requestCode is not examined, so any permission result delivered to this Activity takes this
     * path. A grant moves on to the location-service check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // An interrupted request delivers empty results, handled as a denial
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            //try request for location access
            requestLocationAccess();
        }
        else
        {
            int locationAccessPermissionCurrentState;
            // Rationale true after a denial means the user may still be asked again; false means
            // the user chose never to be asked.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                boolean shouldPermissionRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                if(shouldPermissionRequestRationale)
                {
                    locationAccessPermissionCurrentState = LocationPluginHandler.PermissionDenied;
                }
                else
                {
                    locationAccessPermissionCurrentState = LocationPluginHandler.NeverAskPermission;
                }
            }
            else
            {
                // Before API 23 there is no rationale to check, so any refusal is reported as a
                // plain denial.
                locationAccessPermissionCurrentState = LocationPluginHandler.PermissionDenied;
            }

            // Sends PermissionDenied or NeverAskPermission to Unity, after which the Activity
            // closes.
            LocationPluginHandler.Instance().LocationPermissionResult(locationAccessPermissionCurrentState);

            isFinishCalled = true;
            finish();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // True only on a return from the settings page. Whatever the user changed there, the
        // permission then location flow runs again and reports its result.
        if(isWaitForAppSettingsClosed)
        {
            if(LocationPluginHandler.Instance().IsLocationPermissionAllowed())
            {
                //permission granted
                requestLocationAccess();
            }
            else
            {
                RequestLocationPermission();
            }
        }

        // Placed after the check above, so the first onStart, which comes right after onCreate
        // opened settings, only arms the flag and does not recheck.
        if(isAppSettingsOpened)
        {
            //w8 for app setting change
            isWaitForAppSettingsClosed = true;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
