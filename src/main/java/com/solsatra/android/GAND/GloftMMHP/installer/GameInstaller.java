/*
 * Checks the game's data files, downloads and unpacks whatever is missing, and then starts the
 * game activity. onCreate settles storage permissions, and initializeGameInstaller chooses the
 * data folder and loads the file index from pack.info. onStart starts a worker thread whose run
 * loop calls processState, which acts on currentState and downloadSubState. Screens are posted to
 * the main thread through LayoutSetter, which attaches the shared click listener to every Button,
 * and handleButtonClick moves the state machine on from there. A download first fetches pack.info
 * from the head of the remote pack, then reads the needed files in index order from one stream,
 * saving each ZIP and unpacking it. When the loop reaches STATE_DONE with no error and
 * shouldLaunchGame set, run starts the game activity and finishes.
 */
package com.solsatra.android.GAND.GloftMMHP.installer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solsatra.android.GAND.GloftMMHP.GLUtils.Device;
import com.solsatra.android.GAND.GloftMMHP.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftMMHP.GLUtils.XPlayer;
import com.solsatra.android.GAND.GloftMMHP.GLUtils.ZipFile;
import com.solsatra.android.GAND.GloftMMHP.Game;
import com.solsatra.android.GAND.GloftMMHP.R;
import com.solsatra.android.GAND.GloftMMHP.installer.utils.CRC;
import com.solsatra.android.GAND.GloftMMHP.installer.utils.DeviceConfig;
import com.solsatra.android.GAND.GloftMMHP.installer.utils.FileInfo;
import com.solsatra.android.GAND.GloftMMHP.installer.utils.HttpClient;
import com.solsatra.android.GAND.GloftMMHP.installer.utils.PackInfoParser;
import com.solsatra.android.GAND.GloftMMHP.installer.utils.Tracker;
import com.solsatra.android.GAND.GloftMMHP.installer.utils.Tracking;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Acts as both the installer screen and the Runnable for its own worker thread. Its state fields
 * are written by that worker, by click and receiver callbacks on the main thread, and by the
 * verification thread.
 */
public class GameInstaller extends Activity implements Runnable {

	private static final String LOG_TAG = "GameInstaller";

	/**
	 * Holds the resource version string. needsVersionUpdate compares it with GAME_VERSION, and it
	 * is rewritten after a complete download or a successful CRC verification.
	 */
	private static final String VERSION_FILE = "/data/data/com.solsatra.android.GAND.GloftMMHP/prefs/gl_res_ver";
	/**
	 * Local copy of the pack index. Its byte length is also used to turn the index's relative
	 * offsets into absolute positions in the remote pack, so the file must hold exactly the bytes
	 * that were downloaded.
	 */
	private static final String PACK_INFO_PATH = "/data/data/com.solsatra.android.GAND.GloftMMHP/pack.info";
	/**
	 * Any stored version other than this string, including none at all, makes needsVersionUpdate
	 * return true. That sends the installer through the download or verification path.
	 */
	private static final String GAME_VERSION = "103"; // Order & Chaos Online version
	private static final int PERMISSION_REQUEST_STORAGE = 2001; // Activity permission request code
	// Dynamic path set based on Android version
	private String DATA_PATH = null;
	/**
	 * Set by initializeDataPath to DATA_PATH plus "qaTestingConfigs.txt", and null before that.
	 * SUtils.getOverriddenSetting reads SKIP_VALIDATION, DATA_LINK and WIFI_MODE from it.
	 */
	private String QA_CONFIG_FILE = null;
	// Legacy path for old installations (Android 6-9)
	private static final String DATA_PATH_LEGACY = "/sdcard/solsatra/games/GloftMMHP/";

	/**
	 * Minimum time the logo stays up before handleLogoState decides where to go next.
	 */
	private static final int LOGO_TIMEOUT_MS = 3000;

	/**
	 * Values for currentState. They are not contiguous, and processState simply ignores any value
	 * it has no case for.
	 */
	private static final int STATE_INIT = 0;
	private static final int STATE_VALIDATE = 2;
	private static final int STATE_LOGO = 3;
	private static final int STATE_SD_SPACE = 4;
	private static final int STATE_NO_WIFI_QUESTION = 5;
	private static final int STATE_SEARCHING_WIFI = 6;
	private static final int STATE_WAITING_WIFI = 7;
	private static final int STATE_DOWNLOAD_QUESTION = 9;
	private static final int STATE_CONFIRM_3G = 10;
	private static final int STATE_NO_CONNECTION = 11;
	private static final int STATE_DOWNLOADING = 12;
	private static final int STATE_SUCCESS = 13;
	private static final int STATE_ERROR = 14;
	private static final int STATE_DOWNLOAD_ANYTIME = 19;
	private static final int STATE_VERIFYING = 20;
	private static final int STATE_DONE = 21;

	/**
	 * Values for downloadSubState, which transitionToState resets to DL_INIT on every state
	 * change. The screen-only states reuse DL_PAUSED, DL_COMPLETE and DL_RETRY as markers that
	 * their layout has already been posted.
	 */
	private static final int DL_COMPLETE = 9;
	private static final int DL_PAUSED = 7;
	private static final int DL_RETRY = 6;
	private static final int DL_CONNECT = 2;
	private static final int DL_INIT = 0;
	private static final int DL_DOWNLOAD_PACK_INFO = 3;
	private static final int DL_DOWNLOADING_FILES = 4;
	private static final int DL_PARSE_FILES = 8;
	private static final int DL_PREPARING = 1;
	private static final int DL_VERIFYING = 5;

	/**
	 * Codes kept in lastErrorCode. After the loop ends, run launches the game only when the code
	 * is still ERROR_NONE.
	 */
	private static final int ERROR_NETWORK = -1;
	private static final int ERROR_FILE_NOT_FOUND = -2;
	private static final int ERROR_DISK_SPACE = -3;
	private static final int ERROR_FILE_ERROR = -4;
	private static final int ERROR_DOWNLOADING = -5;
	private static final int ERROR_NONE = 0;

	/**
	 * Values for wifiMode, which comes from determineWifiMode. Both 3G values let
	 * hasNetworkConnection and checkWifiAvailability accept a mobile connection, while WIFI_ONLY
	 * accepts Wi-Fi alone.
	 */
	private static final int WIFI_3G = 0;
	private static final int WIFI_ONLY = 1;
	private static final int WIFI_3G_ORANGE_IL = 2;

	/**
	 * Once this much focused time passes in STATE_WAITING_WIFI, the task is moved to the
	 * background. onWindowFocusChanged restarts the timer whenever focus returns.
	 */
	private static final int WIFI_WAIT_TIMEOUT_MS = 30000;
	/**
	 * Size of each read, in bytes, for both pack.info and file data. During file download a single
	 * processState call reads at most one chunk, so the progress display advances one chunk at a
	 * time.
	 */
	private static final int CHUNK_SIZE = 131072;

	/**
	 * Set just before the game is started, by launchGame and by run.
	 */
	public static boolean sbStarted = false;
	public static TelephonyManager mDeviceInfo;
	/**
	 * Mirrors the lack of window focus. run waits for it to turn false before it starts the game
	 * activity.
	 */
	public static boolean s_isPauseGame = false;

	private NetworkMonitorReceiver wifiReceiver;
	private AirplaneModeReceiver airplaneModeReceiver;
	private ButtonClickListener buttonClickListener;

	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	private AssetManager assetManager;
	private HttpClient httpClient;
	private Device device;
	private XPlayer xPlayer;
	private DeviceConfig deviceConfig;
	private Handler uiHandler;
	private WifiManager.WifiLock wifiLock;
	private NetworkInfo networkInfo;
	private FileOutputStream fileOutputStream;
	private DataInputStream downloadStream;
	private Thread installerThread;
	/**
	 * Entries parsed from pack.info in index order, or null when pack.info is missing or could not
	 * be parsed. filesToDownload is a subset in the same order, and the skip logic in
	 * downloadAndExtractFileContinuous relies on that order.
	 */
	private Vector<FileInfo> allFiles;
	private Vector<FileInfo> filesToDownload;
	private FileInfo currentFile;
	/**
	 * An empty string means no URL has been chosen yet. handleLogoState then fills it once, on the
	 * first logo display.
	 */
	private String downloadUrl = "";
	/**
	 * Where the current file's ZIP is written. It is cleared after extraction or on most failures,
	 * so a fresh file start sets it again.
	 */
	private String currentFileZipPath = null;

	private int currentState = STATE_INIT;
	/**
	 * Recorded by transitionToState. handleDownloadingState reads it to tell an entry that follows
	 * the download question from any other entry.
	 */
	private int previousState = STATE_INIT;
	private int downloadSubState = DL_INIT;
	private int lastErrorCode = ERROR_NONE;
	/**
	 * Index into filesToDownload of the file being read. It moves forward only when a file has
	 * been fully written and unpacked.
	 */
	private int currentFileIndex;
	private int wifiMode = WIFI_3G;

	private boolean wifiWasEnabled = false;
	/**
	 * Set when the mobile-data confirmation turns Wi-Fi off. run turns Wi-Fi back on before it
	 * launches the game.
	 */
	private boolean wifiWasDisabledByUs = false;
	private boolean isRunning;
	private boolean shouldExit;
	private boolean isPaused;
	private boolean isWaitingForWifi = false;
	/**
	 * Start of the current Wi-Fi wait, used by handleWaitingWifiState against
	 * WIFI_WAIT_TIMEOUT_MS.
	 */
	private long wifiWaitStartTime = 0;

	/**
	 * Sum of the compressed sizes of the files to download, computed by buildDownloadList.
	 */
	private int totalBytes = 0;
	private int downloadedBytes = 0;
	/**
	 * Inside buildDownloadList this first sums uncompressed bytes and is then converted to whole
	 * MB. Before any list has been built it is 0.
	 */
	private int totalRequiredMB = 0;
	private int totalCompressedMB = 0;  // Compressed download size (for display)
	private int availableMB = 0;
	private int filesBytesRemaining = 0;
	/**
	 * Downloaded compressed data in KB, increased per chunk by integer division, so a 131072-byte
	 * chunk adds 128.
	 */
	private int filesDownloadProgress = 0;
	/**
	 * Compressed bytes of the current file still to be read from the stream.
	 */
	private int currentFileBytes = 0;

	private long logoShowTime = 0;
	private boolean hasShownLogo = false;
	public static GameInstaller m_sInstance = null;
	/**
	 * Public copy of totalRequiredMB, set at the end of buildDownloadList.
	 */
	public static int m_iRealRequiredSize = 0;
	/**
	 * Starts false. VerificationWorker sets it to true, after which buildDownloadList also checks
	 * CRCs and posts progress for each file.
	 */
	private boolean enableCRCCheck = false;
	/**
	 * run reads this after the state loop ends. Only a true value together with ERROR_NONE starts
	 * the game.
	 */
	private boolean shouldLaunchGame = false;

	private DecimalFormat decimalFormat;
	private int currentLayoutId = 0;

