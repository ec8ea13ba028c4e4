/*
 * Turns distribution-server XML replies into descriptor objects through static methods. Each
 * public parse method opens the document with openDocument, which checks the root name, then walks
 * its child elements with nextChild and dispatches by name to readIssue, readSection or readPart.
 * These fill fields through readFolioField and readPartField and skip other elements with skipTag.
 * Text values pass through small converters that keep null as null and wrap a bad format in
 * DistributionParserException, so a single bad value fails the whole reply. XML syntax errors are
 * wrapped the same way by every public method except parseStatusResponse, while IOException passes
 * through unwrapped.
 */
package jp.co.sylalio.bepal.android.distribution;

import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.TargetDimension;
import jp.co.sylalio.bepal.android.model.DistributionState;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.model.vo.DownloadPriority;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;
import jp.co.sylalio.bepal.android.model.vo.SectionDescriptor;
import jp.co.sylalio.bepal.android.utils.BaseXmlParser;
import jp.co.sylalio.bepal.android.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the XML replies of the distribution (fulfillment) server. Element names are the field
 * names of {@link FolioDescriptor}, {@link ArticleDescriptor} and {@link SectionDescriptor}; an
 * empty element leaves its field null and an unknown element is skipped.
 * <ul>
 * <li>folio list: {@code <issues><issue>...</issue>...</issues>}</li>
 * <li>entitlement: {@code <entitlement><downloadCompleteNonce/><issue>...</issue></entitlement>}</li>
 * <li>manifest: {@code <manifest>}folio fields, {@code <sections><section><name/><serverVersion/></section></sections>},
 * {@code <contents>} with {@code <article>} (has an index) and {@code <resource>} (no index) entries{@code </manifest>}</li>
 * <li>metadata: {@code <metadata><article><id/>title, description, tags...</article></metadata>}</li>
 * <li>status: {@code <status>true</status>}; ticket: {@code <ticket>TOKEN</ticket>}</li>
 * </ul>
 * Every method closes the stream it is given.
 */
public class DistributionXmlParser extends BaseXmlParser {

	/**
	 * Only the static methods are used, so no instance is made.
	 */
	private DistributionXmlParser() {
	}

	/**
	 * Reads a folio list. isFree is always filled (false when absent), since callers unbox it.
	 */
	public static List<FolioDescriptor> parseFolioCollectionXml(InputStream stream) throws IOException, DistributionParserException {
		// Returned even when the list has no issue elements, giving an empty list instead of null.
		List<FolioDescriptor> descriptors = new ArrayList<FolioDescriptor>();
		try {
			XmlPullParser parser = openDocument(stream, "issues");
			while (nextChild(parser)) {
				if (parser.getName().equals("issue")) {
					descriptors.add(readIssue(parser));
				} else {
					skipTag(parser);
				}
			}
		} catch (XmlPullParserException e) {
			// Keeps the pull parser's error as the cause; a read failure on the stream still
			// leaves as IOException.
			throw new DistributionParserException(e);
		} finally {
			Closeables.closeQuietly(stream);
		}
		return descriptors;
	}

	/**
	 * True only for {@code <status>true</status>}. Unreadable XML gives false rather than an
	 * exception, since callers only handle IOException.
	 */
	public static boolean parseStatusResponse(InputStream stream) throws IOException {
		boolean status = false;
		try {
			XmlPullParser parser = openDocument(stream, "status");
			// The root must be named status, otherwise openDocument throws and the result stays
			// false.
			status = convertToBoolean(readTrimmedText(parser));
		} catch (XmlPullParserException e) {
			status = false;
		} catch (DistributionParserException e) {
			status = false;
		} finally {
			Closeables.closeQuietly(stream);
		}
		return status;
	}

