/*
 * Lets every key event through unhandled: onKey always returns false, so the view's own key
 * handling runs.
 */
package com.solsatra.android.GAND.GloftMMHP;

import android.view.KeyEvent;
import android.view.View;

public class KeyboardKeyListener implements View.OnKeyListener {
    private Game mGame;

    public KeyboardKeyListener(Game game) {
        this.mGame = game;
    }

    @Override // android.view.View.OnKeyListener
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        return false;
    }
}