	// Activity lifecycle tracking
	private boolean hasWindowFocus = false;
	private boolean mPermissionsGranted = false;
	private boolean mIsRestartingForPermissions = false;
	/**
	 * Guards initializeGameInstaller, which can be reached from onCreate, the permission callback,
	 * the rationale dialog and onResume.
	 */
	private boolean mIsInitialized = false;

	// Cached Android 10+ detection
	private static final boolean sAndroid10PlusDetected = android.os.Build.VERSION.SDK_INT >= 29;

	/**
	 * On Android 6 to 9 without both storage permissions, this returns before initializing.
	 * Initialization then comes later from onRequestPermissionsResult, from a grant through the
	 * rationale dialog, or from onResume. On every other version it initializes straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check storage permissions before doing anything else
		// Android 6-9: Check permissions and request them if needed
		// Android 10+: Permissions are no longer required for app-specific storage
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			// Android 10+: No permissions needed - skip permission checking
			mPermissionsGranted = true;
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
				android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
			// Android 6-9: permissions must be granted before initialization touches storage
			if (!checkStoragePermissions()) {
				// Check if we should show explanation or request permissions
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
						ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.READ_EXTERNAL_STORAGE)) {
					// Show explanation to user
					new AlertDialog.Builder(this)
							.setTitle("Storage Permission Required")
							.setMessage("Order & Chaos Online requires storage access to download game data and save your progress. Please grant storage permissions.")
							.setPositiveButton("Grant Permissions", (dialog, which) -> {
								requestStoragePermissions();
							})
							.setNegativeButton("Exit", (dialog, which) -> {
								finish();
							})
							.setCancelable(false)
							.show();
				} else {
					// First time - request permissions
					requestStoragePermissions();
				}
				// mIsInitialized stays false here, so whichever callback later sees the
				// permissions granted can still run initializeGameInstaller.
				return; // Don't proceed until permissions granted
			} else {
				// Permissions already granted
				mPermissionsGranted = true;
			}
		} else {
			// Android 5: Pre-marshmallow permissions are granted at install time
			mPermissionsGranted = true;
		}

		// Now that permissions are confirmed, initialize the game installer
		initializeGameInstaller();
	}

	/**
	 * Main initialization method for the game installer.
	 * Only called after storage permissions are confirmed.
	 */
	private void initializeGameInstaller() {
		if (mIsInitialized) {
			return; // Already initialized
		}
		// Set before any work, so even the early finishGame exit further down counts as
		// initialized and a second call returns at once.
		mIsInitialized = true;

		// Initialize dynamic data path based on Android version
		// This must be done BEFORE any file operations
		try {
			// DATA_PATH and QA_CONFIG_FILE depend on this call. Any exception it throws is only
			// logged, and the legacy folder is used instead.
			initializeDataPath();

			// Ensure DATA_PATH is never null (safety check)
			if (DATA_PATH == null) {
				DATA_PATH = DATA_PATH_LEGACY;
			}
		} catch (Exception e) {
			// Fallback to legacy path if new system fails
			Log.e(LOG_TAG, "Failed to initialize DATA_PATH, using fallback", e);
			DATA_PATH = DATA_PATH_LEGACY;
		}

		// Set context for SUtils
		SUtils.setContext(this);

		// Check if we should finish
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			// A finishGame extra ends the activity here, before the managers, the receiver and
			// uiHandler are created.
			if (extras.getBoolean("finishGame")) {
				finish();
				return;
			}
		}

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mDeviceInfo = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		assetManager = getAssets();

		// Hands the telephony manager to the device and tracking helpers. Tracker is put into
		// installer mode before handleLogoState makes its first tracker call.
		Device.setTelephonyManager(mDeviceInfo);
		Tracking.init(mDeviceInfo);
		Tracker.isInstallerMode = true;

		deviceConfig = new DeviceConfig(this);

		Log.d(LOG_TAG, "Before version check - DATA_PATH=" + DATA_PATH + ", QA_CONFIG_FILE=" + QA_CONFIG_FILE);

		// On a version mismatch the cached pack.info is deleted and allFiles cleared.
		// parsePackInfo below then finds nothing, and the logo state downloads a fresh index. If
		// the version matches but the data folder is missing, the version file is written again.
		if (needsVersionUpdate()) {
			File packInfoFile = new File(PACK_INFO_PATH);
			if (packInfoFile.exists()) {
				packInfoFile.delete();
			}
			allFiles = null;
		} else if (DATA_PATH != null && !new File(DATA_PATH).exists()) {
			saveResourceVersion(GAME_VERSION);
		} else if (DATA_PATH == null) {
			// Safety fallback - should never happen but just in case
			Log.e(LOG_TAG, "DATA_PATH is NULL! Using fallback");
			DATA_PATH = DATA_PATH_LEGACY;
		}

		Log.d(LOG_TAG, "About to parsePackInfo - DATA_PATH=" + DATA_PATH);
		// Loads allFiles from pack.info when the file exists, and leaves it null otherwise.
		parsePackInfo();

		// Stays registered for the life of the activity and is unregistered in onDestroy.
		airplaneModeReceiver = new AirplaneModeReceiver(this);
		IntentFilter airplaneFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		registerReceiver(airplaneModeReceiver, airplaneFilter);

		// Resets the flow. run resets the same fields again when the worker thread starts.
		currentState = STATE_INIT;
		downloadSubState = DL_INIT;
		lastErrorCode = ERROR_NONE;
		shouldExit = false;
		isPaused = false;
		shouldLaunchGame = false;
		enableCRCCheck = false;
		m_sInstance = this;

		buttonClickListener = new ButtonClickListener(this);
		// Bound to the main looper, so every layout and progress Runnable posted by the worker or
		// verification threads runs on the UI thread.
		uiHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Initialize WRITABLE data path - ONLY for game data storage
	 *
	 * Android 10+ uses app-specific storage (external if available, internal otherwise);
	 * older versions use the legacy SD card path.
	 */
	private void initializeDataPath() {
		// Android 10 and later use a subfolder of the app's external files folder, or of its
		// internal files folder when external storage is unavailable. Older versions use the fixed
		// legacy path. Every branch ends the path with "/" because file names are appended to it
		// directly.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			// Android 10+ (API 29+) - Use external app storage
			// No permissions required!
			File extDir = getExternalFilesDir(null);
			if (extDir != null) {
				File gameDir = new File(extDir, "solsatra/games/GloftMMHP/");
				if (!gameDir.exists()) {
					gameDir.mkdirs();
				}
				DATA_PATH = gameDir.getAbsolutePath() + "/";
				Log.d(LOG_TAG, "Using external app storage: " + DATA_PATH);
			} else {
				// Fallback to internal storage if external not available
				File internalDir = new File(getFilesDir(), "solsatra/games/GloftMMHP/");
				if (!internalDir.exists()) {
					internalDir.mkdirs();
				}
				DATA_PATH = internalDir.getAbsolutePath() + "/";
				Log.w(LOG_TAG, "External storage unavailable, using internal storage: " + DATA_PATH);
			}
		} else {
			// Android 9 and below - legacy path
			DATA_PATH = DATA_PATH_LEGACY;
			Log.d(LOG_TAG, "Using legacy storage path: " + DATA_PATH);
		}

		// SAFETY - Ensure DATA_PATH is never null or invalid
		if (DATA_PATH == null) {
			DATA_PATH = getFilesDir().getAbsolutePath() + "/solsatra/games/GloftMMHP/";
			Log.e(LOG_TAG, "DATA_PATH was null! Using emergency fallback: " + DATA_PATH);
		}

		// Update derived paths
		QA_CONFIG_FILE = DATA_PATH + "qaTestingConfigs.txt";