	/**
	 * Reads an entitlement check answer. Both the nonce and the issue are required.
	 */
	public static EntitlementVerificationResponse parseEntitlementVerificationResponse(InputStream stream) throws IOException, DistributionParserException {
		// A repeated element overwrites the earlier value, so the last one wins; the same holds
		// for every field reader below.
		EntitlementVerificationResponse response = new EntitlementVerificationResponse();
		try {
			XmlPullParser parser = openDocument(stream, "entitlement");
			while (nextChild(parser)) {
				String name = parser.getName();
				if (name.equals("downloadCompleteNonce")) {
					response.downloadCompleteNonce = readTrimmedText(parser);
				} else if (name.equals("issue")) {
					response.folioDescriptor = readIssue(parser);
				} else {
					skipTag(parser);
				}
			}
		} catch (XmlPullParserException e) {
			throw new DistributionParserException(e);
		} finally {
			Closeables.closeQuietly(stream);
		}
		// These checks run after the finally block, so the stream is already closed when they
		// throw.
		if (response.downloadCompleteNonce == null) {
			throw new DistributionParserException("The entitlement has no downloadCompleteNonce.");
		}
		if (response.folioDescriptor == null) {
			throw new DistributionParserException("The entitlement has no issue.");
		}
		return response;
	}

	/**
	 * Reads the article metadata of a folio. The result only adds to parts the folio already has,
	 * so it is marked updateOnly. Never null.
	 */
	public static FolioDescriptor parseMetadataResponse(InputStream stream) throws IOException, DistributionParserException {
		FolioDescriptor descriptor = new FolioDescriptor();
		// Set before parsing, so even an empty metadata reply is marked updateOnly.
		descriptor.updateOnly = true;
		try {
			XmlPullParser parser = openDocument(stream, "metadata");
			while (nextChild(parser)) {
				if (parser.getName().equals("article")) {
					// Metadata articles go through readPart and so must have an id. Unlike
					// manifest parts, they get no index check and no default priority.
					descriptor.articleDescriptors.add(readPart(parser));
				} else {
					skipTag(parser);
				}
			}
		} catch (XmlPullParserException e) {
			throw new DistributionParserException(e);
		} finally {
			Closeables.closeQuietly(stream);
		}
		return descriptor;
	}

	/**
	 * Reads a folio manifest: the folio fields, its sections, and its parts. An {@code <article>}
	 * must have an index; a {@code <resource>} has none. A part without a download priority gets
	 * LOW. Never null.
	 */
	public static FolioDescriptor parseManifestResponse(InputStream stream) throws IOException, DistributionParserException {
		FolioDescriptor descriptor = new FolioDescriptor();
		try {
			XmlPullParser parser = openDocument(stream, "manifest");
			while (nextChild(parser)) {
				String name = parser.getName();
				if (name.equals("sections")) {
					// The inner loop consumes section elements until sections ends; the outer loop
					// then goes on with the manifest's next child.
					while (nextChild(parser)) {
						if (parser.getName().equals("section")) {
							descriptor.sectionDescriptors.add(readSection(parser));
						} else {
							skipTag(parser);
						}
					}
				} else if (name.equals("contents")) {
					while (nextChild(parser)) {
						String partName = parser.getName();
						if (partName.equals("article") || partName.equals("resource")) {
							ArticleDescriptor part = readPart(parser);
							// readPart has already required an id, so the message always names a
							// part.
							if (partName.equals("article") && part.index == null) {
								throw new DistributionParserException("Article [" + part.id + "] has no index.");
							}
							if (partName.equals("resource")) {
								// A resource's index is dropped even when the reply gives one.
								part.index = null;
							}
							if (part.downloadPriority == null) {
								// An absent or empty downloadPriority element leaves null here,
								// which becomes LOW.
								part.downloadPriority = DownloadPriority.LOW;
							}
							descriptor.articleDescriptors.add(part);
						} else {
							skipTag(parser);
						}
					}
				} else if (!readFolioField(parser, descriptor)) {
					skipTag(parser);
				}
			}
		} catch (XmlPullParserException e) {
			throw new DistributionParserException(e);
		} finally {
			Closeables.closeQuietly(stream);
		}
		return descriptor;
	}

	/**
	 * Reads a ticket; null when the ticket is empty (credentials refused). Any other root element throws.
	 */
	public static String parseTicketResponse(InputStream stream) throws IOException, DistributionParserException {
		try {
			XmlPullParser parser = openDocument(stream, "ticket");
			return readTrimmedText(parser);
		} catch (XmlPullParserException e) {
			throw new DistributionParserException(e);
		} finally {
			Closeables.closeQuietly(stream);
		}
	}

