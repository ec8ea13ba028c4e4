/*
 * Stand-in for the Config Service (configuration.ConfigService): GET {base}/1[/accounts/{accountId}]
 * ?role=viewer[&integratorId=...] answers the viewer-role XML of the account from
 * stubs/data/config/accounts/{accountId}.xml, with the file's date as Last-Modified, and 304 when the
 * request's If-Modified-Since is not older than the file.
 */
package jp.co.sylalio.bepal.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ConfigServiceHandler implements HttpHandler {
	private static final Pattern PATH = Pattern.compile("/config/1/accounts/([A-Za-z0-9_-][A-Za-z0-9._-]*)");

	private final File _accountsDir;

	ConfigServiceHandler(File dataDir) {
		_accountsDir = new File(dataDir, "config/accounts");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"GET".equals(exchange.getRequestMethod())) {
			StubServer.send(exchange, 405, "text/plain", "GET only");
			return;
		}
		Map<String, String> params = StubServer.params(exchange);
		if (!"viewer".equals(params.get("role"))) {
			StubServer.send(exchange, 400, "text/plain", "role=viewer expected");
			return;
		}
		// Only account configurations exist here; the plain {base}/1 has none.
		Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
		File file = path.matches() ? new File(_accountsDir, path.group(1) + ".xml") : null;
		if (file == null || !file.isFile()) {
			StubServer.send(exchange, 404, "text/plain", "no configuration");
			return;
		}
		if (!StubServer.notModified(exchange, file.lastModified())) {
			StubServer.send(exchange, 200, "application/xml", Files.readAllBytes(file.toPath()));
		}
	}
}
