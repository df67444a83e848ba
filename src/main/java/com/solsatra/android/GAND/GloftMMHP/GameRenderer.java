/*
 * Drives the GL surface: the GLSurfaceView callbacks start, resize and render the native engine,
 * and static helpers let other code drive the shared Keyboard. The constructor stores the context
 * and creates the Keyboard, which the keyboard helpers and GLResLoader.init depend on, so a
 * renderer must exist before they are used. onSurfaceCreated runs native and loader init in a
 * fixed order, and onDrawFrame paces frames to about 16 ms.
 */
package com.solsatra.android.GAND.GloftMMHP;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
	private static final String	LOG_TAG = "OAC_GameRenderer";

    private GameGLSurfaceView	mSurfaceView;
    public static Keyboard		sKeyboard;

    public static Context 		sContext;
	private static boolean 		sIsContextLost;
	/**
	 * Set by onSurfaceChanged and cleared by the first frame drawn outside the keyguard's
	 * restricted input mode.
	 */
	private static boolean		sHasSurfaceChanged = false;

    public GameRenderer(Context context, GameGLSurfaceView surfaceView) {
    	sContext     = context;
        mSurfaceView = surfaceView;
        sKeyboard    = new Keyboard(context, surfaceView);
        sIsContextLost = false;
    }
    
    public static Keyboard getKeyboard() { return sKeyboard; }

    /**
     * Returns a single zero byte when there is no keyboard. Otherwise it returns the trimmed text
     * in the platform default charset, with no terminating zero.
     */
    public static byte[] getKeyboardText() {
        if (sKeyboard == null) return new byte[] { 0 };
    
        return sKeyboard.mText.trim().getBytes();
    }
    public static int isKeyboardRequired() {
        return sKeyboard != null && sKeyboard.mIsKeyboardRequired ? 1 : 0;
    }
    public static int isReturnkeyboard() {
        return sKeyboard != null && sKeyboard.mIsReturnKeyboard ? 1 : 0;
    }

    /**
     * keyboard_state 0 hides the keyboard, 2 shows a password field and any other value shows a
     * plain field. For example, (2, "abc", 16, 10, 20, 300, 40) masks input in a 300x40 field
     * padded by 10,20.
     */
    public static void setKeyboard(int keyboard_state, String text, int max_length, int pad_x, int pad_y, int width, int height) {   
        if (sKeyboard == null) return;

		if (keyboard_state == 0) {
			sKeyboard.hideKeyboard();
			return;
		}
		
		boolean is_password_field = (keyboard_state == 2);
        // max_length and text are taken only when the keyboard is not already required, so repeated
        // calls while shown keep the first limit and text; position, size and password mode change
        // on every call.
        if (sKeyboard.mIsKeyboardRequired == false) {
        	// show keyboard
        	sKeyboard.mIsKeyboardRequired = true;
        	sKeyboard.mIsReturnKeyboard   = false;
        	sKeyboard.mFieldMaxLength     = max_length;
        	sKeyboard.mText               = text;
        }

    	sKeyboard.mPadX            = pad_x;
    	sKeyboard.mPadY            = pad_y;
    	sKeyboard.mFieldWidth      = width;
    	sKeyboard.mFieldHeight     = height;
    	sKeyboard.mIsPasswordField = is_password_field;

    	if (Game.sInstance != null && Game.sInstance.mHandler != null) {
    		Game.sInstance.mHandler.sendEmptyMessage(2);
    	}
    }

    public static void setKeyboardText(String text) {
        if (sKeyboard == null) return;
        sKeyboard.setText(text);
    }
    public static void destroy() {
        Log.i("GameRenderer", "destroy() called - triggering native cleanup");
        nativeDestroy();
    	sContext = null;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Game.showloading(1);

		int width, height;
        if (mSurfaceView != null) {
        	width = mSurfaceView.getWidth();
        	height = mSurfaceView.getHeight();
        } else {
			Display display = ((Activity)sContext).getWindowManager().getDefaultDisplay();
        	width = display.getWidth();
        	height = display.getHeight();
        }

        // Order: renderer native init, loader init, Game native init, then start with
        // loadResources 1 and the language index.
        nativeInit();
        GLResLoader.init();
        Game.nativeInit();
       	nativeStart(1, width, height, Game.sLanguageIndex);
    }
    
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (mSurfaceView == null) return;
        // The viewport always takes the longer side as width: 720x1280 gives glViewport(0, 0,
        // 1280, 720), while nativeResize still gets 720, 1280.
        if (width > height) {
        	gl.glViewport(0, 0, width, height);
        } else {
        	gl.glViewport(0, 0, height, width);
        }
        
        nativeResize(width, height);
        sHasSurfaceChanged = true;
    }
    
    public void onDrawFrame(GL10 gl) {
        // After a surface change, frames are skipped while the keyguard restricts input; the flag
        // clears only once a frame gets past this check.
        if (sHasSurfaceChanged) {
        	if (Game.sKeyguardManager != null && Game.sKeyguardManager.inKeyguardRestrictedInputMode()) {
        		return;
        	}
        	sHasSurfaceChanged = false;
        }
     	
     	long t = System.currentTimeMillis();

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
     	nativeRender();
     	
        // Fills a 16 ms budget: a 5 ms render sleeps 11 ms, and a render of 16 ms or more does not
        // sleep.
        t = 16 - (System.currentTimeMillis() - t);
     	if (t > 0) {
     		try {
				Thread.sleep(t);
			} catch (Exception e) {}
     	}
    }


    /**
     * Swaps the display and draw surface current on the calling thread, so it needs a thread with
     * a current EGL context.
     */
    public static void swapEGLBuffers() {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        egl.eglSwapBuffers(egl.eglGetCurrentDisplay(), egl.eglGetCurrentSurface(EGL10.EGL_DRAW));
    }


    private static native void nativeStart(int loadResources, int width, int height, int languageIndex);
    private static native void nativeResize(int width, int height);

    private static native void nativeRender();
    private        native void nativeInit();
    private static native void nativeDestroy();

	public native static void nativeSetLostContext();
	public native static void onKeyboardFinish();
	
}
