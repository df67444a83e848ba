/*
 * Holds the game's text-entry state in two separate sets of fields. GameRenderer.setKeyboard
 * writes mText, the mIs flags and the field geometry, and GameHandler reads them; hideKeyboard and
 * setText post messages 3 and 4 to Game's handler to update the views. mValue, mIsVisible and
 * mMaxLength back show, hide and onKey, which edit a string key by key and toggle the soft input
 * on the surface view.
 */
package com.solsatra.android.GAND.GloftMMHP;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {
    private GameGLSurfaceView mView;
    private Context mContext;
    public  String mText = "";

    public boolean mIsKeyboardRequired = false;
    /**
     * Set true when input ends or the keyboard is hidden, and cleared when setKeyboard shows it.
     */
    public boolean mIsReturnKeyboard   = false;
    public boolean mIsPasswordField = false;
    public int 	   mFieldMaxLength = 250;
    /**
     * mPadX to mFieldHeight are the field's position and size from setKeyboard.
     */
    public int 	   mPadX = 0;
    public int 	   mPadY = 0;
    public int 	   mFieldWidth = 100;
    public int 	   mFieldHeight = 50;

    public String 	mValue = "";
    public boolean 	mIsVisible = false;
    public boolean 	mReturnPressed = false;
    public boolean 	mCancelled = false;
    public int     	mMaxLength = 250;
    public int      mPosX;
    public int      mPosY;
    public int      mWidth;
    public int      mHeight;

    public static final String VALID_KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz 1234567890.#$&*_-+/\\|";
    /**
     * Every character is ASCII, so byte i matches VALID_KEYS.charAt(i).
     */
    public static byte[] VALID_KEYS_VALUES = VALID_KEYS.getBytes();

    public Keyboard(Context context, GameGLSurfaceView view) {
		this.mContext = context;
		this.mView = view;
		this.mValue = "";
		this.mIsVisible = false;
    }

    public void show(String value, int maxLength) {
		mValue = (value != null ? value : "");
		mMaxLength = maxLength;
		mIsVisible = true;
		mReturnPressed = false;
		mCancelled = false;

		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(mView, InputMethodManager.SHOW_FORCED);
		}
    }
    
    /**
     * Acts only after show, so repeated calls do nothing.
     */
    public void hide() {
    	if (mIsVisible) {
    		mIsVisible = false;
    		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		    if (imm != null) {
		    	imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
		    }
		}
    }
    
    public void hideKeyboard() {
       mIsKeyboardRequired = false;
       mIsReturnKeyboard   = true;

       if (Game.sInstance != null && Game.sInstance.mHandler != null) {
           Game.sInstance.mHandler.sendEmptyMessage(3);
       }
    }
    
    /**
     * keyCode and keyAction are ignored. The native side is told first, then the keyboard is
     * hidden and message 3 is posted.
     */
    public void onInputComplete(int keyCode, int keyAction) {
       mIsReturnKeyboard   = true;
       GameRenderer.onKeyboardFinish();
       hideKeyboard();
    }

    public void setText(String value) {
    	mText = value;
    	if (Game.sInstance != null && Game.sInstance.mHandler != null) {
    		Game.sInstance.mHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Enter and Back notify the native side without changing mValue, and Delete drops the last
     * character. Other keys append only when mValue is below mMaxLength and the key is listed in
     * VALID_KEYS, so keyChar 65 appends 'A' while an unlisted character is dropped.
     */
    public void onKey(int keyChar, int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
			GameRenderer.onKeyboardFinish();
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			if (mValue.length() > 0) {
				mValue = mValue.substring(0, mValue.length() - 1);
			}
		} else if (mValue.length() < mMaxLength) {
			int i;
			for (i=0; i < VALID_KEYS_VALUES.length; i++) {
				if (VALID_KEYS_VALUES[i] == keyChar) {
					mValue = mValue + VALID_KEYS.charAt(i);
					break;
				}
			}
		} 
    }
    
    public boolean isVisible() {
    	return mIsVisible;
    }
    
    public void setValue(String value) {
    	mValue = value;
    }

    public String getValue() {
    	return mValue;
    }
    
    public void setMaxLength(int maxLength) {
    	mMaxLength = maxLength;
    }
    
    public void reset() {
    	mValue = "";
    }
}
