/*
 * Checks that EventTrackerHandler posts notification-tracking JSON to the URL stored by
 * SystemPropertiesHandler.Init. Each test begins with fresh plug-in singletons, and local Servers
 * record what arrives. The cases cover device IDs and a seconds timestamp added to each event, the
 * latest Init's URL and IDs taking over, a non-200 answer being logged, an unreachable URL being
 * swallowed, and form encoding of a JSON object.
 */
package com.melvivex.eventtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melvivex.PluginTestSupport;
import com.melvivex.systemproperties.SystemPropertiesHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerHandlerTest {

    private Activity unity;

    @Before
    public void setUp() {
        unity = PluginTestSupport.startUnity();
    }

    private void storeUrl(String url) throws Exception {
        // The "uuid" value shows up in posts as UUID_EXT and "udid" as UDID.
        new SystemPropertiesHandler(unity).Init("{\"url\":\"" + url + "\",\"uuid\":\"u1\",\"udid\":\"d1\",\"debug\":true}");
    }

    @Test
    public void trackerPostsEventWithDeviceIdsOfTheLastInit() throws Exception {
        try (PluginTestSupport.Server server = new PluginTestSupport.Server(200, "accepted".getBytes());
                PluginTestSupport.Server moved = new PluginTestSupport.Server(200, "accepted".getBytes())) {
            // An event before the first Init has nowhere to go, and doesn't stop later ones.
            EventTrackerHandler.RequestNotificationTracker("{\"notif\":[]}");
            storeUrl(server.url("/track"));
            // "ds" is checked in seconds. With before = N, it must fall between N and N + 60,
            // which leaves time for a slow post.
            long before = System.currentTimeMillis() / 1000;

            EventTrackerHandler.RequestNotificationTracker("{\"notif\":[{\"nid\":\"n1\",\"sts\":\"Received\"}]}");

            JSONObject posted = new JSONObject(server.nextBody());
            assertEquals("n1", posted.getJSONArray("notif").getJSONObject(0).getString("nid"));
            assertEquals("d1", posted.getString("UDID"));
            assertEquals("u1", posted.getString("UUID_EXT"));
            long ds = Long.parseLong(posted.getString("ds"));
            assertTrue(ds >= before && ds <= before + 60);

            // This Init omits "debug" and points at the second server. server.received() staying 0
            // shows the old URL is no longer used; the first body was already taken by nextBody.
            new SystemPropertiesHandler(unity).Init("{\"url\":\"" + moved.url("/track") + "\",\"uuid\":\"u2\",\"udid\":\"d2\"}");
            EventTrackerHandler.RequestNotificationTracker("{\"notif\":[]}");
            posted = new JSONObject(moved.nextBody());
            assertEquals("d2", posted.getString("UDID"));
            assertEquals("u2", posted.getString("UUID_EXT"));
            assertEquals(0, server.received());
        }
    }

    @Test
    public void failedAnswerIsLoggedAndDeadUrlIsSwallowed() throws Exception {
        try (PluginTestSupport.Server server = new PluginTestSupport.Server(500, new byte[0])) {
            storeUrl(server.url("/track"));
            EventTrackerHandler.RequestNotificationTracker("{\"notif\":[]}");
        }
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Response NotificationTracker Failed : 500")));

        // Port 1 on loopback has no listener. The test only needs the call to return without
        // throwing.
        storeUrl("http://127.0.0.1:1/none");
        EventTrackerHandler.RequestNotificationTracker("{\"notif\":[]}");
    }

    @Test
    public void postDataStringIsFormEncodedInKeyOrder() throws Exception {
        // Keys follow insertion order. The space in "x y" is encoded as "+" and "&" as "%26",
        // giving a=1&b=x+y&c=%26.
        assertEquals("a=1&b=x+y&c=%26", EventTrackerHandler.getPostDataString(new JSONObject("{\"a\":1,\"b\":\"x y\",\"c\":\"&\"}")));
    }
}
