/*
 * Drives the app's first-run data download end to end on the Robolectric device that Phone
 * prepares for each test. Each test may first change the device (WiFi, mobile data, free space,
 * airplane mode), the GameServer's WiFi mode and content, or the QA settings file, then launches
 * the app, waits for screen text and presses buttons by their label. It checks the shared output
 * (screens, launch lines, GameServer request lines) and the files on disk. The output buffer,
 * Start.live and Start.shown are shared static state that Phone resets around every test.
 */
package com.solsatra.android.GAND.GloftMMHP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;

import com.solsatra.android.GAND.GloftMMHP.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftMMHP.installer.GameInstaller;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

public class InstallerTest extends Phone {

	/**
	 * Matched as a substring of Start.shown, so the screen's text and buttons must appear in this
	 * order, as Start.describe joins them.
	 */
	static final String QUESTION = "The game needs 1 MB of data. Download it now? [Yes] [Later]";
	static final String ANYTIME = "You can download the game data any time";

	/** A content folder of many small files, so that a download lasts some seconds. */
	static String manyFiles() throws Exception {
		// mkdirs returns false once the folder exists, so the files are written only on the first
		// run and reused after that; the seed 1 makes every run write the same bytes.
		File dir = new File("target/many-files/data");
		if (dir.mkdirs()) {
			Random random = new Random(1);
			// 40 files of 2000 bytes give 80,000 bytes in 40 separate zips; the check "fewer than
			// 40" in the cancel test relies on this count.
			for (int i = 0; i < 40; i++) {
				byte[] bytes = new byte[2000];
				random.nextBytes(bytes);
				Files.write(new File(dir, "file" + i + ".dat").toPath(), bytes);
			}
		}
		// The parent folder is returned so that GameServer's pack.info has an empty "." block and
		// a ".\data" block, and the files install under data/ in dataDir().
		return "target/many-files";
	}

	void mobileDataOnly() {
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		// Only the active network changes; the WiFi entry that setWifi stored is left as it is.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void firstStartShowsTheLogoThenAsksToDownloadTheDataSize() throws Exception {
		launchApp();
		await("GameInstaller: <View>");
		await(QUESTION);
		// indexOf finds the first launch line of each, so Game must be launched before
		// GameInstaller.
		assertTrue(output.indexOf("launch Game") < output.indexOf("launch GameInstaller"));
		assertTrue(new File(PACKAGE_DIR + "pack.info").exists());
	}

	@Test
	public void storagePermissionIsNotAskedOnAndroid10AndLater() throws Exception {
		launchApp();
		// One step launches the started installer, and index 0 only becomes GameInstaller if the
		// first activity finished and was removed in that step.
		assertNull(shadowOf(Start.live.get(0).get()).getLastRequestedPermission());
		Start.step(new java.util.ArrayList<>());
		assertTrue(Start.live.get(0).get() instanceof GameInstaller);
		assertNull(shadowOf(Start.live.get(0).get()).getLastRequestedPermission());
	}

	@Test
	public void yesDownloadsWithProgressUnzipsAndOkStartsTheGame() throws Exception {
		launchApp();
		press("Yes");
		await("The game data was downloaded. [OK]");
		// (?s) lets .* cross line ends; the pattern needs both the progress text and a determinate
		// progress bar printed as <N%>.
		assertTrue(output.toString().matches("(?s).*Downloading \\d\\.\\d\\d MB of 1\\.00 MB.*<\\d+%>.*"));
		// The first file is asked for right after the stream's int and pack.info
		long packInfo = new File(PACKAGE_DIR + "pack.info").length();
		// GameServer's offsets count from the byte after pack.info, so data offset 0 is stream
		// byte 4 + pack.info length; a 200-byte pack.info gives "Range: bytes=204-".
		assertTrue(output.toString().contains("Range: bytes=" + (4 + packInfo) + "-"));
		assertInstalled("stubs/content");
		// The installed data version is 103; the CRC test writes 102 here to make the install look
		// outdated.
		assertEquals("103", SUtils.ReadFile(PACKAGE_DIR + "prefs/gl_res_ver"));
		press("OK");
		await("Game: <GameGLSurfaceView>");
		assertTrue(GameInstaller.sbStarted);
	}

