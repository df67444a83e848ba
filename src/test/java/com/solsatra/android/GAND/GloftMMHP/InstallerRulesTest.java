/*
 * Robolectric tests of the installer's rules: parsing pack.info, building the download list,
 * choosing the wifi mode and looking up texture support. Private GameInstaller methods and fields
 * are reached by name through Phone's call and field helpers. Data files and QA settings are
 * prepared before the installer runs.
 */
package com.solsatra.android.GAND.GloftMMHP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftMMHP.GLUtils.XPlayer;
import com.solsatra.android.GAND.GloftMMHP.installer.GameInstaller;
import com.solsatra.android.GAND.GloftMMHP.installer.utils.DeviceConfig;
import com.solsatra.android.GAND.GloftMMHP.installer.utils.FileInfo;
import com.solsatra.android.GAND.GloftMMHP.installer.utils.PackInfoParser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InstallerRulesTest extends Phone {

	@Test
	public void packInfoParserReadsEveryDirectoryBlockInOrder() throws Exception {
		// The layout written here is a sequence of directory blocks. Each block holds a UTF
		// directory name and an int file count. Each file then holds an int offset, an int size, a
		// long CRC, a UTF name, an int compressed size and a UTF zip name.
		File packInfo = new File("target/rules-pack.info");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(packInfo))) {
			out.writeUTF(".");
			out.writeInt(1);
			writeFile(out, 0, 10, 0xCAFEL, "a.cfg", 7, "a.cfg.zip");
			out.writeUTF(".\\data");
			out.writeInt(2);
			// A CRC of 0xFFFFFFFF checks that all 32 unsigned bits survive in the long.
			writeFile(out, 7, 20, 0xFFFFFFFFL, "b.dat", 9, "b.dat.zip");
			writeFile(out, 16, 30, 1L, "c.dat", 11, "c.dat.zip");
		}
		Vector<FileInfo> files = new PackInfoParser().parse(packInfo.getPath());
		assertEquals(3, files.size());
		FileInfo b = files.get(1);
		assertEquals(".\\data", b.getDirectory());
		assertEquals("b.dat", b.getFilename());
		assertEquals("b.dat.zip", b.getZipFilename());
		assertEquals(7, b.getStartOffset());
		assertEquals(20, b.getUncompressedSize());
		assertEquals(0xFFFFFFFFL, b.getCrc32());
		assertEquals(9, b.getCompressedSize());
		assertEquals(".", files.get(0).getDirectory());
		assertEquals("c.dat", files.get(2).getFilename());
		// Truncating the file to zero bytes must give an empty list rather than an error.
		new FileOutputStream(packInfo).close();
		assertTrue(new PackInfoParser().parse(packInfo.getPath()).isEmpty());
	}

	static void writeFile(DataOutputStream out, int offset, int size, long crc, String name, int zipSize, String zipName) throws Exception {
		out.writeInt(offset);
		out.writeInt(size);
		out.writeLong(crc);
		out.writeUTF(name);
		out.writeInt(zipSize);
		out.writeUTF(zipName);
	}

	@Test
	public void downloadListHoldsMissingAndWrongSizeFilesAndBadCrcsWhenVerifying() throws Exception {
		install();
		// game.cfg is deleted, so it is missing. level1.dat is resized to 100 bytes, so its size
		// is wrong. sounds.dat gets its first byte overwritten and keeps its length, so only the
		// CRC check notices it.
		new File(dataDir(), "game.cfg").delete();
		try (RandomAccessFile file = new RandomAccessFile(new File(dataDir(), "data/level1.dat"), "rw")) {
			file.setLength(100);
		}
		try (RandomAccessFile file = new RandomAccessFile(new File(dataDir(), "data/sounds.dat"), "rw")) {
			file.write(0);
		}
		GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).create().get();
		call(installer, "buildDownloadList");
		assertEquals(List.of("game.cfg", "level1.dat"), names(installer));
		// enableCRCCheck is set by reflection. Rebuilding the list then also adds sounds.dat.
		field(installer, "enableCRCCheck").setBoolean(installer, true);
		call(installer, "buildDownloadList");
		assertEquals(List.of("game.cfg", "level1.dat", "sounds.dat"), names(installer));
	}

	@SuppressWarnings("unchecked")
	static List<String> names(GameInstaller installer) throws Exception {
		List<String> names = new ArrayList<>();
		for (FileInfo file : (Vector<FileInfo>) field(installer, "filesToDownload").get(installer))
			names.add(file.getFilename());
		return names;
	}

	@Test
	public void wifiModeComesFromTheQaSettingThenTheConfigServerElseFallsBackTo3g() throws Exception {
		GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).create().get();
		writeQaSettings("WIFI_MODE=TRUE\n");
		// WIFI_MODE=TRUE gives 1 and FALSE gives 0 without any request. UNKNOWN asks the config
		// server, and the answer WIFI_3G_ORANGE_IL gives 2 with error code 0.
		assertEquals(1, call(installer, "determineWifiMode"));
		writeQaSettings("WIFI_MODE=FALSE\n");
		assertEquals(0, call(installer, "determineWifiMode"));
		writeQaSettings("WIFI_MODE=UNKNOWN\n");
		server("WIFI_3G_ORANGE_IL", "stubs/content");
		assertEquals(2, call(installer, "determineWifiMode"));
		assertEquals(0, XPlayer.getLastErrorCode());
		Start.server.destroy();
		Start.server.waitFor();
		// With the server process stopped, the request fails. The response stays null, the error
		// code is -1, and the mode falls back to 0.
		assertEquals(0, call(installer, "determineWifiMode"));
		assertEquals(null, XPlayer.getWHTTP().response);
		assertEquals(-1, XPlayer.getLastErrorCode());
	}

	@Test
	public void textureLookupsTakeTheModelThenTheManufacturerThenTheDefault() {
		DeviceConfig config = new DeviceConfig(app);
		// The MSM8960 model entry overrides its manufacturer's flags. Another Qualcomm model gets
		// the manufacturer-wide entry. An unknown manufacturer, or null, gives false.
		assertFalse(config.isATC("Qualcomm", "MSM8960"));
		assertTrue(config.isDXT("Qualcomm", "MSM8960"));
		assertTrue(config.isATC("qualcomm", "other"));
		assertFalse(config.isDXT("qualcomm", "other"));
		assertFalse(config.isATC("samsung", "x"));
		assertFalse(config.isDXT(null, null));
	}
}
