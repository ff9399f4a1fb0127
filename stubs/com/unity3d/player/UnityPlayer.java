// Stand-in for Unity's player (the engine is the host and is not served by any registry): only the
// members this plug-in calls. UnitySendMessage prints each message and keeps it in SentMessages, so
// the example and the tests can read what Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /** Messages sent to Unity, each as {gameObject, method, message}, in order. */
    public static final List<String[]> SentMessages = new CopyOnWriteArrayList<>();

    /** Adds the render surface, as Unity's player does. */
    public UnityPlayer(ContextWrapper contextWrapper) {
        super(contextWrapper);
        SurfaceView surface = new SurfaceView(contextWrapper);
        surface.setZOrderOnTop(true);
        addView(surface);
    }

    /**
     * Recorded at once; Unity delivers it later, on its main thread.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + "): " + message);
        SentMessages.add(new String[] {gameObject, method, message});
    }
}
