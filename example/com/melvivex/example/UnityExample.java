package com.melvivex.example;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.melvivex.deeplinking.DeepLinkReceiverActivity;
import com.melvivex.deeplinking.DeepLinkingPluginHandler;
import com.melvivex.localnotification.LocalNotificationPluginHandler;
import com.melvivex.locationservice.LocationPluginHandler;
import com.melvivex.locationservice.VerifyUserDeviceNetwork;
import com.melvivex.systemproperties.SystemPropertiesHandler;
import com.melvivex.unity.IProUnityPlayer;
import com.melvivex.webview.AndroidWebview;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays Unity's part under Robolectric. It opens the Unity activity with an
 * IProUnityPlayer, registers the plug-in's callbacks, stores system properties and calls a few
 * entry points; UnitySendMessage prints what Unity receives. Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Firebase is initialized before any activity opens, in the same order the tests' setUp
        // uses.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef").setApiKey("example-key")
                .setProjectId("example").setGcmSenderId("1234567890").build());

        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The IProUnityPlayer becomes the content view of the Unity activity the plug-in calls
        // back into.
        activity.setContentView(new IProUnityPlayer(activity));

        // Init stores url, uuid and udid; later tracker posts go to this url and carry these ids.
        new SystemPropertiesHandler(activity).Init("{\"url\":\"http://127.0.0.1:9/tracker\",\"uuid\":\"uuid-1\",\"udid\":\"udid-1\",\"debug\":false}");
        System.out.println("System properties url: " + SystemPropertiesHandler.GetSystemProperties().url);

        LocalNotificationPluginHandler.Instance().Init("PushManager", "OnNotification");
        DeepLinkingPluginHandler.Instance().InitService("DeepLinkManager", "OnDeepLink");
        LocationPluginHandler.Instance()._InitIPLS("LocationManager", "OnLocation", false, true);
        System.out.println("Network info: " + VerifyUserDeviceNetwork.GetNetworkInfo(true, true));
        System.out.println("Location permission: " + LocationPluginHandler.Instance()._CheckLocationPermission());
        System.out.println("Location access: " + LocationPluginHandler.Instance()._CheckLocationAccess());

        // Unity calls in from its own thread; the web view is made on the UI thread.
        Thread unityThread = new Thread(AndroidWebview::Instance);
        unityThread.start();
        // join ensures Instance has finished on the other thread before the main thread uses the
        // singleton.
        unityThread.join();
        AndroidWebview webview = AndroidWebview.Instance();
        webview._WebViewPluginSetCallBack("WebViewManager", "OnWebView");
        // Idling runs what the plug-in posted to the main looper, so the callback is set before
        // the URL loads.
        shadowOf(Looper.getMainLooper()).idle();
        webview._WebViewPluginLoadUrl("data:text/html,<p>Hello from the plug-in</p>");
        shadowOf(Looper.getMainLooper()).idle();

        // A link opens the deep-link receiver; with no Play services here the plain link is forwarded.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open?campaign=a1"));
        Robolectric.buildActivity(DeepLinkReceiverActivity.class, link).setup();
        // Runs the receiver's posted work so its message to Unity prints before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
