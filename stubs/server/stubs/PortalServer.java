// Stand-in for the IPTV portal the app asks for its device list (GET <home_page>list.xml?mac=<M>).
// Loopback only. The list is built per request from the data directory and the request (the mac asked
// for, the Host header); guides, icons and the update files are served from that directory; check and
// exit reports are recorded in reports().
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each request under /iptv/ is dispatched by its path in handle(). Device values come from
 * devices.properties, keyed by the mac with its colons removed, and fall back to the default.*
 * entries. list() merges these values with player.properties and the text files in the data
 * directory, all re-read on every call. Channel ids are given by line order in channels.txt, so
 * reordering lines changes both the ids and the epg/<id>.xml guide paths. /check answers "finish"
 * only when the device's finish value is "true". Every stream path gets the same single packet,
 * whatever channel number it names.
 */
public class PortalServer {
	/** One MPEG-TS null packet: the body of every /iptv/stream/<n>.ts. */
	private static final byte[] TS_PACKET = tsPacket();

	private final HttpServer server;
	private final File dataDir;
	private final List<String> reports = new CopyOnWriteArrayList<String>();

	private PortalServer(HttpServer server, File dataDir) {
		this.server = server;
		this.dataDir = dataDir;
	}

	/** Starts the portal on 127.0.0.1:port (0 = any free port), serving from dataDir. */
	public static PortalServer start(int port, File dataDir) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		PortalServer p = new PortalServer(s, dataDir);
		s.createContext("/iptv/", p::handle);
		s.start();
		return p;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String homePage() {
		return "http://127.0.0.1:" + port() + "/iptv/";
	}

	public void stop() {
		server.stop(0);
	}

