/*
 * Stand-in for the fulfilment (distribution) server: Endpoints/FulfillmentEdge and FulfillmentOrigin,
 * both http://127.0.0.1:8765/fulfillment. It serves the library described by the catalog
 * stubs/data/library.xml from the folio folders under stubs/data (each sub-folder of a folio folder is
 * one part, zipped on request, its MD5 and size computed from the zip), and checks what it is sent:
 * the account, If-Modified-Since, the target dimensions, the entitlement of paid folios (shared
 * Entitlements), the version asked for, Range on parts, and the download-complete nonce it handed out.
 * Instant viewing is not served.
 */
package jp.co.sylalio.bepal.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.google.common.xml.XmlEscapers;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Requests are dispatched on the path left after PREFIX: the outage flag answers 503 first, a
 * given accountId must match the catalog root, then the list, sign-in and ticket routes apply, and
 * any other /issues/{id}/... path goes to handleFolio, whose segments must carry the current
 * version of the folio, part or preview asked for. The parsed catalog, its publication time, the
 * nonce map and the zip cache are shared state that synchronized methods and blocks read and
 * change; useCatalog replaces the catalog, moves the time forward at least a second and empties
 * the cache. A nonce is stored by the catalog/v2 reply and removed by the first
 * issueDownloadComplete that names it, which accepts it only for the same folio.
 */
public final class FulfillmentHandler implements HttpHandler {
	public static final String PREFIX = "/fulfillment";
	/** One of the two part types the client accepts. */
	static final String PART_CONTENT_TYPE = "application/vnd.adobe.article+zip";
	private static final String XML = "application/xml; charset=utf-8";
	/** Catalog attributes that are not folio fields. */
	private static final List<String> NOT_FIELDS = Arrays.asList("folder", "portraitPreview", "landscapePreview");
	/** Article metadata copied from the article's Folio.xml. */
	private static final List<String> METADATA = Arrays.asList("title", "description", "author", "kicker", "tags",
			"isAdvertisement", "hideFromToc", "hasPhoto", "hasVideo", "hasAudio", "hasSlideshow");
	private static final Pattern FOLIO_PATH = Pattern.compile("/issues/([^/]+)/(.+)");

	private final File _dataDir;
	private final Entitlements _entitlements;
	private Element _catalog;
	private long _lastModified = 0;
	/** Nonces handed out by the catalog check and not yet used, to the folio id they were given for. */
	private final Map<String, String> _nonces = new HashMap<String, String>();
	private final Map<File, byte[]> _zips = new HashMap<File, byte[]>();
	/** While true the server is down for maintenance: every request gets 503. */
	public volatile boolean outage = false;
	/** While true part downloads stall before their first byte (a stalled network). */
	public volatile boolean holdParts = false;
	/** How many folio lists were answered 304 Not Modified. */
	public final AtomicInteger notModified = new AtomicInteger();

	public FulfillmentHandler(File dataDir, Entitlements entitlements) throws IOException {
		_dataDir = dataDir;
		_entitlements = entitlements;
		useCatalog(new File(dataDir, "library.xml"));
	}

