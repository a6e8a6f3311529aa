/*
 * Stand-in for an HTTP proxy on the device's network that asks for credentials (the app's start
 * checks the EULA URL through the system proxy and asks the user for the proxy's user name and
 * password when it answers 407). It listens on 127.0.0.1 only and tunnels HTTPS (CONNECT) to
 * 127.0.0.1 only (no name is looked up), once the request carries Proxy-Authorization: Basic with
 * its user name and password; without them (or with others) it answers 407 with
 * Proxy-Authenticate. Other methods and other destinations are refused (405, 403).
 */
package jp.co.telvezo.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpProxy {

	private final String _credential;
	private final ExecutorService _threads = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "proxy-stand-in");
		t.setDaemon(true);
		return t;
	});
	private final Set<Socket> _open = ConcurrentHashMap.newKeySet();
	private ServerSocket _serverSocket;

	public HttpProxy(String userName, String password) {
		_credential = Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** Starts listening on 127.0.0.1 at a free port; answers that port. */
	public synchronized int start() throws IOException {
		_serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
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
		return _serverSocket.getLocalPort();
	}

	public synchronized void stop() {
		close(_serverSocket);
		_open.forEach(HttpProxy::close);
		_threads.shutdownNow();
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			String head = readHead(in);
			Matcher connect = Pattern.compile("^CONNECT ([^\\s:]+):(\\d+) HTTP/1\\.[01]\r\n").matcher(head);
			Matcher auth = Pattern.compile("(?im)^Proxy-Authorization:\\s*Basic\\s+(\\S+)\\s*$").matcher(head);
			if (!connect.find()) {
				answer(out, "405 Method Not Allowed", "");
			} else if (!auth.find() || !auth.group(1).equals(_credential)) {
				answer(out, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"proxy\"\r\n");
			} else if (!connect.group(1).equals("127.0.0.1") && !connect.group(1).equals("localhost")) {
				answer(out, "403 Forbidden", "");
			} else {
				Socket server = new Socket();
				_open.add(server);
				server.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(connect.group(2))), 10000);
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				_threads.execute(() -> pipe(server, client));
				pipe(client, server);
				return;
			}
		} catch (IOException e) {
			// the client went away
		}
		close(client);
	}

	private void pipe(Socket from, Socket to) {
		byte[] buffer = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side closed
		}
		close(from);
		close(to);
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			head.write(c);
			if (head.size() >= 4 && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				break;
			}
		}
		return head.toString(StandardCharsets.ISO_8859_1);
	}

	private static void answer(OutputStream out, String status, String headers) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: 0\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException ignored) {
			// already closed
		}
	}
}
