package com.melvivex.firebase.notification;

import static com.melvivex.PluginTestSupport.messagesTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;
import com.melvivex.PluginTestSupport;
import com.melvivex.localnotification.LocalNotificationPluginHandler;
import com.melvivex.localnotification.R;
import com.melvivex.systemproperties.SystemPropertiesHandler;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IProFirebaseMessagingServiceTest {

    private PluginTestSupport.Server tracker;
    private IProFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        // The tracker starts before Init so its URL can be stored as the tracking target.
        tracker = new PluginTestSupport.Server(200, "ok".getBytes());
        new SystemPropertiesHandler(PluginTestSupport.startUnity())
                .Init("{\"url\":\"" + tracker.url("/track") + "\",\"uuid\":\"u1\",\"udid\":\"d1\"}");
        LocalNotificationPluginHandler.Instance().Init("Push", "OnPush");
        service = Robolectric.setupService(IProFirebaseMessagingService.class);
    }

    @After
    public void tearDown() {
        tracker.close();
    }

    private static RemoteMessage.Builder dataMessage() {
        // An empty "bp" means no base path, so this message has no images to fetch.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("id", "n9").addData("bp", "")
                .addData("tl", "Sale").addData("msg", "Half price").addData("su", "https://s.example/p")
                .addData("promo", "p5");
    }

    private JSONObject trackerItem() throws Exception {
        JSONObject posted = new JSONObject(tracker.nextBody());
        assertEquals("d1", posted.getString("UDID"));
        assertEquals("u1", posted.getString("UUID_EXT"));
        // The lower bound only shows ds is a real seconds timestamp rather than zero or a small
        // count.
        assertTrue(posted.getLong("ds") > 1_600_000_000L);
        JSONObject item = posted.getJSONArray("notif").getJSONObject(0);
        assertEquals("Received", item.getString("sts"));
        return item;
    }

    @Test
    public void pushInForegroundGoesToUnityAndIsTracked() throws Exception {
        service.onMessageReceived(dataMessage().build());

        JSONObject sent = new JSONObject(messagesTo("Push").get(0));
        // A received push reaches Unity with code "802", with its data mapped to Unity's key
        // names.
        assertEquals("802", sent.getString("code"));
        assertEquals("Sale", sent.getString("title"));
        assertEquals("Half price", sent.getString("msg"));
        assertEquals("https://s.example/p", sent.getString("surl"));
        assertEquals("p5", sent.getJSONObject("content").getString("promo"));
        assertEquals("n9", trackerItem().getString("nid"));
    }

    @Test
    public void pushInBackgroundShowsANotificationAndIsTracked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        // IMPORTANCE_SERVICE marks the app as not in the foreground, which sends the push down the
        // notification path instead of to Unity.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 PNG is served for every image path the notification asks for.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (PluginTestSupport.Server images = new PluginTestSupport.Server(200, png.toByteArray())) {
            // A background image with no icon or large image.
            service.onMessageReceived(dataMessage().addData("bp", images.url("/img/")).addData("bg", "bg.png").build());

            assertEquals("n9", trackerItem().getString("nid"));
            // The notification is posted only after its image download, so the test polls up to
            // 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
                Thread.sleep(50);
            }
            // Only "bg" is set, so exactly one image is fetched.
            assertEquals(1, images.received());
        }
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        ImageView icon = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notif_icon);
        // With no icon image, the small view's icon falls back to the transparent drawable
        // resource.
        assertEquals(R.drawable.notification_icon_transparent, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(messagesTo("Push").isEmpty());
    }

    @Test
    public void notificationPushSendsItsBodyBesideAnyData() throws Exception {
        Bundle bundle = new Bundle();
        // These keys make the RemoteMessage carry a notification payload whose body is "Just the
        // body", with no data keys.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", "Just the body");

        service.onMessageReceived(new RemoteMessage(bundle));

        // With no data, Unity gets only the code and the body as msg, and the tracker item has no
        // nid.
        assertEquals("{\"code\":\"802\",\"msg\":\"Just the body\"}", messagesTo("Push").get(0));
        assertFalse(trackerItem().has("nid"));

        // Data keys are added to the same bundle, so the second push carries both the data title
        // and the notification body.
        bundle.putString("id", "n9");
        bundle.putString("tl", "Sale");
        service.onMessageReceived(new RemoteMessage(bundle));

        JSONObject both = new JSONObject(messagesTo("Push").get(1));
        assertEquals("Sale", both.getString("title"));
        assertEquals("Just the body", both.getString("msg"));
        assertEquals("n9", trackerItem().getString("nid"));
    }

    @Test
    public void newTokenIsSentToUnity() {
        service.onNewToken("t1");

        assertEquals("{\"code\":\"800\",\"pntoken\":\"t1\"}", messagesTo("Push").get(0));
    }
}
