/*
 * Stand-in for the Deer Diary web service and for the National Weather Service's NDFD XML service,
 * neither of which exists here. One small HTTP server on this machine answers every request the app
 * makes, at the host and paths that the app's own strings name (src/main/res/values/strings.xml):
 * users, diary entries, comments and images are kept while it runs (images as files), the links page
 * is built here, and the weather comes from the forecast table stubs/web/forecast.csv, for the point
 * nearest the one asked for, with icons from stubs/web/icons.
 *
 * Start it from the project's folder:  java stubs/web/standin/WebService.java [images folder]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebService {

	private final Map<String, String> strings = new HashMap<>();
	private final Path imageDir;
	private File forecastFile;
	private final File iconDir;
	private final HttpServer server;

	private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
	private final Map<Integer, Map<String, Object>> entries = new LinkedHashMap<>();
	private final Map<Integer, Map<String, Object>> comments = new LinkedHashMap<>();
	private int lastId = 0;

	public static void main(String[] args) throws Exception {
		Path images = args.length > 0 ? new File(args[0]).toPath() : null;
		WebService service = start(new File("."), images);
		System.out.println("Stand-in web service on http://" + service.strings.get("uri_root")
				+ ", images in " + service.imageDir);
	}

	/** Starts the service of the project in projectDir; images go to imageDir, or a new temporary folder. */
	public static WebService start(File projectDir, Path imageDir) throws Exception {
		return new WebService(projectDir, imageDir == null ? Files.createTempDirectory("deerdiary-images") : imageDir);
	}

	private WebService(File projectDir, Path imageDir) throws Exception {
		this.imageDir = Files.createDirectories(imageDir);
		this.forecastFile = new File(projectDir, "stubs/web/forecast.csv");
		this.iconDir = new File(projectDir, "stubs/web/icons");
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(projectDir, "src/main/res/values/strings.xml")).getElementsByTagName("string");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			strings.put(e.getAttribute("name"), e.getTextContent());
		}
		String[] root = strings.get("uri_root").split(":");
		server = HttpServer.create(new InetSocketAddress(root[0], Integer.parseInt(root[1])), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Answers the weather from another forecast table, of the same columns as stubs/web/forecast.csv. */
	public void setForecast(File forecastFile) {
		this.forecastFile = forecastFile;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String name = null;
			for (Map.Entry<String, String> s : strings.entrySet()) {
				if (s.getKey().endsWith("_uri") || s.getKey().equals("profile_validate_login")) {
					if (path.equals(s.getValue()) || (s.getKey().equals("diary_entry_images_uri") && path.startsWith(s.getValue()))) {
						name = s.getKey();
					}
				}
			}
			if (path.startsWith("/icons/")) {
				sendFile(exchange, new File(iconDir, path.substring(7)).toPath());
			} else if (name == null) {
				send(exchange, 404, "text/plain", "not found");
			} else if (name.equals("save_image_uri") || name.equals("save_diary_image_uri")) {
				send(exchange, 200, "application/json", json(List.of(Map.of("ImageUrl", saveImage(multipart(exchange))))));
			} else if (name.equals("diary_entry_images_uri")) {
				sendFile(exchange, imageDir.resolve(new File(path).getName()));
			} else if (name.equals("links_uri")) {
				send(exchange, 200, "text/html", linksPage());
			} else if (name.equals("weather_uri")) {
				Map<String, String> q = query(exchange);
				String host = exchange.getRequestHeaders().getFirst("Host");
				send(exchange, 200, "text/xml", weather(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), host));
			} else {
				send(exchange, 200, "application/json", answer(name, query(exchange)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 400, "text/plain", String.valueOf(e));
		}
	}

	/** The JSON answer of each service call the app makes, computed from the stored data. */
	private String answer(String name, Map<String, String> q) throws Exception {
		switch (name) {
		case "profile_get_user_uri":
			return userList(users.get(number(q.get("userId"))));
		case "profile_validate_login": {
			Map<String, Object> user = userByEmail(q.get("email"));
			return userList(user != null && user.get("Password").equals(q.get("password")) ? user : null);
		}
		case "profile_add_user_uri": {
			if (q.getOrDefault("email", "").isEmpty() || userByEmail(q.get("email")) != null) {
				return "[]";
			}
			Map<String, Object> user = new LinkedHashMap<>();
			user.put("UserId", ++lastId);
			user.put("DateCreated", date(new Date()));
			user.put("IsActive", true);
			users.put(lastId, user);
			return userList(setUser(user, q));
		}
		case "profile_update_user_uri": {
			Map<String, Object> user = users.get(number(q.get("userId")));
			Map<String, Object> owner = userByEmail(q.get("email"));
			return userList(user == null || (owner != null && owner != user) ? null : setUser(user, q));
		}
		case "diary_my_entries_uri":
		case "diary_public_entries_uri": {
			List<Object> found = new ArrayList<>();
			for (Map<String, Object> entry : entries.values()) {
				if (name.equals("diary_my_entries_uri") ? entry.get("UserId").equals(number(q.get("userId")))
						: entry.get("IsPublic").equals(true)) {
					Map<String, Object> copy = new LinkedHashMap<>(entry);
					copy.put("Images", String.join(",", images(entry)));
					found.add(copy);
				}
			}
			return json(found);
		}
		case "diary_add_entry_uri": {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("DiaryEntryId", ++lastId);
			entry.put("UserId", number(q.get("userId")));
			entry.put("LocationId", 0);
			entry.put("Entry", q.getOrDefault("entry", ""));
			entry.put("TemperatureDescription", q.getOrDefault("temperatureDescription", ""));
			entry.put("DateCreated", date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(q.get("dateCreated"))));
			entry.put("IsPublic", "1".equals(q.get("isPublic")));
			entry.put("BuckCount", number(q.get("buckCount")));
			entry.put("DoeCount", number(q.get("doeCount")));
			entry.put("LocationLatitude", Double.parseDouble(q.get("locationLatitude")));
			entry.put("LocationLongitude", Double.parseDouble(q.get("locationLongitude")));
			entry.put("LocationDescription", q.getOrDefault("locationDescription", ""));
			List<String> images = new ArrayList<>();
			for (String image : q.getOrDefault("images", "").split(",")) {
				if (!image.isBlank()) {
					images.add(image.trim());
				}
			}
			entry.put("Images", images);
			entries.put(lastId, entry);
			return json(List.of(Map.of("DiaryEntryId", lastId)));
		}
		case "diary_update_entry_uri":
		case "diary_make_public_uri": {
			Map<String, Object> entry = entries.get(number(q.get("diaryEntryId")));
			if (entry != null && name.equals("diary_make_public_uri")) {
				entry.put("IsPublic", "1".equals(q.get("isPublic")));
			} else if (entry != null) {
				entry.put("Entry", q.getOrDefault("entry", ""));
				entry.put("BuckCount", number(q.get("buckCount")));
				entry.put("DoeCount", number(q.get("doeCount")));
			}
			return "[\"Success\":\"" + (entry != null ? 1 : 0) + "\"]";
		}
		case "diary_entry_comments_uri": {
			List<Object> found = new ArrayList<>();
			for (Map<String, Object> comment : comments.values()) {
				if (comment.get("DiaryEntryId").equals(number(q.get("diaryEntryId")))) {
					Map<String, Object> user = users.getOrDefault(comment.get("UserId"), Map.of());
					String[] names = ((String) user.getOrDefault("DisplayName", "")).split(" ", 2);
					Map<String, Object> copy = new LinkedHashMap<>(comment);
					copy.put("ImageUrl", user.getOrDefault("ImageUrl", ""));
					copy.put("FirstName", names[0]);
					copy.put("LastName", names.length > 1 ? names[1] : "");
					copy.put("Email", user.getOrDefault("Email", ""));
					found.add(copy);
				}
			}
			return json(found);
		}
		case "diary_entry_add_comment_uri": {
			int entryId = number(q.get("entry-id"));
			boolean known = entries.containsKey(entryId) && users.containsKey(number(q.get("user-id")));
			if (known) {
				Map<String, Object> comment = new LinkedHashMap<>();
				comment.put("DiaryEntryCommentID", ++lastId);
				comment.put("DiaryEntryId", entryId);
				comment.put("DateCreated", date(new Date()));
				comment.put("UserId", number(q.get("user-id")));
				comment.put("Text", q.getOrDefault("comment", ""));
				comments.put(lastId, comment);
			}
			return success(known);
		}
		case "delete_comment_uri":
			return success(comments.remove(number(q.get("comment-id"))) != null);
		case "delete_image_uri": {
			Map<String, Object> entry = entries.get(number(q.get("entry-id")));
			String image = q.getOrDefault("image-url", "");
			boolean removed = entry != null && images(entry).remove(image);
			if (removed) {
				Files.deleteIfExists(imageDir.resolve(new File(image).getName()));
			}
			return success(removed);
		}
		default:
			return "[]";
		}
	}

	private Map<String, Object> setUser(Map<String, Object> user, Map<String, String> q) {
		user.put("UserName", q.getOrDefault("userName", ""));
		user.put("DisplayName", q.getOrDefault("displayName", ""));
		user.put("Email", q.getOrDefault("email", ""));
		user.put("Password", q.getOrDefault("password", ""));
		user.put("ImageUrl", q.getOrDefault("imageUrl", ""));
		return user;
	}

	private Map<String, Object> userByEmail(String email) {
		for (Map<String, Object> user : users.values()) {
			if (user.get("Email").equals(email)) {
				return user;
			}
		}
		return null;
	}

	private static String userList(Map<String, Object> user) {
		return user == null ? "[]" : json(List.of(user));
	}

	@SuppressWarnings("unchecked")
	private static List<String> images(Map<String, Object> entry) {
		return (List<String>) entry.get("Images");
	}

	/** Keeps the uploaded file under a new name; with a diaryEntryId the image joins that entry. */
	private String saveImage(Map<String, Part> parts) throws IOException {
		Part file = parts.get("userfile");
		Map<String, Object> entry = parts.containsKey("diaryEntryId")
				? entries.get(number(new String(parts.get("diaryEntryId").data, StandardCharsets.UTF_8))) : null;
		if (file == null || (parts.containsKey("diaryEntryId") && entry == null)) {
			return "";
		}
		String extension = file.filename.contains(".") ? file.filename.substring(file.filename.lastIndexOf('.')) : ".jpg";
		String stored = Files.write(Files.createTempFile(imageDir, "image", extension), file.data).getFileName().toString();
		if (entry != null) {
			images(entry).add(stored);
		}
		return stored;
	}

	private String linksPage() {
		return "<html><head><title>Links</title></head><body><h1>Hunting links</h1><ul>"
				+ "<li><a href=\"https://www.weather.gov/\">National Weather Service</a></li>"
				+ "<li><a href=\"https://www.fws.gov/\">U.S. Fish and Wildlife Service</a></li>"
				+ "<li><a href=\"https://www.nrcs.usda.gov/\">Natural Resources Conservation Service</a></li>"
				+ "</ul></body></html>";
	}

	/** DWML for the table's point nearest lat/lon: three values of each element, now, in 3 and in 6 hours. */
	private String weather(double lat, double lon, String host) throws IOException {
		List<String[]> rows = new ArrayList<>();
		double best = Double.MAX_VALUE;
		// The forecast is read from the table row nearest the point asked, measured in squared
		// degrees and taken however far away that row lies; the National Weather Service's NDFD
		// XML service instead computes its forecast for the point that is asked.
		for (String line : Files.readAllLines(forecastFile.toPath())) {
			String[] row = line.split(",");
			if (line.isBlank() || line.startsWith("#") || line.startsWith("lat")) {
				continue;
			}
			double distance = Math.pow(Double.parseDouble(row[0]) - lat, 2) + Math.pow(Double.parseDouble(row[1]) - lon, 2);
			if (distance < best) {
				best = distance;
				rows.clear();
			}
			if (distance == best) {
				rows.add(row);
			}
		}
		rows.sort((a, b) -> Integer.compare(Integer.parseInt(a[2].trim()), Integer.parseInt(b[2].trim())));
		// The answer has only location and parameters under data: no head, no time-layout
		// elements, and no units or time-layout attributes on the elements. The NDFD XML service
		// gives all of these, so reading them from this answer finds nothing.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<dwml version=\"1.0\"><data>"
				+ "<location><location-key>point1</location-key><point latitude=\"" + rows.get(0)[0].trim()
				+ "\" longitude=\"" + rows.get(0)[1].trim() + "\"/></location><parameters applicable-location=\"point1\">");
		String[][] elements = { { "temperature", "hourly", "3" }, { "temperature", "dew point", "4" },
				{ "temperature", "maximum", "5" }, { "temperature", "minimum", "6" },
				{ "probability-of-precipitation", "12 hour", "7" }, { "humidity", "relative", "8" },
				{ "wind-speed", "sustained", "9" }, { "direction", "wind", "10" }, { "cloud-amount", "total", "11" },
				{ "conditions-icon", "forecast-NWS", "12" } };
		for (String[] element : elements) {
			int column = Integer.parseInt(element[2]);
			xml.append("<").append(element[0]).append(" type=\"").append(element[1]).append("\"><name>")
					.append(element[1]).append("</name>");
			for (String[] row : rows) {
				String value = row[column].trim();
				// Icon links point at this server's /icons/ path and are built from the table's
				// value plus .png, whereas the National Weather Service's answer links to icon
				// images on its own site.
				xml.append(column == 12 ? "<icon-link>http://" + host + "/icons/" + value + ".png</icon-link>"
						: "<value>" + value + "</value>");
			}
			xml.append("</").append(element[0]).append(">");
		}
		return xml.append("</parameters></data></dwml>").toString();
	}

	private static String success(boolean success) {
		return "{\"success\":" + success + "}";
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The form of DateCreated that the app reads with new Date(String). */
	private static String date(Date date) {
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static class Part {
		String filename = "";
		byte[] data;
	}

	/** The parts of a multipart/form-data body, by name. */
	private static Map<String, Part> multipart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		// ISO-8859-1 keeps one char a byte, so the indexes found in the text cut the bytes too
		byte[] body = exchange.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new HashMap<>();
		int start = text.indexOf(boundary);
		while (start >= 0) {
			int next = text.indexOf(boundary, start + boundary.length());
			if (next < 0) {
				break;
			}
			int headerEnd = text.indexOf("\r\n\r\n", start);
			String headers = text.substring(start, headerEnd);
			Part part = new Part();
			String name = headers.replaceAll("(?s).*[; ]name=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=\"")) {
				part.filename = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
			}
			part.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			parts.put(name, part);
			start = next;
		}
		return parts;
	}

	private static void sendFile(HttpExchange exchange, Path file) throws IOException {
		if (!Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "not found");
			return;
		}
		String name = file.getFileName().toString();
		send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file));
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** JSON of maps, lists, strings, numbers and booleans. */
	private static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder s = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				s.append(s.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(":").append(json(e.getValue()));
			}
			return s.append("}").toString();
		}
		if (value instanceof List) {
			StringBuilder s = new StringBuilder("[");
			for (Object item : (List<?>) value) {
				s.append(s.length() > 1 ? "," : "").append(json(item));
			}
			return s.append("]").toString();
		}
		if (value instanceof String) {
			StringBuilder s = new StringBuilder("\"");
			for (char c : ((String) value).toCharArray()) {
				s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			return s.append("\"").toString();
		}
		return String.valueOf(value);
	}
}
