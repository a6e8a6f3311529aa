/*
 * Part of the stand-in for the app's web API server (see WebApiServer): a small HTTP/1.1 server
 * on a JDK ServerSocket (an SSLServerSocket for HTTPS). com.sun.net.httpserver is not used because
 * its Headers class rewrites response header names ("X-Oss-Api-Key" goes out as "X-oss-api-key"),
 * while the app looks its headers up by their exact case. One thread per connection; every answer
 * closes the connection. Long-polls simply hold their connection's thread.
 */
package jp.co.telvezo.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MiniHttpServer {

	interface Handler {
		Response handle(Request request) throws Exception;
	}

	/** A request as received. Header names are matched without regard to case. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> headers;
		public final byte[] body;

		Request(String method, String path, Map<String, String> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.headers = Collections.unmodifiableMap(headers);
			this.body = body;
		}

		/** The header's value, "" when it came without a value, null when absent. */
		public String header(String name) {
			return headers.get(name);
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		@Override
		public String toString() {
			return method + " " + path + " " + headers;
		}
	}

	/** An answer; its header names are sent exactly as given. */
	static final class Response {
		final int status;
		final Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];

		Response(int status) {
			this.status = status;
		}

		Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		Response body(String contentType, String text) {
			return body(contentType, text.getBytes(StandardCharsets.UTF_8));
		}

		Response body(String contentType, byte[] data) {
			headers.put("Content-Type", contentType);
			body = data;
			return this;
		}
	}

	private final ServerSocket _serverSocket;
	private final Handler _handler;
	private final ExecutorService _threads = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "web-api-stand-in");
		t.setDaemon(true);
		return t;
	});
	private final Set<Socket> _open = ConcurrentHashMap.newKeySet();

	MiniHttpServer(ServerSocket serverSocket, Handler handler) {
		_serverSocket = serverSocket;
		_handler = handler;
	}

	void start() {
		_threads.execute(() -> {
			while (!_serverSocket.isClosed()) {
				try {
					Socket socket = _serverSocket.accept();
					_open.add(socket);
					_threads.execute(() -> serve(socket));
				} catch (IOException e) {
					// closed by stop(), or one failed accept
				}
			}
		});
	}

	void stop() {
		close(_serverSocket);
		_open.forEach(MiniHttpServer::close);
		_threads.shutdownNow();
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	static String httpDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			Request request = read(new BufferedInputStream(s.getInputStream()));
			if (request == null) {
				return;
			}
			Response response;
			try {
				response = _handler.handle(request);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				e.printStackTrace();
				response = new Response(500).body("text/plain; charset=utf-8", String.valueOf(e));
			}
			write(response, s.getOutputStream());
		} catch (IOException e) {
			// the client went away, stop() closed the socket, or a broken request or TLS handshake
		} finally {
			_open.remove(socket);
		}
	}

	private static Request read(InputStream in) throws IOException {
		String requestLine = readLine(in);
		if (requestLine == null || requestLine.isEmpty()) {
			return null;
		}
		String[] parts = requestLine.split(" ");
		if (parts.length < 2) {
			return null;
		}
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			// The JDK client sends a header set to null as a bare name without a colon.
			int colon = line.indexOf(':');
			String name = (colon < 0 ? line : line.substring(0, colon)).trim();
			String value = colon < 0 ? "" : line.substring(colon + 1).trim();
			headers.merge(name, value, (a, b) -> a + ", " + b);
		}
		// The app's clients send a Content-Length with every body.
		String length = headers.get("Content-Length");
		byte[] body = in.readNBytes(length == null || length.isEmpty() ? 0 : Integer.parseInt(length));
		return new Request(parts[0], parts[1].replaceFirst("\\?.*", ""), headers, body);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static void write(Response response, OutputStream out) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
		head.append("Date: ").append(httpDate(System.currentTimeMillis())).append("\r\n");
		for (Map.Entry<String, String> e : response.headers.entrySet()) {
			head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		head.append("Content-Length: ").append(response.body.length).append("\r\n");
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(response.body);
		out.flush();
	}

	private static String reason(int status) {
		int i = Arrays.asList(200, 302, 304, 400, 403, 404, 500).indexOf(status);
		return i < 0 ? "Status" : new String[] {"OK", "Found", "Not Modified", "Bad Request", "Forbidden", "Not Found",
				"Internal Server Error"}[i];
	}
}
