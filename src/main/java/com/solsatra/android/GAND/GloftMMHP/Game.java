/*
 * Runs a full-screen OpenGL game as an Android activity that hands rendering, input, sensor data
 * and pause/resume timing to a native library loaded when the class is initialised. Startup first
 * asks for storage permission on Android 6 to 9, then runs an anti-cheat check and may hand off to
 * an installer activity before it builds the GL view, the loading overlay and the hidden
 * text-entry frame. After that, touch, key and accelerometer events are converted and forwarded to
 * native methods. The last activity set up is published in static fields, so native code can call
 * the static helpers for network state, device identity, URLs and loading indicators.
 */
package com.solsatra.android.GAND.GloftMMHP;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solsatra.android.GAND.GloftMMHP.GLUtils.Device;
import com.solsatra.android.GAND.GloftMMHP.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftMMHP.iab.InAppBilling;
import com.solsatra.android.GAND.GloftMMHP.installer.GameInstaller;
import com.solsatra.android.GAND.GloftMMHP.installer.utils.Tracking;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;


/**
 * Implements SensorEventListener for accelerometer input, plus SurfaceHolder.Callback and
 * OnGlobalLayoutListener, whose callbacks here are registered but empty.
 */
public class Game extends Activity implements SensorEventListener, SurfaceHolder.Callback, ViewTreeObserver.OnGlobalLayoutListener {

	private static final String LOG_TAG = "OAC_Game";
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
	 * recognise the storage request.
	 */
	private static final int PERMISSION_REQUEST_STORAGE = 1001;

	private Sensor mAccelerometer;
	/**
	 * Static so that Exit and the lifecycle methods can reach the view; it stays null until
	 * continueOnCreate builds it, so every use is null-checked.
	 */
	private static GameGLSurfaceView sGLSurfaceView;
	private SensorManager mSensorManager;
	private static WifiManager sWifiManager;
	/**
	 * Both this field and sStaticInstance are set to the activity near the end of
	 * continueOnCreate, so static helpers see null until then and return early or use a default
	 * value.
	 */
	public static Game sInstance;
	public static Game sStaticInstance;
	public static KeyguardManager sKeyguardManager = null;
	static Keyboard sKeyboard;
	public static int sLanguageIndex;
	public static int sGravityValue = 0;
	/**
	 * Rows are indexed by getLanguage: column 0 is compared with the locale's three-letter
	 * language code and column 1, when non-empty, with its three-letter country code.
	 */
	private static String[][] sLanguageCodes = { {"eng", ""}, {"fra", "fre"}, {"deu", "ger"}, {"ita", ""}, {"spa", ""},
			{"", ""}, {"jpn", ""}, {"kor", "KOR"}, {"zho", "CHN"} };
	private static boolean sVideoPlayed = false;
	private static ConnectivityManager sConnectivityManager = null;
	gEditText mEditText;
	FrameLayout mKeyboardFrame;
	private boolean mSupportsTouchSource;
	public Handler mHandler;
	static int sLoadingType;
	LinearLayout mLoadingLayout;
	private Bundle mSavedInstanceState;
	/**
	 * Set by continueOnCreate or after a full grant. On Android 6 and later, onResume does nothing
	 * native while it is false.
	 */
	private boolean mPermissionsGranted;
	
	// Anti-Cheat Security
	private AntiCheat mAntiCheat;
	/**
	 * Posts the runtime anti-cheat runnable. It is created on first use in onResume, so it is
	 * bound to that thread's looper.
	 */
	private Handler mAntiCheatHandler;
	private String mGameDataPath;

