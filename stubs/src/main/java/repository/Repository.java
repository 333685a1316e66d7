// Stand-in for the plug-in repository web service at CloudRepo.aptURL. Serves on loopback, over a folder of plug-in jars:
// /plugin.php?name=NAME (the record of that plug-in, or not_found), /search.php?s=W1+W2 (a record a line, or no_results)
// and each jar at its download URL. A record is computed from its jar: id, name, description, post date, size,
// download URL, download count and author, each key@value, joined by '~'.
package repository;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.PluginManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Repository {

	/** Arguments: the port, and the folder of plug-in jars. */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File folder) throws IOException {
		Map<String, Integer> downloads = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring(1);
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
			Arrays.sort(jars);
			File download = new File(folder, path);
			if (Arrays.asList(jars).contains(download)) {
				downloads.merge(path, 1, Integer::sum);
				send(exchange, 200, Files.readAllBytes(download.toPath()));
				return;
			}
			boolean byName = path.equals("plugin.php");
			if (!byName && !path.equals("search.php")) {
				send(exchange, 404, "not_found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String[] words = query.replaceFirst("^s=", "").toLowerCase().split("[+ ]");
			String answer = "";
			for (int i = 0; i < jars.length; i++) {
				Map<String, String> description;
				try {
					description = PluginManager.describe(jars[i]);
				} catch (Exception e) {
					continue;
				}
				// CrExecutor reads each field as key@value, so a field the plugin.yml leaves out still gets a value.
				String name = description.getOrDefault("name", "");
				String text = description.getOrDefault("description", "none");
				if (byName ? query.equalsIgnoreCase("name=" + name)
						: Arrays.stream(words).allMatch((name + " " + text).toLowerCase()::contains)) {
					answer += String.join("~", "id@" + (i + 1), "name@" + name, "description@" + text,
							"post_date@" + LocalDate.ofInstant(Instant.ofEpochMilli(jars[i].lastModified()), ZoneId.systemDefault()),
							"size@" + jars[i].length() + " bytes",
							"dl_url@http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + jars[i].getName(),
							"download_count@" + downloads.getOrDefault(jars[i].getName(), 0),
							"author@" + description.getOrDefault("author", "unknown")) + "\n";
					if (byName) {
						break;
					}
				}
			}
			if (answer.isEmpty()) {
				answer = byName ? "not_found" : "no_results";
			}
			send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
