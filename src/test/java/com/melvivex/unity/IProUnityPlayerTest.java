/*
 * Checks that a SurfaceView added to IProUnityPlayer loses its top z-order flag, so the Unity
 * surface cannot sit above other windows' content.
 */
package com.melvivex.unity;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IProUnityPlayerTest {

    @Test
    public void unitySurfaceIsKeptOutOfTheTopZOrder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IProUnityPlayer player = new IProUnityPlayer(activity);
        SurfaceView surface = new SurfaceView(activity);
        surface.setZOrderOnTop(true);

        // setZOrderOnTop(true) was set before adding; the assertion shows addView clears it.
        player.addView(surface);

        assertFalse(surface.isZOrderedOnTop());
    }
}