		// Pass the same path to the native layer
		try {
			// The game is given the same folder the installer fills. A failure here is only
			// logged.
			Game.setDataPath(DATA_PATH);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to set native data path", e);
		}
	}

	/**
	 * Check if storage permissions are granted
	 * Handles different permission models for different Android versions
	 *
	 * @return true if permissions are granted, false otherwise
	 */
	private boolean checkStoragePermissions() {
		// Android 10+ doesn't need storage permissions for app-specific storage
		if (sAndroid10PlusDetected || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			// Both checks test the same API-level condition, so on Android 10 and later this
			// always returns true.
			return true; // No permissions needed
		}

		// Below Android 10: Check if permissions are already granted
		int writePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int readPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		// Returns true only when both read and write permissions are granted. A single grant is
		// not enough.
		return (writePermission == PackageManager.PERMISSION_GRANTED &&
				readPermission == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Request storage permissions based on Android version
	 * Below Android 10: Request WRITE/READ_EXTERNAL_STORAGE
	 * Android 10+: No request needed (app-specific storage)
	 */
	private void requestStoragePermissions() {
		// Android 10 and later initialize directly instead of prompting. Older versions get their
		// answer through onRequestPermissionsResult with PERMISSION_REQUEST_STORAGE.
		if (sAndroid10PlusDetected || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			// Android 10+: No storage permissions needed
			mPermissionsGranted = true;
			if (!mIsInitialized) {
				initializeGameInstaller();
			}
			return;
		}

		// Below Android 10: Request storage permissions
		ActivityCompat.requestPermissions(this,
				new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE
				},
				PERMISSION_REQUEST_STORAGE);
	}

	/**
	 * Handle permission request result
	 * Required callback for Android 6-9 when permissions are requested
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Android 10+: No permissions to check
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			mPermissionsGranted = true;
			if (!mIsInitialized) {
				initializeGameInstaller();
			}
			return;
		}

		// Results with any other request code are ignored. An empty grantResults array leaves
		// allPermissionsGranted true, because the loop never runs.
		if (requestCode == PERMISSION_REQUEST_STORAGE) {
			boolean allPermissionsGranted = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allPermissionsGranted = false;
					break;
				}
			}

			if (allPermissionsGranted) {
				mPermissionsGranted = true;
				if (!mIsInitialized) {
					initializeGameInstaller();
				}
			} else {
				// Permissions denied - game files cannot be downloaded without storage access
				Log.e(LOG_TAG, "Storage permissions DENIED by user on Android 6-9 - app cannot download files!");

				// A refusal brings back a dialog that cannot be dismissed. It can only ask again
				// or exit.
				new AlertDialog.Builder(this)
						.setTitle("Storage Permission Required")
						.setMessage("Order & Chaos Online requires storage access to download game data and save your progress. " +
								"The app cannot download files without these permissions.\n\n" +
								"Please grant storage permissions when prompted.")
						.setPositiveButton("Grant Permissions", (dialog, which) -> {
							requestStoragePermissions();
						})
						.setNegativeButton("Exit", (dialog, which) -> {
							finish();
						})
						.setCancelable(false)
						.show();
				return; // Don't mark as initialized - waiting for permissions
			}
		}
	}

	/**
	 * isRunning is never reset, so each activity instance starts exactly one worker thread,
	 * however many times onStart runs.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Start installer thread if not already running
		if (!isRunning) {
			isRunning = true;
			installerThread = new Thread(this);
			installerThread.start();
		}
	}

	/**
	 * Closes the streams and client, releases the Wi-Fi lock and unregisters both receivers. The
	 * process kill at the end then takes down the whole app unless the game is being launched.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		closeDownload();
		releaseWifiLock();

		if (airplaneModeReceiver != null) {
			unregisterReceiver(airplaneModeReceiver);
			airplaneModeReceiver = null;
		}

		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}

		m_sInstance = null;
		assetManager = null;

		// Only kill the process if the game is not being launched and we're not restarting for permissions,
		// otherwise the newly started Game activity would be destroyed too
		if (!shouldLaunchGame && !mIsRestartingForPermissions) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, the run loop keeps working only on file download and index parsing. Every
		// other state waits in 50 ms sleeps.
		isPaused = true;
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Validate storage permissions on Android 6-9 (critical for continued operation)
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
				android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
			// Picks up permissions that were granted in system settings while the activity was in
			// the background.
			if (!mPermissionsGranted && !mIsInitialized) {
				// Permissions not granted and not initialized - check if they're granted now
				if (checkStoragePermissions()) {
					mPermissionsGranted = true;
					if (!mIsInitialized) {
						initializeGameInstaller();
					}
				}
			}
		}

		// Clears the pause flag so the run loop goes back to processing every state.
		isPaused = false;

		// Resume WiFi download if connection restored. The states are checked first: they follow the
		// no-WiFi question, so the network managers are set by then, and before initialization they
		// are not.
		if ((currentState == STATE_SEARCHING_WIFI ||
				currentState == STATE_WAITING_WIFI) &&
				hasNetworkConnection()) {

			transitionToState(STATE_DOWNLOADING);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		hasWindowFocus = hasFocus;

		// Lost focus counts as paused for the game launch, and run waits for this flag to clear.
		s_isPauseGame = !hasFocus;

		// Restart the WiFi wait timer when focus returns while waiting for WiFi
		if (hasFocus && isWaitingForWifi) {
			wifiWaitStartTime = System.currentTimeMillis();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key except the three volume keys. Those return false so the system still
		// changes the volume.
		switch (keyCode) {
			default:
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A first back press goes to handleBackButton, whose body is empty, so back is consumed
		// and does nothing. Exceptions are printed, and the key still counts as handled.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
			try {
				handleBackButton();
				return true;
			} catch (Exception backErr) {
				backErr.printStackTrace();
				return true;
			}

		switch (keyCode) {
			default:
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				return false;
		}
	}

	@Override
	public void run() {
		Log.d(LOG_TAG, "Installer thread started");
		// Attaches a message queue to the worker thread. The loop below never calls Looper.loop,
		// so the queue is not run.
		Looper.prepare();
		currentState = STATE_INIT;
		downloadSubState = DL_INIT;
		lastErrorCode = ERROR_NONE;
		shouldLaunchGame = false;

		// Two-decimal format with grouping, used by the progress texts. The UI Runnables reach it
		// through the installer.
		decimalFormat = new DecimalFormat("#,##0.00");

		Log.d(LOG_TAG, "Starting state machine");

		// Runs until a state change reaches STATE_DONE. Each turn sleeps 10 ms and then calls
		// processState, and exceptions from a state are printed without ending the loop.
		while (currentState != STATE_DONE && !shouldExit) {
			// Reading file chunks and parsing the index go on while paused, so a download keeps
			// moving in the background. Every other state waits.
			boolean shouldProcess = !isPaused ||
					(currentState == STATE_DOWNLOADING && downloadSubState == DL_DOWNLOADING_FILES) ||
					(currentState == STATE_DOWNLOADING && downloadSubState == DL_PARSE_FILES);

			if (shouldProcess) {
				try {
					Thread.sleep(10);
				} catch (Exception sleepError) {
				}

				try {
					processState();
				} catch (Exception stateError) {
					stateError.printStackTrace();
				}
			} else {
				try {
					Thread.sleep(50);
				} catch (Exception sleepError) {
				}
			}
		}

		// Launches only when the loop ended with no error and with shouldLaunchGame set. That
		// happens through launchGame, the success OK button or the SKIP_VALIDATION setting.
		if (lastErrorCode == ERROR_NONE && shouldLaunchGame) {
			// Restore WiFi state if we changed it
			if (wifiWasDisabledByUs) {
				wifiManager.setWifiEnabled(true);
			} else if (wifiWasEnabled && !wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
			}

			createNoMedia(DATA_PATH);
			sbStarted = true;
			shouldLaunchGame = true;
			Intent gameIntent = new Intent();
			gameIntent.setClassName(getPackageName(), "com.solsatra.android.GAND.GloftMMHP.Game");

			// Wait for the game to stop paused
			while (s_isPauseGame) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}

			startActivity(gameIntent);
		}

		// Reached on every path out of the loop, including "download later", so the activity
		// always finishes once the loop ends.
		finish();
		return;
	}

	/**
	 * Runs once per loop turn on the worker thread. The screen-only states post their layout once,
	 * using the sub-state as an "already shown" marker. The working states hand off to their
	 * handlers.
	 */
	private void processState() throws Exception {
		Log.d(LOG_TAG, "processState: currentState=" + currentState + ", downloadSubState=" + downloadSubState);

		switch (currentState) {
			case STATE_INIT:
				Log.d(LOG_TAG, "STATE_INIT");
				transitionToState(STATE_VALIDATE);
				break;

			case STATE_VALIDATE:
				handleValidateState();
				break;

			case STATE_LOGO:
				handleLogoState();
				break;

			case STATE_SD_SPACE:
				// Just show the UI, don't transition until button is clicked
				if (downloadSubState != DL_PAUSED) {
					Log.d(LOG_TAG, "STATE_SD_SPACE - showing error");
					showLayout(R.layout.gi_layout_sd_space_info);
					downloadSubState = DL_PAUSED;
				}
				break;

			case STATE_NO_WIFI_QUESTION:
				// Only show UI once, then wait for a button
				if (downloadSubState != DL_PAUSED) {
					showLayout(R.layout.gi_layout_download_files_no_wifi_question);
					downloadSubState = DL_PAUSED;
				}
				break;

			case STATE_SEARCHING_WIFI:
				handleSearchingWifiState();
				break;

			case STATE_WAITING_WIFI:
				handleWaitingWifiState();
				break;

			case STATE_DOWNLOAD_QUESTION:
				// Only show UI once at the beginning
				if (downloadSubState == DL_INIT) {
					Log.d(LOG_TAG, "STATE_DOWNLOAD_QUESTION - calculating sizes and showing dialog");

					// Calculate both compressed and uncompressed sizes (in MB)
					if (allFiles != null && allFiles.size() > 0) {
						buildDownloadList();  // Calculates totalRequiredMB and totalCompressedMB
						Log.d(LOG_TAG, "STATE_DOWNLOAD_QUESTION - sizes calculated: totalCompressedMB=" + totalCompressedMB + ", totalRequiredMB=" + totalRequiredMB);
					}

					showLayout(R.layout.gi_layout_download_files_question);
					downloadSubState = DL_PAUSED;
				}
				break;

			case STATE_CONFIRM_3G:
				if (downloadSubState != DL_PAUSED) {
					showLayout(R.layout.gi_layout_confirm_3g);
					downloadSubState = DL_PAUSED;
				}
				break;

			// Nothing happens in this state, and no shown path sets it.
			case STATE_NO_CONNECTION:
				break;

			// The download layout is posted by the click that entered this state, so here only the
			// fields are refreshed after each step.
			case STATE_DOWNLOADING:
				// The layout is set during the transition; only fields are updated here
				handleDownloadingState();
				if (downloadSubState == DL_DOWNLOADING_FILES) {
					// Update UI fields using post() for thread-safe updates
					updateUIFields();
				}
				break;

			case STATE_SUCCESS:
				// Just show the UI, don't transition until button is clicked
				if (downloadSubState != DL_COMPLETE) {
					Log.d(LOG_TAG, "STATE_SUCCESS - showing success dialog");
					showLayout(R.layout.gi_layout_success_downloaded);
					downloadSubState = DL_COMPLETE;
				}
				break;

			case STATE_ERROR:
				// Just show the UI, don't transition until button is clicked
				if (downloadSubState != DL_RETRY) {
					Log.d(LOG_TAG, "STATE_ERROR - showing error dialog");
					showLayout(R.layout.gi_layout_download_files_error);
					downloadSubState = DL_RETRY;
				}
				break;

			case STATE_DOWNLOAD_ANYTIME:
				if (downloadSubState != DL_PAUSED) {
					Log.d(LOG_TAG, "STATE_DOWNLOAD_ANYTIME - showing dialog");
					showLayout(R.layout.gi_layout_download_anytime);
					downloadSubState = DL_PAUSED;
				}
				break;

			case STATE_VERIFYING:
				handleVerifyingState();
				break;
		}
	}

	/**
	 * Launches the game directly only when everything is in place: the index is loaded, storage is
	 * mounted, the version matches, and no file is missing or the wrong size. Any other case goes
	 * to the logo state, which works out what to ask. A SKIP_VALIDATION setting of "1" skips every
	 * check.
	 */
	private void handleValidateState() throws Exception {
		Log.d(LOG_TAG, "STATE_VALIDATE");

		String skipValidation = SUtils.getOverriddenSetting(QA_CONFIG_FILE, "SKIP_VALIDATION");
		Log.d(LOG_TAG, "skipValidation=" + skipValidation);
		if ("1".equals(skipValidation)) {
			transitionToState(STATE_DONE);
			lastErrorCode = ERROR_NONE;
			shouldLaunchGame = true;
			return;
		}

		// If pack info is not loaded yet, go to logo to download it
		if (allFiles == null || allFiles.size() == 0) {
			transitionToState(STATE_LOGO);
			return;
		}

		if (!hasSDCard()) {
			transitionToState(STATE_LOGO);
			return;
		}

		if (needsVersionUpdate()) {
			transitionToState(STATE_LOGO);
			return;
		}

		buildDownloadList();
		// Free space is checked only when something would be downloaded. buildDownloadList has
		// just set totalRequiredMB for that check.
		if (filesToDownload != null && filesToDownload.size() > 0 && !hasEnoughSpace()) {
			transitionToState(STATE_LOGO);
			return;
		}

		if (filesToDownload == null || filesToDownload.size() == 0) {
			// When the list is empty and shouldLaunchGame is already set, the state stays
			// STATE_VALIDATE and runs again on the next turn.
			if (!shouldLaunchGame) {
				Log.d(LOG_TAG, "All files present and version matches - launching game directly");
				launchGame();
				return;
			}
		} else {
			transitionToState(STATE_LOGO);
		}
	}


	/**
	 * The first call shows the logo, chooses the download URL, resolves wifiMode and sends the
	 * start tracker. Resolving wifiMode can block for up to about 10 s while the server is asked.
	 * Later calls wait until LOGO_TIMEOUT_MS has passed and then pick the next state.
	 */
	private void handleLogoState() throws Exception {
		Log.d(LOG_TAG, "handleLogoState called - hasShownLogo=" + hasShownLogo + ", timeout=" + (System.currentTimeMillis() - logoShowTime) + "ms");
		if (!hasShownLogo) {
			Log.d(LOG_TAG, "STATE_LOGO - showing logo");
			showLayout(R.layout.gi_layout_logo);
			logoShowTime = System.currentTimeMillis();
			hasShownLogo = true;

			if (downloadUrl == null || downloadUrl.length() == 0) {
				downloadUrl = selectTextureFormatUrl();
				Log.d(LOG_TAG, "Selected download URL: " + downloadUrl);
			}

			wifiMode = determineWifiMode();
			Log.d(LOG_TAG, "WiFi mode: " + wifiMode);

			Tracker.launchInstallerTracker(wifiMode, isWifiConnected());
			return;
		}

		if (System.currentTimeMillis() - logoShowTime < LOGO_TIMEOUT_MS) {
			return;
		}

		// Safety check: if allFiles is null, try parsing again
		if (allFiles == null) {
			Log.d(LOG_TAG, "handleLogoState: allFiles is null, trying to parse pack.info again");
			parsePackInfo();
		}

		Log.d(LOG_TAG, "handleLogoState: after timeout - allFiles=" + (allFiles == null ? "null" : allFiles.size()));
		Log.d(LOG_TAG, "handleLogoState: needsVersionUpdate=" + needsVersionUpdate());

		// With no index, an online device whose URL opens goes to STATE_DOWNLOADING. In that state
		// DL_INIT fetches pack.info first. An open connection to an unreachable URL goes to the
		// error screen, and no connection at all goes to the no-Wi-Fi question.
		if (allFiles == null || allFiles.size() == 0) {
			Log.d(LOG_TAG, "handleLogoState: allFiles is null or empty, need to download pack.info");

			if (hasNetworkConnection()) {
				if (canReach(downloadUrl)) {
					transitionToState(STATE_DOWNLOADING);
					return;
				}
				transitionToState(STATE_ERROR);
				return;
			}
			transitionToState(STATE_NO_WIFI_QUESTION);
			return;
		}


		Log.d(LOG_TAG, "handleLogoState: else block - have pack.info, allFiles=" + (allFiles == null ? "null" : allFiles.size()));
		// Read-only storage still passes hasSDCard. hasEnoughSpace compares against the
		// totalRequiredMB left by the last buildDownloadList.
		if (!hasSDCard() || !hasEnoughSpace()) {
			Log.d(LOG_TAG, "handleLogoState: no SD card or not enough space");
			transitionToState(STATE_SD_SPACE);
			return;
		}

		// A version mismatch with files missing asks about the download. When every file is
		// present at the right size, the CRCs are checked before the version is trusted.
		if (needsVersionUpdate()) {
			Log.d(LOG_TAG, "handleLogoState: needsVersionUpdate=true, calling buildDownloadList");
			buildDownloadList();
			Log.d(LOG_TAG, "handleLogoState: buildDownloadList complete, filesToDownload=" + (filesToDownload == null ? "null" : filesToDownload.size()));

			if (filesToDownload != null && filesToDownload.size() > 0) {
				Log.d(LOG_TAG, "Files missing, showing download question");
				transitionToState(STATE_DOWNLOAD_QUESTION);
			} else {
				Log.d(LOG_TAG, "Version mismatch but all files present - verifying with CRC");
				transitionToState(STATE_VERIFYING);
			}
			return;
		}

		// A current version with files missing or of the wrong size asks to download them.
		buildDownloadList();
		if (filesToDownload != null && filesToDownload.size() > 0) {
			Log.d(LOG_TAG, "Version matches but files missing, showing download question");
			transitionToState(STATE_DOWNLOAD_QUESTION);
			return;
		}

		Log.d(LOG_TAG, "Version matches, skipping verification");
		// Every file exists at its listed size and the version matches, so CRC checks are skipped.
		transitionToState(STATE_SUCCESS);
	}

	/**
	 * checkWifiAvailability returns only 1 or -1. A connection unregisters the receiver and starts
	 * the download, and no connection moves to STATE_WAITING_WIFI. In WIFI_ONLY mode the Wi-Fi
	 * settings screen opens only when wifiWasEnabled is already true.
	 */
	private void handleSearchingWifiState() throws Exception {
		if (wifiMode == WIFI_3G || wifiMode == WIFI_3G_ORANGE_IL) {
			int wifiStatus = checkWifiAvailability();
			if (wifiStatus > 0) {
				if (wifiReceiver != null) {
					unregisterReceiver(wifiReceiver);
					wifiReceiver = null;
				}
				transitionToState(STATE_DOWNLOADING);
			} else if (wifiStatus < 0) {
				transitionToState(STATE_WAITING_WIFI);
			}
		} else if (wifiMode == WIFI_ONLY && wifiWasEnabled) {
			// WiFi-only mode: open the WiFi settings screen
			Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(settingsIntent);
			wifiWasEnabled = true;
		}
	}

	private void handleWaitingWifiState() throws Exception {
		// The timeout counts only while the installer has focus. Time spent in another app is not
		// measured.
		if (!hasWindowFocus) {
			return;
		}

		long waitTime = System.currentTimeMillis() - wifiWaitStartTime;
		if (waitTime > WIFI_WAIT_TIMEOUT_MS) {
			// Waited too long for WiFi - send the installer to the background
			moveTaskToBack(true);
		}
	}

	/**
	 * Runs the pending download step. Directly after the question, the first call opens one stream
	 * at the first needed file. Every other call hands off on downloadSubState.
	 */
	private void handleDownloadingState() throws Exception {
		// Check if we're in the gap after STATE_DOWNLOAD_QUESTION
		// downloadSubState = DL_INIT (0) means we just need to initialize
		if (downloadSubState == DL_INIT && filesToDownload != null && (previousState == STATE_DOWNLOAD_QUESTION || previousState == STATE_CONFIRM_3G)) {
			// This branch runs only right after the download question or the mobile-data
			// confirmation, once the download list is built. Any other entry into
			// STATE_DOWNLOADING, or one without a list, starts at DL_INIT and fetches pack.info. An empty
			// filesToDownload makes get(0) throw, which ends in STATE_ERROR.
			Log.d(LOG_TAG, "Coming from download question - creating download stream and starting download");
			try {
				// Create HttpClient if needed
				if (httpClient == null) {
					httpClient = new HttpClient();
				}

				// Get pack.info file size to calculate correct offset
				File packInfoFile = new File(PACK_INFO_PATH);
				// If pack.info is missing, its size counts as 0 and the offset below leaves it
				// out.
				int packInfoSize = packInfoFile.exists() ? (int)packInfoFile.length() : 0;

				if (packInfoSize == 0) {
					Log.w(LOG_TAG, "pack.info file size is 0! File exists: " + packInfoFile.exists() +
						", path: " + packInfoFile.getAbsolutePath());
				}

				// Get offset from first file
				// Pack.info stores offsets RELATIVE to the file start (after size int)
				// Absolute offset = packInfoSize + relative offset + 4 (for the size int itself)
				int firstFileOffset = filesToDownload.get(0).getStartOffset() + packInfoSize + 4;

				// Calculate total bytes to download
				int totalCompressedToDownload = 0;
				// This total is used only in the log line below.
				for (FileInfo file : filesToDownload) {
					totalCompressedToDownload += file.getCompressedSize();
				}

				Log.d(LOG_TAG, "Pack.info size=" + packInfoSize + ", relative offset=" + filesToDownload.get(0).getStartOffset() + ", absolute offset=" + firstFileOffset);

				// Open connection positioned at the first file
				downloadStream = new DataInputStream(httpClient.openConnection(downloadUrl, 0L, firstFileOffset, 0L));
				// From here on, bytes are read from this one stream in filesToDownload order,
				// exactly getCompressedSize() bytes per file, skipping to each file's start offset.
				currentFileIndex = 0;
				downloadSubState = DL_DOWNLOADING_FILES;
				Log.d(LOG_TAG, "Download stream created with offset=" + firstFileOffset + ", size=" + totalCompressedToDownload);
			} catch (Exception connectErr) {
				Log.e(LOG_TAG, "Failed to create download stream: " + connectErr.getMessage());
				connectErr.printStackTrace();
				lastErrorCode = ERROR_NETWORK;
				transitionToState(STATE_ERROR);
				return;
			}
		}

		// The steps go in order: DL_INIT prepares, DL_CONNECT opens the pack,
		// DL_DOWNLOAD_PACK_INFO saves the index, and DL_PARSE_FILES builds the list and asks the
		// question. DL_DOWNLOADING_FILES reads the files.
		switch (downloadSubState) {
			case DL_INIT:
				initializeDownload();
				break;

			case DL_CONNECT:
				connectToDownload();
				break;

			case DL_DOWNLOAD_PACK_INFO:
				downloadPackInfo();
				break;

			case DL_DOWNLOADING_FILES:
				downloadFiles();
				break;

			case DL_PARSE_FILES:
				parseDownloadedFiles();
				break;
		}
	}

	/**
	 * The first call shows the layout and posts a 0% update after 100 ms. It also schedules the
	 * CRC pass for 3000 ms later. DL_VERIFYING makes later calls do nothing until
	 * VerificationWorker changes the state.
	 */
	private void handleVerifyingState() throws Exception {
		if (downloadSubState == DL_INIT) {
			Log.d(LOG_TAG, "STATE_VERIFYING - starting verification");
			showLayout(R.layout.gi_layout_verifying_files);
			downloadSubState = DL_VERIFYING;

			// Use post delay to start progress updates immediately
			uiHandler.postDelayed(new VerificationProgressUpdater(this), 100);

			// Run verification in background so we can see progress during execution
			startVerificationWithProgress();
		}
	}

	private void startVerificationWithProgress() {
		// Start verification in background - it will take time to complete
		uiHandler.postDelayed(new VerificationStartHandler(this), 3000);
	}

	/**
	 * Called from the verification thread for each file. The actual view update is posted to the
	 * UI thread.
	 */
	private void updateVerificationProgress(final int progressPercent, final int processedFiles, final int totalFiles) {
		Log.d(LOG_TAG, "updateVerificationProgress called - " + progressPercent + "% (" + processedFiles + "/" + totalFiles + ")");
		// Update UI in UI thread
		uiHandler.post(new VerificationProgressUpdater(this, progressPercent, processedFiles, totalFiles));
	}

	/**
	 * Resets downloadSubState to DL_INIT, so a screen state posts its layout again on each entry
	 * and the downloading state restarts its steps. A sub-state set before this call is
	 * overwritten.
	 */
	private void transitionToState(int newState) {
		Log.d(LOG_TAG, "Transition: " + currentState + " -> " + newState);
		previousState = currentState;
		currentState = newState;
		downloadSubState = DL_INIT;
	}

	/**
	 * Runs on the main thread while the worker keeps polling currentState. Most buttons only
	 * change state, and the worker then shows the matching screen on its next turn.
	 */
	public void handleButtonClick(int buttonId) throws Exception {
		Log.d(LOG_TAG, "Button clicked: " + buttonId);

		if (buttonId == R.id.bt_ly_success_downloaded_ok) {
			Log.d(LOG_TAG, "Success OK clicked");
			shouldLaunchGame = true;
			lastErrorCode = ERROR_NONE;
			transitionToState(STATE_DONE);

		} else if (buttonId == R.id.bt_ly_download_files_question_yes) {
			Log.d(LOG_TAG, "Download Yes clicked");
			Tracker.downloadStartTracker(wifiMode, !isWifiConnected());
			createNoMedia(DATA_PATH);
			lastErrorCode = ERROR_NONE;
			transitionToState(STATE_DOWNLOADING);
			// Posted here because the downloading case in processState only refreshes fields and
			// never sets a layout.
			showLayout(R.layout.gi_layout_download_files_ads);

		} else if (buttonId == R.id.bt_ly_download_files_question_no) {
			Log.d(LOG_TAG, "Download No clicked");
			transitionToState(STATE_DOWNLOAD_ANYTIME);

		} else if (buttonId == R.id.bt_ly_download_anytime_ok) {
			Log.d(LOG_TAG, "Download anytime OK clicked");
			shouldLaunchGame = false;
			transitionToState(STATE_DONE);
			// Finishing here and in run ends the activity. shouldLaunchGame is false, so onDestroy
			// then kills the process.
			finish();

		} else if (buttonId == R.id.bt_ly_download_files_error_yes) {
			Log.d(LOG_TAG, "Error Retry clicked");
			// Starts over. previousState is now STATE_ERROR, so handleDownloadingState enters at
			// DL_INIT and downloads pack.info again before asking once more.
			currentFileIndex = 0;
			closeDownload();
			if (hasNetworkConnection()) {
				transitionToState(STATE_DOWNLOADING);
			} else {
				transitionToState(STATE_NO_WIFI_QUESTION);
			}

		} else if (buttonId == R.id.bt_ly_download_files_error_no) {
			Log.d(LOG_TAG, "Error Cancel clicked");
			// Go back to download anytime screen
			transitionToState(STATE_DOWNLOAD_ANYTIME);

		} else if (buttonId == R.id.bt_ly_sd_space_ok) {
			// User acknowledged the SD space issue - exit the installer
			shouldLaunchGame = false;
			transitionToState(STATE_DONE);
			finish();

		} else if (buttonId == R.id.bt_ly_download_files_no_wifi_question_yes) {
			// Wait for a connection: onWifiStateChanged starts the download when one comes back
			wifiReceiver = new NetworkMonitorReceiver(this);
			// The receiver listens for connectivity changes. onWifiStateChanged starts the
			// download once hasNetworkConnection reports a connection.
			registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			isWaitingForWifi = true;
			wifiWaitStartTime = System.currentTimeMillis();
			transitionToState(STATE_SEARCHING_WIFI);

		} else if (buttonId == R.id.bt_ly_download_files_no_wifi_question_no) {
			if (wifiMode == WIFI_ONLY) {
				transitionToState(STATE_DOWNLOAD_ANYTIME);
			} else {
				// For WIFI_3G mode, show confirmation dialog before using mobile data
				transitionToState(STATE_CONFIRM_3G);
			}

		} else if (buttonId == R.id.bt_ly_confirm_3g_yes) {
			// User approved using mobile data - disable WiFi before downloading
			if (wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
				wifiWasDisabledByUs = true;
			}
			transitionToState(STATE_DOWNLOADING);

		} else if (buttonId == R.id.bt_ly_confirm_3g_no) {
			// User refused mobile data
			transitionToState(STATE_DOWNLOAD_ANYTIME);

		} else if (buttonId == R.id.bt_ly_download_files_cancel) {
			// User clicked Cancel during download - show confirmation
			if (currentState == STATE_DOWNLOADING) {
				// Only the layout changes. The state stays STATE_DOWNLOADING, so chunks keep
				// downloading while the question is shown.
				showLayout(R.layout.gi_layout_download_files_cancel_question);
			}

		} else if (buttonId == R.id.bt_ly_download_files_cancel_question_yes) {
			// User confirmed cancellation - go to download anytime screen
			transitionToState(STATE_DOWNLOAD_ANYTIME);
			shouldLaunchGame = false;
			closeDownload();

		} else if (buttonId == R.id.bt_ly_download_files_cancel_question_no) {
			// User decided to continue downloading - return to downloading screen
			if (currentState == STATE_DOWNLOADING) {
				// Brings back the progress layout. The download never stopped.
				showLayout(R.layout.gi_layout_download_files_ads);
			}
		} else {
			Log.d(LOG_TAG, "Unhandled button: " + buttonId);
		}
	}

	private void handleBackButton() throws Exception {
	}

	/**
	 * Clears the wait flag on the first sign of a usable connection. It moves to STATE_DOWNLOADING
	 * only if the installer is still searching or waiting.
	 */
	public void onWifiStateChanged() {
		if (isWaitingForWifi && hasNetworkConnection()) {
			isWaitingForWifi = false;
			if (currentState == STATE_WAITING_WIFI || currentState == STATE_SEARCHING_WIFI) {
				try {
					transitionToState(STATE_DOWNLOADING);
				} catch (Exception stateErr) {
					stateErr.printStackTrace();
				}
			}
		}
	}

	/**
	 * During a download this closes the stream and client. The next chunk read then fails, and
	 * downloadFiles switches to the error screen.
	 */
	public void onAirplaneModeChanged(boolean isEnabled) {
		if (isEnabled && currentState == STATE_DOWNLOADING) {
			closeDownload();
		}
	}

	/**
	 * Sets currentState directly rather than through transitionToState, which is enough for the
	 * run loop to end. run then sees shouldLaunchGame and ERROR_NONE and starts the game.
	 */
	private void launchGame() {
		Log.d(LOG_TAG, "Preparing to launch game directly...");

		sbStarted = true;
		shouldLaunchGame = true;
		lastErrorCode = ERROR_NONE;
		currentState = STATE_DONE;

		// No finish() here: the installer thread's loop ends on STATE_DONE,
		// then launches the game and calls finish()
	}

	/**
	 * A missing version file gives null, which counts as needing an update, and so does any string
	 * other than GAME_VERSION.
	 */
	private boolean needsVersionUpdate() {
		String version = readResourceVersion();
		Log.d(LOG_TAG, "needsVersionUpdate() - stored version: '" + version + "', expected: '" + GAME_VERSION + "'");
		boolean needsUpdate = (version == null || !version.equals(GAME_VERSION));
		Log.d(LOG_TAG, "needsVersionUpdate() - result: " + needsUpdate);
		return needsUpdate;
	}

	private String readResourceVersion() {
		String version = SUtils.ReadFile(VERSION_FILE);
		Log.d(LOG_TAG, "readResourceVersion() - read: '" + version + "'");
		return version;
	}

	/**
	 * Deletes an old version file, or creates its folder when there is none, and then writes the
	 * new value. Failures are only printed.
	 */
	private void saveResourceVersion(String version) {
		try {
			File versionFile = new File(VERSION_FILE);
			if (versionFile.exists()) {
				versionFile.delete();
			} else {
				new File(versionFile.getParent()).mkdirs();
			}
			SUtils.WriteFile(VERSION_FILE, version);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a missing file or a parse exception, allFiles is left as it was. Callers check it for
	 * null or empty.
	 */
	private void parsePackInfo() {
		try {
			File packInfoFile = new File(PACK_INFO_PATH);
			Log.d(LOG_TAG, "parsePackInfo: exists=" + packInfoFile.exists());
			if (packInfoFile.exists()) {
				PackInfoParser parser = new PackInfoParser();
				allFiles = parser.parse(PACK_INFO_PATH);
				Log.d(LOG_TAG, "Parsed pack.info: " + (allFiles != null ? allFiles.size() : "null") + " files");
			} else {
				Log.d(LOG_TAG, "pack.info does not exist");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing pack.info: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Nulls each reference it closes. The next download then creates a new client, and
	 * downloadAndExtractFileContinuous treats the current file as not yet started.
	 */
	private void closeDownload() {
		try {
			if (downloadStream != null) {
				downloadStream.close();
				downloadStream = null;
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
				fileOutputStream = null;
			}
			if (httpClient != null) {
				httpClient.close();
				httpClient = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Releases the lock only if it is held, then drops it, so initializeDownload creates a new one
	 * next time.
	 */
	private void releaseWifiLock() {
		if (wifiLock != null) {
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
			wifiLock = null;
		}
	}

	/**
	 * Requires Wi-Fi to be switched on and the Wi-Fi network to report a connection. The second
	 * getNetworkInfo call reads the same network again.
	 */
	private boolean isWifiConnected() {
		return wifiManager.isWifiEnabled() &&
				connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null &&
				connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	private boolean isNetworkConnected() {
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Wi-Fi counts in every mode, and a non-Wi-Fi active connection counts only in the two 3G
	 * modes. With WIFI_ONLY, a phone on mobile data gets false.
	 */
	private boolean hasNetworkConnection() {
		if (isWifiConnected()) {
			return true;
		}

		if (wifiMode == WIFI_3G || wifiMode == WIFI_3G_ORANGE_IL) {
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			return activeNetwork != null &&
					activeNetwork.isConnected() &&
					activeNetwork.getType() != ConnectivityManager.TYPE_WIFI;
		}

		return false;
	}

	/**
	 * Creates the folder if needed and puts an empty ".nomedia" file in it, which keeps the media
	 * scanner out of the game data. Errors are ignored.
	 */
	private void createNoMedia(String path) {
		try {
			File noMediaDir = new File(path);
			if (!noMediaDir.exists()) {
				noMediaDir.mkdirs();
			}
			File noMediaFile = new File(path + "/.nomedia");
			if (!noMediaFile.exists()) {
				noMediaFile.createNewFile();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Read-only storage counts as present, so the space check decides what happens next.
	 */
	private boolean hasSDCard() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Measures free space on the volume that holds the data folder. For example, 262,144 free
	 * blocks of 4,096 bytes gives 1,073,741,824 bytes, or 1,024 MB. That is compared with
	 * totalRequiredMB, which is 0 until buildDownloadList runs.
	 */
	private boolean hasEnoughSpace() {
		String pathToCheck;

		// Check the storage that actually holds the game data
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			// Android 10+ - Check app-specific storage
			File extDir = getExternalFilesDir(null);
			if (extDir != null) {
				pathToCheck = extDir.getAbsolutePath();
			} else {
				pathToCheck = Environment.getExternalStorageDirectory().getPath();
			}
		} else {
			// Legacy - Check old external storage
			pathToCheck = Environment.getExternalStorageDirectory().getPath();
		}

		StatFs stats = new StatFs(pathToCheck);
		availableMB = (int) ((long) stats.getAvailableBlocks() * stats.getBlockSize() / 1048576L);

		Log.d(LOG_TAG, "hasEnoughSpace: path=" + pathToCheck + ", availableMB=" + availableMB + ", requiredMB=" + totalRequiredMB);
		return availableMB >= totalRequiredMB;
	}

	/**
	 * Any ABI containing "x86" counts as an emulator, and that test already covers x86_64.
	 * Otherwise it falls back to fingerprint, model, brand, product and hardware patterns.
	 */
	private boolean isEmulator() {
		String[] abis = android.os.Build.SUPPORTED_ABIS;
		for (String abi : abis) {
			if (abi.contains("x86") || abi.contains("x86_64")) {
				Log.d(LOG_TAG, "Detected x86/x86_64 architecture - this is an emulator");
				return true;
			}
		}

		return android.os.Build.FINGERPRINT.startsWith("generic") ||
				android.os.Build.FINGERPRINT.startsWith("unknown") ||
				android.os.Build.MODEL.contains("google_sdk") ||
				android.os.Build.MODEL.contains("Emulator") ||
				android.os.Build.MODEL.contains("Android SDK built for x86") ||
				android.os.Build.MANUFACTURER.contains("Genymotion") ||
				(android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic")) ||
				"google_sdk".equals(android.os.Build.PRODUCT) ||
				android.os.Build.HARDWARE.contains("goldfish") ||
				android.os.Build.HARDWARE.contains("ranchu");
	}

	private String selectTextureFormatUrl() throws Exception {
		// Format 0 selects the "PVRT:" entry in getUrlFromDataTxt.
		int format = 0; // Always use PVRT format
		Log.d(LOG_TAG, "Texture format: PVRT (GPU detection skipped)");
		return getUrlFromDataTxt(format);
	}

	/**
	 * A DATA_LINK value in the QA settings file takes priority. Otherwise the URL is the text
	 * after the format's marker in the raw data resource, up to the first carriage return after
	 * it, else the first newline, else the end, with spaces trimmed. For example, "PVRT:  X \r\n"
	 * gives "X".
	 */
	private String getUrlFromDataTxt(int format) throws Exception {
		String overriddenUrl = SUtils.getOverriddenSetting(QA_CONFIG_FILE, "DATA_LINK");
		if (overriddenUrl != null) {
			return overriddenUrl;
		}

		String dataContent = SUtils.ReadFile(R.raw.data);
		if (dataContent == null) {
			throw new Exception("Cannot read data.txt");
		}

		int startIndex = -1;
		switch (format) {
			case 0:
				startIndex = dataContent.indexOf("PVRT:") + 5;
				break;
			case 1:
				startIndex = dataContent.indexOf("ATC:") + 4;
				break;
			case 2:
				startIndex = dataContent.indexOf("DXT:") + 4;
				break;
		}

		int endIndex = dataContent.indexOf("\r", startIndex);
		if (endIndex == -1) {
			endIndex = dataContent.indexOf("\n", startIndex);
		}
		if (endIndex == -1) {
			endIndex = dataContent.length();
		}

		return dataContent.substring(startIndex, endIndex).trim();
	}

	/**
	 * A recognized WIFI_MODE setting decides at once, and an unrecognized one falls through to the
	 * server request. The request is polled every 50 ms for at most 200 tries, about 10 s. No
	 * response or an error code means WIFI_3G.
	 */
	private int determineWifiMode() throws Exception {
		String overriddenMode = SUtils.getOverriddenSetting(QA_CONFIG_FILE, "WIFI_MODE");
		if (overriddenMode != null) {
			if ("WIFI_ONLY".equals(overriddenMode) || "TRUE".equals(overriddenMode)) {
				return WIFI_ONLY;
			}
			if ("WIFI_3G".equals(overriddenMode) || "FALSE".equals(overriddenMode)) {
				return WIFI_3G;
			}
			if ("WIFI_3G_ORANGE_IL".equals(overriddenMode)) {
				return WIFI_3G_ORANGE_IL;
			}
		}

		device = new Device();
		xPlayer = new XPlayer(device);
		xPlayer.sendWifiModeRequest();

		int waitCount = 0;
		while (!xPlayer.isDone() && waitCount < 200) {
			try {
				Thread.sleep(50);
			} catch (Exception sleepErr) {
			}
			waitCount++;
		}

		if (XPlayer.getWHTTP().response == null) {
			return WIFI_3G;
		}

		if (XPlayer.getLastErrorCode() == 0) {
			String response = XPlayer.getWHTTP().response;
			// WIFI_3G_ORANGE_IL is tested before WIFI_3G because the shorter name is contained in
			// the longer one and would otherwise match first.
			if (response.contains("WIFI_ONLY")) {
				return WIFI_ONLY;
			}
			if (response.contains("WIFI_3G_ORANGE_IL")) {
				return WIFI_3G_ORANGE_IL;
			}
			if (response.contains("WIFI_3G")) {
				return WIFI_3G;
			}
			return WIFI_3G;
		}

		return WIFI_3G;
	}

	/**
	 * Rebuilds filesToDownload from scratch on each call. With a null allFiles it returns an empty
	 * list and leaves the size totals from the previous call.
	 */
	private void buildDownloadList() {
		Log.d(LOG_TAG, "buildDownloadList: allFiles=" + (allFiles != null ? allFiles.size() : "null") + ", enableCRC=" + enableCRCCheck);
		filesToDownload = new Vector<FileInfo>();

		if (allFiles == null) {
			Log.d(LOG_TAG, "allFiles is null, nothing to check");
			return;
		}

		totalBytes = 0;
		downloadedBytes = 0;
		totalRequiredMB = 0;

		int filesChecked = 0;
		int filesMissing = 0;

		int filesWrongSize = 0;
		int filesCRCFailed = 0;

		for (int i = 0; i < allFiles.size(); i++) {
			FileInfo fileInfo = allFiles.get(i);
			String directory = fileInfo.getDirectory().replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
			String filePath = DATA_PATH + directory + "/" + fileInfo.getFilename();
			File file = new File(filePath);

			boolean needsDownload = false;
			filesChecked++;

			// Only the first failing check counts for a file: missing, then a size other than the
			// uncompressed size, then the CRC when CRC checking is on.
			if (!file.exists()) {
				needsDownload = true;
				filesMissing++;

			} else if (file.length() != fileInfo.getUncompressedSize()) {
				needsDownload = true;
				filesWrongSize++;

			} else if (enableCRCCheck && !CRC.isValidChecksum(filePath, fileInfo.getCrc32())) {
				needsDownload = true;
				filesCRCFailed++;

			}

			// The compressed size counts toward what will be transferred, and the uncompressed
			// size toward the space needed once the file is unpacked.
			if (needsDownload) {
				filesToDownload.add(fileInfo);
				totalBytes += fileInfo.getCompressedSize();
				totalRequiredMB += fileInfo.getUncompressedSize();
			}

			// Update progress during verification
			if (enableCRCCheck) {
				// Percent of index entries processed, including entries that pass. For example,
				// entry 3 of 12 gives 25.
				int progressPercent = ((i + 1) * 100) / allFiles.size();
				updateVerificationProgress(progressPercent, i + 1, allFiles.size());
			}
		}

		// Converts bytes to whole MB by shifting right 20 and adding 1, so a partial MB rounds up.
		// For example, 5,000,000 bytes gives 4 + 1 = 5, and even an empty list gives 1.
		totalRequiredMB = (totalRequiredMB >> 20) + 1;
		// Calculate compressed size for display
		totalCompressedMB = (totalBytes >> 20) + 1;
		m_iRealRequiredSize = totalRequiredMB;

		Log.d(LOG_TAG, "File check complete: checked=" + filesChecked +
				", missing=" + filesMissing +
				", wrongSize=" + filesWrongSize +
				", crcFailed=" + filesCRCFailed +
				", toDownload=" + filesToDownload.size());
		Log.d(LOG_TAG, "Download size: compressed=" + totalCompressedMB + " MB, uncompressed=" + totalRequiredMB + " MB (showing compressed to user)");
	}

	/**
	 * Returns 1 when Wi-Fi is connected, or when any active connection exists in a 3G mode. Every
	 * other case returns -1.
	 */
	private int checkWifiAvailability() {
		if (wifiManager.isWifiEnabled()) {
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null && wifiInfo.isConnected()) {
				return 1;
			}
		}

		if (wifiMode == WIFI_3G || wifiMode == WIFI_3G_ORANGE_IL) {
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				return 1;
			}
		}

		return -1;
	}

	/**
	 * Only tests whether a connection can be opened within a 3 s connect timeout. The HTTP status
	 * is never read. A blank URL or any exception returns false.
	 */
	private boolean canReach(String urlString) {
		if (urlString == null || urlString.length() == 0) {
			return false;
		}

		try {
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(3000);
			connection.connect();
			connection.disconnect();
			return true;
		} catch (Exception reachErr) {
			return false;
		}
	}

	/**
	 * Resets the progress counters and holds a full Wi-Fi lock so the radio stays up during the
	 * transfer. Creates the client and moves on to DL_CONNECT on the next turn.
	 */
	private void initializeDownload() throws Exception {
		filesDownloadProgress = 0;
		currentFileBytes = 0;

		if (wifiLock == null) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
		}
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}

		httpClient = new HttpClient();
		lastErrorCode = ERROR_NONE;
		downloadSubState = DL_CONNECT;
		showLayout(R.layout.gi_layout_checking_required_files);
	}

	/**
	 * Opens the pack from its start, because the next step reads pack.info's length and bytes from
	 * the front of the stream. A failure goes to the error screen and drops the client.
	 */
	private void connectToDownload() throws Exception {
		Log.d(LOG_TAG, "Connecting to: " + downloadUrl);
		try {
			downloadStream = new DataInputStream(httpClient.openConnection(downloadUrl));
			Log.d(LOG_TAG, "Connected successfully, downloading pack.info");
			downloadSubState = DL_DOWNLOAD_PACK_INFO;
		} catch (Exception connectErr) {
			Log.e(LOG_TAG, "Connection failed: " + connectErr.getMessage());
			connectErr.printStackTrace();
			lastErrorCode = ERROR_NETWORK;
			transitionToState(STATE_ERROR);
			if (httpClient != null) {
				httpClient.close();
				httpClient = null;
			}
		}
	}

	private void downloadPackInfo() throws Exception {
		try {
			// DataInputStream reads this length as a 4-byte big-endian int. The 4 bytes are part
			// of the offset used later when the file data is opened.
			int packInfoSize = downloadStream.readInt();
			Log.d(LOG_TAG, "pack.info size: " + packInfoSize + " bytes");

			File packInfoFile = new File(PACK_INFO_PATH);
			if (packInfoFile.exists()) {
				packInfoFile.delete();
			}

			File parentDir = packInfoFile.getParentFile();
			if (parentDir != null && !parentDir.exists()) {
				parentDir.mkdirs();
			}

			packInfoFile.createNewFile();
			// Copies the index in CHUNK_SIZE pieces. For example, 300,000 bytes is written as
			// 131,072, 131,072 and 37,856 bytes. readFully throws if the stream ends early, and
			// that leads to the error screen.
			try (FileOutputStream fileOut = new FileOutputStream(PACK_INFO_PATH)) {
				int remaining = packInfoSize;
				while (remaining > 0) {
					int chunkSize = Math.min(remaining, CHUNK_SIZE);
					byte[] chunk = new byte[chunkSize];
					downloadStream.readFully(chunk);
					fileOut.write(chunk);
					fileOut.flush();
					remaining -= chunkSize;
				}
			}

			Log.d(LOG_TAG, "pack.info downloaded successfully to: " + PACK_INFO_PATH);

			// Loads the new index right away, so the next step can compare it with the files on
			// disk.
			parsePackInfo();
			downloadSubState = DL_PARSE_FILES;

		} catch (Exception packInfoErr) {
			Log.e(LOG_TAG, "Error downloading pack.info: " + packInfoErr.getMessage());
			packInfoErr.printStackTrace();
			lastErrorCode = ERROR_FILE_ERROR;
			transitionToState(STATE_ERROR);
		}
	}

	/**
	 * Builds the list from the freshly downloaded index. Too little space goes to the space
	 * screen. An empty list either goes to CRC verification, when the version does not match, or
	 * straight to success. Any missing file goes to the download question.
	 */
	private void parseDownloadedFiles() throws Exception {
		Log.d(LOG_TAG, "Parsing downloaded files");
		buildDownloadList();
		Log.d(LOG_TAG, "Files to download: " + (filesToDownload != null ? filesToDownload.size() : "null"));
		if (!hasEnoughSpace()) {
			transitionToState(STATE_SD_SPACE);
			return;
		}

		if (filesToDownload.size() == 0) {
			if (needsVersionUpdate()) {
				Log.d(LOG_TAG, "All files present but version needs update - verifying with CRC");
				transitionToState(STATE_VERIFYING);
			} else {
				Log.d(LOG_TAG, "No files to download, showing success");
				downloadSubState = DL_COMPLETE;
				transitionToState(STATE_SUCCESS);
				showLayout(R.layout.gi_layout_success_downloaded);
			}
		} else {
			Log.d(LOG_TAG, "Files to download: " + filesToDownload.size());
			Log.d(LOG_TAG, "Showing download question - totalCompressedMB=" + totalCompressedMB + ", totalRequiredMB=" + totalRequiredMB);
			transitionToState(STATE_DOWNLOAD_QUESTION);
		}
	}

	/**
	 * Called once per loop turn. Each call reads one chunk or finishes one file. Once the index
	 * passes the end of the list, the streams are closed, the version is saved and the success
	 * screen follows.
	 */
	private void downloadFiles() throws Exception {
		if (currentFileIndex >= filesToDownload.size()) {
			closeDownload();
			saveResourceVersion(GAME_VERSION);
			transitionToState(STATE_SUCCESS);
			Tracker.downloadFinishTracker(wifiMode, !isWifiConnected());
			return;
		}

		FileInfo fileInfo = filesToDownload.get(currentFileIndex);

		// Single-phase download and extract from the continuous stream
		int result = downloadAndExtractFileContinuous(fileInfo);
		// A result of -1 means the current file is still being read, so the index stays where it
		// is.
		if (result == 1) {
			currentFileIndex++;
		} else if (result == 0 && currentState == STATE_DOWNLOADING) {
			// Download/extraction failed; a cancel chosen meanwhile keeps its screen
			transitionToState(STATE_ERROR);
		}
	}

	/**
	 * Single-phase download and extract using continuous stream (no reconnection).
	 * Reads directly from the continuous downloadStream that's already positioned.
	 * The ZIP file is closed before extraction, and the next call starts the next file.
	 *
	 * @return 1 when the file is complete, -1 while still downloading, 0 on failure
	 */
	private int downloadAndExtractFileContinuous(FileInfo fileInfo) throws Exception {
		// A file spans several calls. The first call opens its ZIP and moves the stream forward to
		// it. Each following call copies one chunk, and the call after the last chunk closes,
		// checks and unpacks the ZIP. For example, a 300,000-byte file takes three reading calls
		// and one finishing call.
		try {
			// NEW FILE - Start downloading
			if (fileOutputStream == null) {
				Log.d(LOG_TAG, "Initializing file " + (currentFileIndex + 1) + "/" + filesToDownload.size() + ": " +
					fileInfo.getZipFilename() + " (" + fileInfo.getCompressedSize() + " bytes)");

				currentFile = fileInfo;

				// Create directory
				String directory = fileInfo.getDirectory().replace(".\\\\", "").replace(".\\", "").replace("\\", "/");

				// Save ZIP file path for later extraction, using the ZIP filename from pack.info
				if (directory.length() > 0 && !directory.equals(".") && !directory.equals("./")) {
					currentFileZipPath = DATA_PATH + directory + "/" + fileInfo.getZipFilename();
				} else {
					currentFileZipPath = DATA_PATH + fileInfo.getZipFilename();
				}

				// Both the ZIP and the extracted file must stay inside the data folder
				String extractedPath = DATA_PATH + directory + "/" + fileInfo.getFilename();
				// Canonical paths are compared, so an index entry using ".." or a link cannot
				// place the ZIP or its contents outside the data folder.
				if (!isInsideDataPath(currentFileZipPath) || !isInsideDataPath(extractedPath)) {
					Log.e(LOG_TAG, "File path outside data folder: " + currentFileZipPath);
					currentFileZipPath = null;
					currentFile = null;
					lastErrorCode = ERROR_FILE_ERROR;
					closeDownload();
					return 0;
				}

				File zipFileObj = new File(currentFileZipPath);
				File parentDir = zipFileObj.getParentFile();
				if (parentDir != null && !parentDir.exists()) {
					parentDir.mkdirs();
					createNoMedia(parentDir.getAbsolutePath());
				}

				// Create a fresh file, replacing any existing one
				if (zipFileObj.exists()) {
					zipFileObj.delete();
					zipFileObj.createNewFile();
				} else {
					createNoMedia(parentDir.getAbsolutePath());
					zipFileObj.createNewFile();
				}

				// Skip the files that lie between the previous needed file and this one
				if (currentFileIndex > 0) {
					FileInfo previousFile = filesToDownload.get(currentFileIndex - 1);
					downloadStream.skipBytes(fileInfo.getStartOffset() - previousFile.getStartOffset() - previousFile.getCompressedSize());
				}

				currentFileBytes = fileInfo.getCompressedSize();

				// Open file stream directly - don't buffer ZIP files, extract from the file
				fileOutputStream = new FileOutputStream(currentFileZipPath);
				Log.d(LOG_TAG, "File stream opened at: " + currentFileZipPath);
			}

			// Download complete for this file?
			if (currentFileBytes <= 0) {
				Log.d(LOG_TAG, "Download complete, closing file");

				// Flush and close file before extraction
				fileOutputStream.close();
				fileOutputStream = null;
				currentFileBytes = 0;

				// Short pause before extraction
				try {
					Thread.sleep(100);
				} catch (Exception e) {}

				// Verify file exists and has correct size before extraction
				File zipFile = new File(currentFileZipPath);
				if (!zipFile.exists()) {
					Log.e(LOG_TAG, "ZIP file does not exist: " + currentFileZipPath);
					currentFileZipPath = null;
					return 0;
				}

				if (zipFile.length() == 0) {
					Log.e(LOG_TAG, "ZIP file is empty: " + currentFileZipPath);
					currentFileZipPath = null;
					return 0;
				}

				// Checked against the compressed size, since the saved file should be exactly the
				// bytes read from the stream.
				if (zipFile.length() != currentFile.getCompressedSize()) {
					Log.e(LOG_TAG, "ZIP file size mismatch: expected=" + currentFile.getCompressedSize() + ", actual=" + zipFile.length());
					currentFileZipPath = null;
					return 0;
				}

				Log.d(LOG_TAG, "Extracting ZIP: " + zipFile.length() + " bytes at " + currentFileZipPath);
				boolean extractSuccess = ZipFile.unZip(currentFile, DATA_PATH);
				if (!extractSuccess) {
					Log.e(LOG_TAG, "Extraction failed for: " + currentFile.getZipFilename());
					return 0;
				}

				// Delete ZIP after extraction
				zipFile.delete();

				Log.d(LOG_TAG, "✓ File " + (currentFileIndex + 1) + "/" + filesToDownload.size() + " complete: " + currentFile.getFilename());

				// Clear file info to force fresh file start download
				currentFile = null;
				currentFileZipPath = null;
				return 1; // SUCCESS - file complete, advance to next file
			}

			// Still downloading current file - read next chunk
			int chunkSize = Math.min(currentFileBytes, CHUNK_SIZE);
			// Subtracted before the read. If readFully throws, the error path closes everything,
			// and the file starts again on a later attempt.
			currentFileBytes -= chunkSize;

			byte[] buffer = new byte[chunkSize];
			downloadStream.readFully(buffer);

			// Log first chunk of file for debugging
			if (currentFileBytes == currentFile.getCompressedSize() - chunkSize) {
				// First chunk of file
				String hexHeader = String.format("%02X %02X %02X %02X", buffer[0], buffer[1], buffer[2], buffer[3]);
				Log.d(LOG_TAG, "First chunk header: " + hexHeader + " (should be 50 4B = PK for ZIP)");
			}

			fileOutputStream.write(buffer);
			fileOutputStream.flush();  // Flush to avoid buffering issues

			// Integer KB per chunk. For example, a final chunk of 37,856 bytes adds 36.
			filesDownloadProgress += (chunkSize / 1024);

			Log.v(LOG_TAG, "Downloaded chunk: " + chunkSize + " bytes, remaining: " + currentFileBytes);
			return -1; // IN PROGRESS - continue with next chunk

		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found: " + e.getMessage());
			lastErrorCode = ERROR_FILE_NOT_FOUND;
			closeDownload();
			return 0;
		} catch (SocketTimeoutException e) {
			Log.e(LOG_TAG, "Socket timeout: " + e.getMessage());
			HttpClient.incrementConnectionTimeout();
			lastErrorCode = ERROR_NETWORK;
			closeDownload();
			return 0;
		} catch (SocketException e) {
			Log.e(LOG_TAG, "Socket error: " + e.getMessage());
			lastErrorCode = ERROR_NETWORK;
			closeDownload();
			return 0;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Download error: " + e.getMessage());
			e.printStackTrace();
			lastErrorCode = ERROR_FILE_ERROR;
			closeDownload();
			return 0;
		}
	}

	/**
	 * Canonical paths resolve "." and ".." and symbolic links. A separator is added to the base,
	 * so a sibling folder whose name merely begins with the same characters does not match.
	 */
	private boolean isInsideDataPath(String path) throws IOException {
		String base = new File(DATA_PATH).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	/**
	 * Safe to call from any thread, because the view change is posted to uiHandler. The id is
	 * stored before the post.
	 */
	private void showLayout(final int layoutId) {
		Log.d(LOG_TAG, "showLayout: layoutId=" + layoutId);
		currentLayoutId = layoutId;
		uiHandler.post(new LayoutSetter(layoutId, this));
	}

	private void setupButtonsInternal() {
		View rootView = findViewById(android.R.id.content);
		if (rootView != null) {
			setupButtonsRecursive(rootView);
		}
	}

	/**
	 * Walks the view tree depth-first and gives every Button the shared listener. This must run
	 * again after each setContentView, because new views start with no listener.
	 */
	private void setupButtonsRecursive(View view) {
		if (view instanceof Button) {
			Button button = (Button) view;
			button.setOnClickListener(buttonClickListener);
		} else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				setupButtonsRecursive(viewGroup.getChildAt(i));
			}
		}
	}

	/**
	 * Runs on the UI thread after each layout change. It fills only the fields the current layout
	 * contains. For example, 10,240 KB downloaded of a 40 MB compressed total gives 10240 × 100 /
	 * 40960 = 25%.
	 */
	private void updateTextFieldsInternal() {
		try {
			Log.d(LOG_TAG, "updateTextFieldsInternal: totalCompressedMB=" + totalCompressedMB + ", totalRequiredMB=" + totalRequiredMB + ", currentState=" + currentState);

			// Show compressed size (actual download size), falling back to uncompressed
			DecimalFormat intFormat = new DecimalFormat("#");
			// totalCompressedMB is at least 1 after any buildDownloadList, so the uncompressed
			// fallback only applies before a list has been built.
			String sizeStr = intFormat.format(totalCompressedMB > 0 ? totalCompressedMB : totalRequiredMB);

			// Progress relative to the compressed total, the bytes actually downloaded
			int progressPercent = 0;
			if (totalCompressedMB > 0) {
				progressPercent = (filesDownloadProgress * 100) / (totalCompressedMB * 1024);
			}

			// Update download question text
			TextView txtDownloadQ = findViewById(R.id.txtDownloadQ);
			// Filled only once a list has been built, since totalRequiredMB is 0 before that.
			if (txtDownloadQ != null && totalRequiredMB > 0) {
				String msg = getString(R.string.DOWNLOAD_FILES_QUESTION).replace("{SIZE}", sizeStr);
				txtDownloadQ.setText(msg);
				Log.d(LOG_TAG, "✓ Updated download question with size: " + sizeStr + " MB");
			}

			// Update progress text during downloading - use `txDownloading`
			TextView txtDownloading = findViewById(R.id.txDownloading);
			if (txtDownloading != null && totalRequiredMB > 0) {
				// Downloaded KB converted to MB, against the compressed total
				float downloadedMB = (float)(filesDownloadProgress / 1024.0);
				float totalMB = totalCompressedMB;

				// Ensure downloadedMB never exceeds totalMB
				if (downloadedMB > totalMB) {
					downloadedMB = totalMB;
				}

				String downloadText = getString(R.string.DOWNLOADING)
					.replace("{SIZE}", decimalFormat.format(downloadedMB))
					.replace("{TOTAL_SIZE}", decimalFormat.format(totalMB));
				txtDownloading.setText(downloadText);
			}

			// Update info text during downloading - shows fixed message
			TextView txtMessageInfo = findViewById(R.id.txMessageInfo);
			if (txtMessageInfo != null) {
				txtMessageInfo.setText(getString(R.string.DONT_TURN_OFF_YOUR_PHONE));
			}

			// Update progress bar during downloading
			ProgressBar progressBar = findViewById(R.id.donloadProgressBar);
			if (progressBar != null) {
				progressBar.setMax(100);
				progressBar.setProgress(progressPercent);
				progressBar.setVisibility(View.VISIBLE);
				Log.d(LOG_TAG, "✓ Progress bar: " + progressPercent + "%");
			}

			Log.v(LOG_TAG, "UI update: file " + currentFileIndex + "/" + (filesToDownload != null ? filesToDownload.size() : 0) + ", " + sizeStr + " MB, " + progressPercent + "%");
		} catch (Exception uiUpdateErr) {
			Log.e(LOG_TAG, "UI update error: " + uiUpdateErr.getMessage());
			uiUpdateErr.printStackTrace();
		}
	}

	/**
	 * The values are copied when the update is queued, so the UI thread shows a consistent
	 * snapshot even while the worker keeps downloading.
	 */
	private void updateUIFields() {
		// Use post() to queue update to UI thread - this makes it visible during heavy I/O operations
		uiHandler.post(new ProgressUpdater(this, filesDownloadProgress, totalRequiredMB, totalCompressedMB));
	}

	/**
	 * Carries one progress snapshot to the UI thread. The file index and file count are captured
	 * too, but only the KB count and the compressed total decide what is shown.
	 */
	private static class ProgressUpdater implements Runnable {
		private final GameInstaller installer;
		private final int progressKB;
		private final int totalUncompressedMB;  // Known once the download list is built
		private final int totalCompressedMB;    // For the percentage and the display, as progressKB counts compressed data
		private final int currentFileIdx;
		private final int totalFiles;

		ProgressUpdater(GameInstaller installer, int progressKB, int totalUncompressedMB, int totalCompressedMB) {
			this.installer = installer;
			this.progressKB = progressKB;
			this.totalUncompressedMB = totalUncompressedMB;
			this.totalCompressedMB = totalCompressedMB;
			this.currentFileIdx = installer.currentFileIndex;
			this.totalFiles = installer.filesToDownload != null ? installer.filesToDownload.size() : 0;
		}

		@Override
		public void run() {
			// Skips the update until a download list exists.
			if (installer != null && totalUncompressedMB > 0) {
				try {
					// Update progress bar with percentage relative to the compressed total
					ProgressBar progressBar = installer.findViewById(R.id.donloadProgressBar);
					if (progressBar != null) {
						int progressPercent = (this.progressKB * 100) / (totalCompressedMB * 1024);
						progressBar.setMax(100);
						progressBar.setProgress(progressPercent);
					}

					// Update progress text - use txDownloading
					TextView txtDownloading = installer.findViewById(R.id.txDownloading);
					if (txtDownloading != null && totalCompressedMB > 0) {
						// Downloaded KB converted to MB, against the compressed total: 10,240 KB of
						// 40 MB shows 10.00 of 40.00.
						float downloadedMB = this.progressKB / 1024f;
						float totalMB = totalCompressedMB;

						// Ensure downloaded never exceeds total
						if (downloadedMB > totalMB) {
							downloadedMB = totalMB;
						}

						String downloadText = installer.getString(R.string.DOWNLOADING)
							.replace("{SIZE}", installer.decimalFormat.format(downloadedMB))
							.replace("{TOTAL_SIZE}", installer.decimalFormat.format(totalMB));
						txtDownloading.setText(downloadText);
					}

					// Debug output every 5%
					int progressPercent = (this.progressKB * 100) / (totalCompressedMB * 1024);
					// Logs every update that lands on a multiple of 5, so the same percentage can
					// be logged more than once.
					if (progressPercent % 5 == 0 && progressPercent > 0) {
						Log.d(LOG_TAG, "Progress: " + progressPercent + "% (" + this.progressKB + " KB / " + (totalCompressedMB * 1024) + " KB)");
					}
				} catch (Exception e) {
					// Silent catch to avoid crashing UI thread
				}
			}
		}
	}

	/**
	 * Runs on the main thread after the 3000 ms delay. The CRC pass is moved to a new thread so
	 * the UI thread stays free to show its progress.
	 */
	private static class VerificationStartHandler implements Runnable {
		private final GameInstaller installer;

		VerificationStartHandler(GameInstaller installer) {
			this.installer = installer;
		}

		@Override
		public void run() {
			// Start verification in background thread
			Thread verificationThread = new Thread(new VerificationWorker(installer));
			verificationThread.start();
		}
	}

	/**
	 * Turns on CRC checking and rebuilds the list. It never turns CRC checking off again, so later
	 * list builds in this session also check CRCs. It changes the state from this thread, and the
	 * worker thread acts on the change on its next turn.
	 */
	private static class VerificationWorker implements Runnable {
		private final GameInstaller installer;

		VerificationWorker(GameInstaller installer) {
			this.installer = installer;
		}

		@Override
		public void run() {
			try {
				Log.d(LOG_TAG, "Starting verification with progress tracking in background thread");
				installer.enableCRCCheck = true;
				installer.buildDownloadList();

				if (installer.filesToDownload.size() > 0) {
					Log.d(LOG_TAG, "Verification found missing/corrupt files: " + installer.filesToDownload.size());
					installer.transitionToState(STATE_DOWNLOAD_QUESTION);
				} else {
					Log.d(LOG_TAG, "All files verified successfully!");
					// A clean pass writes the version file, so the next start matches the version
					// and skips verification.
					installer.saveResourceVersion(GAME_VERSION);
					installer.transitionToState(STATE_SUCCESS);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error in verification: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the verifying text and sets the bar. The one-argument constructor gives the 0% update
	 * posted when verification starts.
	 */
	private static class VerificationProgressUpdater implements Runnable {
		private final GameInstaller installer;
		private final int progressPercent;
		private final int processedFiles;
		private final int totalFiles;

		VerificationProgressUpdater(GameInstaller installer) {
			this.installer = installer;
			this.progressPercent = 0;
			this.processedFiles = 0;
			this.totalFiles = 0;
		}

		VerificationProgressUpdater(GameInstaller installer, int progressPercent, int processedFiles, int totalFiles) {
			this.installer = installer;
			this.progressPercent = progressPercent;
			this.processedFiles = processedFiles;
			this.totalFiles = totalFiles;
		}

		@Override
		public void run() {
			try {
				Log.d(LOG_TAG, "VerificationProgressUpdater.run() called - " + progressPercent + "% (" + processedFiles + "/" + totalFiles + ")");

				// Update txMessageInfo with "Verifying..." text
				TextView txMessageInfo = installer.findViewById(R.id.txMessageInfo);
				if (txMessageInfo != null) {
					String verifyingText = installer.getString(R.string.VERIFYING);
					Log.d(LOG_TAG, "Setting txMessageInfo to: " + verifyingText);
					txMessageInfo.setText(verifyingText);
				} else {
					Log.w(LOG_TAG, "txMessageInfo not found!");
				}

				// Update progress bar
				ProgressBar progressBar = installer.findViewById(R.id.donloadProgressBar);
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setIndeterminate(false);
					progressBar.setMax(100);
					progressBar.setProgress(progressPercent);
					// Queues a redraw on the bar itself so the new progress shows after the
					// current frame.
					progressBar.post(new ProgressBarUpdater(progressBar));
					Log.d(LOG_TAG, "Progress bar set to " + progressPercent + "%");
				} else {
					Log.w(LOG_TAG, "donloadProgressBar not found!");
				}

			} catch (Exception e) {
				Log.e(LOG_TAG, "Error in VerificationProgressUpdater: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	private static class ProgressBarUpdater implements Runnable {
		private final ProgressBar progressBar;

		ProgressBarUpdater(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void run() {
			progressBar.invalidate();
			progressBar.requestLayout();
		}
	}

	/**
	 * Sets the content, attaches the button listeners and fills the text fields, in that order,
	 * because both later steps look up views in the new layout.
	 */
	private static class LayoutSetter implements Runnable {
		private final int layoutId;
		private final GameInstaller installer;

		public LayoutSetter(int layoutId, GameInstaller installer) {
			this.layoutId = layoutId;
			this.installer = installer;
		}

		@Override
		public void run() {
			Log.d(LOG_TAG, "LayoutSetter.run: setting layout " + layoutId);
			if (installer != null) {
				try {
					installer.setContentView(layoutId);
					installer.setupButtonsInternal();
					installer.updateTextFieldsInternal();
					Log.d(LOG_TAG, "Layout set successfully");
				} catch (Exception layoutSetterError) {
					Log.e(LOG_TAG, "Error setting layout: " + layoutSetterError.getMessage());
					layoutSetterError.printStackTrace();
				}
			} else {
				Log.e(LOG_TAG, "Installer is null!");
			}
		}
	}
}
