/*
 * Asks the input method, through Game.sInstance, to show the soft keyboard for any view that gains
 * focus; losing focus does nothing.
 */
package com.solsatra.android.GAND.GloftMMHP;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardFocusListener implements View.OnFocusChangeListener {
    private Game mGame;

    public KeyboardFocusListener(Game game) {
        this.mGame = game;
    }

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager) Game.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Flag 0 is a plain request, unlike the forced show in Keyboard.show.
                imm.showSoftInput(view, 0);
            }
        }
    }
}
