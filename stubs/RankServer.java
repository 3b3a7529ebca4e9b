/*
 * Stand-in for the ranking server, which can't be had here. Start: java stubs/RankServer.java PORT
 *
 * It answers GET .../rank/put.json?userName=&key=&record=&locale= on 127.0.0.1 with
 * {"result": N}: N is the place of the record among all those it has kept (1 is the best), or 0
 * for an empty user name or a record that is not a number. It checks no key. It keeps the records
 * in memory and prints a line for each one it keeps.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer {

	static final List<Float> records = new ArrayList<Float>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", RankServer::handle);
		server.start();
		System.out.println("listening on " + port);
	}

	static void handle(HttpExchange exchange) throws IOException {
		if (!"/rank/put.json".equals(exchange.getRequestURI().getPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		byte[] body = ("{\"result\": " + put(params) + "}").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static int put(Map<String, String> params) {
		String userName = params.getOrDefault("userName", "");
		float record;
		try {
			record = Float.parseFloat(params.getOrDefault("record", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
		if (userName.isEmpty() || Float.isNaN(record)) {
			return 0;
		}
		synchronized (records) {
			records.add(record);
			int place = 1;
			for (Float kept : records) {
				if (kept > record) {
					place++;
				}
			}
			System.out.println("kept " + userName + " " + record + " " + params.getOrDefault("locale", ""));
			return place;
		}
	}
}
