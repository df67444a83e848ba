package com.solsatra.android.GAND.GloftMMHP;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's start, with Robolectric as its Android host: run it with
 *   mvn -B test -Dtest=Start [-Dpress=Yes,OK]
 * It sets up the device as a phone has it, starts stubs/server on a free loopback port behind the
 * device's proxy setting, launches the manifest's launcher activity and every activity the app
 * starts, prints each new screen, presses the buttons named by -Dpress in order as they appear,
 * and ends when the app has nothing more to show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	static final List<ActivityController<? extends Activity>> live = new ArrayList<>();
	static Process server;
	static String shown;

	/**
	 * A new phone: storage mounted with the host disk's free space, an accelerometer, WiFi up or
	 * not, and none of the app's files at the fixed /data/data paths that the installer uses.
	 */
	static void setUpDevice(boolean connected) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		delete(new File("/data/data/" + app.getPackageName()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int blocks = (int) Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), blocks, blocks, blocks);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		setWifi(connected);
	}

	static void setWifi(boolean connected) {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setActiveNetworkInfo(connected ? wifi : null);
	}

	/** Starts stubs/server with this WiFi mode and content, and points the device's proxy at it. */
	static void startServer(String wifiMode, String content) throws Exception {
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/server/GameServer.java", wifiMode, content).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String first = out.readLine();
		System.out.println(first);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", first.substring(first.lastIndexOf(' ') + 1));
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; )
					System.out.println(line);
			} catch (Exception ignored) {
			}
		}).start();
	}

	@Test
	public void start() throws Exception {
		setUpDevice(true);
		startServer("WIFI_3G", "stubs/content");
		try {
			Application app = RuntimeEnvironment.getApplication();
			launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			String press = System.getProperty("press", "");
			run(new ArrayList<>(press.isEmpty() ? List.of() : Arrays.asList(press.split(","))), 10000);
			File data = new File(app.getExternalFilesDir(null), "solsatra/games/GloftMMHP");
			System.out.println("Data folder " + data);
			printFiles(data, data);
		} finally {
			server.destroy();
		}
	}

	/** Runs the main looper, launching and finishing activities, until quietMs pass with no change. */
	static void run(List<String> presses, long quietMs) throws Exception {
		for (long last = System.currentTimeMillis(); !live.isEmpty() && System.currentTimeMillis() - last < quietMs; Thread.sleep(50))
			if (step(presses))
				last = System.currentTimeMillis();
	}

	/** One turn of the host, 50 ms of the main looper's clock: true when an activity came or went, the screen changed or a button was pressed. */
	static boolean step(List<String> presses) {
		Application app = RuntimeEnvironment.getApplication();
		boolean changed = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; changed = true)
			launch(next);
		for (ActivityController<? extends Activity> controller : new ArrayList<>(live)) {
			if (controller.get().isFinishing()) {
				controller.pause().stop().destroy();
				live.remove(controller);
				changed = true;
			}
		}
		if (live.isEmpty())
			return changed;
		List<View> views = new ArrayList<>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Activity top = live.get(live.size() - 1).get();
		collect((dialog != null && dialog.isShowing() ? dialog.getWindow() : top.getWindow()).getDecorView(), views);
		String screen = top.getClass().getSimpleName() + ": " + describe(views);
		if (!screen.equals(shown)) {
			System.out.println(screen);
			shown = screen;
			changed = true;
		}
		for (View view : views) {
			if (!presses.isEmpty() && view instanceof Button && view.isEnabled()
					&& ((Button) view).getText().toString().equalsIgnoreCase(presses.get(0))) {
				System.out.println("press " + presses.remove(0));
				view.performClick();
				return true;
			}
		}
		return changed;
	}

	static void launch(Intent intent) {
		try {
			Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("launch " + activity.getSimpleName());
			live.add(Robolectric.buildActivity(activity, intent).setup().windowFocusChanged(true));
		} catch (Exception notOurs) {
			System.out.println("starts " + intent);
		}
	}

	private static void collect(View view, List<View> views) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), views);
		} else {
			views.add(view);
		}
	}

	private static String describe(List<View> views) {
		StringBuilder screen = new StringBuilder();
		for (View view : views) {
			if (view instanceof Button)
				screen.append(" [").append(((Button) view).getText()).append("]");
			else if (view instanceof TextView && ((TextView) view).length() > 0)
				screen.append(" ").append(((TextView) view).getText());
			else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate())
				screen.append(" <").append(((ProgressBar) view).getProgress()).append("%>");
			else if (!(view instanceof TextView))
				screen.append(" <").append(view.getClass().getSimpleName()).append(">");
		}
		return screen.toString().trim();
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		file.delete();
	}

	private static void printFiles(File root, File file) throws Exception {
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				printFiles(root, child);
		} else if (!file.getName().equals(".nomedia")) {
			CRC32 crc = new CRC32();
			crc.update(Files.readAllBytes(file.toPath()));
			System.out.printf("  %s %d bytes, CRC32 %d%n", root.toPath().relativize(file.toPath()), file.length(), crc.getValue());
		}
	}
}
