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

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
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
	/** Every request received, as "METHOD path?query", for checks. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final FulfillmentHandler fulfillment;

	private StubServer(File dataDir, int port) throws IOException {
		_http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_http.setExecutor(Executors.newCachedThreadPool());
		// Each service adds its context here.
		handle("/config/", new ConfigServiceHandler(dataDir));
		handle("/loggingservice/", new LoggingServiceHandler());
		// Users, tickets and what they own, shared by the fulfilment and entitlement services.
		Entitlements entitlements = new Entitlements(new File(dataDir, "users.txt"));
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

	/** The decoded query parameters of a request, then those of a form-encoded body, each name with its values in order. */
	public static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8));
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			pairs.addAll(URLEncodedUtils.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
		}
		Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
		for (NameValuePair pair : pairs) {
			form.computeIfAbsent(pair.getName(), name -> new ArrayList<String>()).add(pair.getValue() == null ? "" : pair.getValue());
		}
		return form;
	}

	/** The first value of each parameter of form(). */
	public static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		form(exchange).forEach((name, values) -> params.put(name, values.get(0)));
		return params;
	}

	/**
	 * Sets Last-Modified to the given time (whole seconds, as HTTP dates have) and answers 304 when the
	 * request's If-Modified-Since is not older; true when it did. An unreadable date is ignored, as HTTP says.
	 */
	public static boolean notModified(HttpExchange exchange, long lastModifiedMillis) throws IOException {
		Instant modified = Instant.ofEpochSecond(lastModifiedMillis / 1000);
		exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		try {
			if (since == null || ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().isBefore(modified)) {
				return false;
			}
		} catch (DateTimeParseException unreadable) {
			return false;
		}
		send(exchange, 304, null, "");
		return true;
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
