/*
 * Tests how LocalNotification builds system notifications from ResponseData, and the tap path back
 * to Unity through LocalNotificationReceiverActivity. Notifications are inspected by inflating
 * their RemoteViews into a FrameLayout. A tap is replayed by sending the content intent and
 * building the receiver with the intent that was started. Other cases cover image downloads from a
 * base path, empty tap data, messages queued before Init, and ResponseData's intent and Unity JSON
 * forms.
 */
package com.melvivex.localnotification;

import static com.melvivex.PluginTestSupport.messagesTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvivex.PluginTestSupport;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        PluginTestSupport.startUnity();
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
    }

    private static ResponseData pushData(String basePath, String image) throws Exception {
        // The one image argument fills all three image parameters. "Title", the s.example URL,
        // "Message" and code "802" come back as title, surl, msg and code in the assertions.
        return new ResponseData("n7", basePath, "Title", image, image, "https://s.example/x", image, "Message", "802",
                new JSONObject("{\"campaign\":\"c1\"}"));
    }

    private Notification onlyNotification() {
        // Exactly one notification is required, so a duplicate posting fails here.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationIsPostedAndItsTapReachesUnity() throws Exception {
        LocalNotificationPluginHandler.Instance().Init("Push", "OnPush");

        new LocalNotification().CreateLocalNotification(app, pushData(null, null));

        Notification notification = onlyNotification();
        assertEquals(LocalNotification.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        View small = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Title", text(small, R.id.notify_title));
        assertEquals("Message", text(small, R.id.notif_msg));
        // With no images, the expanded view uses the text-only layout.
        assertEquals(R.layout.text_big_notification_layout, notification.bigContentView.getLayoutId());
        assertEquals("Message", text(notification.bigContentView.apply(app, new FrameLayout(app)), R.id.notif_msg_big1));

        // Sending the content intent records the activity start. Building the receiver from that
        // intent replays the tap.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        Activity receiver = Robolectric.buildActivity(LocalNotificationReceiverActivity.class, tap).setup().get();

        JSONObject sent = new JSONObject(messagesTo("Push").get(0));
        // The tap is reported with code "801" although the notification was built with "802".
        assertEquals("801", sent.getString("code"));
        assertEquals("n7", sent.getString("id"));
        assertEquals("Title", sent.getString("title"));
        assertEquals("c1", sent.getJSONObject("content").getString("campaign"));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void imagesAreDownloadedFromBasePathForTheImageLayout() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (PluginTestSupport.Server server = new PluginTestSupport.Server(200, png.toByteArray())) {
            // The base path plus "a.png" in the three image slots gives three downloads. All three
            // stay counted because no body was taken.
            new LocalNotification().CreateLocalNotification(app, pushData(server.url("/img/"), "a.png"));

            assertEquals(3, server.received());
        }
        // Once images are fetched, the expanded view switches to the image layout.
        assertEquals(R.layout.big_notification_layout, onlyNotification().bigContentView.getLayoutId());
    }

    @Test
    public void emptyTapDataSendsNothingButOpensTheMainActivity() {
        LocalNotificationPluginHandler.Instance().Init("Push", "OnPush");
        // An empty ResponseData extra sends nothing to Unity, but the main activity is still
        // opened.
        Intent tap = new Intent(app, LocalNotificationReceiverActivity.class).putExtra("ResponseData", "");

        Activity receiver = Robolectric.buildActivity(LocalNotificationReceiverActivity.class, tap).setup().get();

        assertTrue(messagesTo("Push").isEmpty());
        assertNotNull(shadowOf(receiver).getNextStartedActivity());
    }

    @Test
    public void messageBeforeInitIsDeliveredOnceAtInit() {
        LocalNotificationPluginHandler.Instance().SendNotificationToUnity(new ResponseData("800", "early"));
        // A null game-object name keeps the early message held.
        LocalNotificationPluginHandler.Instance().Init(null, "OnPush");
        assertTrue(messagesTo("Push").isEmpty());

        LocalNotificationPluginHandler.Instance().Init("Push", "OnPush");
        // The second Init finds nothing left to send, so "early" arrives once.
        LocalNotificationPluginHandler.Instance().Init("Push", "OnPush");

        assertEquals(1, messagesTo("Push").size());
        assertTrue(messagesTo("Push").get(0).contains("early"));
        // Init also creates the "Notifications" channel under the handler's channel ID.
        assertEquals("Notifications", manager.getNotificationChannel(LocalNotificationPluginHandler.NOTIFICATION_CHANNEL_ID).getName());
    }

    @Test
    public void responseDataRoundTripsThroughTheIntentForm() throws Exception {
        ResponseData data = pushData("https://cdn.example/", "i.png");

        // ToJson gives the intent form with short keys (tl, su). Parsing it back and calling
        // ToJsonUnity gives the long names (title, surl) and keeps bp and the content object.
        ResponseData parsed = new ResponseData(data.ToJson());
        JSONObject intentForm = new JSONObject(data.ToJson());
        JSONObject unityForm = new JSONObject(parsed.ToJsonUnity());

        assertEquals("Title", intentForm.getString("tl"));
        assertEquals("https://s.example/x", intentForm.getString("su"));
        assertEquals("Title", unityForm.getString("title"));
        assertEquals("https://s.example/x", unityForm.getString("surl"));
        assertEquals("https://cdn.example/", unityForm.getString("bp"));
        assertEquals("c1", unityForm.getJSONObject("content").getString("campaign"));
        // Input that isn't JSON yields an empty object rather than an exception.
        assertEquals("{}", new ResponseData("not json").ToJsonUnity());
    }
}
