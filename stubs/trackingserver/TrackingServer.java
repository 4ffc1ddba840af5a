/*
 * Stand-in for the tracking server, which cannot be reached here: it serves the routes of
 * rest/RestAPIInterface in memory, from a JSON data file loaded at start.
 */
package trackingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every route is a POST under "/trackimo/index.php/rest_api/<route>" answering the APIResponse
 * envelope. The state is the data file's JSON tree, changed in place (see {@link #data()}):
 * <pre>
 * {"fence_limit": 5, "next_id": 1000,
 *  "accounts": [{user_id, email, password, username, preferences{speed_unit}, push_tokens[], shared_device_ids[]}],
 *  "devices": [Device as on the wire: id, name, icon_id, user_id, status, location, fences, settings, emails_for_notification],
 *  "history": [HistoryMarker: location_id, device_id, time, lat, lng, speed, battery, type, address],
 *  "notifications": [Notification: notification_id, time, message, device, device_id, display_alert],
 *  "beeps": [{device_id, beep_period, beep_type, time}], "sessions": {"&lt;cookie value&gt;": "&lt;user_id&gt;"}}
 * </pre>
 * A negative "time" in the file means that many seconds before the server started.
 */
public class TrackingServer {

	private static final String PREFIX = "/trackimo/index.php/rest_api/";
	/** Routes whose "enable" field is the named setting. */
	private static final Map<String, String> ENABLE = new HashMap<>();
	static {
		ENABLE.put("set_low_battery_alarm", "low_battery_alarm");
		ENABLE.put("set_moving_start", "moving_start");
		ENABLE.put("set_speed_limit_alarm", "speed_limit_alarm");
	}

	private final ServerSocket server;
	private final ExecutorService workers = Executors.newCachedThreadPool();
	private final JsonObject data;
	private final SecureRandom random = new SecureRandom();

	/** A call that fails: answered with errorCode and errorMsg. */
	private static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** One request: its Cookie header in, the Set-Cookie header to answer with out. */
	private static class Exchange {
		String cookie;
		String setCookie;
	}

	private TrackingServer(ServerSocket server, JsonObject data) {
		this.server = server;
		this.data = data;
	}

