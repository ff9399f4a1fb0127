/*
 * Tests AndroidWebview, a singleton that places a hidden WebView in a FrameLayout over the
 * activity content and reports to the Unity object "Web" with JSON messages whose status_code and
 * response_type are strings. setUp creates the instance from a thread other than the main one, as
 * Unity does, and view work posted to the main looper runs when idleMain is called. Helpers find
 * the web view as the single child of the last content child, reach the page's JavaScript bridge
 * "iProUnityInterface" through the shadow, and read the most recent message. Further tests cover
 * page loads, the visibility and cache entry points, errors, mailto links, the poll queue and
 * screenshots.
 */
package com.melvivex.webview;

import static com.melvivex.PluginTestSupport.messagesTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.melvivex.PluginTestSupport;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebviewTest {

    private Activity unity;
    private AndroidWebview plugin;

    /** Unity creates the overlay from its own thread, then sets its callback. */
    @Before
    public void setUp() throws Exception {
        unity = PluginTestSupport.startUnity();
        // join() waits until that thread has created the instance, so the Instance() call below
        // returns that same object.
        Thread unityThread = new Thread(AndroidWebview::Instance);
        unityThread.start();
        unityThread.join();
        plugin = AndroidWebview.Instance();
        // Unity polls every frame, also before the UI thread has created the web view.
        assertNull(plugin._WebViewPluginPollMessage());
        plugin._WebViewPluginSetCallBack("Web", "OnWeb");
        // Runs the posted view creation, so every test starts with the overlay and web view in
        // place.
        PluginTestSupport.idleMain();
    }

    private WebView webView() {
        ViewGroup content = unity.findViewById(android.R.id.content);
        // The overlay is taken to be the most recently added child of the content view; it must
        // hold exactly one view.
        FrameLayout overlay = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(1, overlay.getChildCount());
        return (WebView) overlay.getChildAt(0);
    }

    private JSONObject lastMessage() throws Exception {
        java.util.List<String> messages = messagesTo("Web");
        return new JSONObject(messages.get(messages.size() - 1));
    }

    private void callPage(String method, String argument) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("iProUnityInterface");
        // Found by reflection and made accessible, since the bridge's class need not be public.
        Method call = bridge.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        call.invoke(bridge, argument);
    }

    @Test
    public void hiddenWebViewIsAddedAndLoadsPagesForUnity() throws Exception {
        assertEquals("{\"status_code\":\"201\",\"response_type\":\"1\",\"error\":\"\"}", messagesTo("Web").get(0));
        WebView view = webView();
        assertEquals(View.GONE, view.getVisibility());

        // Makes the shadow run the page start and finish callbacks on each load, so the load below
        // sends a response_type "1" message and then a "2" message carrying the URL.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        plugin._WebViewPluginLoadUrl("https://example.com/");

        assertEquals("https://example.com/", shadowOf(view).getLastLoadedUrl());
        assertEquals("1", new JSONObject(messagesTo("Web").get(1)).getString("response_type"));
        JSONObject finished = lastMessage();
        assertEquals("2", finished.getString("response_type"));
        assertEquals("https://example.com/", finished.getJSONObject("content").getString("url"));
    }

    @Test
    public void entryPointsActOnTheWebView() {
        WebView view = webView();
        ShadowWebView shadow = shadowOf(view);

        plugin._WebViewPluginSetVisibility(true);
        // Margins are given in the order left, top, right, bottom.
        plugin._WebViewPluginSetMargins(1, 2, 3, 4);
        plugin._WebViewPluginSetBackgroundColor("#FF0000");
        // true selects LOAD_CACHE_ELSE_NETWORK; the later false call selects LOAD_NO_CACHE.
        plugin._WebViewPluginClearCache(true);
        PluginTestSupport.idleMain();
        assertEquals(View.VISIBLE, view.getVisibility());
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin});
        assertEquals(Color.RED, shadow.getBackgroundColor());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, view.getSettings().getCacheMode());

        // A null colour gives a transparent background.
        plugin._WebViewPluginSetBackgroundColor(null);
        plugin._WebViewPluginClearCache(false);
        // The text is quoted with its inner quotes escaped and passed to
        // callbackFromiProMobileClient in a javascript: URL.
        plugin._WebViewPluginCallbackJS("say \"hi\"");
        PluginTestSupport.idleMain();
        assertEquals(Color.TRANSPARENT, shadow.getBackgroundColor());
        assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
        assertEquals("javascript:callbackFromiProMobileClient(\"say \\\"hi\\\"\")", shadow.getLastLoadedUrl());
    }

    @Test
    public void deInitBlanksHidesAndSilencesThenDestroyMakesANewOne() throws Exception {
        WebView view = webView();
        ViewGroup content = unity.findViewById(android.R.id.content);
        int layers = content.getChildCount();
        plugin._WebViewPluginSetVisibility(true);

        plugin._WebViewPluginDeInit();
        PluginTestSupport.idleMain();
        // A page-finished callback after DeInit sends nothing; the only message is still the one
        // sent at creation.
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");

        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1, messagesTo("Web").size());

        // Destroys the old web view, and the next Instance() builds a new object; after idle, the
        // content view has as many children as before, so the old overlay was replaced rather than
        // kept alongside the new one.
        AndroidWebview.DestroyInstance();
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNotSame(plugin, AndroidWebview.Instance());
        PluginTestSupport.idleMain();
        assertEquals(layers, content.getChildCount());
        assertNotSame(view, webView());
    }

    @Test
    public void clientReportsErrorsLinksAndOpensMail() throws Exception {
        WebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A load error is reported with status_code "800", response_type "3" and the platform's
        // description in "error".
        client.onReceivedError(view, -2, "host lookup failed", "https://down.example/");
        JSONObject error = lastMessage();
        assertEquals("800", error.getString("status_code"));
        assertEquals("3", error.getString("response_type"));
        assertEquals("host lookup failed", error.getString("error"));

        // Ordinary links load in the web view itself, returning false, and are reported with their
        // URL.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/next"));
        assertEquals("https://example.com/next", lastMessage().getJSONObject("content").getString("url"));

        int sent = messagesTo("Web").size();
        // A mailto link is taken over and turned into an ACTION_SEND intent carrying recipient,
        // subject, body and cc; no message goes to Unity.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@example.com?subject=Hi&body=Text&cc=boss@example.com"));
        Intent mail = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"boss@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals(sent, messagesTo("Web").size());

        // No email app: the link is taken and nothing is thrown.
        shadowOf(unity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@example.com"));
    }

    @Test
    public void pageCallsReachUnityAndThePollQueue() throws Exception {
        // jsInterface forwards straight to Unity with response_type "4" and the parsed JSON under
        // content.jsData.
        callPage("jsInterface", "{\"a\":1}");
        JSONObject fromPage = lastMessage();
        assertEquals("4", fromPage.getString("response_type"));
        assertEquals(1, fromPage.getJSONObject("content").getJSONObject("jsData").getInt("a"));

        assertNull(plugin._WebViewPluginPollMessage());
        // pushMessage is called from another thread, as a page would, and only fills the queue
        // that Unity polls.
        Thread page = new Thread(() -> {
            try {
                callPage("pushMessage", "queued");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        page.start();
        String polled = null;
        // Polls every 10 ms, at most 200 times, so the wait is about two seconds at most.
        for (int i = 0; i < 200 && polled == null; i++) {
            Thread.sleep(10);
            polled = plugin._WebViewPluginPollMessage();
        }
        page.join();
        assertEquals("queued", polled);
    }

    @Test
    public void screenshotIsSavedAsJpegOfTheWebViewSize() throws Exception {
        WebView view = webView();
        plugin._WebViewPluginSetVisibility(true);
        PluginTestSupport.idleMain();
        // Robolectric's WebView has no provider to lay it out, so its frame is set directly.
        view.setRight(120);
        view.setBottom(80);

        // The path lies in the app's external files directory, under Android/data/ with the
        // package name, as screenshot.jpg.
        String path = AndroidWebview._WebViewPluginCaptureWebScreenShot();

        assertTrue(path.endsWith("/Android/data/" + unity.getPackageName() + "/files/screenshot.jpg"));
        byte[] jpeg = Files.readAllBytes(Paths.get(path));
        // A JPEG file starts with the bytes FF D8 FF.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, Arrays.copyOf(jpeg, 3));
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The saved image has the 120 by 80 size set on the web view's frame.
        assertEquals(120, saved.getWidth());
        assertEquals(80, saved.getHeight());
    }
}
