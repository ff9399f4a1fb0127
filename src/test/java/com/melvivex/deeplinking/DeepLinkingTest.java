/*
 * Drives DeepLinkReceiverActivity with view intents and checks what DeepLinkingPluginHandler
 * forwards to Unity. Each test starts with Firebase initialized and fresh singletons. receive
 * drains the main looper so posted deliveries have run before the assertions. The cases cover
 * which URL is forwarded (a "data" extra beats the intent URI, and dynamic-link data replaces it).
 * They also cover links held until InitService names a non-empty game object and then delivered
 * once, InitService starting the receiver when nothing is held, and DeInitService clearing the
 * game object.
 */
package com.melvivex.deeplinking;

import static com.melvivex.PluginTestSupport.messagesTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.melvivex.PluginTestSupport;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkingTest {

    private static final String LINK = "myapp://open?campaign=a1";

    private Activity unity;

    @Before
    public void setUp() {
        // Firebase is initialized before any receiver is built, since one case carries Firebase
        // dynamic-link data in the intent.
        PluginTestSupport.startFirebase();
        unity = PluginTestSupport.startUnity();
    }

    private static Activity receive(Intent intent) {
        Activity receiver = Robolectric.buildActivity(DeepLinkReceiverActivity.class, intent).setup().get();
        PluginTestSupport.idleMain();
        return receiver;
    }

    private static String url(String message) throws Exception {
        return new JSONObject(message).getJSONObject("content").getString("url");
    }

    @Test
    public void linkIsForwardedToUnityThenMainActivityOpens() throws Exception {
        DeepLinkingPluginHandler.Instance().InitService("Links", "OnLink");

        Activity receiver = receive(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));

        // The raw message is compared with this object's string form. Android's JSONObject keeps
        // insertion order, so the plug-in must emit content, status_code, response_type and error
        // in this order.
        JSONObject expected = new JSONObject("{\"content\":{\"url\":\"" + LINK + "\"},\"status_code\":200,\"response_type\":1,\"error\":\"\"}");
        assertEquals(expected.toString(), messagesTo("Links").get(0));
        // After forwarding, the receiver opens the Unity activity and finishes itself.
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void dataExtraWinsOverTheDataUri() throws Exception {
        DeepLinkingPluginHandler.Instance().InitService("Links", "OnLink");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).putExtra("data", "myapp://extra");

        receive(intent);

        assertEquals("myapp://extra", url(messagesTo("Links").get(0)));
    }

    @Test
    public void dynamicLinkIsForwardedInsteadOfTheIntentData() throws Exception {
        DeepLinkingPluginHandler.Instance().InitService("Links", "OnLink");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.page.link/abc"));
        // The second argument is the deep link Unity is expected to receive in place of the
        // intent's https URI.
        DynamicLinkData data = new DynamicLinkData("https://example.page.link/abc", "myapp://promo?code=7", 0, 0L, new Bundle(), null);
        // The data is stored as a safe-parcelable extra under the key Firebase reads dynamic-link
        // data from.
        SafeParcelableSerializer.serializeToIntentExtra(data, intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");

        Activity receiver = receive(intent);

        assertEquals("myapp://promo?code=7", url(messagesTo("Links").get(0)));
        // Exactly one message, so the intent URI is not forwarded as well as the dynamic link.
        assertEquals(1, messagesTo("Links").size());
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void linkBeforeInitServiceIsKeptAndDeliveredOnce() throws Exception {
        receive(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertTrue(messagesTo("Links").isEmpty());

        // An empty game-object name counts as not initialized, so the held link is not delivered.
        DeepLinkingPluginHandler.Instance().InitService("", "OnLink");
        assertTrue(messagesTo("Links").isEmpty());

        DeepLinkingPluginHandler.Instance().InitService("Links", "OnLink");
        assertEquals(LINK, url(messagesTo("Links").get(0)));

        // A repeated InitService doesn't resend, which shows the held link is cleared once
        // delivered.
        DeepLinkingPluginHandler.Instance().InitService("Links", "OnLink");
        assertEquals(1, messagesTo("Links").size());
    }

    @Test
    public void initServiceWithNothingKeptStartsTheReceiver() {
        DeepLinkingPluginHandler.Instance().InitService("Links", "OnLink");

        // With no held link, InitService starts the receiver from the Unity activity, and nothing
        // is sent yet.
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(DeepLinkReceiverActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(messagesTo("Links").isEmpty());
    }

    @Test
    public void deInitServiceMakesLaterLinksWait() {
        DeepLinkingPluginHandler.Instance().InitService("Links", "OnLink");
        DeepLinkingPluginHandler.Instance().DeInitService();

        receive(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));

        assertTrue(messagesTo("Links").isEmpty());
        // After DeInitService the handler has no game object, so the later link is held instead of
        // sent.
        assertNull(DeepLinkingPluginHandler.Instance().getmGameObjectName());
    }
}