	/** Publishes the given catalog: the folio list is modified now. */
	public synchronized void useCatalog(File catalogFile) throws IOException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(catalogFile);
			_catalog = document.getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Cannot read the catalog " + catalogFile, e);
		}
		// HTTP dates have whole seconds; each publication is later than the one before.
		_lastModified = Math.max(System.currentTimeMillis() / 1000 * 1000, _lastModified + 1000);
		_zips.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		if (outage) {
			StubServer.send(exchange, 503, "text/plain", "Down for maintenance");
			return;
		}
		Map<String, String> params = StubServer.params(exchange);
		String account = params.get("accountId");
		if (account != null && !account.equals(_catalog.getAttribute("accountId"))) {
			StubServer.send(exchange, 404, "text/plain", "Unknown account " + account);
			return;
		}
		if (path.equals("/issues")) {
			sendList(exchange, params, null);
		} else if (path.equals("/folios")) {
			sendList(exchange, params, params.get("productId"));
		} else if (path.equals("/verifyPurchaseAllowed")) {
			StubServer.send(exchange, 200, XML, "<status>" + (account != null) + "</status>");
		} else if (path.equals("/logClientEvent")) {
			StubServer.send(exchange, 200, "text/plain", "");
		} else if (path.equals("/signInWithCredentials")) {
			// Wrong credentials: an empty ticket.
			StubServer.send(exchange, 200, XML, element("ticket", _entitlements.signIn(params.get("emailAddress"), params.get("password"))));
		} else if (path.equals("/renewTicket")) {
			sendTicket(exchange, _entitlements.renew(params.get("ticket")));
		} else {
			Matcher matcher = FOLIO_PATH.matcher(path);
			Element folio = matcher.matches() ? findFolio(matcher.group(1)) : null;
			if (folio == null) {
				StubServer.send(exchange, 404, "text/plain", "Not found: " + path);
			} else {
				handleFolio(exchange, params, folio, matcher.group(2).split("/", -1));
			}
		}
	}

	private void handleFolio(HttpExchange exchange, Map<String, String> params, Element folio, String[] rest) throws IOException {
		String version = folio.getAttribute("serverVersion");
		if (rest[0].equals("libraryPreview") && rest.length == 3 && rest[2].equals(folio.getAttribute(rest[1] + "PreviewVersion"))) {
			String image = folio.getAttribute(rest[1] + "Preview");
			File file = new File(_dataDir, image);
			if (image.isEmpty() || !file.isFile()) {
				StubServer.send(exchange, 404, "text/plain", "No " + rest[1] + " preview");
			} else {
				StubServer.send(exchange, 200, image.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
			}
		} else if (rest[0].equals("catalog") && rest.length == 3 && rest[1].equals("v2") && rest[2].equals(version)) {
			sendEntitlement(exchange, params, folio);
		} else if (rest[0].equals("manifest") && rest.length == 2 && rest[1].equals(version)) {
			StubServer.send(exchange, 200, XML, manifest(folio));
		} else if (rest.length == 3 && rest[0].equals(version) && rest[1].equals("articles") && rest[2].equals("metadata")) {
			StubServer.send(exchange, 200, XML, metadata(folio));
		} else if (rest[0].equals("articles") && rest.length == 3) {
			Element part = findPart(folio, rest[1]);
			if (part == null || !part.getAttribute("serverVersion").equals(rest[2])) {
				StubServer.send(exchange, 404, "text/plain", "No part " + rest[1] + " version " + rest[2]);
			} else {
				sendPart(exchange, zip(folio, part));
			}
		} else if (rest[0].equals("issueDownloadComplete") && rest.length == 1) {
			String nonce = params.get("nonce");
			boolean accepted;
			synchronized (this) {
				accepted = nonce != null && folio.getAttribute("id").equals(_nonces.remove(nonce));
			}
			StubServer.send(exchange, 200, XML, "<status>" + accepted + "</status>");
		} else {
			StubServer.send(exchange, 404, "text/plain", "Not found: " + String.join("/", rest));
		}
	}

	// ============================================================================================
	// Replies

	private void sendList(HttpExchange exchange, Map<String, String> params, String productId) throws IOException {
		long lastModified;
		List<Element> folios;
		synchronized (this) {
			lastModified = _lastModified;
			folios = children(_catalog, "folio");
		}
		if (StubServer.notModified(exchange, lastModified)) {
			notModified.incrementAndGet();
			return;
		}
		// The target dimensions asked for ("all", or a comma-separated list such as 1024x768,2048x1536).
		String dimensions = params.get("targetDimension");
		StringBuilder xml = new StringBuilder("<issues>");
		for (Element folio : folios) {
			String state = folio.getAttribute("distributionState");
			if ((productId == null || productId.equals(folio.getAttribute("productId")))
					&& (dimensions == null || dimensions.equals("all")
							|| Arrays.asList(dimensions.split(",")).contains(folio.getAttribute("targetDimensions")))
					&& (!state.equals("test") || "true".equals(params.get("includeTest")))
					&& (!state.equals("disabled") || "true".equals(params.get("includeDisabled")))) {
				xml.append(issue(folio));
			}
		}
		StubServer.send(exchange, 200, XML, xml.append("</issues>").toString());
	}

	/** A free folio is entitled to anyone; a paid one to the entitlement ticket of a user or purchase that owns it. */
	private void sendEntitlement(HttpExchange exchange, Map<String, String> params, Element folio) throws IOException {
		boolean free = "true".equals(folio.getAttribute("isFree"));
		if (!free && !_entitlements.isEntitled(params.get("entitlementTicket"), folio.getAttribute("productId"))) {
			StubServer.send(exchange, 403, XML, "<error code=\"NOT_ENTITLED\"/>");
			return;
		}
		if (free && !"noChargeStore".equals(params.get("broker"))) {
			StubServer.send(exchange, 400, XML, "<error code=\"NO_BROKER\"/>");
			return;
		}
		String nonce = UUID.randomUUID().toString();
		synchronized (this) {
			_nonces.put(nonce, folio.getAttribute("id"));
		}
		StubServer.send(exchange, 200, XML, "<entitlement>" + element("downloadCompleteNonce", nonce) + issue(folio) + "</entitlement>");
	}

	/** A renewed ticket; 401 for a ticket the server does not know (expired). */
	private void sendTicket(HttpExchange exchange, String ticket) throws IOException {
		if (ticket == null) {
			StubServer.send(exchange, 401, XML, "<error code=\"INVALID_TICKET\"/>");
		} else {
			StubServer.send(exchange, 200, XML, element("ticket", ticket));
		}
	}

	/** The part zip from byte N of "Range: bytes=N-", or whole. */
	private void sendPart(HttpExchange exchange, byte[] zip) throws IOException {
		for (long end = System.currentTimeMillis() + 30000; holdParts && System.currentTimeMillis() < end; ) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
		if (matcher == null || !matcher.matches()) {
			StubServer.send(exchange, 200, PART_CONTENT_TYPE, zip);
			return;
		}
		int start = (int) Math.min(Long.parseLong(matcher.group(1)), Integer.MAX_VALUE);
		if (start >= zip.length) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
			StubServer.send(exchange, 416, null, "");
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (zip.length - 1) + "/" + zip.length);
		StubServer.send(exchange, 206, PART_CONTENT_TYPE, Arrays.copyOfRange(zip, start, zip.length));
	}

	// ============================================================================================
	// Documents

	/** A folio list entry: the folio's fields, with the download size of its parts. */
	private String issue(Element folio) throws IOException {
		StringBuilder xml = new StringBuilder("<issue>");
		NamedNodeMap attributes = folio.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (!NOT_FIELDS.contains(attribute.getNodeName())) {
				xml.append(element(attribute.getNodeName(), attribute.getNodeValue()));
			}
		}
		if (!folio.hasAttribute("issueId")) {
			xml.append(element("issueId", folio.getAttribute("id")));
		}
		for (Element description : children(folio, "description")) {
			xml.append(element("description", description.getTextContent().trim()));
		}
		long size = 0;
		for (Element part : parts(folio)) {
			size += zip(folio, part).length;
		}
		return xml.append(element("downloadSize", String.valueOf(size))).append("</issue>").toString();
	}

	private String manifest(Element folio) throws IOException {
		StringBuilder xml = new StringBuilder("<manifest>");
		for (String field : Arrays.asList("formatVersion", "targetViewerVersion", "targetDimensions", "orientation", "isRightBinding")) {
			xml.append(element(field, folio.getAttribute(field)));
		}
		List<Element> sections = children(folio, "section");
		xml.append(element("hasSections", String.valueOf(sections.size() > 1)));
		long total = 0;
		StringBuilder contents = new StringBuilder("<contents>");
		int index = 0;
		for (Element part : parts(folio)) {
			byte[] zip = zip(folio, part);
			total += zip.length;
			boolean article = part.getTagName().equals("article");
			contents.append(article ? "<article>" : "<resource>")
					.append(element("id", part.getAttribute("id")))
					.append(element("serverId", part.getAttribute("id")))
					.append(element("serverVersion", part.getAttribute("serverVersion")))
					.append(article ? element("index", String.valueOf(index++)) : "")
					.append(element("section", sectionOf(part)))
					.append(element("downloadSize", String.valueOf(zip.length)))
					.append(element("uncompressedSize", String.valueOf(uncompressedSize(partFolder(folio, part)))))
					.append(element("md5", part.hasAttribute("md5") ? part.getAttribute("md5") : DigestUtils.md5Hex(zip)))
					.append(element("downloadPriority", part.hasAttribute("downloadPriority") ? part.getAttribute("downloadPriority") : "low"))
					.append(article ? element("orientations", folio.getAttribute("orientation")) : "")
					.append(article ? element("targetDimensions", folio.getAttribute("targetDimensions")) : "")
					.append(article ? "</article>" : "</resource>");
		}
		xml.append(element("downloadSize", String.valueOf(total))).append("<sections>");
		for (Element section : sections) {
			xml.append("<section>").append(element("name", section.getAttribute("name")))
					.append(element("serverVersion", section.getAttribute("serverVersion"))).append("</section>");
		}
		return xml.append("</sections>").append(contents).append("</contents></manifest>").toString();
	}

	/** Each article's metadata, as its own Folio.xml gives it. */
	private String metadata(Element folio) throws IOException {
		StringBuilder xml = new StringBuilder("<metadata>");
		for (Element part : parts(folio)) {
			if (!part.getTagName().equals("article")) {
				continue;
			}
			xml.append("<article>").append(element("id", part.getAttribute("id")));
			File folioXml = new File(partFolder(folio, part), "Folio.xml");
			NodeList found = null;
			try {
				found = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(folioXml).getElementsByTagName("metadata");
			} catch (Exception e) {
				throw new IOException("Cannot read " + folioXml, e);
			}
			if (found.getLength() > 0) {
				for (Element field : children((Element) found.item(0), null)) {
					if (METADATA.contains(field.getTagName())) {
						xml.append(field.getTagName().equals("tags") ? tags(field) : element(field.getTagName(), field.getTextContent().trim()));
					}
				}
			}
			xml.append("</article>");
		}
		return xml.append("</metadata>").toString();
	}

	private static String tags(Element tags) {
		StringBuilder xml = new StringBuilder("<tags>");
		for (Element tag : children(tags, "tag")) {
			xml.append(element("tag", tag.getTextContent().trim()));
		}
		return xml.append("</tags>").toString();
	}

	// ============================================================================================
	// Catalog and parts

	/** An attribute of the catalog's root (the account, integrator and store set-up); "" when absent. */
	public synchronized String library(String attribute) {
		return _catalog.getAttribute(attribute);
	}

	/** The paid folios of the catalog, folio id to product id, for the entitlement stub. */
	public synchronized Map<String, String> paidProducts() {
		Map<String, String> products = new LinkedHashMap<String, String>();
		for (Element folio : children(_catalog, "folio")) {
			if (!"true".equals(folio.getAttribute("isFree"))) {
				products.put(folio.getAttribute("id"), folio.getAttribute("productId"));
			}
		}
		return products;
	}

	private synchronized Element findFolio(String id) {
		for (Element folio : children(_catalog, "folio")) {
			if (folio.getAttribute("id").equals(id)) {
				return folio;
			}
		}
		return null;
	}

	private static Element findPart(Element folio, String id) {
		for (Element part : parts(folio)) {
			if (part.getAttribute("id").equals(id)) {
				return part;
			}
		}
		return null;
	}

	/** The folio's articles in reading order (section by section), then its other parts. */
	private static List<Element> parts(Element folio) {
		List<Element> parts = new ArrayList<Element>();
		for (Element section : children(folio, "section")) {
			parts.addAll(children(section, "article"));
		}
		parts.addAll(children(folio, "resource"));
		return parts;
	}

	private static String sectionOf(Element part) {
		Node parent = part.getParentNode();
		return parent instanceof Element && ((Element) parent).getTagName().equals("section") ? ((Element) parent).getAttribute("name") : "";
	}

	private File partFolder(Element folio, Element part) {
		return new File(new File(_dataDir, folio.getAttribute("folder")), part.getAttribute("id"));
	}

	/** The part folder as a zip, its entries relative to the folder, in name order, with a fixed time so the bytes never change. */
	private synchronized byte[] zip(Element folio, Element part) throws IOException {
		File folder = partFolder(folio, part);
		byte[] zip = _zips.get(folder);
		if (zip == null) {
			if (!folder.isDirectory()) {
				throw new IOException("No folder for part " + folder);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(bytes)) {
				addToZip(out, folder, "");
			}
			zip = bytes.toByteArray();
			_zips.put(folder, zip);
		}
		return zip;
	}

	private static void addToZip(ZipOutputStream out, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				addToZip(out, file, prefix + file.getName() + "/");
			} else {
				ZipEntry entry = new ZipEntry(prefix + file.getName());
				entry.setTime(0);
				out.putNextEntry(entry);
				out.write(Files.readAllBytes(file.toPath()));
				out.closeEntry();
			}
		}
	}

	private static long uncompressedSize(File folder) {
		long size = 0;
		for (File file : folder.listFiles()) {
			size += file.isDirectory() ? uncompressedSize(file) : file.length();
		}
		return size;
	}

	// ============================================================================================
	// XML

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || ((Element) node).getTagName().equals(name))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static String element(String name, String text) {
		if (text == null || text.isEmpty()) {
			return "<" + name + "/>";
		}
		return "<" + name + ">" + XmlEscapers.xmlContentEscaper().escape(text) + "</" + name + ">";
	}
}
