package com.solsatra.android.GAND.GloftMMHP;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The game's GL view: it makes the GameRenderer for itself and hands out that renderer's
 * Keyboard.
 */
public class GameGLSurfaceView extends GLSurfaceView {

    public GameGLSurfaceView(Context context) {
        super(context);
        setRenderer(new GameRenderer(context, this));
    }

    public Keyboard getKeyboard() {
        return GameRenderer.getKeyboard();
    }

    public native void nativeResume();
    public native void nativePause();
}
