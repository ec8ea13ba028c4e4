/*
 * Stand-in for the servers the app calls: the config service, the logging service, the fulfilment
 * (distribution) server and the entitlement servers. A small com.sun.net.httpserver program on 127.0.0.1
 * that serves the sample library under stubs/data and checks what it is sent. The app reaches it through
 * the endpoints of res/raw/application_settings.xml. Tests start it in-process; main() runs it alone.
 */
package jp.co.sylalio.bepal.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {
	/** The port the shipped settings name. */
	public static final int PORT = 8765;

	private final HttpServer _http;
	/** Sample data folder (stubs/data). */
	public final File dataDir;
	/** Every request received, as "METHOD path?query", for checks. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Users, tickets and what they own, shared by the fulfilment and entitlement services. */
	public final Entitlements entitlements;
	public final FulfillmentHandler fulfillment;

	private StubServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		_http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_http.setExecutor(Executors.newCachedThreadPool());
		// Each service adds its context here.
		handle("/config/", new ConfigServiceHandler(dataDir));
		handle("/loggingservice/", new LoggingServiceHandler());
		entitlements = new Entitlements(new File(dataDir, "users.txt"));
		handle(FulfillmentHandler.PREFIX, fulfillment = new FulfillmentHandler(dataDir, entitlements));
		EntitlementHandler entitlement = new EntitlementHandler(dataDir, entitlements, fulfillment);
		handle(EntitlementHandler.DIRECT + "/", entitlement);
		handle(EntitlementHandler.PREFIX + "/", entitlement);
	}

	public static StubServer start(File dataDir) throws IOException {
		StubServer server = new StubServer(dataDir, PORT);
		server._http.start();
		return server;
	}

	public void stop() {
		_http.stop(0);
	}

	/** Registers a handler under a path prefix; every request is recorded before it is handled. */
	public void handle(String prefix, final HttpHandler handler) {
		_http.createContext(prefix, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
						+ (query == null ? "" : "?" + query));
				try {
					handler.handle(exchange);
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", String.valueOf(e));
				} finally {
					exchange.close();
				}
			}
		});
	}

	/** The decoded query parameters of a request, plus those of a form-encoded body. */
	public static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		parseInto(exchange.getRequestURI().getRawQuery(), result);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseInto(new String(readBody(exchange), StandardCharsets.UTF_8), result);
		}
		return result;
	}

	private static void parseInto(String encoded, Map<String, String> into) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	public static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		boolean empty = body == null || body.length == 0 || status == 304 || "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, empty ? -1 : body.length);
		if (!empty) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.flush();
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer server = start(new File(args.length > 0 ? args[0] : "stubs/data"));
		System.out.println("Stub servers listening on http://127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}
}