	@Test
	public void installTrackingPingsReachTheServer() throws Exception {
		launchApp();
		press("Yes");
		await("The game data was downloaded.");
		// Waits on the output rather than the screen, because the finish ping can be printed after
		// the success screen appears.
		awaitOutput("action=DownloadfinishBWifi", 1);
		assertEquals(3, count("GET http://ingameads.example/redir/hdloading.php?game=MMHP&"));
		// The trailing newline matches only when the action ends the request line, since a ping
		// has no Range suffix.
		assertEquals(1, count("&g_ver=103&action=LaunchinstallerB\n"));
		assertEquals(1, count("&g_ver=103&action=DownloadstartBWifi\n"));
	}

	@Test
	public void laterLeadsToDownloadAnytimeAndClosesWithoutTheGame() throws Exception {
		launchApp();
		press("Later");
		await(ANYTIME);
		press("OK");
		awaitClosed();
		// The newline keeps "launch GameInstaller" from matching, so Game was never started again
		// after Later.
		assertEquals(1, count("launch Game\n"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void cancelDuringTheDownloadAsksThenStopsIt() throws Exception {
		// Many small files make the download last long enough for Cancel to be pressed while it
		// runs.
		server("WIFI_3G", manyFiles());
		launchApp();
		press("Yes");
		press("Cancel");
		await("Cancel the download? [Yes] [No]");
		press("No");
		await("Downloading");
		press("Cancel");
		press("Yes");
		await(ANYTIME);
		// The pause lets the download stop writing; fewer than 40 entries in data/ shows it
		// stopped before finishing.
		Thread.sleep(500);
		assertTrue(new File(dataDir(), "data").list().length < 40);
	}

	@Test
	public void serverFailureShowsTheErrorWithRetryAndCancel() throws Exception {
		// GameServer answers 404 for any path outside /data/, so this link always fails.
		writeQaSettings("DATA_LINK=http://content.example/missing\n");
		launchApp();
		await("The download failed. Try again? [Retry] [Cancel]");
		press("Retry");
		// A count of 2 means Retry sent a second request.
		awaitOutput("GET http://content.example/missing", 2);
		await("The download failed.");
		press("Cancel");
		await(ANYTIME);
	}

	@Test
	public void airplaneModeDuringTheDownloadEndsInTheError() throws Exception {
		server("WIFI_3G", manyFiles());
		launchApp();
		press("Yes");
		await("Downloading");
		// Both the setting and its broadcast are needed: the setting is the state and the
		// broadcast is the event.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		await("The download failed.");
	}

	@Test
	public void noNetworkAsksThenWaitsForWifiAndDownloadsWhenItComesBack() throws Exception {
		// setWifi(false) also clears the active network, so there is no network at all.
		Start.setWifi(false);
		launchApp();
		await("No WiFi connection. Wait for WiFi? No uses mobile data. [Yes] [No]");
		press("Yes");
		Thread.sleep(500);
		// No file check after half a second shows the app is waiting rather than downloading.
		assertEquals(0, count("Checking required files"));
		Start.setWifi(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(QUESTION);
	}

	@Test
	public void yesToTheNoWifiQuestionOnceAConnectionIsBackDownloadsAtOnce() throws Exception {
		Start.setWifi(false);
		launchApp();
		await("No WiFi connection.");
		// WiFi is back before Yes is pressed and no broadcast is sent, so the answer alone must
		// start the download.
		Start.setWifi(true);
		press("Yes");
		await(QUESTION);
	}

	@Test
	public void noNetworkMobileDataConfirmationDownloadsAndTurnsWifiBackOn() throws Exception {
		Start.setWifi(false);
		launchApp();
		press("No");
		await("Download over mobile data? Charges may apply. [Yes] [No]");
		press("Yes");
		WifiManager wifi = app.getSystemService(WifiManager.class);
		assertFalse(wifi.isWifiEnabled());
		await(QUESTION);
		press("Yes");
		press("OK");
		await("Game: <GameGLSurfaceView>");
		assertTrue(wifi.isWifiEnabled());
		assertInstalled("stubs/content");
	}

	@Test
	public void tooLittleSpaceShowsTheSpaceScreenAndCloses() throws Exception {
		// 100 total blocks with 0 free replaces the free space that setUpDevice registered for
		// this folder.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100, 0, 0);
		launchApp();
		press("OK");
		assertTrue(output.toString().contains("There is not enough free space"));
		awaitClosed();
		// Game's single launch shows that closing the space screen did not start the game.
		assertEquals(1, count("launch Game\n"));
	}

	@Test
	public void installedAndCurrentStartsTheGameAtOnce() throws Exception {
		install();
		restart();
		await("Game: <GameGLSurfaceView>");
		assertEquals(0, count("GameInstaller: <View>"));
		// No request line names content.example, so nothing was downloaded.
		assertEquals(0, count("content.example"));
	}

	@Test
	public void deletedFilesOfACurrentInstallAreAskedForAndDownloadedAgain() throws Exception {
		install();
		// Only one file goes missing while gl_res_ver stays current.
		new File(dataDir(), "data/level2.dat").delete();
		restart();
		press("Yes");
		press("OK");
		await("Game: <GameGLSurfaceView>");
		assertInstalled("stubs/content");
	}

	@Test
	public void newVersionVerifiesCrcsAndDownloadsOnlyTheDamagedFiles() throws Exception {
		install();
		for (String damaged : new String[] { "data/level1.dat", "data/sounds.dat" }) {
			// Mode "rw" overwrites the first three bytes in place and keeps the length, so only a
			// CRC check finds the damage.
			try (RandomAccessFile file = new RandomAccessFile(new File(dataDir(), damaged), "rw")) {
				file.write(new byte[] { 1, 2, 3 });
			}
		}
		SUtils.WriteFile(PACKAGE_DIR + "prefs/gl_res_ver", "102");
		restart();
		await("Verifying game data");
		press("Yes");
		press("OK");
		await("Game: <GameGLSurfaceView>");
		assertInstalled("stubs/content");
		// Two damaged files lead to a single ranged request line.
		assertEquals(1, count("Range: bytes="));
		assertEquals("103", SUtils.ReadFile(PACKAGE_DIR + "prefs/gl_res_ver"));
	}

	@Test
	public void skipValidationStartsTheGameWithoutInstalling() throws Exception {
		writeQaSettings("SKIP_VALIDATION=1\n");
		launchApp();
		await("Game: <GameGLSurfaceView>");
		assertEquals(0, count("GameInstaller: <View>"));
	}

	@Test
	public void dataLinkAndWifiModeSettingsReplaceTheDataTxtUrlAndTheConfigServer() throws Exception {
		writeQaSettings("WIFI_MODE=WIFI_ONLY\nDATA_LINK=http://qa.example/data/qa.bin\n");
		launchApp();
		await(QUESTION);
		assertTrue(count("GET http://qa.example/data/qa.bin") > 0);
		// With DATA_LINK set, no request names pvrt.bin, and WIFI_MODE removes the call to
		// wifi_mode.php.
		assertEquals(0, count("pvrt.bin"));
		assertEquals(0, count("wifi_mode.php"));
	}

	@Test
	public void wifiOnlyFromTheConfigServerRefusesMobileData() throws Exception {
		server("WIFI_ONLY", "stubs/content");
		Start.setWifi(false);
		// This call must come after setWifi(false), which sets the active network to null.
		mobileDataOnly();
		launchApp();
		press("No");
		await(ANYTIME);
		// model=robolectric and the empty operator, sim and country fields come from the
		// Robolectric device.
		assertEquals(1, count("wifi_mode.php?game=MMHP&operator=&sim=&country=&model=robolectric&roaming=0"));
	}
}
