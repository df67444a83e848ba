package com.solsatra.android.GAND.GloftMMHP;

import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.widget.TextView;

/**
 * Applies view changes requested by the keyboard and loading code on this handler's thread, keyed
 * by message.what: 0 shows loading, 1 hides it, 2 shows the text field, 3 hides it, 4 refreshes
 * its text.
 */
public class GameHandler extends Handler {
    private Game mGame;

    public GameHandler(Game game) {
        this.mGame = game;
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        super.handleMessage(message);
        if (message == null || this.mGame == null) {
            return;
        }
        switch (message.what) {
            case 0:
                if (this.mGame.mLoadingLayout != null) {
                    this.mGame.mLoadingLayout.setGravity(Game.sGravityValue);
                    // 0 is View.VISIBLE and 8 is View.GONE.
                    this.mGame.mLoadingLayout.setVisibility(0);
                    break;
                }
                break;
            case 1:
                if (this.mGame.mLoadingLayout != null) {
                    this.mGame.mLoadingLayout.setVisibility(8);
                    break;
                }
                break;
            case 2:
                if (this.mGame.mKeyboardFrame != null && this.mGame.mEditText != null && Game.sKeyboard != null && Game.sKeyboard.mText != null) {
                    // Padding positions the field inside the frame; min and max are set equal so
                    // width and height stay fixed.
                    this.mGame.mKeyboardFrame.setPadding(Game.sKeyboard.mPadX, Game.sKeyboard.mPadY, 0, 0);
                    this.mGame.mEditText.setMaxHeight(Game.sKeyboard.mFieldHeight);
                    this.mGame.mEditText.setMinHeight(Game.sKeyboard.mFieldHeight);
                    this.mGame.mEditText.setMaxWidth(Game.sKeyboard.mFieldWidth);
                    this.mGame.mEditText.setMinWidth(Game.sKeyboard.mFieldWidth);
                    // 6 is IME_ACTION_DONE, the only action KeyboardEditorListener reacts to.
                    this.mGame.mEditText.setImeOptions(6);
                    if (Game.sKeyboard.mIsPasswordField) {
                        // 129 is a text class with the password variation; the transformation
                        // masks what is displayed.
                        this.mGame.mEditText.setInputType(129);
                        this.mGame.mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        this.mGame.mEditText.setInputType(1);
                        this.mGame.mEditText.setTransformationMethod(new SingleLineTransformationMethod());
                    }
                    this.mGame.mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Game.sKeyboard.mFieldMaxLength)});
                    this.mGame.mEditText.setEnabled(true);
                    this.mGame.mEditText.setText(new String(Game.sKeyboard.mText), TextView.BufferType.NORMAL);
                    this.mGame.mKeyboardFrame.setVisibility(0);
                    this.mGame.mKeyboardFrame.requestFocus();
                    // The frame is focused first so the edit text ends up holding focus.
                    this.mGame.mEditText.requestFocus();
                    break;
                }
                break;
            case 3:
                if (this.mGame.mKeyboardFrame != null) {
                    this.mGame.mKeyboardFrame.setVisibility(8);
                    break;
                }
                break;
            case 4:
                if (this.mGame.mEditText != null && Game.sKeyboard != null && Game.sKeyboard.mText != null) {
                    // Refreshes the shown text after Keyboard.setText without reconfiguring the
                    // field.
                    this.mGame.mEditText.setText(new String(Game.sKeyboard.mText), TextView.BufferType.EDITABLE);
                    break;
                }
                break;
            default:
                break;
        }
    }
}
