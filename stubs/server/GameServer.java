/*
 * Stand-in for the game's servers, which are not part of this project. JDK only; run it as
 *   java stubs/server/GameServer.java [WIFI_MODE] [CONTENT_DIR]
 * It listens on a free loopback port, prints "GameServer listening on port N", then one line per
 * request, and serves:
 * - the content server: on start it builds the download stream from CONTENT_DIR (default
 *   stubs/content) - a big-endian int N, N bytes of pack.info, then one zip per file - and serves
 *   it on /data/..., whole, or from "Range: bytes=N-" with 206;
 * - the WiFi-mode config that XPlayer asks (/wifi_mode.php): the mode it was started with,
 *   WIFI_3G by default;
 * - the tracking pings of Tracker and Tracking (/redir/hdloading.php): 200.
 * Requests in absolute-URI form (through the device's proxy setting) are answered alike.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer {

	public static void main(String[] args) throws Exception {
		String wifiMode = args.length > 0 ? args[0] : "WIFI_3G";
		byte[] stream = buildStream(new File(args.length > 1 ? args[1] : "stubs/content"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String range = exchange.getRequestHeaders().getFirst("Range");
			System.out.println("GameServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range != null ? " Range: " + range : ""));
			if (path.startsWith("/data/")) {
				int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
				if (from > 0)
					exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (stream.length - 1) + "/" + stream.length);
				reply(exchange, from > 0 ? 206 : 200, Arrays.copyOfRange(stream, from, stream.length));
			} else if (path.endsWith("/wifi_mode.php")) {
				reply(exchange, 200, wifiMode.getBytes("UTF-8"));
			} else if (path.endsWith("/hdloading.php")) {
				reply(exchange, 200, "OK".getBytes("UTF-8"));
			} else {
				reply(exchange, 404, new byte[0]);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("GameServer listening on port " + server.getAddress().getPort());
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * pack.info holds one block per directory ("." for the top, ".\sub" below it): writeUTF(dir),
	 * writeInt(count), then per file its start offset (from the first byte after pack.info), size,
	 * CRC32, name, zip size and zip name.
	 */
	private static byte[] buildStream(File root) throws IOException {
		ByteArrayOutputStream packInfo = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		addDirectory(root, ".", new DataOutputStream(packInfo), data);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		new DataOutputStream(stream).writeInt(packInfo.size());
		packInfo.writeTo(stream);
		data.writeTo(stream);
		return stream.toByteArray();
	}

	private static void addDirectory(File dir, String name, DataOutputStream packInfo, ByteArrayOutputStream data) throws IOException {
		File[] entries = dir.listFiles();
		Arrays.sort(entries);
		File[] files = Arrays.stream(entries).filter(File::isFile).toArray(File[]::new);
		packInfo.writeUTF(name);
		packInfo.writeInt(files.length);
		for (File file : files) {
			byte[] content = Files.readAllBytes(file.toPath());
			CRC32 crc = new CRC32();
			crc.update(content);
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(content);
			}
			packInfo.writeInt(data.size());
			packInfo.writeInt(content.length);
			packInfo.writeLong(crc.getValue());
			packInfo.writeUTF(file.getName());
			packInfo.writeInt(zipped.size());
			packInfo.writeUTF(file.getName() + ".zip");
			zipped.writeTo(data);
		}
		for (File sub : entries)
			if (sub.isDirectory())
				addDirectory(sub, name + "\\" + sub.getName(), packInfo, data);
	}
}
