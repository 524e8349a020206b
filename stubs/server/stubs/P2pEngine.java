// Stand-in for the local P2P engine the app drives on 127.0.0.1:9906: answers /cmd.xml commands, records
// them in commands(), and serves GET /<id>.<ext> (a few bytes) for a channel that was started or switched
// to and not stopped since; 404 otherwise. Loopback only.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class P2pEngine {
	private static final byte[] TS_PACKET = PortalServer.tsPacket();

	private final HttpServer server;
	private final List<String> commands = new CopyOnWriteArrayList<String>();
	private final Set<String> channels = ConcurrentHashMap.newKeySet();

	private P2pEngine(HttpServer server) {
		this.server = server;
	}

	/** Starts the engine on 127.0.0.1:port (the app uses 9906). */
	public static P2pEngine start(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		P2pEngine e = new P2pEngine(s);
		s.createContext("/", e::handle);
		s.start();
		return e;
	}

	public void stop() {
		server.stop(0);
	}

	/** Each /cmd.xml request as "<cmd> id=.. server=.. link=.. userid=..", only the parameters given. */
	public List<String> commands() {
		return commands;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/cmd.xml")) {
				PortalServer.send(ex, 200, "text/xml; charset=utf-8", command(PortalServer.query(ex.getRequestURI().getRawQuery()))
						.getBytes(StandardCharsets.UTF_8));
			} else {
				String name = path.substring(1);
				int dot = name.lastIndexOf('.');
				if (dot > 0 && channels.contains(name.substring(0, dot)))
					PortalServer.send(ex, 200, "video/mp2t", TS_PACKET);
				else
					PortalServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private String command(Map<String, String> q) {
		String cmd = q.getOrDefault("cmd", "");
		String id = q.getOrDefault("id", "");
		StringBuilder rec = new StringBuilder(cmd);
		for (String k : new String[] { "id", "server", "link", "userid" })
			if (q.containsKey(k))
				rec.append(' ').append(k).append('=').append(q.get(k));
		commands.add(rec.toString());

		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result cmd=\"" + PortalServer.esc(cmd) + "\" id=\""
				+ PortalServer.esc(id) + "\" state=\"";
		switch (cmd) {
		case "switch_chan":
		case "start_chan":
			channels.add(id);
			break;
		case "stop_chan":
			channels.remove(id);
			break;
		case "stop_all_chan":
			channels.clear();
			break;
		case "query_chan_p2p_info":
			boolean on = channels.contains(id);
			return head + (on ? "ok" : "stopped") + "\">\n<info flowbyte=\"" + (on ? 204800 : 0) + "\" percent=\""
					+ (on ? 100 : 0) + "\"/>\n</result>\n";
		default:
			return head + "error\"/>\n";
		}
		return head + "ok\"/>\n";
	}
}