	static {
		try {
			// If loading fails, the RuntimeException makes class initialisation fail, so the
			// activity cannot be created at all and no native method is ever called without its
			// library.
			System.loadLibrary("game");
			Log.i(LOG_TAG, "Native library 'game' loaded successfully");
		} catch (UnsatisfiedLinkError e) {
			Log.e(LOG_TAG, "FATAL: Failed to load native library 'game': " + e.getMessage());
			Log.e(LOG_TAG, "This usually means:");
			Log.e(LOG_TAG, "1. Native library missing from APK");
			Log.e(LOG_TAG, "2. Wrong architecture (device needs arm64-v8a or armeabi-v7a)");
			Log.e(LOG_TAG, "3. Native library incompatible with this device");
			e.printStackTrace();
			throw new RuntimeException("Failed to load native library 'game'. Device ABI may not be supported.", e);
		} catch (Exception e) {
			Log.e(LOG_TAG, "FATAL: Unexpected error loading native library: " + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException("Unexpected error loading native library", e);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Anti-Cheat security active", Toast.LENGTH_SHORT).show();
        mSavedInstanceState = savedInstanceState;

        // Keeps the screen on while the game runs and routes the volume keys to the music stream
        // instead of the ringer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Must run before any setContentView call, which happens later in continueOnCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Passes the data directory to native code early, before any permission prompt.
        // continueOnCreate repeats the call.
        initializeGameDataPath();

        // Check for storage permissions first (Android 6.0+)
        // Without these, the app cannot download or access game data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only Android 6 to 9 need the runtime prompt. On 10 and later the data lives in the
            // app-specific external directory, so initialisation continues straight away.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Android 6-9: Need to request permissions at runtime
                if (!checkStoragePermissions()) {
                    // Explain first if the user has denied the request before
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Show explanation dialog before requesting
                        new AlertDialog.Builder(this)
                            .setTitle("Storage Permission Required")
                            .setMessage("Order & Chaos Online requires storage access to download game data and save your progress. Please grant storage permissions.")
                            .setPositiveButton("Grant Permissions", (dialog, which) -> requestStoragePermissions())
                            .setNegativeButton("Exit", (dialog, which) -> finish())
                            .setCancelable(false)
                            .show();
                    } else {
                        // The result arrives in onRequestPermissionsResult, which restarts the
                        // activity on success.
                        requestStoragePermissions();
                    }
                    // Returning here leaves the activity with no content view; mPermissionsGranted
                    // stays false, so onResume skips its native calls until the restart.
                    return; // Don't proceed until permissions are granted
                }
            }
        }

