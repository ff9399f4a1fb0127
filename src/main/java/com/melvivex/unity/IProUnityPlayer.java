/*
 * Unity player that turns off the on-top Z order of each view it adds before attaching it; every
 * added view must be a SurfaceView, or the cast throws ClassCastException.
 */
package com.melvivex.unity;

import android.content.ContextWrapper;
import android.view.SurfaceView;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class IProUnityPlayer extends UnityPlayer {

    public IProUnityPlayer(ContextWrapper contextwrapper) {
        super(contextwrapper);

    }

    @Override
    public void addView(View view) {
        ((SurfaceView) view).setZOrderOnTop(false);
        super.addView(view);
    }
}