	// ============================================================================================
	// Elements

	private static FolioDescriptor readIssue(XmlPullParser parser) throws XmlPullParserException, IOException, DistributionParserException {
		// Reads issue fields until the issue element ends, then applies the two rules below.
		FolioDescriptor descriptor = new FolioDescriptor();
		while (nextChild(parser)) {
			if (!readFolioField(parser, descriptor)) {
				skipTag(parser);
			}
		}
		if (descriptor.id == null) {
			throw new DistributionParserException("An issue has no id.");
		}
		// An empty isFree element also lands here, since toBoolean turns its null text into null,
		// which then becomes false.
		if (descriptor.isFree == null) {
			descriptor.isFree = false;
		}
		return descriptor;
	}

	private static SectionDescriptor readSection(XmlPullParser parser) throws XmlPullParserException, IOException, DistributionParserException {
		SectionDescriptor section = new SectionDescriptor();
		while (nextChild(parser)) {
			String name = parser.getName();
			if (name.equals("name")) {
				section.name = readTrimmedText(parser);
			} else if (name.equals("serverVersion")) {
				// A non-integer serverVersion throws, with the element name and text in the
				// message.
				section.serverVersion = toInteger(name, readTrimmedText(parser));
			} else {
				skipTag(parser);
			}
		}
		// An empty name is the default section, which is kept under "".
		if (section.name == null) {
			// Both a missing and an empty name element end up as the empty string.
			section.name = "";
		}
		return section;
	}

	private static ArticleDescriptor readPart(XmlPullParser parser) throws XmlPullParserException, IOException, DistributionParserException {
		ArticleDescriptor part = new ArticleDescriptor();
		while (nextChild(parser)) {
			if (!readPartField(parser, part)) {
				skipTag(parser);
			}
		}
		if (part.id == null) {
			throw new DistributionParserException("A part has no id.");
		}
		return part;
	}

