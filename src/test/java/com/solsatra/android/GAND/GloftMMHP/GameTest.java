/*
 * Robolectric tests of the game activity, its renderer, input handling and static helpers. Most
 * tests start the game through the installer with QA settings that skip validation. They then feed
 * in touches, keys, sensor events, renderer callbacks or engine requests, and check the lines that
 * output records for each native call. GL calls go to a recording proxy. UI changes requested by
 * the engine are checked after Start.step, and timed checks advance the main looper.
 * GameRenderer's keyboard state and GLResLoader are static, so a test that depends on their start
 * state resets them itself.
 */
package com.solsatra.android.GAND.GloftMMHP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.solsatra.android.GAND.GloftMMHP.GLUtils.Carrier;
import com.solsatra.android.GAND.GloftMMHP.GLUtils.Device;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class GameTest extends Phone {

	/**
	 * Set by startGame. It stays null in tests that do not start the game.
	 */
	Game game;
	final List<String> glCalls = new ArrayList<>();
	/**
	 * Records each GL10 call as name plus Arrays.toString(args), for example "glViewport[0, 0,
	 * 800, 480]". It returns null, which fits the void GL methods these tests check.
	 */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				glCalls.add(method.getName() + Arrays.toString(args));
				return null;
			});

	/** The start through the installer, told by the QA settings to skip its checks: the game's own screen. */
	void startGame() throws Exception {
		writeQaSettings("SKIP_VALIDATION=1\n");
		launchApp();
		await("Game: <GameGLSurfaceView>");
		// Start.live.get(0) is the controller of the running activity. get() gives its Game, and
		// later tests call pause and resume on the same controller.
		game = (Game) Start.live.get(0).get();
	}

	static void installPackage(String packageName) {
		// Registers a fake installed package with Robolectric's package manager so that
		// package-name checks see it. The label and process name are built from the package name.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = packageName + " app";
		info.applicationInfo.processName = packageName;
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static MotionEvent touch(int action, int... xy) {
		// Pointer i gets id i and coordinates xy[2i] and xy[2i+1]. For example, touch(ACTION_DOWN,
		// 10, 20, 30, 40) has two pointers, at (10,20) and (30,40). An odd trailing value is
		// dropped by the integer division.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The source is SOURCE_TOUCHSCREEN with precision 1; a test switches to a touchpad with
		// setSource afterwards.
		return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void startShowsTheGameViewOnceInstalled() throws Exception {
		startGame();
		// Once the game view shows, both the loading overlay and the keyboard frame are hidden.
		assertTrue(game.mLoadingLayout.getVisibility() == View.GONE && game.mKeyboardFrame.getVisibility() == View.GONE);
		// Both inits must appear as consecutive lines, Device first, so the order of the two calls
		// is part of the check.
		assertTrue(output.toString().contains("native GLUtils_Device.nativeInit()\nnative InAppBilling.nativeInit(context)"));
		assertTrue(output.toString().contains("native GameGLSurfaceView.nativeResume()"));
		assertEquals(game, Game.getActivity());
	}

	@Test
	public void securityThreatsMakeTheStartShowTheSecurityDialog() throws Exception {
		// With no listed package installed the check passes. Each of the three packages alone
		// makes it fail, and each is removed before the next, so only one is installed at a time.
		assertTrue(new AntiCheat(app).performSecurityCheck());
		installPackage("org.GameGuardian.daemon");
		assertFalse(new AntiCheat(app).performSecurityCheck());
		shadowOf(app.getPackageManager()).removePackage("org.GameGuardian.daemon");
		installPackage("com.topjohnwu.magisk");
		assertFalse(new AntiCheat(app).performSecurityCheck());
		shadowOf(app.getPackageManager()).removePackage("com.topjohnwu.magisk");
		installPackage("eu.chainfire.supersu");
		assertFalse(new AntiCheat(app).performSecurityCheck());
		shadowOf(app.getPackageManager()).removePackage("eu.chainfire.supersu");
		// This package stays installed for the launch, so the start shows the security dialog. A
		// count of 0 for "launch GameInstaller" shows the installer never started.
		installPackage("com.luckypatcher.free");
		launchApp();
		await("Security Warning");
		press("Exit");
		awaitClosed();
		assertEquals(0, count("launch GameInstaller"));
	}

	@Test
	public void rendererCallbacksStartResizeAndDrawTheEngine() throws Exception {
		// The locale is Spanish only while the game starts and is restored before the renderer
		// calls. The expected nativeStart arguments, including the final 4, are checked against
		// that start.
		Locale.setDefault(new Locale("es", "ES"));
		startGame();
		Locale.setDefault(Locale.US);
		View view = ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// GLSurfaceView keeps its renderer in the private field mRenderer and has no getter, so
		// reflection is used to read it.
		java.lang.reflect.Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		GameRenderer renderer = (GameRenderer) field.get(view);
		renderer.onSurfaceCreated(gl, null);
		assertTrue(output.toString().contains("native GameRenderer.nativeInit()\nnative GLResLoader.nativeInit()\nnative Game.nativeInit()\n"
				+ "native GameRenderer.nativeStart(1, " + view.getWidth() + ", " + view.getHeight() + ", 4)"));
		renderer.onSurfaceChanged(gl, 480, 800);
		// onSurfaceChanged(480, 800) yields glViewport(0, 0, 800, 480), with width and height
		// swapped. nativeResize still gets 480 and 800 in the order passed.
		assertEquals(List.of("glViewport[0, 0, 800, 480]"), glCalls);
		assertTrue(output.toString().contains("native GameRenderer.nativeResize(480, 800)"));
		// In restricted input mode onDrawFrame does no GL call and no nativeRender. After leaving
		// it, the next frame issues glClear(16384), GL_COLOR_BUFFER_BIT, at index 1 right after
		// the viewport call.
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		renderer.onDrawFrame(gl);
		assertEquals(0, count("nativeRender"));
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
		renderer.onDrawFrame(gl);
		assertEquals("glClear[16384]", glCalls.get(1));
		assertEquals(1, count("native GameRenderer.nativeRender()"));
	}

	@Test
	public void touchTouchpadKeysAndAccelerometerReachTheEngine() throws Exception {
		startGame();
		game.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		MotionEvent pad = touch(MotionEvent.ACTION_DOWN, 10, 100);
		pad.setSource(InputDevice.SOURCE_TOUCHPAD);
		// The touchpad event's y of 100 reaches the engine as 260, while touchscreen coordinates
		// pass unchanged. The release reuses the same event with only its action changed.
		game.onTouchEvent(pad);
		pad.setAction(MotionEvent.ACTION_UP);
		game.onTouchEvent(pad);
		// The key handlers accept a null KeyEvent. KEYCODE_A reaches the engine as 29, and the
		// accelerometer values are printed with two decimals.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_A, null) && game.onKeyUp(KeyEvent.KEYCODE_A, null));
		SensorManager sensors = app.getSystemService(SensorManager.class);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 1, 2, 3 }).build());
		assertTrue(output.toString().contains("native Game.nativeTouchPressed(10, 20, 0)\nnative Game.nativeTouchPadPressed(10, 260, 0)\nnative Game.nativeTouchPadReleased(10, 260, 0)\n"
				+ "native Game.nativeSetOnKeyDown(29)\nnative Game.nativeSetOnKeyUp(29)\nnative Game.nativeAccelerometer(1.00, 2.00, 3.00)\n"));
	}

	@Test
	public void touchActionsMapToPressedMovedAndReleasedPerPointer() throws Exception {
		startGame();
		// Clearing output lets the assertion compare exactly the lines these touches produce.
		output.setLength(0);
		// (1 << 8) puts pointer index 1 into the action's index bits, so only the second pointer
		// (30,40) is pressed. MOVE reports every pointer. POINTER_UP with index 0 releases only
		// pointer 0. OUTSIDE produces no call, and CANCEL releases all pointers.
		game.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 10, 20, 30, 40));
		game.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		game.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 12, 22, 32, 42));
		game.onTouchEvent(touch(MotionEvent.ACTION_OUTSIDE, 13, 23));
		game.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 14, 24, 34, 44));
		assertEquals("native Game.nativeTouchPressed(30, 40, 1)\n"
				+ "native Game.nativeTouchMoved(11, 21, 0)\nnative Game.nativeTouchMoved(31, 41, 1)\n"
				+ "native Game.nativeTouchReleased(12, 22, 0)\n"
				+ "native Game.nativeTouchReleased(14, 24, 0)\nnative Game.nativeTouchReleased(34, 44, 1)\n", output.toString());
	}

	@Test
	public void cameraAndVolumeKeysStayWithTheSystem() throws Exception {
		startGame();
		output.setLength(0);
		// Both handlers return false for these keys, leaving them to the system, and no native
		// call is recorded.
		for (int key : new int[] { KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP })
			assertFalse(game.onKeyDown(key, null) || game.onKeyUp(key, null));
		assertEquals("", output.toString());
	}

	@Test
	public void engineTextFieldShowsTakesTheTextBackAndHides() throws Exception {
		startGame();
		// The values after "name" include the length limit (12) and the frame's left padding. The
		// following test checks both.
		GameRenderer.setKeyboard(1, "name", 12, 5, 6, 200, 40);
		// An engine request is checked only after Start.step has run the pending UI work.
		Start.step(new ArrayList<>());
		assertEquals(View.VISIBLE, game.mKeyboardFrame.getVisibility());
		assertEquals("name", game.mEditText.getText().toString());
		assertEquals(1, GameRenderer.isKeyboardRequired());
		// The text comes back trimmed, as "hero". The done action sets the return flag to 1,
		// clears the required flag and calls onKeyboardFinish once.
		game.mEditText.setText(" hero ");
		game.mEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Start.step(new ArrayList<>());
		assertEquals(View.GONE, game.mKeyboardFrame.getVisibility());
		assertArrayEquals("hero".getBytes(), GameRenderer.getKeyboardText());
		assertEquals(1, GameRenderer.isReturnkeyboard());
		assertEquals(0, GameRenderer.isKeyboardRequired());
		assertEquals(1, count("native GameRenderer.onKeyboardFinish()"));
	}

	@Test
	public void textFieldKeepsItsFirstLimitSwitchesToPasswordAndEndsOnBack() throws Exception {
		startGame();
		GameRenderer.setKeyboard(1, "", 12, 5, 6, 200, 40);
		// A second request before any step overrides the first in part. Type 2 selects a password
		// field and the padding becomes 7, but the length limit stays 12 from the first request.
		GameRenderer.setKeyboard(2, "", 3, 7, 8, 100, 30);
		GameRenderer.setKeyboardText("abc");
		Start.step(new ArrayList<>());
		// 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128).
		assertEquals(129, game.mEditText.getInputType());
		assertEquals(12, ((InputFilter.LengthFilter) game.mEditText.getFilters()[0]).getMax());
		assertEquals(7, game.mKeyboardFrame.getPaddingLeft());
		assertEquals("abc", game.mEditText.getText().toString());
		game.mEditText.setText("xyz");
		// Back before the IME hides the frame and hands back the typed "xyz", just as the done
		// action does.
		game.mEditText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Start.step(new ArrayList<>());
		assertEquals(View.GONE, game.mKeyboardFrame.getVisibility());
		assertArrayEquals("xyz".getBytes(), GameRenderer.getKeyboardText());
		GameRenderer.setKeyboard(1, "", 12, 5, 6, 200, 40);
		// Type 0 arriving before a step cancels the pending type 1 request, so the frame stays
		// hidden. The return flag still reads 1.
		GameRenderer.setKeyboard(0, "", 0, 0, 0, 0, 0);
		Start.step(new ArrayList<>());
		assertEquals(View.GONE, game.mKeyboardFrame.getVisibility());
		assertEquals(1, GameRenderer.isReturnkeyboard());
	}

	@Test
	public void loadingOverlayShowsWithItsGravityAndHides() throws Exception {
		startGame();
		Game.showloading(1);
		Start.step(new ArrayList<>());
		assertEquals(View.VISIBLE, game.mLoadingLayout.getVisibility());
		// showloading(1) gives gravity 17, Gravity.CENTER. showloading(0) gives 85, Gravity.BOTTOM
		// (80) plus Gravity.RIGHT (5).
		assertEquals(17, game.mLoadingLayout.getGravity());
		Game.showloading(0);
		Start.step(new ArrayList<>());
		assertEquals(85, game.mLoadingLayout.getGravity());
		Game.hideloading();
		Start.step(new ArrayList<>());
		assertEquals(View.GONE, game.mLoadingLayout.getVisibility());
	}

	@Test
	public void pauseAndResumeTellTheEngineAndTheRuntimeCheckRunsEvery30Seconds() throws Exception {
		startGame();
		installPackage("com.luckypatcher.free");
		// The package installed after start is caught by the runtime check. Sixty-one seconds give
		// two violations, at 30 and 60 seconds. While paused, 60 more seconds add none; after
		// resume, the next check comes within 30 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(2, runtimeViolations());
		Start.live.get(0).pause();
		assertTrue(output.toString().contains("native GameGLSurfaceView.nativePause()"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(2, runtimeViolations());
		output.setLength(0);
		Start.live.get(0).resume();
		// Resume sends nativeSetLostContext before nativeResume, as consecutive lines.
		assertTrue(output.toString().contains("native GameRenderer.nativeSetLostContext()\nnative GameGLSurfaceView.nativeResume()"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(3, runtimeViolations());
	}

	static long runtimeViolations() {
		// Counts log lines tagged OAC_AntiCheat whose message starts with the runtime violation
		// text.
		return ShadowLog.getLogsForTag("OAC_AntiCheat").stream().filter(log -> log.msg.startsWith("RUNTIME SECURITY VIOLATION: Cheat apps")).count();
	}

	@Test
	public void staticHelpersOpenTheScreensTheEngineAsksFor() throws Exception {
		startGame();
		Game.OpenAndroidMarket();
		// The store link is built from the package name.
		assertEquals("http://market.android.com/details?id=com.solsatra.android.GAND.GloftMMHP", shadowOf(app).getNextStartedActivity().getDataString());
		Game.OpenGLive(3);
		Intent glive = shadowOf(app).getNextStartedActivity();
		Start.launch(glive);
		// The GLive intent carries the language as the int extra "language". Launching it shows a
		// screen that echoes that language.
		assertEquals(3, glive.getIntExtra("language", 0));
		await("GLiveMain: GLive portal stand-in, language 3");
		Game.OpenWifiSettings();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
		// Wifi settings are opened with exactly FLAG_ACTIVITY_NEW_TASK and no other flags.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
		Game.openUrl("http://page.example/");
		assertEquals("http://page.example/", shadowOf(app).getNextStartedActivity().getDataString());
		Game.Exit();
		// Exit finishes the activity, calls nativeDestroy once, and leaves GLResLoader returning
		// null for asset lookups.
		assertTrue(game.isFinishing());
		assertNull(GLResLoader.loadAssetByPath("foo"));
		assertEquals(1, count("native GameRenderer.nativeDestroy()"));
	}

	@Test
	public void staticHelpersReportNetworkDeviceAndVersion() throws Exception {
		startGame();
		// getNetworkType gives 2 for the default network, 1 once the active network is mobile, and
		// 0 with no active network.
		assertEquals(2, Game.getNetworkType());
		assertEquals(1, Game.IsWifiEnabled());
		assertEquals(1, Game.IsInternetAvaliable());
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, Game.getNetworkType());
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals(0, Game.getNetworkType());
		app.getSystemService(WifiManager.class).setWifiEnabled(false);
		assertEquals(0, Game.IsWifiEnabled());
		// getUID returns "none" until "android_id" is set in Settings.System, and then returns its
		// bytes.
		assertArrayEquals("none".getBytes(), Game.getUID());
		Settings.System.putString(app.getContentResolver(), "android_id", "uid42");
		assertArrayEquals("uid42".getBytes(), Game.getUID());
		assertArrayEquals((Build.MODEL + "_" + Build.PRODUCT).getBytes(), Game.getHostName());
		assertArrayEquals("1.0.3".getBytes(), Game.getVersionGame());
		assertEquals(0, Game.isExternalMusicActive());
		// Before GLResLoader.init this returns the device id bytes; after init it returns the raw
		// igli resource.
		assertArrayEquals(Device.getDeviceIdBytes(), Game.getDeviceIdOrResource());
		GLResLoader.init();
		assertArrayEquals("igli placeholder\n".getBytes(), Game.getDeviceIdOrResource());
		Game.initTracking();
		// Tracking sends version "1.0.3" as g_ver=103, with the dots removed.
		awaitOutput("&g_ver=103&line_number=", 1);
	}

	@Test
	public void glResLoaderReadsRawResourcesAndAssetsByLowercaseBaseName() throws Exception {
		// Destroying first makes the static loader uninitialised, and getResourceFull then returns
		// null. After destroy it returns null again.
		GLResLoader.destroy();
		assertNull(GLResLoader.getResourceFull(R.raw.igli));
		startGame();
		GLResLoader.init();
		assertArrayEquals("igli placeholder\n".getBytes(), GLResLoader.getResourceFull(R.raw.igli));
		// A path with "./", directories and mixed case, and the bare name "foo", both reach the
		// same asset. A missing name gives null.
		assertArrayEquals("test asset\n".getBytes(), GLResLoader.getResourceFull(".//data/Foo.Bin"));
		assertArrayEquals("test asset\n".getBytes(), GLResLoader.loadAssetByPath("foo"));
		assertNull(GLResLoader.getResourceFull("data/missing.bin"));
		GLResLoader.destroy();
		assertNull(GLResLoader.getResourceFull(R.raw.igli));
	}

	@Test
	public void deviceGettersFallBackAndTheCarrierProxyNeedsHostAndPort() throws Exception {
		// Without a TelephonyManager the getters return fixed fallbacks: "no_context", "00", "0"
		// and "". After start, getDeviceId reads Settings.Secure ANDROID_ID instead.
		Device.setTelephonyManager(null);
		assertEquals("no_context", Device.getDeviceId());
		assertEquals("00", Device.getLineNumber());
		assertEquals("0", Device.getIsRoaming());
		assertEquals("", Device.getSimOperator());
		// Form-encodes the value, so "a b&c" becomes "a+b%26c", and maps null to "".
		assertEquals("a+b%26c", Device.ValidateStringforURL("a b&c"));
		assertEquals("", Device.ValidateStringforURL(null));
		assertEquals("Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")", Device.getUserAgent());
		startGame();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id7");
		assertEquals("id7", Device.getDeviceId());
		Carrier carrier = new Carrier();
		// hasProxy is true only with a non-empty host and a non-zero port.
		carrier.setProxy("", 8080);
		assertFalse(carrier.hasProxy());
		carrier.setProxy("proxy.example", 0);
		assertFalse(carrier.hasProxy());
		carrier.setProxy("proxy.example", 8080);
		assertTrue(carrier.hasProxy());
	}

	@Test
	public void keyboardSoftInputFollowsShowValidKeysAndHide() throws Exception {
		startGame();
		Keyboard keyboard = GameRenderer.getKeyboard();
		// show("ab", 3) puts "ab" in the field with a limit of 3. '@' is rejected, 'c' makes
		// "abc", and 'd' is refused because of the limit. DEL removes one character, and ENTER
		// calls onKeyboardFinish once.
		keyboard.show("ab", 3);
		InputMethodManager input = app.getSystemService(InputMethodManager.class);
		assertTrue(keyboard.isVisible() && shadowOf(input).isSoftInputVisible());
		keyboard.onKey('@', KeyEvent.KEYCODE_AT);
		keyboard.onKey('c', KeyEvent.KEYCODE_C);
		keyboard.onKey('d', KeyEvent.KEYCODE_D);
		assertEquals("abc", keyboard.getValue());
		keyboard.onKey(0, KeyEvent.KEYCODE_DEL);
		assertEquals("ab", keyboard.getValue());
		keyboard.onKey(0, KeyEvent.KEYCODE_ENTER);
		assertEquals(1, count("native GameRenderer.onKeyboardFinish()"));
		keyboard.hide();
		assertFalse(keyboard.isVisible() || shadowOf(input).isSoftInputVisible());
	}
}
