/*
 * Stand-in for the sound server, which can't be had here. It serves a folder of sound files: each
 * subfolder is an uploader, its name the nickname, and each file in it a sound, titled by its file
 * name without the extension. POST <base URL>getSounds.php with the form fields maxId and keyword
 * lists them; any other path under the base URL gives a file's bytes.
 * Run on its own: java -cp target/classes soundserver.SoundServer PORT FOLDER
 */
package soundserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SoundServer {

	private static final String BASE_PATH = "/soundapi/";
	private static final int PAGE_SIZE = 10;

	private final File folder;
	private final HttpServer server;
	/** Each sound's sid, given in order of first sight and kept while the server runs. */
	private final Map<String, Integer> sids = new HashMap<String, Integer>();
	/** The form of every getSounds.php request, oldest first. */
	public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

	public SoundServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SoundServer soundServer = new SoundServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " at " + soundServer.baseUrl());
	}

	public String baseUrl() {
		return "http://localhost:" + server.getAddress().getPort() + BASE_PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.equals(BASE_PATH + "getSounds.php") && exchange.getRequestMethod().equals("POST")) {
			String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			posts.add(form);
			body = list(form).getBytes(UTF_8);
		} else {
			File file = new File(folder, path.substring(Math.min(path.length(), BASE_PATH.length())));
			if (!path.startsWith(BASE_PATH) || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = Files.readAllBytes(file.toPath());
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The sounds below maxId whose titles contain keyword, highest sid first, one page at most. */
	private synchronized String list(String form) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				fields.put(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue[1], UTF_8));
			}
		}
		int maxId = Integer.parseInt(fields.getOrDefault("maxId", String.valueOf(Integer.MAX_VALUE)));
		String keyword = fields.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
		TreeMap<Integer, String> rows = new TreeMap<Integer, String>(Collections.reverseOrder());
		File[] uploaders = folder.listFiles(File::isDirectory);
		Arrays.sort(uploaders);
		for (File uploader : uploaders) {
			File[] files = uploader.listFiles(File::isFile);
			Arrays.sort(files);
			for (File file : files) {
				int sid = sids.computeIfAbsent(uploader.getName() + "/" + file.getName(), k -> sids.size() + 1);
				String title = file.getName().replaceFirst("\\.[^.]*$", "");
				if (sid < maxId && title.toLowerCase(Locale.ROOT).contains(keyword)) {
					rows.put(sid, "{\"sid\":" + sid + ",\"imagePath\":"
							+ quote(baseUrl() + encode(uploader.getName()) + "/" + encode(file.getName()))
							+ ",\"title\":" + quote(title) + ",\"nickname\":" + quote(uploader.getName()) + "}");
				}
			}
		}
		List<String> page = new ArrayList<String>(rows.values());
		return "{\"Sounds\":[" + String.join(",", page.subList(0, Math.min(PAGE_SIZE, page.size()))) + "]}";
	}

	private static String encode(String segment) {
		return URLEncoder.encode(segment, UTF_8).replace("+", "%20");
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
