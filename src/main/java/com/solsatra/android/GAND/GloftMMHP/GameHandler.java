/*
 * Carries UI work posted as message codes onto the handler's thread, where the bound Game's
 * loading overlay and text-entry frame are changed. Code 0 shows the loading layout and 1 hides
 * it. Code 2 configures and shows the edit field from Game.sKeyboard, 3 hides the keyboard frame,
 * and 4 refreshes the field's text. GameRenderer.setKeyboard sends 2, Keyboard.hideKeyboard sends
 * 3 and Keyboard.setText sends 4. A null view or keyboard turns the message into a no-op.
 */
package com.solsatra.android.GAND.GloftMMHP;

import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class GameHandler extends Handler {
    private Game mGame;

    public GameHandler(Game game) {
        this.mGame = game;
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        super.handleMessage(message);
        // A handler built with a null Game drops every message.
        if (message == null || this.mGame == null) {
            return;
        }
        switch (message.what) {
            case 0:
                if (this.mGame.mLoadingLayout != null) {
                    this.mGame.mLoadingLayout.setGravity(Game.sGravityValue);
                    this.mGame.mLoadingLayout.setVisibility(View.VISIBLE);
                    break;
                }
                break;
            case 1:
                if (this.mGame.mLoadingLayout != null) {
                    this.mGame.mLoadingLayout.setVisibility(View.GONE);
                    break;
                }
                break;
            case 2:
                // Sizes, mode and length are read from Game.sKeyboard when the message is handled,
                // so values changed after sending are the ones applied.
                if (this.mGame.mKeyboardFrame != null && this.mGame.mEditText != null && Game.sKeyboard != null && Game.sKeyboard.mText != null) {
                    this.mGame.mKeyboardFrame.setPadding(Game.sKeyboard.mPadX, Game.sKeyboard.mPadY, 0, 0);
                    // Equal minimum and maximum pin the field to exactly mFieldWidth by
                    // mFieldHeight.
                    this.mGame.mEditText.setMaxHeight(Game.sKeyboard.mFieldHeight);
                    this.mGame.mEditText.setMinHeight(Game.sKeyboard.mFieldHeight);
                    this.mGame.mEditText.setMaxWidth(Game.sKeyboard.mFieldWidth);
                    this.mGame.mEditText.setMinWidth(Game.sKeyboard.mFieldWidth);
                    // The only action KeyboardEditorListener reacts to.
                    this.mGame.mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    if (Game.sKeyboard.mIsPasswordField) {
                        // The transformation masks what is displayed.
                        this.mGame.mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        this.mGame.mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        this.mGame.mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                        this.mGame.mEditText.setTransformationMethod(new SingleLineTransformationMethod());
                    }
                    // The length filter also applies to the setText below, so a longer preset text
                    // is cut to mFieldMaxLength.
                    this.mGame.mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Game.sKeyboard.mFieldMaxLength)});
                    this.mGame.mEditText.setEnabled(true);
                    this.mGame.mEditText.setText(new String(Game.sKeyboard.mText), TextView.BufferType.NORMAL);
                    this.mGame.mKeyboardFrame.setVisibility(View.VISIBLE);
                    // Focus moves to the frame first and then to the field, so the field ends up
                    // focused for typing.
                    this.mGame.mKeyboardFrame.requestFocus();
                    this.mGame.mEditText.requestFocus();
                    break;
                }
                break;
            case 3:
                if (this.mGame.mKeyboardFrame != null) {
                    this.mGame.mKeyboardFrame.setVisibility(View.GONE);
                    break;
                }
                break;
            case 4:
                if (this.mGame.mEditText != null && Game.sKeyboard != null && Game.sKeyboard.mText != null) {
                    // Only the text is replaced; size, mode and visibility stay as message 2 left
                    // them.
                    this.mGame.mEditText.setText(new String(Game.sKeyboard.mText), TextView.BufferType.EDITABLE);
                    break;
                }
                break;
            default:
                break;
        }
    }
}
