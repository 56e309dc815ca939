import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Stand-in for the game's score server (not rebuilt), on this machine: it keeps the submitted
 * scores in memory and answers globalhighscore1.asp with them, best first. The game reaches it
 * through the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=its port.
 * Run: java ScoreServer [port], 8099 by default.
 */
public final class ScoreServer implements HttpHandler {
	// "name score" entries, best first
	Vector entries = new Vector();
	Vector scores = new Vector();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/backend/", new ScoreServer());
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		StringBuffer answer = new StringBuffer();
		if (path.endsWith("/submithighscore1.asp")) {
			Integer score = Integer.valueOf(parameter(query, "score"));
			int i = 0;
			while (i < scores.size() && ((Integer) scores.elementAt(i)).intValue() >= score.intValue()) {
				i++;
			}
			scores.insertElementAt(score, i);
			entries.insertElementAt(parameter(query, "name") + " " + score, i);
			answer.append("Score submitted");
		} else {
			for (int i = 0; i < entries.size(); i++) {
				answer.append(entries.elementAt(i)).append("~~");
			}
			answer.append("{").append(entries.size());
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String parameter(String query, String name) throws IOException {
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].startsWith(name + "=")) {
				return URLDecoder.decode(pairs[i].substring(name.length() + 1), "UTF-8");
			}
		}
		return "";
	}
}