	/**
	 * Reads the current element into the folio field of the same name. False when the element
	 * names no folio field (the parser has then not moved).
	 */
	private static boolean readFolioField(XmlPullParser parser, FolioDescriptor d) throws XmlPullParserException, IOException, DistributionParserException {
		// Each matched branch consumes the element through readTrimmedText or a nested loop. An
		// unmatched name returns false without moving, so the caller can skip it.
		String name = parser.getName();
		if (name.equals("id")) {
			d.id = readTrimmedText(parser);
		} else if (name.equals("issueId")) {
			d.issueId = readTrimmedText(parser);
		} else if (name.equals("productId")) {
			d.productId = readTrimmedText(parser);
		} else if (name.equals("subpath")) {
			d.subpath = readTrimmedText(parser);
		} else if (name.equals("magazineTitle")) {
			d.magazineTitle = readTrimmedText(parser);
		} else if (name.equals("folioNumber")) {
			d.folioNumber = readTrimmedText(parser);
		} else if (name.equals("issueTitle")) {
			d.issueTitle = readTrimmedText(parser);
		} else if (name.equals("description")) {
			d.description = readTrimmedText(parser);
		} else if (name.equals("storeDescription")) {
			d.storeDescription = readTrimmedText(parser);
		} else if (name.equals("filter")) {
			d.filter = readTrimmedText(parser);
		} else if (name.equals("date")) {
			// All date fields go through parseDateString; a ParseException becomes a
			// DistributionParserException naming the element.
			d.date = toDate(name, readTrimmedText(parser));
		} else if (name.equals("coverDate")) {
			d.coverDate = toDate(name, readTrimmedText(parser));
		} else if (name.equals("lastUpdated")) {
			d.lastUpdated = toDate(name, readTrimmedText(parser));
		} else if (name.equals("isFree")) {
			d.isFree = toBoolean(readTrimmedText(parser));
		} else if (name.equals("isRightBinding")) {
			d.isRightBinding = toBoolean(readTrimmedText(parser));
		} else if (name.equals("hasSections")) {
			d.hasSections = toBoolean(readTrimmedText(parser));
		} else if (name.equals("serverVersion")) {
			d.serverVersion = toInteger(name, readTrimmedText(parser));
		} else if (name.equals("portraitPreviewVersion")) {
			d.portraitPreviewVersion = toInteger(name, readTrimmedText(parser));
		} else if (name.equals("landscapePreviewVersion")) {
			d.landscapePreviewVersion = toInteger(name, readTrimmedText(parser));
		} else if (name.equals("downloadSize")) {
			d.downloadSize = toLong(name, readTrimmedText(parser));
		} else if (name.equals("formatVersion")) {
			d.formatVersion = toVersion(readTrimmedText(parser));
		} else if (name.equals("targetViewerVersion")) {
			d.targetViewerVersion = toVersion(readTrimmedText(parser));
		} else if (name.equals("targetDimensions")) {
			d.targetDimensions = toTargetDimension(name, readTrimmedText(parser));
		} else if (name.equals("orientation")) {
			d.orientation = toOrientations(name, readTrimmedText(parser));
		} else if (name.equals("distributionState")) {
			String value = readTrimmedText(parser);
			try {
				// Empty text leaves the state null; text that fromString rejects with
				// IllegalArgumentException fails the reply.
				d.distributionState = value == null ? null : DistributionState.fromString(value);
			} catch (IllegalArgumentException e) {
				throw new DistributionParserException("Bad " + name + " [" + value + "]", e);
			}
		} else if (name.equals("price")) {
			// Prices are kept as text, not converted to numbers.
			d.price = readTrimmedText(parser);
		} else if (name.equals("priceAmountMicros")) {
			d.priceAmountMicros = readTrimmedText(parser);
		} else if (name.equals("priceCurrencyCode")) {
			d.priceCurrencyCode = readTrimmedText(parser);
		} else if (name.equals("entitlementType")) {
			d.entitlementType = readTrimmedText(parser);
		} else if (name.equals("subscriberId")) {
			d.subscriberId = readTrimmedText(parser);
		} else if (name.equals("subscriberType")) {
			d.subscriberType = readTrimmedText(parser);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Reads the current element into the part (article or resource) field of the same name. False
	 * when the element names no such field (the parser has then not moved).
	 */
	private static boolean readPartField(XmlPullParser parser, ArticleDescriptor a) throws XmlPullParserException, IOException, DistributionParserException {
		String name = parser.getName();
		if (name.equals("id")) {
			a.id = readTrimmedText(parser);
		} else if (name.equals("serverId")) {
			a.serverId = readTrimmedText(parser);
		} else if (name.equals("serverVersion")) {
			a.serverVersion = toInteger(name, readTrimmedText(parser));
		} else if (name.equals("index")) {
			a.index = toInteger(name, readTrimmedText(parser));
		} else if (name.equals("section")) {
			a.section = readTrimmedText(parser);
		} else if (name.equals("downloadSize")) {
			a.downloadSize = toLong(name, readTrimmedText(parser));
		} else if (name.equals("uncompressedSize")) {
			a.uncompressedSize = toLong(name, readTrimmedText(parser));
		} else if (name.equals("md5")) {
			a.md5 = readTrimmedText(parser);
		} else if (name.equals("downloadPriority")) {
			String value = readTrimmedText(parser);
			// fromString is also called with null text. Then the priority stays null, whereas a
			// non-null text that gives null fails the reply.
			a.downloadPriority = DownloadPriority.fromString(value);
			if (value != null && a.downloadPriority == null) {
				throw new DistributionParserException("Bad " + name + " [" + value + "]");
			}
		} else if (name.equals("orientations")) {
			a.orientations = toOrientations(name, readTrimmedText(parser));
		} else if (name.equals("targetDimensions")) {
			a.targetDimensions = toTargetDimension(name, readTrimmedText(parser));
		} else if (name.equals("formatVersion")) {
			a.formatVersion = toVersion(readTrimmedText(parser));
		} else if (name.equals("targetViewerVersion")) {
			a.targetViewerVersion = toVersion(readTrimmedText(parser));
		} else if (name.equals("lastUpdated")) {
			a.lastUpdated = toDate(name, readTrimmedText(parser));
		} else if (name.equals("title")) {
			a.title = readTrimmedText(parser);
		} else if (name.equals("description")) {
			a.description = readTrimmedText(parser);
		} else if (name.equals("author")) {
			a.author = readTrimmedText(parser);
		} else if (name.equals("kicker")) {
			a.kicker = readTrimmedText(parser);
		} else if (name.equals("tags")) {
			// A fresh list each time, so an empty tags element gives an empty list, not null.
			// Empty tag elements are left out.
			a.tags = new ArrayList<String>();
			while (nextChild(parser)) {
				if (parser.getName().equals("tag")) {
					String tag = readTrimmedText(parser);
					if (tag != null) {
						a.tags.add(tag);
					}
				} else {
					skipTag(parser);
				}
			}
		} else if (name.equals("isAdvertisement")) {
			a.isAdvertisement = toBoolean(readTrimmedText(parser));
		} else if (name.equals("hideFromToc")) {
			a.hideFromToc = toBoolean(readTrimmedText(parser));
		} else if (name.equals("hasPhoto")) {
			a.hasPhoto = toBoolean(readTrimmedText(parser));
		} else if (name.equals("hasVideo")) {
			a.hasVideo = toBoolean(readTrimmedText(parser));
		} else if (name.equals("hasAudio")) {
			a.hasAudio = toBoolean(readTrimmedText(parser));
		} else if (name.equals("hasSlideshow")) {
			a.hasSlideshow = toBoolean(readTrimmedText(parser));
		} else {
			return false;
		}
		return true;
	}

	// ============================================================================================
	// Helpers

	/**
	 * Moves to the root element and checks its name.
	 */
	private static XmlPullParser openDocument(InputStream stream, String rootName) throws XmlPullParserException, IOException, DistributionParserException {
		XmlPullParser parser = createParser(stream);
		// nextTag skips whitespace to the first tag and throws XmlPullParserException if other
		// content comes first.
		parser.nextTag();
		// Called on rootName so a null element name gives the error message instead of a
		// NullPointerException.
		if (!rootName.equals(parser.getName())) {
			throw new DistributionParserException("Expected <" + rootName + "> but found <" + parser.getName() + ">.");
		}
		return parser;
	}

	private static Boolean toBoolean(String value) {
		// Keeps null text as null so an absent flag stays unset, not false.
		return value == null ? null : convertToBoolean(value);
	}

	private static Integer toInteger(String name, String value) throws DistributionParserException {
		try {
			// Example: "12" gives 12, while "1.5" throws NumberFormatException, which becomes "Bad
			// serverVersion [1.5]" for that element.
			return value == null ? null : Integer.valueOf(value);
		} catch (NumberFormatException e) {
			throw new DistributionParserException("Bad " + name + " [" + value + "]", e);
		}
	}

	private static Long toLong(String name, String value) throws DistributionParserException {
		try {
			// Sizes are read as Long so values beyond the int range parse.
			return value == null ? null : Long.valueOf(value);
		} catch (NumberFormatException e) {
			throw new DistributionParserException("Bad " + name + " [" + value + "]", e);
		}
	}

	private static java.util.Date toDate(String name, String value) throws DistributionParserException {
		try {
			return parseDateString(value);
		} catch (ParseException e) {
			throw new DistributionParserException("Bad " + name + " [" + value + "]", e);
		}
	}

	private static Version toVersion(String value) {
		return value == null ? null : Version.fromString(value);
	}

	private static TargetDimension toTargetDimension(String name, String value) throws DistributionParserException {
		try {
			// An IllegalArgumentException from fromString is reported with the element name and
			// its text.
			return value == null ? null : TargetDimension.fromString(value);
		} catch (IllegalArgumentException e) {
			throw new DistributionParserException("Bad " + name + " [" + value + "]", e);
		}
	}

	private static SupportedOrientations toOrientations(String name, String value) throws DistributionParserException {
		try {
			// Used for both the folio orientation and the part orientations elements, so the
			// message names whichever one failed.
			return value == null ? null : SupportedOrientations.fromString(value);
		} catch (IllegalArgumentException e) {
			throw new DistributionParserException("Bad " + name + " [" + value + "]", e);
		}
	}
}
