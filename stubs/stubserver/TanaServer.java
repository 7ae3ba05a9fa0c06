// Stand-in for the app's own server (the tana_* and taname_* addresses of strings.xml): it listens on
// 127.0.0.1:18080, reads what the app posts and answers from its Store. This file: start/stop, routing,
// and reading the requests (form field "message" holding JSON, multipart uploads, query strings).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TanaServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18080;
	public static final String BASE = "http://" + HOST + ":" + PORT + "/";
	/** Where a running server is kept, so that a copy of this class in another class loader can find it. */
	private static final String RUNNING = "stubserver.TanaServer.running";

	/** One address of the server: returns a JSONObject (sent as JSON), a String (sent as an HTML page), byte[] (a file) or null (404). */
	public interface Endpoint {
		Object answer(Request r) throws Exception;
	}

	private static final Map<String, Endpoint> ROUTES = new HashMap<String, Endpoint>();
	private static HttpServer server;

	static {
		AccountHandlers.register(ROUTES);
		SmsHandlers.register(ROUTES);
		MoneyHandlers.register(ROUTES);
		MessengerHandlers.register(ROUTES);
	}

	/** Starts the server once. A server of this class loader keeps running; one left by another class loader is replaced; a port held by another process is left alone. */
	public static synchronized void start() {
		Object other = System.getProperties().get(RUNNING);
		if (server != null && other == server) return;
		server = null;
		if (other instanceof HttpServer) {
			((HttpServer) other).stop(0);
			System.getProperties().remove(RUNNING);
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
			s.createContext("/", TanaServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "TanaServer");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
			System.getProperties().put(RUNNING, s);
		} catch (BindException e) {
			// the port is taken, e.g. by the server started on its own
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		System.getProperties().remove(RUNNING);
		server = null;
	}

	public static void main(String[] args) throws Exception {
		start();
		if (server == null) {
			System.err.println("port " + PORT + " is already in use");
			System.exit(1);
		}
		System.out.println("Tana server replacement listening on " + BASE);
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			Request r = new Request(ex);
			String path = r.path.startsWith("/files/") ? "/files/" : r.path;
			Endpoint e = ROUTES.get(path);
			Object answer;
			synchronized (Store.class) {
				answer = e == null ? null : e.answer(r);
			}
			if (answer instanceof JSONObject) {
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			} else if (answer instanceof String) {
				out = ((String) answer).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else if (answer instanceof byte[]) {
				out = (byte[]) answer;
				type = "application/octet-stream";
			} else {
				code = 404;
				out = "not found".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			}
		} catch (Exception e) {
			code = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
		ex.close();
	}

	// ---- replies in the shape the app reads: {"message":[{...}, ...]}

	public static JSONObject reply(String key, List<JSONObject> items) {
		JSONArray a = new JSONArray();
		for (JSONObject o : items) a.put(o);
		try {
			return new JSONObject().put(key, a);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static JSONObject reply(List<JSONObject> items) {
		return reply("message", items);
	}

	/** A reply of one entry {"status":..,"result":..} plus the given key/value pairs. */
	public static JSONObject one(String status, String result, String... more) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		l.add(item(status, result, more));
		return reply(l);
	}

	public static JSONObject item(String status, String result, String... more) {
		try {
			JSONObject o = new JSONObject().put("status", status).put("result", result);
			for (int i = 0; i + 1 < more.length; i += 2) o.put(more[i], more[i + 1]);
			return o;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the app's field encryption (TanaMCrypt): AES-128-CBC, NUL padded, hex

	private static final byte[] KEY = "t4N4s3rv3rK3y#16".getBytes(StandardCharsets.UTF_8);
	private static final byte[] IV = "t4N4IV##v3ct0r16".getBytes(StandardCharsets.UTF_8);

	/** The plain text of an encrypted field; a value that is not an encrypted one is returned as it is. */
	public static String open(String v) {
		if (v == null || v.isEmpty() || v.length() % 32 != 0 || !v.matches("[0-9a-fA-F]+")) return v;
		try {
			byte[] data = new byte[v.length() / 2];
			for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(v.substring(2 * i, 2 * i + 2), 16);
			Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			byte[] plain = c.doFinal(data);
			int n = plain.length;
			while (n > 0 && plain[n - 1] == 0) n--;
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plain, 0, n)).toString();
		} catch (Exception e) {
			return v;
		}
	}

	/** One request as the app sends it. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query = new HashMap<String, String>();
		public final Map<String, String> form = new HashMap<String, String>();
		/** Uploaded files by part name: file name and bytes. */
		public final Map<String, Upload> files = new HashMap<String, Upload>();
		/** The JSON of the form field "message" (empty when there is none). */
		public final JSONObject message;

		Request(HttpExchange ex) throws Exception {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			parseForm(ex.getRequestURI().getRawQuery(), query);
			byte[] body = readAll(ex.getRequestBody());
			String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String boundary = null;
			int b = ctype.indexOf("boundary=");
			if (b >= 0) {
				boundary = ctype.substring(b + 9).replace("\"", "").split(";")[0].trim();
			} else if (body.length > 2 && body[0] == '-' && body[1] == '-') {
				String first = new String(body, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
				boundary = first.substring(2);
			}
			if (boundary != null) {
				parseMultipart(body, boundary);
			} else {
				parseForm(new String(body, StandardCharsets.ISO_8859_1), form);
			}
			String m = form.get("message");
			message = m == null || m.trim().isEmpty() ? new JSONObject() : new JSONObject(m);
		}

		/** A field of the JSON message, decrypted when it was sent encrypted; "" when missing. */
		public String val(String key) {
			return open(message.optString(key, "")).trim();
		}

		/** The "payload" entries: the app sends each as JSON text inside the array. */
		public List<JSONObject> payload() throws Exception {
			List<JSONObject> l = new ArrayList<JSONObject>();
			JSONArray a = message.optJSONArray("payload");
			if (a == null) return l;
			for (int i = 0; i < a.length(); i++) {
				Object o = a.get(i);
				l.add(o instanceof JSONObject ? (JSONObject) o : new JSONObject(String.valueOf(o)));
			}
			return l;
		}

		/** The signed-in account named by the field "user" (plain or encrypted), or null. */
		public Store.Account user() {
			return Store.accountOf(val("user"));
		}

		private static void parseForm(String s, Map<String, String> into) throws Exception {
			if (s == null || s.isEmpty()) return;
			for (String kv : s.split("&")) {
				if (kv.isEmpty()) continue;
				int e = kv.indexOf('=');
				String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8");
				String v = e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8");
				into.put(k, v);
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
				start += 2; // CRLF after the boundary
				int next = indexOf(body, delim, start);
				if (next < 0) break;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (headEnd < 0 || headEnd > next) break;
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int dataStart = headEnd + 4;
				int dataEnd = Math.max(dataStart, next - 2); // CRLF before the next boundary
				byte[] data = new byte[dataEnd - dataStart];
				System.arraycopy(body, dataStart, data, 0, data.length);
				String name = headerParam(head, "name");
				String filename = headerParam(head, "filename");
				if (name != null) {
					if (filename != null) {
						files.put(name, new Upload(filename, data));
					} else {
						form.put(name, new String(data, StandardCharsets.UTF_8));
					}
				}
				pos = next;
			}
		}

		private static String headerParam(String head, String p) {
			for (String line : head.split("\r\n")) {
				if (!line.toLowerCase().startsWith("content-disposition")) continue;
				for (String part : line.split(";")) {
					part = part.trim();
					if (part.startsWith(p + "=")) return part.substring(p.length() + 1).replace("\"", "");
				}
			}
			return null;
		}

		private static int indexOf(byte[] hay, byte[] needle, int from) {
			outer:
			for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
				for (int j = 0; j < needle.length; j++) {
					if (hay[i + j] != needle[j]) continue outer;
				}
				return i;
			}
			return -1;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
			return bo.toByteArray();
		}
	}

	public static class Upload {
		public final String filename;
		public final byte[] data;

		Upload(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
	}
}
