/*
 * Stand-in for the maker's cross-promotion server (which cannot be had here): a small working
 * replacement speaking the protocol described at the top of libapi/LibNet.java.
 *   java stubs/server/PromoServer.java <port> <dataDir>
 * It serves what <dataDir> holds:
 *   GET /version        -> <dataDir>/version.txt  (key=value lines: version, message, link, forced)
 *   GET /news           -> <dataDir>/news.txt     (popup|... and feed|... lines)
 *   GET /images/<name>  -> <dataDir>/images/<name>
 *   GET /launch?...     -> appends "<time> <query>" as one line to <dataDir>/launches.log, answers "ok"
 * A missing file answers 404, which the app reads as no data. The app key (?app=) is not used to pick data.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;

public class PromoServer {
	static File data;

	public static void main(String[] args) throws IOException {
		data = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", PromoServer::handle);
		server.start();
		System.out.println("PromoServer on http://127.0.0.1:" + args[0] + "/ serving " + data.getAbsolutePath());
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/launch")) {
			String line = new Date() + " " + ex.getRequestURI().getRawQuery() + "\n";
			Files.write(new File(data, "launches.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			body = "ok".getBytes(StandardCharsets.UTF_8);
		} else {
			File file = path.equals("/version") ? new File(data, "version.txt")
					: path.equals("/news") ? new File(data, "news.txt")
					: path.startsWith("/images/") ? new File(new File(data, "images"), new File(path.substring(8)).getName())
					: null;
			if (file != null && file.isFile())
				body = Files.readAllBytes(file.toPath());
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (body == null ? 404 : 200));
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}
}
