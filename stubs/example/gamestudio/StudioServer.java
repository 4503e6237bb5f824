package example.gamestudio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Replacement for the studio's server cloud.gamestudio.example, on 127.0.0.1 port 80, answering
 * from a data folder: /product/checkver.php?n=APP and /product/APP/NAME.php give
 * {"status":"OK","data":...} from APP/checkver.json or APP/NAME.json, or {"status":"KO"} where there
 * is none; any other /product/PATH is the file PATH, such as an image that the data names.
 */
public class StudioServer {

	public static HttpServer start(final Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/product/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring("/product/".length());
			String query = exchange.getRequestURI().getQuery();
			if (path.endsWith(".php")) {
				String app = path.contains("/") ? path.substring(0, path.indexOf('/')) : query.replaceAll(".*\\bn=([^&]*).*", "$1");
				Path data = folder.resolve(app).resolve(path.replaceAll(".*?([^/]*)\\.php$", "$1.json"));
				String body = Files.isRegularFile(data) ? "{\"status\":\"OK\",\"data\":" + Files.readString(data) + "}"
						: "{\"status\":\"KO\"}";
				send(exchange, 200, body.getBytes("UTF-8"));
			} else if (Files.isRegularFile(folder.resolve(path))) {
				send(exchange, 200, Files.readAllBytes(folder.resolve(path)));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
