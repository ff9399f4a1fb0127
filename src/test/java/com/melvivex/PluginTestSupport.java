/*
 * Stands in for Unity in the Robolectric tests. startUnity clears the recorded UnityPlayer
 * messages and nulls each plug-in singleton by reflection, then opens the Unity activity, so a
 * test never sees game-object names or queued messages from an earlier one. messagesTo drains the
 * main looper before it reads, so deliveries the plug-ins posted there are counted. Server is a
 * loopback HTTP server on a free port; it queues each request body for the test to take.
 */
package com.melvivex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.melvivex.deeplinking.DeepLinkingPluginHandler;
import com.melvivex.localnotification.LocalNotificationPluginHandler;
import com.melvivex.locationservice.LocationPluginHandler;
import com.melvivex.systemproperties.SystemPropertiesHandler;
import com.melvivex.webview.AndroidWebview;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays Unity's part for the tests: the Unity activity, its messages, and a server on 127.0.0.1. */
public final class PluginTestSupport {

    private PluginTestSupport() {}

    /** Forgets earlier messages and plug-in singletons, then opens the Unity activity. */
    public static UnityPlayerActivity startUnity() {
        UnityPlayer.SentMessages.clear();
        // The field names must match the private static fields exactly. A rename makes
        // getDeclaredField throw, and reset turns that into an AssertionError.
        reset(LocalNotificationPluginHandler.class, "mInstance");
        reset(DeepLinkingPluginHandler.class, "mInstance");
        reset(LocationPluginHandler.class, "mInstance");
        reset(AndroidWebview.class, "mInstance");
        // SystemPropertiesHandler keeps its singleton in "instance", not "mInstance".
        reset(SystemPropertiesHandler.class, "instance");
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Initializes Firebase as the app's google-services values would. */
    public static void startFirebase() {
        // Firebase throws IllegalStateException when the default app is initialized twice, so
        // earlier instances are cleared first.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef").setApiKey("test-key")
                .setProjectId("test").setGcmSenderId("1234567890").build());
    }

    /** Messages Unity received on gameObject, in order. */
    public static List<String> messagesTo(String gameObject) {
        // Work the plug-ins posted to the main looper runs here, before SentMessages is read;
        // otherwise a pending delivery would be missed.
        idleMain();
        List<String> messages = new ArrayList<>();
        for (String[] message : UnityPlayer.SentMessages) {
            // Element 0 of each record is matched against gameObject, and element 2 is collected;
            // other elements are ignored.
            if (message[0].equals(gameObject)) {
                messages.add(message[2]);
            }
        }
        return messages;
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reset(Class<?> type, String field) {
        try {
            Field instance = type.getDeclaredField(field);
            instance.setAccessible(true);
            // A null receiver is allowed because the field is static.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An HTTP server on 127.0.0.1 that records each request body and answers with status and body. */
    public static class Server implements AutoCloseable {
        private final HttpServer server;
        private final LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();

        public Server(int status, byte[] answer) throws IOException {
            // Port 0 lets the system choose a free port, and url reads the chosen port back. A
            // backlog of 0 means the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    in.transferTo(body);
                    bodies.add(body.toString(StandardCharsets.UTF_8));
                }
                // In this API a length of 0 selects chunked encoding, so an empty answer is still
                // ended by closing the stream.
                exchange.sendResponseHeaders(status, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        /** The next request body, or null if none arrives within ten seconds. */
        public String nextBody() throws InterruptedException {
            // Blocking up to ten seconds lets a test wait for a post made on a background thread.
            // A body taken here is removed from the queue.
            return bodies.poll(10, TimeUnit.SECONDS);
        }

        public int received() {
            // This counts only bodies not yet taken by nextBody, so after one nextBody a count of
            // 0 means no further request arrived.
            return bodies.size();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
