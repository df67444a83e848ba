package com.solsatra.android.GAND.GloftMMHP;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;

public class gEditText extends EditText {
    public FrameLayout mFrameLayout;
    public Keyboard mKeyboard;

    public gEditText(Context context) {
        super(context);
    }

    public gEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public gEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean endInput = false;
        // Enter, Back, Menu and Search end input on key down, before the input method sees them; the
        // current text is pushed first, then completion runs.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
            endInput = true;
        }
        if (endInput && this.mKeyboard != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.mKeyboard.setText(getText().toString());
            this.mKeyboard.onInputComplete(0, 66);
        }
        // Returns false so the key still reaches normal handling; with mKeyboard unset, these keys
        // pass through unchanged.
        return false;
    }
}