	/** Loads the data file and serves it on 127.0.0.1:port (0 = any free port). */
	public static TrackingServer start(int port, Path dataFile) {
		try {
			JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
			relativeTimes(data, System.currentTimeMillis() / 1000);
			data.add("sessions", new JsonObject());
			if (!data.has("beeps")) {
				data.add("beeps", new JsonArray());
			}
			final TrackingServer ts = new TrackingServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), data);
			Thread acceptor = new Thread(ts::accept, "tracking-server");
			acceptor.setDaemon(true);
			acceptor.start();
			return ts;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		workers.shutdownNow();
	}

	/** The live state tree (shape in the class comment). Read it while no call is running. */
	public synchronized JsonObject data() {
		return data;
	}

	/** Arguments: port (default 0), data file (default stubs/trackingserver/sample-data.json). */
	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		TrackingServer ts = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/trackingserver/sample-data.json"));
		System.out.println("Tracking server stand-in: http://127.0.0.1:" + ts.getPort() + "/trackimo");
		// The server's threads are daemons: keep the process alive until it is stopped.
		Thread.currentThread().join();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				workers.execute(() -> serve(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * Plain HTTP/1.1, one request per connection: the request line, the headers, a Content-Length
	 * body; the answer closes the connection. Header names are written as given (the app looks for
	 * "Set-Cookie" exactly).
	 */
	private void serve(Socket client) {
		try (Socket s = client) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String path = readLine(in).split(" ")[1];
			Exchange ex = new Exchange();
			int length = 0;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				String name = line.substring(0, line.indexOf(':')).trim();
				String value = line.substring(line.indexOf(':') + 1).trim();
				if (name.equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(value);
				} else if (name.equalsIgnoreCase("Cookie")) {
					ex.cookie = value;
				}
			}
			byte[] body = new byte[length];
			new DataInputStream(in).readFully(body);
			byte[] out = path.startsWith(PREFIX) ? handle(path.substring(PREFIX.length()), body, ex) : new byte[0];
			String head = (path.startsWith(PREFIX) ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
					+ "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + out.length
					+ "\r\nConnection: close\r\n" + (ex.setCookie != null ? "Set-Cookie: " + ex.setCookie + "\r\n" : "") + "\r\n";
			OutputStream os = s.getOutputStream();
			os.write(head.getBytes(StandardCharsets.UTF_8));
			os.write(out);
			os.flush();
		} catch (IOException | RuntimeException e) {
			// the client went away or sent no HTTP: nothing to answer
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("connection closed");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}

	private byte[] handle(String route, byte[] request, Exchange ex) {
		JsonObject answer = new JsonObject();
		try {
			String text = new String(request, StandardCharsets.UTF_8);
			JsonObject body = text.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
			JsonElement result;
			synchronized (this) {
				result = call(route, body, ex);
			}
			JsonObject model = new JsonObject();
			model.add("data", result);
			answer.add("model", model);
		} catch (Fail f) {
			answer.addProperty("errorCode", f.code);
			answer.addProperty("errorMsg", f.getMessage());
		} catch (RuntimeException e) {
			answer.addProperty("errorCode", 31);
			answer.addProperty("errorMsg", e.toString());
		}
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	private JsonElement call(String route, JsonObject b, Exchange ex) {
		long now = System.currentTimeMillis() / 1000;
		JsonArray accounts = data.getAsJsonArray("accounts");
		switch (route) {
		case "login": {
			JsonObject account = find(accounts, "email", str(b, "email"));
			if (account == null || !str(account, "password").equals(str(b, "password"))) {
				throw new Fail(35, "Wrong username or password");
			}
			String session = new BigInteger(130, random).toString(32);
			data.getAsJsonObject("sessions").addProperty(session, str(account, "user_id"));
			ex.setCookie = "session=" + session + "; Path=/";
			return new JsonArray();
		}
		case "signup_bare": {
			if (str(b, "email") == null || str(b, "password") == null) {
				throw new Fail(1, "Missing user id or password");
			}
			if (find(accounts, "email", str(b, "email")) != null) {
				throw new Fail(37, "User already exists");
			}
			JsonObject account = new JsonObject();
			account.addProperty("user_id", String.valueOf(nextId()));
			account.addProperty("email", str(b, "email"));
			account.addProperty("password", str(b, "password"));
			account.addProperty("username", str(b, "email"));
			JsonObject prefs = new JsonObject();
			prefs.addProperty("speed_unit", "kmh");
			account.add("preferences", prefs);
			account.add("push_tokens", new JsonArray());
			account.add("shared_device_ids", new JsonArray());
			accounts.add(account);
			return new JsonArray();
		}
		case "forgot_password":
			if (find(accounts, "email", str(b, "email")) == null) {
				throw new Fail(13, "Email not found in system");
			}
			return new JsonArray();
		}

		String session = sessionId(ex);
		JsonObject sessions = data.getAsJsonObject("sessions");
		if (session == null || !sessions.has(session)) {
			throw new Fail(36, "Not logged in");
		}
		JsonObject user = find(accounts, "user_id", sessions.get(session).getAsString());
		switch (route) {
		case "logout":
			sessions.remove(session);
			return new JsonArray();
		case "get_current_user": {
			JsonObject u = new JsonObject();
			u.add("user_id", user.get("user_id"));
			u.add("preferences", user.get("preferences"));
			return u;
		}
		case "get_dashboard": {
			JsonObject d = new JsonObject();
			d.add("username", user.get("username"));
			d.add("devices", aged(devices(user, false), now));
			d.add("shared_devices", aged(devices(user, true), now));
			d.add("notifications", notifications(user, now));
			return d;
		}
		case "get_shared_devices":
			return aged(devices(user, true), now);
		case "get_device":
			return located(device(user, str(b, "device_id")), now);
		case "get_device_location": {
			JsonObject d = device(user, str(b, "device_id"));
			if (!d.has("location") || d.get("location").isJsonNull()) {
				throw new Fail(34, "No results");
			}
			return age(d.getAsJsonObject("location"), now);
		}
		case "get_device_settings":
			return device(user, str(b, "device_id")).get("settings");
		case "set_device_settings_batch":
		case "set_device_name":
		case "set_button_alarms":
		case "set_tracking_mode":
		case "set_device_icon":
		case "set_low_battery_alarm":
		case "set_moving_start":
		case "set_speed_limit_alarm":
		case "set_user_preferences":
			return settings(route, user, b);
		case "create_fence": {
			JsonArray fences = device(user, str(b, "device_id")).getAsJsonArray("fences");
			if (fences.size() >= data.get("fence_limit").getAsInt()) {
				throw new Fail(5, "No available alarm number of this type");
			}
			JsonObject f = new JsonObject();
			f.addProperty("alarm_id", String.valueOf(nextId()));
			f.addProperty("direction", 2);
			fences.add(fence(f, b));
			return alarmId(f);
		}
		case "edit_fence":
			return alarmId(fence(fenceOf(user, b), b));
		case "delete_fence":
			device(user, str(b, "device_id")).getAsJsonArray("fences").remove(fenceOf(user, b));
			return new JsonArray();
		case "get_device_history": {
			String id = str(device(user, str(b, "device_id")), "id");
			long from = Long.parseLong(str(b, "from_date"));
			long to = Long.parseLong(str(b, "to_date"));
			JsonArray points = new JsonArray();
			for (JsonElement e : data.getAsJsonArray("history")) {
				long t = e.getAsJsonObject().get("time").getAsLong();
				if (id.equals(str(e.getAsJsonObject(), "device_id")) && t >= from && t <= to) {
					points.add(age(e.getAsJsonObject(), now));
				}
			}
			return points;
		}
		case "get_notifications":
			return notifications(user, now);
		case "delete_notification": {
			JsonObject n = find(notifications(user, now), "notification_id", str(b, "notification_id"));
			if (n == null) {
				throw new Fail(20, "Item not found");
			}
			data.getAsJsonArray("notifications").remove(n);
			return new JsonArray();
		}
		case "delete_all_notifications":
			for (JsonElement n : notifications(user, now)) {
				data.getAsJsonArray("notifications").remove(n);
			}
			return new JsonArray();
		case "dismiss_notification_display_alert": {
			String id = str(device(user, str(b, "device_id")), "id");
			for (JsonElement n : data.getAsJsonArray("notifications")) {
				if (id.equals(str(n.getAsJsonObject(), "device_id"))) {
					n.getAsJsonObject().addProperty("display_alert", 0);
				}
			}
			return new JsonArray();
		}
		case "add_email_for_notifications": {
			JsonArray emails = device(user, str(b, "device_id")).getAsJsonArray("emails_for_notification");
			if (find(emails, "email", str(b, "email")) == null) {
				JsonObject e = new JsonObject();
				e.addProperty("email", str(b, "email"));
				e.add("notifications", new JsonArray());
				emails.add(e);
			}
			return new JsonArray();
		}
		case "remove_email_for_notifications":
			device(user, str(b, "device_id")).getAsJsonArray("emails_for_notification").remove(email(user, b));
			return new JsonArray();
		case "add_notification_to_email": {
			JsonArray alarms = email(user, b).getAsJsonArray("notifications");
			if (!alarms.contains(b.get("notification"))) {
				alarms.add(b.get("notification"));
			}
			return new JsonArray();
		}
		case "remove_notification_from_email":
			email(user, b).getAsJsonArray("notifications").remove(b.get("notification"));
			return new JsonArray();
		case "send_beep": {
			JsonObject beep = new JsonObject();
			beep.add("device_id", device(user, str(b, "device_id")).get("id"));
			beep.add("beep_period", b.get("beep_period"));
			beep.add("beep_type", b.get("beep_type"));
			beep.addProperty("time", now);
			data.getAsJsonArray("beeps").add(beep);
			return new JsonArray();
		}
		case "set_push_token_for_user":
			if (!user.getAsJsonArray("push_tokens").contains(b.get("token"))) {
				user.getAsJsonArray("push_tokens").add(b.get("token"));
			}
			return new JsonArray();
		case "unset_push_token":
			user.getAsJsonArray("push_tokens").remove(b.get("token"));
			return new JsonArray();
		case "associate_device_with_current_user": {
			JsonObject d = find(data.getAsJsonArray("devices"), "id", str(b, "device_id"));
			if (d == null) {
				throw new Fail(3, "Device not found");
			}
			String owner = str(d, "user_id");
			if (owner != null && !owner.isEmpty() && !owner.equals(str(user, "user_id"))) {
				throw new Fail(16, "Device already associated");
			}
			d.add("user_id", user.get("user_id"));
			return new JsonArray();
		}
		case "identify_device": {
			JsonObject d = find(data.getAsJsonArray("devices"), "id", str(b, "device_id"));
			JsonObject status = new JsonObject();
			status.addProperty("exists", d != null);
			status.addProperty("can_activate", d != null && (str(d, "user_id") == null || str(d, "user_id").isEmpty()));
			return status;
		}
		default:
			throw new Fail(31, "Unknown route " + route);
		}
	}

	/** Applies every setting field present; "enable" and "preferences" as their routes mean them. */
	private JsonElement settings(String route, JsonObject user, JsonObject b) {
		JsonObject d = route.equals("set_user_preferences") && !b.has("device_id") ? null : device(user, str(b, "device_id"));
		if (ENABLE.containsKey(route) && b.has("enable")) {
			b.add(ENABLE.get(route), b.get("enable"));
		}
		if (b.has("preferences")) {
			b.add("speed_unit", b.getAsJsonObject("preferences").get("speed_unit"));
		}
		if (d != null) {
			JsonObject s = d.getAsJsonObject("settings");
			if (b.has("device_name")) {
				d.add("name", b.get("device_name"));
			}
			if (b.has("icon_id")) {
				d.add("icon_id", b.get("icon_id"));
			}
			if (b.has("tracking_mode")) {
				s.addProperty("tracking_mode", b.get("tracking_mode").getAsInt());
			}
			for (String k : new String[] {"left_key", "right_key", "sos_key", "low_battery_alarm", "moving_start",
					"speed_limit_alarm", "speed_limit_alarm_value"}) {
				if (b.has(k)) {
					s.add(k, b.get(k));
				}
			}
			if (b.has("speed_unit")) {
				s.add("speedUnit", b.get("speed_unit"));
			}
		}
		if (b.has("speed_unit")) {
			user.getAsJsonObject("preferences").add("speed_unit", b.get("speed_unit"));
		}
		return new JsonArray();
	}

	/** The user's own devices, or those shared with the user. */
	private JsonArray devices(JsonObject user, boolean shared) {
		JsonArray out = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("devices")) {
			JsonObject d = e.getAsJsonObject();
			boolean mine = str(user, "user_id").equals(str(d, "user_id"));
			if (shared ? user.getAsJsonArray("shared_device_ids").contains(d.get("id")) : mine) {
				out.add(d);
			}
		}
		return out;
	}

	/** An own or shared device of the user, else DEVICE_NOT_FOUND. */
	private JsonObject device(JsonObject user, String id) {
		JsonObject d = find(devices(user, false), "id", id);
		if (d == null) {
			d = find(devices(user, true), "id", id);
		}
		if (d == null) {
			throw new Fail(3, "Device not found");
		}
		return d;
	}

	/** Notifications of the user's own and shared devices, seconds_since_created set. */
	private JsonArray notifications(JsonObject user, long now) {
		List<String> ids = new ArrayList<>();
		for (JsonElement d : devices(user, false)) {
			ids.add(str(d.getAsJsonObject(), "id"));
		}
		for (JsonElement d : devices(user, true)) {
			ids.add(str(d.getAsJsonObject(), "id"));
		}
		JsonArray out = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("notifications")) {
			JsonObject n = e.getAsJsonObject();
			if (ids.contains(str(n, "device_id"))) {
				n.addProperty("seconds_since_created", now - n.get("time").getAsLong());
				out.add(n);
			}
		}
		return out;
	}

	private JsonObject fenceOf(JsonObject user, JsonObject b) {
		JsonObject f = find(device(user, str(b, "device_id")).getAsJsonArray("fences"), "alarm_id", str(b, "alarm_id"));
		if (f == null) {
			throw new Fail(6, "Alarm not found");
		}
		return f;
	}

	/** Copies name, corners (lat1/long1 south-west, lat2/long2 north-east) and direction. */
	private static JsonObject fence(JsonObject f, JsonObject b) {
		if (b.has("name")) {
			f.add("name", b.get("name"));
		}
		if (b.has("lat1")) {
			JsonArray bounds = new JsonArray();
			for (String[] corner : new String[][] {{"lat1", "long1"}, {"lat2", "long2"}}) {
				JsonObject bound = new JsonObject();
				bound.add("lat", b.get(corner[0]));
				bound.add("lng", b.get(corner[1]));
				bounds.add(bound);
			}
			f.add("bounds", bounds);
		}
		if (b.has("direction")) {
			f.add("direction", b.get("direction"));
		}
		return f;
	}

	private static JsonObject alarmId(JsonObject fence) {
		JsonObject r = new JsonObject();
		r.addProperty("alarm_id", Integer.parseInt(str(fence, "alarm_id")));
		return r;
	}

	private JsonObject email(JsonObject user, JsonObject b) {
		JsonObject e = find(device(user, str(b, "device_id")).getAsJsonArray("emails_for_notification"), "email", str(b, "email"));
		if (e == null) {
			throw new Fail(19, "Unknown email");
		}
		return e;
	}

	/** Sets each device's location age (see {@link #age}). */
	private static JsonArray aged(JsonArray devices, long now) {
		for (JsonElement d : devices) {
			located(d.getAsJsonObject(), now);
		}
		return devices;
	}

	private static JsonObject located(JsonObject device, long now) {
		if (device.has("location") && device.get("location").isJsonObject()) {
			age(device.getAsJsonObject("location"), now);
		}
		return device;
	}

	/** Sets age = now - time, both in seconds. */
	private static JsonObject age(JsonObject point, long now) {
		point.addProperty("age", now - point.get("time").getAsLong());
		return point;
	}

	private int nextId() {
		int id = data.get("next_id").getAsInt();
		data.addProperty("next_id", id + 1);
		return id;
	}

	private static String sessionId(Exchange ex) {
		String cookie = ex.cookie;
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				if (part.trim().startsWith("session=")) {
					return part.trim().substring("session=".length());
				}
			}
		}
		return null;
	}

	private static JsonObject find(JsonArray a, String key, String value) {
		for (JsonElement e : a) {
			if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static void relativeTimes(JsonElement e, long now) {
		if (e.isJsonArray()) {
			for (JsonElement c : e.getAsJsonArray()) {
				relativeTimes(c, now);
			}
		} else if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
				if (c.getKey().equals("time") && c.getValue().isJsonPrimitive() && c.getValue().getAsLong() < 0) {
					c.setValue(new JsonPrimitive(now + c.getValue().getAsLong()));
				} else {
					relativeTimes(c.getValue(), now);
				}
			}
		}
	}
}
