// Stand-in for the poems content server, which can't be had here: a small working replacement that
// answers GET .../getPoemasFrom?id=N with a JSON array of {"autor", "poema"}, one object for each of
// its poems (stubs/server/poemas.tsv: id, autor, poema with \n for line breaks) whose id is above N.
// Run from the repository's root: java stubs/server/contentserver/PoemasContentServer.java [port]
package contentserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class PoemasContentServer {

	public static final String DATA = "stubs/server/poemas.tsv";

	public static HttpServer start(int port) throws IOException {
		List<String> poems = Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/poemas-content-manager/index.php/home/getPoemasFrom", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			int status = 200;
			StringBuilder json = new StringBuilder("[");
			try {
				int from = Integer.parseInt(query.substring(query.indexOf("id=") + 3));
				for (String line : poems) {
					String[] field = line.split("\t");
					if (Integer.parseInt(field[0]) > from) {
						if (json.length() > 1) json.append(',');
						json.append("{\"autor\":").append(quote(field[1]))
							.append(",\"poema\":").append(quote(field[2].replace("\\n", "\n"))).append('}');
					}
				}
				json.append(']');
			} catch (RuntimeException e) {
				status = 400;
				json = new StringBuilder("bad id");
			}
			byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') out.append('\\').append(c);
			else if (c == '\n') out.append("\\n");
			else out.append(c);
		}
		return out.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("Poems content server stand-in on 127.0.0.1:" + port);
	}
}