        // Permissions granted - continue with game initialization
        continueOnCreate();
    }

    /**
     * Check if storage permissions are granted
     */
    private boolean checkStoragePermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Both permissions must be granted. One alone still counts as missing and triggers the
        // prompt.
        return writePermission == PackageManager.PERMISSION_GRANTED &&
               readPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request storage permissions from the user
     */
    private void requestStoragePermissions() {
        // Both permissions are requested together under one request code, so the result holds one
        // entry for each.
        ActivityCompat.requestPermissions(this,
            new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            },
            PERMISSION_REQUEST_STORAGE);
    }

    /**
     * Handle permission request result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any single denial counts as a refusal, and the dialog offers to ask again or exit.
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            boolean allGranted = true;
            // An empty grantResults array, as when the request is interrupted, leaves allGranted
            // true and takes the restart path.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                mPermissionsGranted = true;
                // Permissions granted - restart activity to continue initialization
                Intent intent = getIntent();
                // Finishing and restarting with the same intent reruns onCreate, where
                // checkStoragePermissions now passes and continueOnCreate runs.
                finish();
                startActivity(intent);
            } else {
                Log.e(LOG_TAG, "Storage permissions DENIED by user - app will not work properly!");
                // Show dialog explaining why permissions are needed
                new AlertDialog.Builder(this)
                    .setTitle("Storage Permission Required")
                    .setMessage("Order & Chaos Online requires storage access to download game data and save your progress. The app cannot run without these permissions.\n\nPlease grant storage permissions when prompted.")
                    .setPositiveButton("Grant Permissions", (dialog, which) -> requestStoragePermissions())
                    .setNegativeButton("Exit", (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
            }
        }
    }

    /**
     * Continue initialization after permissions are granted
     */
    private void continueOnCreate() {
        // Set before the security check, so onResume proceeds even when the check fails and only
        // the violation dialog is shown; the sGLSurfaceView null checks then keep the GL calls
        // from running.
        mPermissionsGranted = true;
        
        // Initialize anti-cheat security
        initializeGameDataPath();
        // The instance is kept because the runtime checks started from onResume reuse it every 30
        // seconds.
        mAntiCheat = new AntiCheat(this);
        Log.i(LOG_TAG, "Anti-cheat system initialized");

        // Perform security check before initializing game
        if (!mAntiCheat.performSecurityCheck()) {
            Log.e(LOG_TAG, "Security check failed - closing game");
            showSecurityViolationDialog();
            return;
        }
        Log.i(LOG_TAG, "Security check passed - continuing game initialization");

        // Until the installer has started, the game hands off to it by class name and finishes
        // itself. If launching throws, the exception is swallowed and game setup continues here.
        if(!GameInstaller.sbStarted)
		   {
			try
			   {
				Intent intent =  new Intent();
				
				intent.setClassName(getPackageName(), getPackageName()+".installer.GameInstaller");

				startActivity(intent);  
				finish();
				return;
			   }
			catch(Exception ex)
			   {
			   }
		   }

		// Message 0 shows and message 1 hides the loading overlay, as posted by showloading and
		// hideloading.
		mHandler =  new GameHandler(this);
				
		sVideoPlayed=true;
		
		// Create our Preview view and set it as the content of our
		// Activity

		sGLSurfaceView = new GameGLSurfaceView(this);
		// The GL view is the base content. The overlay and keyboard frame added below are stacked
		// on top of it with addContentView.
		setContentView(sGLSurfaceView);
		
		// Enable immersive fullscreen mode
		enableImmersiveMode();

			// Hiding the bars from a swipe can be undone by the system. When the fullscreen flag
			// is found cleared, the listener reapplies immersive mode.
			sGLSurfaceView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override 
			public void onSystemUiVisibilityChange(int visibility)
			{  
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {  
					// The system bars are visible again.
					// Re-enable immersive mode
					enableImmersiveMode();
				}  
			}
		});
		
		try 
		   {
		    mLoadingLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.loadingly, null);
		    // Added after the GL view, the layout sits above it, and GONE hides it until
		    // requested.
		    ViewGroup.LayoutParams layoutParams =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		    if(mLoadingLayout!=null)
		    	{
		    	addContentView(mLoadingLayout, layoutParams);
		    	mLoadingLayout.setVisibility(View.GONE);
		    	}
		    
			// The text-entry frame starts hidden and holds a gEditText wired to the GL view's
			// keyboard object. Any failure in this block is swallowed, which leaves the loading
			// and keyboard views partly or entirely unset.
			mKeyboardFrame = (FrameLayout)getLayoutInflater().inflate(R.layout.textfield, null);
			
			ViewGroup.LayoutParams frameParams =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			if(mKeyboardFrame != null)
				addContentView(mKeyboardFrame, frameParams);
			mKeyboardFrame.setVisibility(View.GONE);
			
			// The edit text gets references to its frame and the keyboard, and three listeners
			// built with this activity handle its keys, focus and editor actions.
			mEditText = new gEditText (this);
			mKeyboardFrame.addView(mEditText,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	
			sKeyboard = sGLSurfaceView.getKeyboard();
		
			mEditText.mFrameLayout = mKeyboardFrame;
			mEditText.mKeyboard = sKeyboard;
		
			mEditText.setOnKeyListener(new KeyboardKeyListener(this));
			
			mEditText.setOnFocusChangeListener(new KeyboardFocusListener(this));
			
			mEditText.setOnEditorActionListener(new KeyboardEditorListener(this));
		   }
		catch (Exception e) 
		   {
		   }
			
		// sKeyboard is assigned again outside the try block, so it is set even when the inflation
		// above failed.
		sKeyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		sKeyboard = sGLSurfaceView.getKeyboard();

		Locale locale =  Locale.getDefault();
		
		// Stores the sLanguageCodes row chosen for the device locale. For example, a locale whose
		// three-letter language is "kor" gives 7.
		sLanguageIndex=getLanguage(locale.getISO3Language(), locale.getISO3Country());
		

		sInstance = this;
		
		sStaticInstance = this;
		
		// Registers this activity for surface callbacks and layout passes and gives the GL view
		// focus so key events reach the activity.
		sGLSurfaceView.getHolder().addCallback(this);
		
		sGLSurfaceView.requestFocus();
		
		sGLSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	    
	    try
	       {
    	    // Probes MotionEvent.getSource: if the platform lacks it, the call throws a
    	    // LinkageError and touchpad handling in onTouchEvent is turned off.
    	    MotionEvent.obtain(1L, 1L, 0, 0, 0, 0).getSource();
    	    
    	    mSupportsTouchSource=true;
	       }
	    catch (LinkageError error)
	       {
    	    mSupportsTouchSource=false;
	       }
	       
	    // These utility, device and billing helpers are given this activity as context once the
	    // view is in place.
	    SUtils.setContext(this);
			
		Device.init();		
		
		InAppBilling.init(this);
		
		// The connectivity service is fetched only once per process and cached in a static field
		// for getNetworkType.
		if(sConnectivityManager == null)
			sConnectivityManager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onResume() {

        // Immersive mode is reapplied on every resume because other activities shown on top can
        // bring the system bars back.
        super.onResume();

        // Re-apply immersive mode after returning from pause (e.g., from billing UI)
        enableImmersiveMode();


        // Check if permissions were granted before performing any operations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mPermissionsGranted) {
            // Without granted permissions on Android 6 and later, no native resume, sensor
            // registration or security check runs.
            return;
        }

        // When native code reports in-app billing as active, onPause did not pause the GL view, so
        // the lost-context reset and native resume are skipped. The flag is then cleared so the
        // next cycle pauses and resumes normally.
        if (nativeIsActiveInAppBilling() == 0)
           {
            GameRenderer.nativeSetLostContext();
			
        	if(sGLSurfaceView!=null)
        		sGLSurfaceView.nativeResume();
           }           		
        
		nativeResetActiveInAppBilling();
		
    	if(sGLSurfaceView!=null) sGLSurfaceView.onResume();
		
		// Each resume fetches the sensor manager again and registers for accelerometer events at
		// game rate; onStop unregisters and nulls it.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		// Starts a new 30-second chain of checks; onPause cancels it, so only one chain runs while
		// the activity is in the foreground.
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		
		// Start runtime security checks
		startRuntimeSecurityChecks();
	}

    @Override
    protected void onStop() {

		try 
		   {
		    // The listener is unregistered here rather than in onPause, so accelerometer events
		    // keep reaching native code while the activity is paused but visible. The try block
		    // also swallows any failure of super.onStop.
		    if (mSensorManager != null) {
		    	mSensorManager.unregisterListener(this);
		    	mSensorManager = null;
		    }
            super.onStop();
		   }
		catch (Exception e) 
		   {
		   }
		
	}
	
    @Override
    protected void onStart() {
		super.onStart();
	}

    @Override
    protected void onRestart() {
		super.onRestart();
	}
	
    @Override
    protected void onDestroy() {
		// Stop runtime security checks
		stopRuntimeSecurityChecks();
		
		// Cancelling first stops the anti-cheat runnable from firing on an activity that is being
		// destroyed.
		super.onDestroy();
	}	
    
    private void playIntroVideo(String video) {

            try
            {
             Intent intent =  new Intent();
             
             intent.setClassName(getPackageName(), getPackageName()+".MyVideoView");

             intent.putExtra("video_name", video);

             startActivity(intent);  
             finish();
            }
         catch(Exception ex)
            {
            }
    }
    
    /**
     * Returns the first row whose language code matches, or whose non-empty country entry matches
     * the country code, and 0 when nothing matches. For example, an unmatched language with
     * country "CHN" gives 8.
     */
    private static int getLanguage(String iso3Language, String iso3Country)
       {
     int i;
     for (i = 0; i < sLanguageCodes.length; i++)
        {
    	if ((sLanguageCodes[i][0].equals(iso3Language)) || ((sLanguageCodes[i][1].length() > 0) &&
    			(sLanguageCodes[i][1].equals(iso3Country))) )
    	   {
    			return i;
    	   }
        }
     return 0;
       }
    
    private void dispatchTouchEvent(int eventType, int x, int y, int pointerId)
       {
     // Codes come from actionMap in onTouchEvent: 0 pressed, 1 moved, 2 released. The value -1,
     // used for the unmapped actions, falls to the default case and is dropped.
     switch (eventType)
        {
     case 0:
    	 nativeTouchPressed(x, y, pointerId);
    	 break;
     case 1:
    	 nativeTouchMoved(x, y, pointerId);
    	 break;
     case 2:
    	 nativeTouchReleased(x, y, pointerId);
    	 break;
     default:
       }
       }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

     // The masked action is the event type, and pointerIndex, taken from the index bits, is only
     // meaningful for the pointer-down and pointer-up actions.
     int action = event.getAction();
	    int actionMasked = (action & MotionEvent.ACTION_MASK);
	    int pointerCount = event.getPointerCount();
	    int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	    
    // Touchpad events use their own native entry points, and every Y value is subtracted from 360,
    // flipping the vertical axis. Only this branch swallows exceptions per call, except for the
    // first move call.
    if(mSupportsTouchSource && android.view.InputDevice.SOURCE_TOUCHPAD == event.getSource())
	   {
		    int remainingPointers = 0;
		    if(action == MotionEvent.ACTION_DOWN)
		    {
		    	try{
		    		// The first finger down is always reported with id 0.
		    		nativeTouchPadPressed((int)event.getX(0), 360-(int)event.getY(0), 0);
		    	}catch(Exception e){}
		    }
		    if(actionMasked == MotionEvent.ACTION_POINTER_DOWN)
		    {
		    	try{
		    		nativeTouchPadPressed((int)event.getX(pointerIndex), 360-(int)event.getY(pointerIndex), pointerIndex);
		    	}catch(Exception e){}
		    }
		    if(action == MotionEvent.ACTION_MOVE)
		    {
		    	// For a move the index bits are zero, so pointer 0 goes first with id 0. The
		    	// remaining pointers, from the first up to the second-to-last, then get descending
		    	// ids. For example, with three pointers, pointer 0 gets 2 and pointer 1 gets 1.
		    	nativeTouchPadMoved((int)event.getX(pointerIndex), 360-(int)event.getY(pointerIndex), pointerIndex);
		    	remainingPointers = pointerCount > 0?pointerCount-1:0;
		    	for(int i = 0; i < pointerCount - 1; i++)
		    	{
		    		if(remainingPointers < 0) remainingPointers = 0;
		    		try{
		    			nativeTouchPadMoved((int)event.getX(i), 360-(int)event.getY(i), remainingPointers);
		    			remainingPointers--;
		    		}catch(Exception e){}
		    	}
		    }
		    if(actionMasked == MotionEvent.ACTION_POINTER_UP)
		    {
		    	try{
		    		nativeTouchPadReleased((int)event.getX(pointerIndex), 360-(int)event.getY(pointerIndex), pointerIndex);
		    	}catch(Exception e){}
		    }
		    // On the final up, every pointer in the event is released using its real pointer id,
		    // not its index.
		    if(action == MotionEvent.ACTION_UP)
		    {
		    	int i = 0;
		    	while(i < pointerCount)
		    	{
		    		int pointerId = event.getPointerId(i);
		    		try{
		    			nativeTouchPadReleased((int)event.getX(i), 360-(int)event.getY(i), pointerId);
		    		}catch(Exception e){}
		    		i++;
		    	}
		    }
		    return true;
	   }
    
     // maps masked actions to 0 = pressed, 1 = moved, 2 = released
     int[] actionMap = { 0, 2, 1, 2, -1, 0, 2, -1, -1, -1 };
     // For non-touchpad input, the default case sends one event per pointer for down, up, move and
     // cancel, with cancel treated as a release.
     int i;
     switch (actionMasked) {
     // Down, up, move and cancel are sent for every pointer in the event. Pointer down and up are
     // sent only for the pointer named in the action.
     default:
        for (i = 0; i < event.getPointerCount(); i++)
        	dispatchTouchEvent(actionMap[actionMasked], (int)event.getX(i), (int)event.getY(i), event.getPointerId(i));
        break;
        
     case MotionEvent.ACTION_POINTER_DOWN:
     case MotionEvent.ACTION_POINTER_UP:
    	 dispatchTouchEvent(actionMap[actionMasked], (int)event.getX(pointerIndex), (int)event.getY(pointerIndex), event.getPointerId(pointerIndex));
     }
     return true;
    }
 
 
 @Override
 public void onUserInteraction()
    {
    // processTouchpadAsPointer runs at most once per instance. The flag is set even when the
    // call throws.
    if(mTouchpadPointerSet)
       return;
    try
       {
        // processTouchpadAsPointer runs only when the decor view, its root and the root's parent
        // all exist.
        View decorView = getWindow().getDecorView();
        View rootView;

        if ((decorView != null) && ((rootView = decorView.getRootView()) != null) && (rootView.getParent() != null))
            processTouchpadAsPointer(0, rootView.getParent(), true); 

       }
    catch (Exception e)
       {
       }

    mTouchpadPointerSet = true;
    }
 
 
 
    @Override
    public void onSensorChanged(SensorEvent event) {
		// Only accelerometer readings are forwarded, as the x, y and z values in m/s².
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			nativeAccelerometer(
					event.values[SensorManager.DATA_X], 
					event.values[SensorManager.DATA_Y], 
					event.values[SensorManager.DATA_Z]
				); 
		}
    }
		
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
	    int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    @Override
    public void onGlobalLayout() {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		// All keys except camera and volume are consumed and sent to native code, including Back,
		// so the activity never closes from Back by default. Returning false for the excluded keys
		// lets the system handle them.
		if (keyCode != KeyEvent.KEYCODE_CAMERA &&
			keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
			keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
			nativeSetOnKeyDown(keyCode);
			return true;
		}
		
		// Volume keys fall through here and adjust the music stream chosen in onCreate.
		return false;
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Uses the same filter as onKeyDown, so every key whose press was consumed also has its
		// release sent to native code.
		if (keyCode != KeyEvent.KEYCODE_CAMERA &&
			keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
			keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
			nativeSetOnKeyUp(keyCode);
			return true;
		}
		
		return false;
	}

    @Override
    protected void onPause() {

		// Stop runtime security checks
		stopRuntimeSecurityChecks();
		
		// Blocks the UI thread, polling every 10 ms, until native code reports it can be
		// interrupted; only then is the activity allowed to pause.
		while(nativeCanInterrupt()==0){
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}

		super.onPause();		

        // Mirrors onResume: while billing is active, the GL view and native side are left running
        // so the game is not torn down behind the purchase screen.
        if (nativeIsActiveInAppBilling() == 0)
           {
    	    if(sGLSurfaceView!=null) sGLSurfaceView.onPause();
			if(sGLSurfaceView != null) sGLSurfaceView.nativePause();
           }
	}
    
    public static void showloading(int loadingtype){
		
		
        if(sInstance != null && sInstance.mHandler != null)
           {
			// Type 1 centres the loading view, anything else puts it bottom right. The gravity is
			// stored before message 0 (show) is posted. Nothing happens if the activity or its
			// handler is not yet set up.
			if(loadingtype == 1) sGravityValue = Gravity.CENTER;
			else sGravityValue = Gravity.BOTTOM | Gravity.RIGHT;


            // 0 = show loading, 1 = hide loading
           sInstance.mHandler.sendEmptyMessage(0);
           }
    }
    
    /**
     * Posts message 1 to hide the loading overlay, and does nothing before the activity and its
     * handler exist.
     */
    public static void hideloading(){
        
		if(sInstance != null && sInstance.mHandler != null)
			sInstance.mHandler.sendEmptyMessage(1);
    }

    private void enableImmersiveMode() {
        try {
            // On Android 11 and later the insets controller hides the status and navigation bars,
            // and a swipe shows them only briefly. Older versions set the equivalent sticky
            // immersive flags on the decor view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                View decorView = getWindow().getDecorView();
                if (decorView != null) {
                    // The layout flags keep the content drawn under the bars' area, so showing or
                    // hiding them does not resize the GL surface.
                    int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    decorView.setSystemUiVisibility(flags);
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to enable immersive mode", e);
        }
    }

    private void showSecurityViolationDialog() {
        // Posted to the UI thread because the runtime check may call this from a Handler callback.
        // The dialog cannot be cancelled, and its only button finishes the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(Game.this)
                    .setTitle("Security Warning")
                    .setMessage("Order & Chaos Online has detected security threats on your device that prevent the game from running safely.\n\nPossible issues:\n- Root access detected\n- Debugging tools detected\n- Memory modification tools detected\n- Cheat applications installed\n\nPlease remove these tools and restart the game.")
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
            }
        });
    }

    private void startRuntimeSecurityChecks() {
        // The handler is created once and reused, so stopRuntimeSecurityChecks can clear every
        // pending run with one call.
        if (mAntiCheatHandler == null) {
            mAntiCheatHandler = new Handler();
        }
        // Each run rechecks and reschedules itself 30 seconds later. A detected memory
        // modification shows the dialog and returns without rescheduling, which ends the chain.
        Runnable runtimeCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (mAntiCheat != null) {
                    mAntiCheat.performRuntimeCheck();
                    if (mAntiCheat.detectMemoryModification()) {
                        Log.e(LOG_TAG, "Memory modification detected during runtime - closing game");
                        showSecurityViolationDialog();
                        return;
                    }
                }
                // Check again in 30 seconds
                mAntiCheatHandler.postDelayed(this, 30000L);
            }
        };
        // The first check runs 30 seconds after resume, not at once.
        mAntiCheatHandler.postDelayed(runtimeCheckRunnable, 30000L);
        Log.i(LOG_TAG, "Runtime security checks started (30 second interval)");
    }

    private void stopRuntimeSecurityChecks() {
        if (mAntiCheatHandler != null) {
            // Passing null removes every callback and message on this handler, which only carries
            // the anti-cheat runnable.
            mAntiCheatHandler.removeCallbacksAndMessages(null);
            Log.i(LOG_TAG, "Runtime security checks stopped");
        }
    }

    private void initializeGameDataPath() {
        String dataPath;
        // Android 10 and later use a subfolder of the app-specific external directory and fall
        // back to the fixed legacy path if that directory is unavailable. Earlier versions always
        // use the legacy path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+: use the app-specific external directory
            File appExternalDir = getExternalFilesDir(null);
            if (appExternalDir != null) {
                // getAbsolutePath drops the trailing separator, so "/" is appended to keep the
                // same form as the legacy path.
                File gameDir = new File(appExternalDir, "solsatra/games/GloftMMHP/");
                dataPath = gameDir.getAbsolutePath() + "/";
            } else {
                dataPath = "/sdcard/solsatra/games/GloftMMHP/";
                Log.w(LOG_TAG, "Could not get external files dir, falling back to legacy path");
            }
        } else {
            dataPath = "/sdcard/solsatra/games/GloftMMHP/";
        }
        mGameDataPath = dataPath;
        try {
            // A native failure is only logged; the path is still kept in mGameDataPath.
            setDataPath(dataPath);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to set native data path", e);
        }
    }
    
    /**
     * Receives the directory, ending in "/", that initializeGameDataPath chose for game data.
     */
    public static native void setDataPath(String path);
    
    /**
     * Returns non-zero while native code considers a billing flow active; onPause and onResume use
     * it to skip pausing and resuming the GL side.
     */
    public native int nativeIsActiveInAppBilling();
    
    public native void nativeResetActiveInAppBilling();

    ////////////////////////////////////////////////////////////////
    
    public static native void nativeInit();
	
	private native void nativeOrientation(float x, float y, float z);
	
	private native void nativeAccelerometer(float x, float y, float z);		
	
	private native void nativeEnd();

	/**
	 * Polled by onPause, which waits until it returns a non-zero value.
	 */
	private native int nativeCanInterrupt();
	
	private static native void nativeSetOnKeyDown(int keyCode);
	
	private static native void nativeSetOnKeyUp(int keyCode);

	
    private native void nativeTouchPressed(int x, int y, int id);
    private native void nativeTouchMoved(int x, int y, int id);
    private native void nativeTouchReleased(int x, int y, int id);
    /**
     * Called once per activity from onUserInteraction, with mode 0, the root view's parent and
     * true.
     */
    public static native boolean processTouchpadAsPointer(int mode, ViewParent parent, boolean enable);
    public native void nativeTouchPadPressed(int x, int y, int id);
    public native void nativeTouchPadMoved(int x, int y, int id);
    public native void nativeTouchPadReleased(int x, int y, int id);

    

    /**
     * Called from native code to quit: it releases resources, finishes the activity or, when none
     * exists, ends the process.
     */
    public static void Exit()
       {
    	Log.i(LOG_TAG, "Exit() called");
    	
     // Clean up resources
     GLResLoader.destroy();
     
     // The renderer is destroyed only once the GL view has been created.
     if(sGLSurfaceView != null)
    	 GameRenderer.destroy();
    	 
    	if(sInstance != null) {
    		sInstance.finish();
    	} else {
    		System.exit(0);
    	}   
       }

    /**
     * Attempts a plain HTTP connection with a 3-second connect timeout on the calling thread. It
     * returns 1 if the connection opens and 0 on any exception.
     */
    public static int IsInternetAvaliable() {
		try {
			URL url = new URL("http://www.google.com");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(3000);
			connection.connect();
			connection.disconnect();
			return 1;// internet is avaliable
		} catch (Exception e) {
		}
		/* returns no internet connection */
		return 0;
	}

    /**
     * Only WIFI_STATE_ENABLED counts; the enabling, disabling and unknown states, a missing
     * service and a missing activity all return 0.
     */
    public static int IsWifiEnabled() {
		if(sInstance == null) return 0;
		sWifiManager = (WifiManager)sInstance.getSystemService(WIFI_SERVICE);
		if(sWifiManager == null || sWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) return 0;
		return 1;
	}

    public static void NotifyTrophy(int trophy_id) {
	}

    /**
     * If no installed activity handles the store scheme, the intent is rebuilt as a web URL with
     * the same details path so a browser can open it. Nothing happens before the activity exists.
     */
    public static void OpenAndroidMarket() {
	        String url = "market://details?id=com.solsatra.android.GAND.GloftMMHP";
			
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			
			if(sInstance != null){
				List<ResolveInfo> results = sInstance.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
				
				if (results.size() == 0) 
				{
					i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/" + url.replace("market://", "")));
				} 
				
				sInstance.startActivity(i);
			}
	}

    /**
     * Opens GLiveMain with the requested language index and a fixed id string as extras.
     */
    public static void OpenGLive(int language) {
		if(sInstance!=null){
			Intent intent = new Intent(sInstance, GLiveMain.class);
			intent.putExtra("language", language);
			intent.putExtra("gginame", "YOUR_GGI_ID");
			sInstance.startActivity(intent);
		}
	}

    public static void OpenWifiSettings() {
		if(sInstance != null){
			Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			// The new-task flag lets the settings screen start as a separate task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sInstance.startActivity(i);
			
		}
	}

    /**
     * Shows the centred loading view, sleeps for a second on the calling thread, then hides it.
     * Both loading requests are posted to the handler, so they take effect on the thread that owns
     * it.
     */
    public static void UpdateVersion() throws InterruptedException {
        Log.i(LOG_TAG, "UpdateVersion() called - stub implementation for GameSWF compatibility");
        showloading(1);
        try {
            Thread.sleep(1000);
        } catch (Exception exc) {
        }
        hideloading();
	}

    public static void initTracking() {
		Tracking.onLaunchGame();
	}

    /**
     * Logs an error but still returns null when called before continueOnCreate has set the
     * instance.
     */
    public static Activity getActivity()
       {
        if(sInstance == null)
           {
            Log.e(LOG_TAG, "Fatal Error Game Instance null");
           }
    return sInstance;
       }

    public static byte[] getDeviceIdOrResource()
       {
     byte[] resourceBytes;
     byte[] deviceIdBytes = Device.getDeviceIdBytes();
     // The device id is read even when the raw resource is present. It is returned only when
     // getResourceFull yields null.
     return ((resourceBytes = GLResLoader.getResourceFull(R.raw.igli)) != null) ? resourceBytes : deviceIdBytes;
       }
    
    public static byte[] getDeviceIdBytes()
       {
    return Device.getDeviceIdBytes();
       }

    public static Game getActivityContext()
       {
    return sInstance;
       }

    /**
     * Model and product joined by an underscore, encoded with the platform's default charset.
     */
    public static byte[] getHostName()
       {
    return (""+Build.MODEL+"_"+Build.PRODUCT).getBytes();
       }

    public static int getNetworkType() {
		if(sConnectivityManager == null) return 0;
		NetworkInfo networkInfo;
		if((networkInfo = sConnectivityManager.getActiveNetworkInfo()) == null) return 0;
		// Maps Wi-Fi to 2 and mobile to 1. No active network or any other type gives 0.
		if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) return 2;
		if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) return 1;
		return 0;
	}

    public static byte[] getUID()
       {
    if (sInstance == null)
       {
     return "none".getBytes();
       }

     // Reads the android_id setting, and a null or empty value becomes "none", the same as when
     // there is no activity.
     String str = Settings.System.getString (sInstance.getContentResolver(), "android_id");

     if (str == null || str.equals ("")) str = "none";
     byte[] devid = str.getBytes ();
     return devid;
       }

    public static byte[] getVersionGame()
       {
    return "1.0.3".getBytes();
       }

    public static void initialize_Trophy(int[] t) {
		
	}

    public static boolean isDemo() {
		return false;
	}

    /**
     * Returns 1 when any app is playing music through AudioManager, so native code can tell
     * whether other audio is already playing.
     */
    public static int isExternalMusicActive()
       {
    if (sInstance == null)
       {
     return 0;
       }
     AudioManager mAudioManager;
     mAudioManager = (AudioManager) sInstance.getSystemService (Context.AUDIO_SERVICE);

     if (mAudioManager.isMusicActive ()) return 1;
     else return 0;
       }

    public static void launchGetGames()
       {
  if(sInstance!=null)sInstance.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("vzw://s/COMBATHD")));
   }

    public static void openUrl(String url)
       {
  if(sInstance != null)sInstance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
   }

    public static void readFromFile() {
	}


    /**
     * Moves the whole task behind other tasks without finishing the activity.
     */
    public static void sendAppToBackground()
       {
    if (sInstance != null)
       {
     sInstance.moveTaskToBack(true);
       }
       }
    

    
    /**
     * Starts false, and onUserInteraction sets it after its first call.
     */
    private boolean mTouchpadPointerSet;
    

}
