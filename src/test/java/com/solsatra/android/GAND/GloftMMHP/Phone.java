/*
 * Base class for the installer tests: it prepares a fresh device and server before each test,
 * closes every activity afterwards, and lets tests drive the app through Start.step. Everything
 * written to System.out, including Start's screen and launch lines and the server lines it relays,
 * is copied into the static output buffer, which count() and the waits search. Each of await,
 * awaitOutput and awaitClosed steps the host every 50 ms until its condition holds, and fails
 * after 40 s.
 */
package com.solsatra.android.GAND.GloftMMHP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import com.solsatra.android.GAND.GloftMMHP.installer.GameInstaller;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The tests' phone: the device that Start sets up, the stand-in server, and the app driven as
 * Start drives it. Everything printed (screens, server requests, engine calls) is kept in output.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {

	static final String PACKAGE_DIR = "/data/data/com.solsatra.android.GAND.GloftMMHP/";
	/**
	 * StringBuffer is synchronized; the server relay thread in Start prints while the test thread
	 * reads.
	 */
	static final StringBuffer output = new StringBuffer();
	/**
	 * The WiFi mode and content folder of the running server, used to tell when it must be
	 * restarted.
	 */
	static String serverKey;

	static {
		PrintStream console = System.out;
		// The stream copies every byte to the console and the buffer; each byte becomes one char,
		// so only ASCII text is kept as written.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				console.write(b);
				output.append((char) b);
			}
		}, true));
		// The server process is reused across tests, so it is only destroyed when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> Start.server.destroy()));
	}

	Application app;

	@Before
	public void newPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Start.setUpDevice(true);
		// Restarts the server only if a test changed its mode or content.
		server("WIFI_3G", "stubs/content");
		GameInstaller.sbStarted = false;
		// These statics outlive each test, so they are reset to make every test start as if in a
		// new process; reflection reaches sConnectivityManager whatever its visibility.
		Game.sInstance = null;
		Field connectivity = Game.class.getDeclaredField("sConnectivityManager");
		connectivity.setAccessible(true);
		connectivity.set(null, null);
		// Cleared last, so lines printed during setup, such as the server's port line, are never
		// counted.
		output.setLength(0);
	}

	@After
	public void turnOff() throws Exception {
		for (ActivityController<? extends Activity> controller : Start.live) {
			if (controller.get() instanceof GameInstaller)
				field(controller.get(), "shouldExit").setBoolean(controller.get(), true);
			controller.pause().stop().destroy();
		}
		Start.live.clear();
		// A null shown makes the next test's first screen count as a change.
		Start.shown = null;
	}

	static void server(String wifiMode, String content) throws Exception {
		// On the first call serverKey is null, so the || skips isAlive on a server that may not
		// exist yet.
		if (!(wifiMode + content).equals(serverKey) || !Start.server.isAlive()) {
			if (Start.server != null)
				Start.server.destroy();
			Start.startServer(wifiMode, content);
			serverKey = wifiMode + content;
		}
	}

	void launchApp() {
		Start.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** As after the app was closed: its files stay, a new start begins at the launcher. */
	void restart() throws Exception {
		// The app's files stay because setUpDevice is not called again.
		turnOff();
		GameInstaller.sbStarted = false;
		output.setLength(0);
		launchApp();
	}

	/** Runs the host until the screen shows text. */
	static void await(String text) throws Exception {
		// Concatenating "" turns a null screen into the text "null" instead of failing.
		for (long end = System.currentTimeMillis() + 40000; !(Start.shown + "").contains(text); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				fail("waited for \"" + text + "\", the screen shows: " + Start.shown);
			Start.step(new ArrayList<>());
		}
	}

	/** Runs the host until something printed text count times. */
	static void awaitOutput(String text, int count) throws Exception {
		for (long end = System.currentTimeMillis() + 40000; count(text) < count; Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				fail("waited for \"" + text + "\" in the output");
			Start.step(new ArrayList<>());
		}
	}

	static int count(String text) {
		// quote makes text literal, and limit -1 keeps trailing empty parts: "aXbX" split on "X"
		// gives ["a","b",""], so the count is 2.
		return output.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	static void press(String word) throws Exception {
		// The button must be on screen before pressing; the loop then steps until step has clicked
		// it and removed the word.
		await("[" + word + "]");
		List<String> presses = new ArrayList<>(List.of(word));
		while (!presses.isEmpty())
			Start.step(presses);
	}

	/** Runs the host until the app has closed its last screen. */
	static void awaitClosed() throws Exception {
		for (long end = System.currentTimeMillis() + 40000; !Start.live.isEmpty(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				fail("the app still shows " + Start.shown);
			Start.step(new ArrayList<>());
		}
	}

	/** The whole first install: download question, Yes, success, OK, game. */
	void install() throws Exception {
		launchApp();
		press("Yes");
		press("OK");
		await("Game: <GameGLSurfaceView>");
	}

	File dataDir() {
		return new File(app.getExternalFilesDir(null), "solsatra/games/GloftMMHP");
	}

	void writeQaSettings(String settings) throws Exception {
		dataDir().mkdirs();
		Files.writeString(new File(dataDir(), "qaTestingConfigs.txt").toPath(), settings);
	}

	/** Each file of the content folder stands in the data folder with the same bytes. */
	void assertInstalled(String content) throws Exception {
		try (Stream<Path> files = Files.walk(Paths.get(content))) {
			// Files.mismatch returns -1 for identical files; the message names the file that
			// differs. The cast lets a plain for loop read the stream.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				assertEquals(file.toString(), -1L, Files.mismatch(file, dataDir().toPath().resolve(Paths.get(content).relativize(file))));
		}
	}

	static Field field(Object owner, String name) throws Exception {
		// Only fields declared on the object's own class are found, not those of its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object call(Object owner, String name) throws Exception {
		Method method = owner.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(owner);
	}
}
