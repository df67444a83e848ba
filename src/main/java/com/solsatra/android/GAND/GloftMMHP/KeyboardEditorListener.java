/*
 * Ends text entry when the input method reports Done. The field's text is pushed into the edit
 * text's Keyboard, then onInputComplete notifies the native side and hides the keyboard.
 */
package com.solsatra.android.GAND.GloftMMHP;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class KeyboardEditorListener implements TextView.OnEditorActionListener {
    private Game mGame;

    public KeyboardEditorListener(Game game) {
        this.mGame = game;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Matches the option GameHandler sets on the field.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        if (!(this.mGame == null || this.mGame.mEditText == null)) {
            gEditText editText = this.mGame.mEditText;
            if (editText.mKeyboard != null) {
                editText.mKeyboard.setText(textView.getText().toString());
                editText.mKeyboard.onInputComplete(0, 66);
            }
        }
        // Returning false in every case leaves the action to the default handling too.
        return false;
    }
}
