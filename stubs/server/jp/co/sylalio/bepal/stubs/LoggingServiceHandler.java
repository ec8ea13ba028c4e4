/*
 * Stand-in for the logging service (logging.LoggingService): GET
 * {LoggingService}/loggingservice/logClientEvent with clientId, sessionId, clientVersion, clientOs,
 * accountId and code (issueId, description and data optional). Each event is recorded (printed, and
 * kept in StubServer.requests) and answered 200; a request lacking a field is refused with 400.
 */
package jp.co.sylalio.bepal.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

final class LoggingServiceHandler implements HttpHandler {
	private static final String[] REQUIRED = {"clientId", "sessionId", "clientVersion", "clientOs", "accountId", "code"};

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"/loggingservice/logClientEvent".equals(exchange.getRequestURI().getPath())) {
			StubServer.send(exchange, 404, "text/plain", "unknown service");
			return;
		}
		if (!"GET".equals(exchange.getRequestMethod())) {
			StubServer.send(exchange, 405, "text/plain", "GET only");
			return;
		}
		Map<String, String> params = StubServer.params(exchange);
		for (String name : REQUIRED) {
			// clientVersion may be empty (a development build); the others must have a value.
			String value = params.get(name);
			if (value == null || (value.isEmpty() && !"clientVersion".equals(name))) {
				StubServer.send(exchange, 400, "text/plain", "missing " + name);
				return;
			}
		}
		System.out.println("[logging] client event " + params);
		StubServer.send(exchange, 200, "text/plain", "OK");
	}
}
