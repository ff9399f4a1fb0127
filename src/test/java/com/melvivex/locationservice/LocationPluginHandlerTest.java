/*
 * Robolectric tests drive LocationPluginHandler through the entry points Unity calls and check the
 * JSON status messages it sends to the "Location" object. Permission, rationale and GPS state are
 * set on Robolectric shadows. Each request entry point is expected to start
 * ManageLocationSettings, which the tests rebuild from the started intent and then feed permission
 * results, activity results or lifecycle steps. Geofence tests put a recording GeofencingClient
 * into the handler's private field and read the ids kept in shared preferences. Transition tests
 * broadcast to GeofenceBroadcastReceiver and read the body that a local server received.
 */
package com.melvivex.locationservice;

import static com.melvivex.PluginTestSupport.messagesTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.melvivex.PluginTestSupport;
import com.melvivex.systemproperties.SystemPropertiesHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocationPluginHandlerTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * The activity from PluginTestSupport.startUnity; permissions are granted on its application
     * shadow and started intents are read from its shadow.
     */
    private Activity unity;
    private LocationPluginHandler handler;

    @Before
    public void setUp() {
        unity = PluginTestSupport.startUnity();
        handler = LocationPluginHandler.Instance();
        // The handler is the shared instance, so it is reinitialised with both flags false before
        // every test; tests that need other behaviour call _InitIPLS again with other flag values.
        handler._InitIPLS("Location", "OnLocation", false, false);
    }

    /**
     * The tests below show that the access check follows this switch: with GPS off, a granted
     * permission still gives LocationAccessDenied.
     */
    private void gps(boolean enabled) {
        shadowOf(unity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    private void grantFine() {
        shadowOf(unity.getApplication()).grantPermissions(FINE);
    }

    /**
     * Returns the status codes in the order they were sent; getInt throws JSONException if any
     * message to "Location" lacks status_code.
     */
    private List<Integer> statusCodes() throws Exception {
        List<Integer> codes = new ArrayList<>();
        for (String message : messagesTo("Location")) {
            codes.add(new JSONObject(message).getInt("status_code"));
        }
        return codes;
    }

    /** Opens ManageLocationSettings the way an entry point asks Android to. */
    private ActivityController<ManageLocationSettings> openSettingsFlow() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one start and fails if the entry point started nothing or started another activity.
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(ManageLocationSettings.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume; idleMain then runs anything those steps posted to
        // the main looper, so messages the flow sends on opening are already recorded.
        ActivityController<ManageLocationSettings> flow = Robolectric.buildActivity(ManageLocationSettings.class, started).setup();
        PluginTestSupport.idleMain();
        return flow;
    }

    @Test
    public void permissionAndAccessChecks() {
        gps(true);
        // Nothing is granted here and no rationale is set.
        assertEquals(LocationPluginHandler.PermissionDenied, handler._CheckLocationPermission());
        // Access depends on GPS alone: it is granted here although the permission is still
        // missing.
        assertEquals(LocationPluginHandler.LocationAccessGranted, handler._CheckLocationAccess());
        // Denied once: it may be asked again.
        shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        // The check gives PermissionDenied in both rationale states; only the request flow below
        // tells NeverAskPermission apart.
        assertEquals(LocationPluginHandler.PermissionDenied, handler._CheckLocationPermission());
        grantFine();
        gps(false);
        // The permission is granted, yet with GPS off the access check reports denied.
        assertEquals(LocationPluginHandler.PermissionGranted, handler._CheckLocationPermission());
        assertEquals(LocationPluginHandler.LocationAccessDenied, handler._CheckLocationAccess());
    }

    @Test
    public void requestAsksPermissionThenReportsAccess() throws Exception {
        gps(true);
        handler._RequestLocationAccess();
        ManageLocationSettings flow = openSettingsFlow().get();
        // With GPS on and nothing granted, the flow asks for the fine location permission only.
        assertArrayEquals(new String[] {FINE}, shadowOf(flow).getLastRequestedPermission().requestedPermissions);

        // Granted on the shadow as well, so the platform's own permission check agrees with the
        // grant result passed in the next call.
        grantFine();
        flow.onRequestPermissionsResult(ManageLocationSettings.LOCATION_PERMISSION_REQ_CODE, new String[] {FINE}, new int[] {PackageManager.PERMISSION_GRANTED});

        // One message only: the grant leads straight to an access report with GPS on.
        assertEquals(List.of(LocationPluginHandler.LocationAccessGranted), statusCodes());
        assertTrue(flow.isFinishing());
    }

    @Test
    public void deniedPermissionReportsNeverAskOnlyWithoutRationale() throws Exception {
        // No rationale is set, so the denial below is reported as NeverAskPermission.
        handler._RequestLocationAccess();
        ManageLocationSettings first = openSettingsFlow().get();
        first.onRequestPermissionsResult(ManageLocationSettings.LOCATION_PERMISSION_REQ_CODE, new String[] {FINE}, new int[] {PackageManager.PERMISSION_DENIED});

        handler._RequestLocationAccess();
        ManageLocationSettings second = openSettingsFlow().get();
        // With the rationale now set, the second denial is reported as PermissionDenied instead.
        shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        second.onRequestPermissionsResult(ManageLocationSettings.LOCATION_PERMISSION_REQ_CODE, new String[] {FINE}, new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals(List.of(LocationPluginHandler.NeverAskPermission, LocationPluginHandler.PermissionDenied), statusCodes());
        assertTrue(first.isFinishing() && second.isFinishing());

        // After a denial that may be asked again, the flow asks again instead of reporting.
        handler._RequestLocationAccess();
        ManageLocationSettings third = openSettingsFlow().get();
        assertArrayEquals(new String[] {FINE}, shadowOf(third).getLastRequestedPermission().requestedPermissions);
        // Still two codes: opening the third flow reported nothing.
        assertEquals(2, statusCodes().size());
    }

    @Test
    public void gpsOffWithoutPlayServicesReportsDenied() throws Exception {
        grantFine();
        gps(false);
        handler._RequestLocationAccess();

        // With the permission granted and GPS off, the flow reports LocationAccessDenied as soon
        // as it opens, then finishes.
        ManageLocationSettings flow = openSettingsFlow().get();

        assertEquals(List.of(LocationPluginHandler.LocationAccessDenied), statusCodes());
        assertTrue(flow.isFinishing());

        // Calling requestLocationAccess directly adds a second LocationAccessDenied to the same
        // message list.
        handler.requestLocationAccess();
        // Play services answers from its own thread.
        for (int i = 0; i < 100 && statusCodes().size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of(LocationPluginHandler.LocationAccessDenied, LocationPluginHandler.LocationAccessDenied), statusCodes());
    }

    @Test
    public void settingsResolutionResultReportsAccess() throws Exception {
        grantFine();
        gps(false);
        handler._RequestLocationAccess();
        Intent started = shadowOf(unity).getNextStartedActivity();
        // Built with get() and without setup(), so the activity's lifecycle never runs and the two
        // results below are the only source of messages.
        ManageLocationSettings flow = Robolectric.buildActivity(ManageLocationSettings.class, started).get();

        // RESULT_OK is reported as LocationAccessGranted and RESULT_CANCELED as
        // LocationAccessDenied, one message each, in call order.
        flow.onActivityResult(ManageLocationSettings.LOCATION_ACCESS_REQ_CODE, Activity.RESULT_OK, null);
        flow.onActivityResult(ManageLocationSettings.LOCATION_ACCESS_REQ_CODE, Activity.RESULT_CANCELED, null);

        assertEquals(List.of(LocationPluginHandler.LocationAccessGranted, LocationPluginHandler.LocationAccessDenied), statusCodes());
    }

    @Test
    public void backingOutReportsRetry() throws Exception {
        handler._RequestLocationAccess();
        ActivityController<ManageLocationSettings> flow = openSettingsFlow();

        // Tearing the flow down before any permission or settings result arrives makes it report
        // Retry.
        flow.pause().stop().destroy();

        assertEquals(List.of(LocationPluginHandler.Retry), statusCodes());
    }

    @Test
    public void appSettingsRoundTripGoesOnWithTheCheck() throws Exception {
        gps(true);
        handler._RequestOpenAppPermissionSettings();
        ActivityController<ManageLocationSettings> flow = openSettingsFlow();
        // This intent is started by the flow activity, not by the Unity activity.
        Intent settings = shadowOf(flow.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + unity.getPackageName(), settings.getDataString());
        // Nothing is reported while the user is away in the settings screen.
        assertTrue(messagesTo("Location").isEmpty());

        // Pausing and stopping stands for leaving to settings; the permission is granted while
        // stopped, and restart() brings the flow back, where it carries on with the check and
        // reports access granted since GPS is on.
        flow.pause().stop();
        grantFine();
        flow.restart();

        assertEquals(List.of(LocationPluginHandler.LocationAccessGranted), statusCodes());
    }

    @Test
    public void showAppPermissionSettingsOpensThisAppsDetails() {
        // Unlike _RequestOpenAppPermissionSettings, this starts the details screen from the Unity
        // activity itself, without ManageLocationSettings in between.
        handler._ShowAppPermissionSettings();

        Intent settings = shadowOf(unity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + unity.getPackageName(), settings.getDataString());
    }

    @Test
    public void gpsSwitchesAreReportedOnlyOnChangeUntilDeInit() throws Exception {
        gps(true);
        handler._InitIPLS("Location", "OnLocation", true, true);
        // The check runs while GPS is on, so the first broadcast below finds a change from on to
        // off.
        handler._CheckLocationAccess();
        Intent changed = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);

        gps(false);
        // Two broadcasts with the same provider state give one message between them.
        unity.sendBroadcast(changed);
        unity.sendBroadcast(changed);
        PluginTestSupport.idleMain();
        // After DeInit, switching GPS back on and broadcasting again sends nothing.
        handler.DeInit();
        gps(true);
        unity.sendBroadcast(changed);

        List<String> messages = messagesTo("Location");
        assertEquals(1, messages.size());
        // Compared as a raw string, so the key order and formatting of the message are part of
        // what is checked.
        assertEquals("{\"status_code\":6,\"gps_state\":false}", messages.get(0));
    }

    /** Records what the plug-in asks of Google's geofencing client. */
    static class RecordingGeofencingClient extends GeofencingClient {
        final List<String> added = new ArrayList<>();
        final List<String> removed = new ArrayList<>();

        RecordingGeofencingClient(Activity activity) {
            super(activity);
        }

        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            // Records request ids in the order the GeofencingRequest lists them.
            for (Geofence fence : request.getGeofences()) {
                added.add(fence.getRequestId());
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> ids) {
            removed.addAll(ids);
            return Tasks.forResult(null);
        }
    }

    /**
     * Builds the config JSON _ConfigIPLS takes: a "geofence" array where each id is also the
     * fenceName, all fences share one centre, and the radius is given as the string "150". For
     * example, fences("f1", "f2") gives a two-entry array. Ids are pasted in without escaping, so
     * they must not contain quotes.
     */
    private static String fences(String... ids) {
        List<String> fences = new ArrayList<>();
        for (String id : ids) {
            fences.add("{\"id\":\"" + id + "\",\"fenceName\":\"" + id + "\",\"latitude\":37.5,\"longitude\":127.0,\"radius\":\"150\"}");
        }
        return "{\"geofence\":[" + String.join(",", fences) + "]}";
    }

    @Test
    public void configAddsNewFencesAndRemovesDroppedOnes() throws Exception {
        grantFine();
        handler._InitIPLS("Location", "OnLocation", true, false);
        RecordingGeofencingClient client = new RecordingGeofencingClient(unity);
        // Set after _InitIPLS, so the recording client is the one in place when _ConfigIPLS runs;
        // the field name must match the handler's private field.
        Field field = LocationPluginHandler.class.getDeclaredField("geofencingClient");
        field.setAccessible(true);
        field.set(handler, client);

        handler._ConfigIPLS(fences("f1", "f2"), "tok1");
        assertEquals(List.of("f1", "f2"), client.added);
        // The added ids are stored under "ipgeofenceid" as a JSON array, which the next config is
        // compared against.
        assertEquals("[\"f1\",\"f2\"]", SystemPropertiesHandler.GetSharedPreference(unity, "ipgeofenceid", null));

        handler._ConfigIPLS(fences("f1"), "tok2");
        // f2 was stored but is absent from the new config, so it is removed and the stored list
        // shrinks to f1.
        assertEquals(List.of("f2"), client.removed);
        assertEquals("[\"f1\"]", SystemPropertiesHandler.GetSharedPreference(unity, "ipgeofenceid", null));

        // Malformed JSON changes neither the registered fences nor the stored ids, but the token
        // is still saved under IPRO_TOKEN.
        handler._ConfigIPLS("{bad", "tok3");
        assertEquals(List.of("f2"), client.removed);
        assertEquals("[\"f1\"]", SystemPropertiesHandler.GetSharedPreference(unity, "ipgeofenceid", null));
        assertEquals("tok3", SystemPropertiesHandler.GetSharedPreference(unity, LocationPluginHandler.IPRO_TOKEN, null));
    }

    /**
     * Builds the intent Play services would deliver: the transition type and the geofences, each
     * serialised as SafeParcelable bytes, under the extra keys that GeofencingEvent.fromIntent
     * reads.
     */
    private Intent transition(int transition, String... ids) {
        ArrayList<byte[]> list = new ArrayList<>();
        for (String id : ids) {
            Geofence fence = new Geofence.Builder().setRequestId(id).setCircularRegion(37.5, 127.0, 150)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
            list.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        }
        return new Intent(unity, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    @Test
    public void geofenceTransitionIsPostedToTheStoredServer() throws Exception {
        try (PluginTestSupport.Server server = new PluginTestSupport.Server(200, "ok".getBytes())) {
            handler._ServerInstanceIPLS(server.url("/fence"));
            // The empty second call leaves the first URL in place, since the post below still
            // reaches the server.
            handler._ServerInstanceIPLS("");
            // The config JSON is malformed, but the token it stores is still sent with the post.
            handler._ConfigIPLS("{bad", "tok1");

            // One ENTER event for two fences gives one POST whose body lists both ids, the
            // transition type and the stored token as iptoken.
            unity.sendBroadcast(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "f1", "f2"));
            PluginTestSupport.idleMain();

            JSONObject posted = new JSONObject(server.nextBody());
            assertEquals("[\"f1\",\"f2\"]", posted.getJSONArray("geofence").toString());
            assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, posted.getInt("transition"));
            assertEquals("tok1", posted.getString("iptoken"));

            // An intent carrying an error code posts nothing; nextBody returns null when no
            // request arrived.
            unity.sendBroadcast(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "f1").putExtra("gms_error_code", 1000));
            PluginTestSupport.idleMain();
            assertNull(server.nextBody());
        }
    }
}