	/** "check mac=<M> chid=<N>" and "exit mac=<M>", in arrival order. */
	public List<String> reports() {
		return reports;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/iptv/".length());
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = "127.0.0.1:" + port();
			// VideoNoActivity appends "?mac=<M>" to exit_url, which already carries it.
			String mac = q.containsKey("mac") ? q.get("mac").split("\\?")[0] : "";
			if (path.equals("")) {
				send(ex, 200, "text/html; charset=utf-8", utf8("<html><head><meta charset=\"utf-8\"><title>IPTV</title></head><body><p>"
						+ esc(readText("notice.txt").trim()) + "</p></body></html>"));
			} else if (path.equals("list.xml")) {
				send(ex, 200, "text/xml; charset=utf-8", utf8(list(host, mac)));
			} else if (path.equals("check")) {
				reports.add("check mac=" + mac + " chid=" + q.get("chid"));
				send(ex, 200, "text/plain", utf8("true".equals(device(mac).get("finish")) ? "finish" : "ok"));
			} else if (path.equals("exit")) {
				reports.add("exit mac=" + mac);
				send(ex, 200, "text/plain", utf8("ok"));
			} else if (path.startsWith("stream/") && path.endsWith(".ts")) {
				send(ex, 200, "video/mp2t", TS_PACKET);
			} else if (path.startsWith("epg/") || path.startsWith("icon/") || path.startsWith("update/")) {
				File f = new File(dataDir, path);
				if (path.contains("..") || !f.isFile())
					send(ex, 404, "text/plain", utf8("not found"));
				else
					send(ex, 200, type(path), Files.readAllBytes(f.toPath()));
			} else {
				send(ex, 404, "text/plain", utf8("not found"));
			}
		} finally {
			ex.close();
		}
	}

	/** The device list for this mac, with every address pointing at the host the request came to. */
	private String list(String host, String mac) throws IOException {
		String base = "http://" + host + "/iptv/";
		Map<String, String> dev = device(mac);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<portal>\n");
		sb.append("  <device serial=\"").append(esc(dev.get("serial"))).append("\" leftdays=\"").append(esc(dev.get("leftdays")))
				.append("\" leftdaysshow=\"").append(esc(dev.get("leftdaysshow"))).append("\" update=\"").append(esc(base)).append("update\"/>\n");
		Map<String, String> player = new TreeMap<String, String>();
		Map<String, String> m3u8 = new TreeMap<String, String>();
		for (Map.Entry<Object, Object> e : props("player.properties").entrySet()) {
			String k = (String) e.getKey();
			(k.startsWith("m3u8.") ? m3u8 : player).put(k.replace("m3u8.", ""), (String) e.getValue());
		}
		if (!dev.get("live_panal").isEmpty())
			player.put("live_panal", dev.get("live_panal"));
		player.put("checkrunurl", base + "check?mac=" + mac);
		player.put("exit_url", base + "exit?mac=" + mac);
		player.put("iconurl", base + "icon/");
		sb.append("  <player");
		for (Map.Entry<String, String> e : player.entrySet())
			sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
		sb.append("/>\n");
		if (!m3u8.isEmpty()) {
			sb.append("  <m3u8");
			for (String k : new String[] { "key", "key1", "key2", "key3" })
				sb.append(' ').append(k).append("=\"").append(esc(m3u8.getOrDefault(k, ""))).append('"');
			sb.append("/>\n");
		}
		for (String tip : lines("tips.txt"))
			sb.append("  <tip>").append(esc(tip)).append("</tip>\n");
		String notice = readText("notice.txt").trim();
		if (!notice.isEmpty())
			sb.append("  <notice>").append(esc(notice)).append("</notice>\n");
		for (String t : lines("types.txt")) {
			String[] f = t.split("\\|", -1);
			sb.append("  <type id=\"").append(esc(f[0])).append("\" name=\"").append(esc(f[1])).append("\"/>\n");
		}
		int id = 0;
		for (String c : lines("channels.txt")) {
			String[] f = c.split("\\|", -1);
			sb.append("  <channel id=\"").append(id).append("\" name=\"").append(esc(f[0]))
					.append("\" url=\"").append(esc(f[1].replace("{host}", host))).append("\" password=\"").append(esc(f[2]))
					.append("\" type=\"").append(esc(f[3])).append("\" image=\"").append(esc(f[4])).append('"');
			if (f[5].equals("yes"))
				sb.append(" guide=\"").append(esc(base)).append("epg/").append(id).append(".xml\"");
			sb.append("/>\n");
			id++;
		}
		return sb.append("</portal>\n").toString();
	}

	/** serial, leftdays, leftdaysshow, finish, live_panal of this device, from its own entries or the default ones. */
	private Map<String, String> device(String mac) throws IOException {
		String key = mac.replace(":", "");
		Properties p = props("devices.properties");
		Map<String, String> d = new HashMap<String, String>();
		for (String f : new String[] { "serial", "leftdays", "leftdaysshow", "finish", "live_panal" })
			d.put(f, p.getProperty(key + "." + f, p.getProperty("default." + f, "")).replace("{mac}", key));
		return d;
	}

	private Properties props(String name) throws IOException {
		Properties p = new Properties();
		File f = new File(dataDir, name);
		if (f.isFile())
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(r);
			}
		return p;
	}

	/** The file's lines without blank ones and '#' comments. */
	private List<String> lines(String name) throws IOException {
		List<String> out = new ArrayList<String>();
		for (String l : readText(name).split("\n")) {
			l = l.trim();
			if (!l.isEmpty() && !l.startsWith("#"))
				out.add(l);
		}
		return out;
	}

	private String readText(String name) throws IOException {
		File f = new File(dataDir, name);
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String type(String path) {
		if (path.endsWith(".xml"))
			return "text/xml; charset=utf-8";
		if (path.endsWith(".png"))
			return "image/png";
		return "application/octet-stream";
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static byte[] tsPacket() {
		byte[] b = new byte[188];
		java.util.Arrays.fill(b, (byte) 0xff);
		b[0] = 0x47;
		b[1] = 0x1f;
		b[3] = 0x10;
		return b;
	}
}
