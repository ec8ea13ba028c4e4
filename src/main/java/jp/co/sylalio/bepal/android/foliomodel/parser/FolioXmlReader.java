/*
 * Reads folio XML in two passes: parse turns the stream into a tree of Element nodes, and the rest
 * of the methods map that tree onto descriptors. readTopLevelFolioXml builds a FolioDescriptor
 * with its sections and one ArticleDescriptor per content stack, then hands it to the injected
 * FolioFactory. readArticleFolioXml reads one content stack (renditions, metadata, overlays) and
 * then lays its pages out as tiles. readContentStack fills an identity map from each top-level
 * overlay to its page per orientation, and buildTiles uses that map to move the overlay from
 * page-relative to article coordinates. Containers and slideshows are rebuilt as multi-state
 * overlays with bindings and actions. The value helpers signal bad input with
 * IllegalArgumentException or NumberFormatException, which the two public methods turn into
 * FolioReaderException.
 */
package jp.co.sylalio.bepal.android.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.google.common.base.Strings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.AdOverlay;
import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.AudioOverlay;
import jp.co.sylalio.bepal.android.foliomodel.BaseOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.BindableOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ButtonOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ChangeStateOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.HorizontalJustification;
import jp.co.sylalio.bepal.android.foliomodel.HtmlAsset;
import jp.co.sylalio.bepal.android.foliomodel.HyperlinkOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ImageOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ImagePanOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ImageSequenceOverlay;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.foliomodel.MatchOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.MultiStateOverlay;
import jp.co.sylalio.bepal.android.foliomodel.NextStateOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.OpenLinkAction;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.OverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.OverlayActionGroup;
import jp.co.sylalio.bepal.android.foliomodel.OverlayEvent;
import jp.co.sylalio.bepal.android.foliomodel.PanoramaOverlay;
import jp.co.sylalio.bepal.android.foliomodel.PauseOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.PdfAsset;
import jp.co.sylalio.bepal.android.foliomodel.PlaySlideshowOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.RasterAsset;
import jp.co.sylalio.bepal.android.foliomodel.ResetOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.ScalingBehavior;
import jp.co.sylalio.bepal.android.foliomodel.ScrollableFrameOverlay;
import jp.co.sylalio.bepal.android.foliomodel.SetPropertyOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.SleepOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.StartOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.StopOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.TargetDimension;
import jp.co.sylalio.bepal.android.foliomodel.Tile;
import jp.co.sylalio.bepal.android.foliomodel.VerticalJustification;
import jp.co.sylalio.bepal.android.foliomodel.VideoOverlay;
import jp.co.sylalio.bepal.android.foliomodel.WebviewOverlay;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.FolioFactory;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;
import jp.co.sylalio.bepal.android.model.vo.SectionDescriptor;
import jp.co.sylalio.bepal.android.utils.PullParserFactory;
import jp.co.sylalio.bepal.android.utils.Version;

/**
 * Reads Folio.xml files: the one of a folio directory (its sections and articles) and the one
 * of each article (its pages per orientation, their thumbnails and the overlays on them). Asset
 * paths are relative to the directory of the file and come back as absolute file Uris. The
 * stream is always closed. Unknown elements are ignored; a file that is not well-formed, or holds
 * a value that cannot be read, raises {@link FolioReaderException}.
 */
@Singleton
public class FolioXmlReader {
    /**
     * Accepts one to three dot-separated groups of digits, such as "3", "3.1" or "3.1.2". Any
     * other targetViewer text falls back to the default version instead of failing.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+){0,2}");
    private static final String PORTRAIT = "portrait";
    private static final String LANDSCAPE = "landscape";

    /**
     * Injected by field after construction, so readTopLevelFolioXml can only run on an injected
     * instance; the reader keeps no other state between calls.
     */
    @Inject
    FolioFactory _folioFactory;

    /**
     * Empty injectable constructor; the reader is a singleton and every read works only on local
     * state.
     */
    @Inject
    public FolioXmlReader() {
    }

    /**
     * Reads the Folio.xml of a folio directory into a new folio holding its sections and
     * articles (each article directory is {@code <root>/<subfolio or id>}). The folio is not
     * stored.
     */
    public Folio readTopLevelFolioXml(InputStream in, Uri root) throws FolioReaderException {
        // The value helpers report bad numbers, booleans, orientations and enum names as
        // IllegalArgumentException; catching it here turns every such failure into the single
        // checked exception callers handle.
        try {
            Element folioElement = parse(in);
            // The folio directory as a File, so each article directory can be built beneath it.
            File rootDir = new File(root.getPath());

            FolioDescriptor descriptor = new FolioDescriptor();
            // Reads id, version, target viewer, orientation, binding, target dimensions and dates;
            // the remaining descriptor fields are set below.
            readFolioAttributes(folioElement, descriptor);
            descriptor.root = rootDir;
            descriptor.magazineTitle = folioElement.attr("magazineTitle");
            descriptor.folioNumber = folioElement.attr("folioNumber");
            descriptor.description = folioElement.attr("description");
            // A folio element without an id attribute takes the name of its directory; for a root
            // path ending in a folder named F, the id becomes "F".
            if (descriptor.id == null) {
                descriptor.id = rootDir.getName();
            }

            // Only the first sections element is read; each section gets an empty name when the
            // attribute is absent, and a null server version when serverVersion is absent.
            Element sections = folioElement.child("sections");
            if (sections != null) {
                for (Element section : sections.children("section")) {
                    SectionDescriptor sectionDescriptor = new SectionDescriptor();
                    sectionDescriptor.name = Strings.nullToEmpty(section.attr("name"));
                    // Null default: an absent serverVersion stays null instead of becoming 0,
                    // while a non-numeric one raises NumberFormatException and fails the whole
                    // read.
                    sectionDescriptor.serverVersion = integer(section, "serverVersion", null);
                    descriptor.sectionDescriptors.add(sectionDescriptor);
                }
            }

            Element stacks = folioElement.child("contentStacks");
            // Content stacks may sit inside a contentStacks wrapper or directly under folio; when
            // the wrapper exists, stacks placed directly under folio are not read.
            List<Element> stackElements = stacks != null ? stacks.children("contentStack") : folioElement.children("contentStack");
            int index = 0;
            for (Element stack : stackElements) {
                String id = stack.attr("id");
                // The id names the article's directory when no subfolio is given, so a stack
                // without one cannot be placed and the whole read fails.
                if (id == null) {
                    throw new FolioReaderException("A contentStack of the folio has no id");
                }
                ArticleDescriptor article = new ArticleDescriptor();
                article.id = id;
                // Index follows document order from 0: the third contentStack in the file gets
                // index 2, whatever its id.
                article.index = index++;
                // An empty section attribute becomes null, so "no section" has one form.
                article.section = Strings.emptyToNull(stack.attr("section"));
                String subfolio = stack.attr("subfolio");
                // With subfolio="s" the article directory is root/s, otherwise root/<id>; either
                // way it lies directly under the folio directory.
                article.root = new File(rootDir, subfolio != null ? subfolio : id);
                // Articles start with the folio's orientation and target dimensions;
                // readArticleFolioXml later derives the article's own values from its own
                // Folio.xml.
                article.orientations = descriptor.orientation;
                article.targetDimensions = descriptor.targetDimensions;
                descriptor.articleDescriptors.add(article);
            }

            // The descriptor is complete at this point, so the factory receives sections and
            // articles together.
            return _folioFactory.createFolio(descriptor);
        }
        catch (IllegalArgumentException e) {
            // also NumberFormatException and the unknown values of the enums
            throw new FolioReaderException(e);
        }
    }

    /**
     * Reads the Folio.xml of one article. For a right-bound folio the pages of a horizontal
     * article are listed from the last one in reading order, so that the article starts at its
     * right end.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream in, File root, boolean isRightBinding) throws FolioReaderException {
        try {
            Element folioElement = parse(in);
            // Keyed by identity rather than equals, so two overlays that compare equal still keep
            // their own page numbers.
            IdentityHashMap<Overlay, int[]> overlayPages = new IdentityHashMap<Overlay, int[]>();
            // Fills overlayPages while reading overlays; buildArticleDescriptor then reads those
            // entries while laying out tiles, so the two calls must stay in this order.
            ContentStack stack = readContentStack(folioElement, root, overlayPages);
            return buildArticleDescriptor(stack, root, isRightBinding, overlayPages);
        }
        catch (IllegalArgumentException e) {
            throw new FolioReaderException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // The element tree

    /**
     * One XML element with its attributes, child elements and text.
     */
    private static final class Element {
        /**
         * The tag name as the parser reports it, compared literally by child and children.
         */
        final String name;
        /**
         * Insertion-ordered map from attribute name to value; a missing attribute reads as null
         * through attr.
         */
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        /**
         * Child elements in document order, which the lookups below rely on for "first match"
         * results.
         */
        final List<Element> children = new ArrayList<Element>();
        /**
         * All text events directly inside this element, concatenated; text of nested elements goes
         * to those elements instead.
         */
        final StringBuilder text = new StringBuilder();

        Element(String name) {
            this.name = name;
        }

        String attr(String attributeName) {
            return attributes.get(attributeName);
        }

        /**
         * First child with the name in document order, or null; later children of the same name
         * are ignored by callers using this.
         */
        Element child(String childName) {
            for (Element child : children) {
                if (child.name.equals(childName)) {
                    return child;
                }
            }
            return null;
        }

        /**
         * All children with the name, in document order; an empty list when there are none, so
         * callers can loop without a null check.
         */
        List<Element> children(String childName) {
            List<Element> result = new ArrayList<Element>();
            for (Element child : children) {
                if (child.name.equals(childName)) {
                    result.add(child);
                }
            }
            return result;
        }

        String text() {
            // Trimmed, so indentation around a value is dropped: "\n  true\n" reads as "true".
            return text.toString().trim();
        }

        /**
         * The text of the named child, or null when there is no such child.
         */
        String childText(String childName) {
            Element child = child(childName);
            // Returns null only when the child is absent; a present but empty child gives "".
            return child != null ? child.text() : null;
        }
    }

    private Element parse(InputStream in) throws FolioReaderException {
        // A null stream is rejected before the try, so the finally block never calls close on
        // null.
        if (in == null) {
            throw new FolioReaderException("No Folio.xml to read");
        }
        try {
            XmlPullParser parser = PullParserFactory.getInstance().buildParser();
            // A null encoding lets the parser detect the encoding from the XML declaration or the
            // byte order mark.
            parser.setInput(in, null);
            Element root = null;
            // The stack of open elements: its top is the element that new children and text belong
            // to.
            Deque<Element> open = new ArrayDeque<Element>();
            // Walks every parser event until the end of the document; start and end tags push and
            // pop, so after a balanced document the stack is empty again.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    Element element = new Element(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // All attributes are copied by name; a repeated name keeps the last value.
                        element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    // Only the first start tag, seen with an empty stack, becomes the root; every
                    // later one is attached to the element currently on top.
                    if (open.isEmpty()) {
                        root = element;
                    }
                    else {
                        open.peek().children.add(element);
                    }
                    open.push(element);
                }
                else if (event == XmlPullParser.END_TAG) {
                    open.pop();
                }
                else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                    // Text before the root element or after it has no open element and is dropped.
                    open.peek().text.append(parser.getText());
                }
            }
            // A stream that ends while elements are still open fails here with the name of the
            // innermost open element.
            if (!open.isEmpty()) {
                throw new FolioReaderException("Folio.xml ends with <" + open.peek().name + "> still open");
            }
            // Both file kinds share a folio root; any other root name is rejected before the tree
            // is used.
            if (root == null || !"folio".equals(root.name)) {
                throw new FolioReaderException("Folio.xml must have a <folio> root element");
            }
            return root;
        }
        catch (XmlPullParserException e) {
            throw new FolioReaderException(e);
        }
        catch (IOException e) {
            throw new FolioReaderException(e);
        }
        catch (RuntimeException e) {
            // a parser that cannot be built, or an unbalanced document
            throw new FolioReaderException(e);
        }
        finally {
            // Runs on success and on every failure, so the caller never has to close the stream; a
            // failing close is only logged and does not replace the result.
            try {
                in.close();
            }
            catch (IOException e) {
                DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e, "Unable to close Folio.xml");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Folio and content stack

    private void readFolioAttributes(Element folio, FolioDescriptor descriptor) throws FolioReaderException {
        // Null when absent; readTopLevelFolioXml then falls back to the directory name, and the
        // article reader keeps it null.
        descriptor.id = folio.attr("id");
        if (folio.attr("version") != null) {
            // Set only when present, so an absent version leaves the descriptor's own default.
            descriptor.formatVersion = Version.fromString(folio.attr("version"));
        }
        String targetViewer = folio.attr("targetViewer");
        // Trimmed before both the match and the parse, so " 3.1 " is accepted as 3.1.
        descriptor.targetViewerVersion = (targetViewer != null && VERSION_PATTERN.matcher(targetViewer.trim()).matches())
                ? Version.fromString(targetViewer.trim())
                : FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
        if (folio.attr("orientation") != null) {
            descriptor.orientation = SupportedOrientations.fromString(folio.attr("orientation"));
        }
        descriptor.isRightBinding = bool(folio, "bindingRight", null);
        if (folio.attr("targetDimensions") != null) {
            descriptor.targetDimensions = TargetDimension.fromString(folio.attr("targetDimensions"));
        }
        // Both dates go through date, which returns null for absent or blank text and throws
        // FolioReaderException for text it cannot parse.
        descriptor.date = date(folio.attr("date"));
        descriptor.lastUpdated = date(folio.attr("lastUpdated"));
    }

    /**
     * overlayPages receives the page each top-level overlay is placed on: overlay to {portrait
     * page, landscape page}; its bounds are relative to that page until the tiles are laid out.
     */
    private ContentStack readContentStack(Element folio, File root, IdentityHashMap<Overlay, int[]> overlayPages)
            throws FolioReaderException {
        // The folio-level attributes are read into the stack itself, so the article descriptor can
        // copy them from one object.
        ContentStack stack = new ContentStack();
        readFolioAttributes(folio, stack);

        Element stacks = folio.child("contentStacks");
        // Only the first content stack is read; an article file holding several uses the first in
        // document order.
        Element element = stacks != null ? stacks.child("contentStack") : folio.child("contentStack");
        if (element == null) {
            throw new FolioReaderException("The article Folio.xml has no contentStack");
        }

        // The stack's own attributes override the folio-level values read into it just above, and
        // each is set only when present.
        stack.contentId = element.attr("id");
        if (element.attr("orientation") != null) {
            stack.orientation = SupportedOrientations.fromString(element.attr("orientation"));
        }
        if (element.attr("layout") != null) {
            stack.layout = LayoutType.fromString(element.attr("layout"));
        }
        if (element.attr("smoothScrolling") != null) {
            stack.smoothScrolling = SupportedOrientations.fromString(element.attr("smoothScrolling"));
        }
        // Current field values serve as defaults, so an absent attribute keeps what the stack
        // already holds.
        stack.alwaysDisplayOverlays = bool(element, "alwaysDisplayOverlays", stack.alwaysDisplayOverlays);
        stack.enableZooming = bool(element, "enableZooming", stack.enableZooming);
        stack.isTrustedContent = bool(element, "isTrustedContent", stack.isTrustedContent);
        if (element.attr("lastUpdated") != null) {
            stack.lastUpdated = date(element.attr("lastUpdated"));
        }
        stack.subFolio = element.attr("subfolio");
        if (element.attr("section") != null) {
            // The section attribute is read first; a section element inside metadata, read below,
            // replaces it.
            stack.section = element.attr("section");
        }

        Element metadata = element.child("metadata");
        if (metadata != null) {
            // Absent metadata children become empty strings here; buildArticleDescriptor turns
            // them back into null.
            stack.title = Strings.nullToEmpty(metadata.childText("title"));
            stack.description = Strings.nullToEmpty(metadata.childText("description"));
            stack.author = Strings.nullToEmpty(metadata.childText("author"));
            stack.kicker = Strings.nullToEmpty(metadata.childText("kicker"));
            if (metadata.childText("section") != null) {
                stack.section = metadata.childText("section");
            }
            // childBool never throws: any text other than true, 1 or yes, in any case, reads as
            // false.
            stack.isAdvertisement = childBool(metadata, "isAdvertisement");
            stack.hideFromToc = childBool(metadata, "hideFromToc");
            stack.hasPhoto = childBool(metadata, "hasPhoto");
            stack.hasVideo = childBool(metadata, "hasVideo");
            stack.hasAudio = childBool(metadata, "hasAudio");
            stack.hasSlideshow = childBool(metadata, "hasSlideshow");
            Element tags = metadata.child("tags");
            if (tags != null) {
                for (Element tag : tags.children("tag")) {
                    stack.tags.add(tag.text());
                }
            }
            Element intents = metadata.child("intents");
            if (intents != null) {
                for (Element intent : intents.children("intent")) {
                    stack.intents.add(intent.text());
                }
            }
            Element otherMetadata = metadata.child("otherMetadata");
            if (otherMetadata != null) {
                for (Element entry : otherMetadata.children("entry")) {
                    // Keyed by the key attribute; a repeated key keeps the last entry's text.
                    stack.otherMetadata.put(entry.attr("key"), entry.text());
                }
            }
            Element toc = metadata.child("toc");
            if (toc != null) {
                // The href attribute wins over the element text; with neither, the empty text
                // leaves toc unset.
                String href = toc.attr("href") != null ? toc.attr("href") : toc.text();
                if (href.length() > 0) {
                    // The toc path is relative to the article directory, like the page sources.
                    stack.toc = Uri.fromFile(new File(root, href));
                }
            }
        }

        for (Element content : element.children("content")) {
            // A content element without orientation is a portrait one; any value other than
            // portrait or landscape fails the read.
            boolean landscape = isLandscape(content.attr("orientation"));
            List<ContentStackAsset> assets = new ArrayList<ContentStackAsset>();
            for (Element assetElement : content.children("asset")) {
                ContentStackAsset asset = new ContentStackAsset();
                // Every rendition is read, and so must have a source, even when its role is one
                // this method ignores.
                for (Element rendition : assetElement.children("rendition")) {
                    String role = rendition.attr("role");
                    AssetRendition assetRendition = readRendition(rendition, root);
                    // A rendition without a role is the content; a later content rendition of the
                    // same asset replaces an earlier one.
                    if (role == null || role.equals("content")) {
                        asset.content = assetRendition;
                    }
                    else if (role.equals("thumbnail")) {
                        asset.thumbnail = assetRendition;
                    }
                    else if (role.equals("scrubber")) {
                        asset.scrubber = assetRendition;
                    }
                }
                // Each page needs a content rendition; thumbnail and scrubber may be absent.
                if (asset.content == null) {
                    throw new FolioReaderException("A page of " + stack.contentId + " has no content rendition");
                }
                assets.add(asset);
            }
            // A second content element of the same orientation replaces the pages of the first.
            if (landscape) {
                stack.landscapeAssets = assets;
            }
            else {
                stack.portraitAssets = assets;
            }
        }

        // An article must have at least one page in one orientation; empty lists count as no pages
        // here.
        if ((stack.portraitAssets == null || stack.portraitAssets.isEmpty())
                && (stack.landscapeAssets == null || stack.landscapeAssets.isEmpty())) {
            throw new FolioReaderException("The article " + stack.contentId + " has no page");
        }
        if (stack.orientation == null) {
            // With no orientation attribute, the orientations follow the content elements present:
            // portrait and landscape content gives BOTH, portrait alone PORTRAIT_ONLY. A content
            // element without assets still counts as present, because its list is non-null.
            stack.orientation = stack.portraitAssets != null
                    ? (stack.landscapeAssets != null ? SupportedOrientations.BOTH : SupportedOrientations.PORTRAIT_ONLY)
                    : (stack.landscapeAssets != null ? SupportedOrientations.LANDSCAPE_ONLY : SupportedOrientations.NONE);
        }

        Element overlays = element.child("overlays");
        // Both lists are created even without an overlays element, so later code can iterate
        // without a null check.
        stack.portraitOverlays = new ArrayList<Overlay>();
        stack.landscapeOverlays = new ArrayList<Overlay>();
        if (overlays != null) {
            for (Element overlayElement : overlays.children("overlay")) {
                // A slideshow yields several overlays and an unsupported type none, so each
                // top-level element gives a list.
                for (Overlay overlay : readTopLevelOverlay(overlayElement, root, overlayPages)) {
                    // An overlay with bounds in both orientations goes into both lists as the same
                    // object.
                    if (overlay.portraitBounds != null) {
                        stack.portraitOverlays.add(overlay);
                    }
                    if (overlay.landscapeBounds != null) {
                        stack.landscapeOverlays.add(overlay);
                    }
                }
            }
        }
        return stack;
    }

    private AssetRendition readRendition(Element element, File root) {
        AssetRendition rendition = new AssetRendition();
        // Renditions default to raster when no type is given.
        rendition.type = element.attr("type") != null ? AssetType.fromString(element.attr("type")) : AssetType.RASTER;
        // Null when the rendition has neither width nor height, so buildTiles can fall back to the
        // target page size.
        rendition.size = size(element);
        String source = element.attr("source");
        if (source == null) {
            throw new IllegalArgumentException("A rendition has no source");
        }
        rendition.source = resolve(root, source);
        // Both flags default to false; paginated is what lets buildTiles cut a PDF into pages.
        rendition.includesOverlays = bool(element, "includesOverlays", false);
        rendition.paginated = bool(element, "paginated", false);
        return rendition;
    }

    private ArticleDescriptor buildArticleDescriptor(ContentStack stack, File root, boolean isRightBinding,
                                                     IdentityHashMap<Overlay, int[]> overlayPages) {
        ArticleDescriptor d = new ArticleDescriptor();
        // The article takes the stack's derived orientation, not the folio-level default, since
        // readContentStack already filled it in.
        d.orientations = stack.orientation;
        d.targetDimensions = stack.targetDimensions;
        d.formatVersion = stack.formatVersion;
        d.targetViewerVersion = stack.targetViewerVersion;
        d.lastUpdated = stack.lastUpdated;
        d.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
        d.enableZooming = stack.enableZooming;
        d.isTrustedContent = stack.isTrustedContent;
        d.root = root;
        // One layout attribute governs both orientations.
        d.portraitLayoutPolicy = stack.layout;
        d.landscapeLayoutPolicy = stack.layout;
        // smoothScrolling names the orientations that scroll smoothly: BOTH enables both flags,
        // PORTRAIT_ONLY only the portrait one.
        d.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        d.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
        // Stored as a file path, not a Uri, since resolve made the toc a file Uri under the
        // article root.
        d.tocThumbnail = stack.toc != null ? stack.toc.getPath() : null;

        // Metadata only when the file has some, so that it does not blank the server's.
        d.title = Strings.emptyToNull(stack.title);
        // Empty strings from readContentStack become null here, so an absent field reads as "no
        // value".
        d.description = Strings.emptyToNull(stack.description);
        d.author = Strings.emptyToNull(stack.author);
        d.kicker = Strings.emptyToNull(stack.kicker);
        d.section = Strings.emptyToNull(stack.section);
        // The six flags are copied only when the file carries some metadata; otherwise they keep
        // the descriptor's defaults. Example: a file with only hasVideo=true still copies all six
        // flags, so the other five become false.
        if (d.title != null || d.description != null || d.author != null || d.kicker != null
                || stack.isAdvertisement || stack.hideFromToc || stack.hasPhoto || stack.hasVideo
                || stack.hasAudio || stack.hasSlideshow) {
            d.isAdvertisement = stack.isAdvertisement;
            d.hideFromToc = stack.hideFromToc;
            d.hasPhoto = stack.hasPhoto;
            d.hasVideo = stack.hasVideo;
            d.hasAudio = stack.hasAudio;
            d.hasSlideshow = stack.hasSlideshow;
        }
        // Empty collections become null, matching the rule for the text fields.
        d.tags = stack.tags.isEmpty() ? null : stack.tags;
        d.intents = stack.intents.isEmpty() ? null : stack.intents;
        d.otherMetadata = stack.otherMetadata.isEmpty() ? null : stack.otherMetadata;

        // Tiles are built only for orientations both allowed by the stack and backed by content,
        // so a landscape content list under PORTRAIT_ONLY is ignored.
        boolean portrait = stack.orientation == SupportedOrientations.BOTH || stack.orientation == SupportedOrientations.PORTRAIT_ONLY;
        boolean landscape = stack.orientation == SupportedOrientations.BOTH || stack.orientation == SupportedOrientations.LANDSCAPE_ONLY;
        if (portrait && stack.portraitAssets != null) {
            d.portraitTiles = buildTiles(stack.portraitAssets, stack.portraitOverlays, stack, false, isRightBinding, overlayPages);
        }
        if (landscape && stack.landscapeAssets != null) {
            d.landscapeTiles = buildTiles(stack.landscapeAssets, stack.landscapeOverlays, stack, true, isRightBinding, overlayPages);
        }
        // -1 marks an orientation without tiles, which keeps it apart from an orientation that has
        // tiles but zero of them.
        d.portraitPages = d.portraitTiles != null ? d.portraitTiles.size() : -1;
        d.landscapePages = d.landscapeTiles != null ? d.landscapeTiles.size() : -1;
        return d;
    }

    /**
     * One tile per page: a rendition is one page, except a paginated PDF, which is cut into pages
     * of the target page size. Pages are laid out one after the other (stacked for a vertical
     * article, side by side for a horizontal one); the overlays go to every tile they touch.
     */
    private List<Tile> buildTiles(List<ContentStackAsset> assets, List<Overlay> overlays, ContentStack stack,
                                  boolean landscape, boolean isRightBinding, IdentityHashMap<Overlay, int[]> overlayPages) {
        Dimension pageSize = null;
        // Without usable target dimensions pageSize stays null, and then paginated PDFs are not
        // cut and pages without a size get none.
        if (stack.targetDimensions != null && stack.targetDimensions.wideDimension > 0) {
            // Landscape pages are wide by narrow, portrait pages narrow by wide: wide 1024 and
            // narrow 768 give 1024x768 and 768x1024.
            pageSize = landscape
                    ? new Dimension(stack.targetDimensions.wideDimension, stack.targetDimensions.narrowDimension)
                    : new Dimension(stack.targetDimensions.narrowDimension, stack.targetDimensions.wideDimension);
        }
        boolean horizontal = stack.layout == LayoutType.HORIZONTAL;

        // Pages in reading order
        List<Asset> contents = new ArrayList<Asset>();
        // Kept parallel to contents: index i of all three lists belongs to page i in reading
        // order.
        List<Asset> thumbnails = new ArrayList<Asset>();
        List<Asset> scrubbers = new ArrayList<Asset>();
        for (ContentStackAsset asset : assets) {
            AssetRendition content = asset.content;
            // A rendition's own size wins; otherwise the page takes the target page size, which
            // may itself be null.
            Dimension size = content.size != null ? content.size : pageSize;
            // The PDF is cut along the scroll direction. Vertical example: height 3072 with page
            // height 1024 gives round(3.0) = 3 pages, height 1500 gives round(1.46) = 1, and the
            // result is never below 1.
            if (content.type == AssetType.PDF && content.paginated && pageSize != null && size != null) {
                int pages = horizontal
                        ? Math.max(1, Math.round((float) size.width / pageSize.width))
                        : Math.max(1, Math.round((float) size.height / pageSize.height));
                for (int page = 1; page <= pages; page++) {
                    // Each page asset is the same PDF file with a page number from 1 and the
                    // target page size.
                    contents.add(new PdfAsset(content.source, page, pageSize));
                    // Only the first page of a cut PDF carries the thumbnail and scrubber; the
                    // other pages get null in those slots.
                    thumbnails.add(page == 1 ? toAsset(asset.thumbnail, pageSize) : null);
                    scrubbers.add(page == 1 ? toAsset(asset.scrubber, pageSize) : null);
                }
            }
            else {
                contents.add(toAsset(content, size));
                thumbnails.add(toAsset(asset.thumbnail, size));
                scrubbers.add(toAsset(asset.scrubber, size));
            }
        }

        // The number of pages after PDF cutting, which can exceed the number of asset elements.
        int count = contents.size();
        // Tile position of each page: reversed for the horizontal articles of a right-bound folio.
        boolean reversed = horizontal && isRightBinding;
        // Tiles are created in position order, so tiles.get(i) is the tile at position i of the
        // strip.
        List<Tile> tiles = new ArrayList<Tile>(count);
        Rect[] pageBounds = new Rect[count];
        int offset = 0;
        for (int position = 0; position < count; position++) {
            // In reversed order position 0 holds the last page: with 3 pages, positions 0, 1 and 2
            // hold pages 2, 1 and 0, so page 0 ends up at the right end of the strip.
            int page = reversed ? count - 1 - position : position;
            Asset content = contents.get(page);
            // A page without size takes no room, and the next page starts at the same offset.
            int width = content.size != null ? content.size.width : 0;
            int height = content.size != null ? content.size.height : 0;
            // Horizontal pages sit side by side from x 0 and vertical pages stack from y 0. With
            // widths 1024 and 1024, the second page spans x 1024 to 2048.
            Rect bounds = horizontal ? new Rect(offset, 0, offset + width, height) : new Rect(0, offset, width, offset + height);
            offset += horizontal ? width : height;
            // Indexed by page in reading order, not by position, because overlay page numbers
            // count in reading order.
            pageBounds[page] = bounds;
            tiles.add(new Tile(position, content, bounds, thumbnails.get(page), scrubbers.get(page)));
        }

        for (Overlay overlay : overlays) {
            Rect bounds = landscape ? overlay.landscapeBounds : overlay.portraitBounds;
            int[] pages = overlayPages.get(overlay);
            // The page comes from overlayPages (0 for portrait, 1 for landscape); an overlay
            // without an entry goes on page 0.
            int page = pages != null ? pages[landscape ? 1 : 0] : 0;
            if (count > 0) {
                // The page is clamped to the pages present: page 5 of a 3-page article uses page
                // 2, and a negative page uses page 0.
                Rect origin = pageBounds[Math.max(0, Math.min(page, count - 1))];
                // A copy is offset and stored back on the overlay, so its bounds become article
                // coordinates. Example: bounds (10,10,110,60) on a page at x 1024 become
                // (1034,10,1134,60).
                bounds = new Rect(bounds);
                bounds.offset(origin.left, origin.top);
                if (landscape) {
                    overlay.landscapeBounds = bounds;
                }
                else {
                    overlay.portraitBounds = bounds;
                }
            }
            // An overlay crossing a page edge is added to every tile it intersects, not only to
            // its own page.
            for (Tile tile : tiles) {
                if (Rect.intersects(tile.bounds, bounds)) {
                    tile.overlays.add(overlay);
                }
            }
        }
        return tiles;
    }

    private Asset toAsset(AssetRendition rendition, Dimension size) {
        if (rendition == null) {
            return null;
        }
        // The rendition's own size wins over the size the caller passes in.
        Dimension assetSize = rendition.size != null ? rendition.size : size;
        return toAsset(rendition.type, rendition.source, assetSize);
    }

    private Asset toAsset(AssetType type, Uri uri, Dimension size) {
        // Types other than PDF and HTML, including raster, become raster assets; a single PDF
        // asset shows page 1.
        switch (type) {
            case PDF:
                return new PdfAsset(uri, 1, size);
            case HTML:
                return new HtmlAsset(uri, size);
            default:
                return new RasterAsset(uri, size);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Overlays

    /**
     * A top-level overlay of the article; its bounds are relative to the page it names
     * ({@code page}, in reading order, default 0). Containers and slideshows come back as the
     * overlays the viewer shows for them.
     */
    private List<Overlay> readTopLevelOverlay(Element element, File root, IdentityHashMap<Overlay, int[]> overlayPages)
            throws FolioReaderException {
        // An unsupported overlay type gives an empty list, so the caller adds nothing for it.
        List<Overlay> result = new ArrayList<Overlay>();
        Overlay overlay = readOverlay(element, root);
        if (overlay == null) {
            return result;
        }
        // Read from the bounds elements' page attributes (0 when absent); shared by every overlay
        // that this element turns into.
        int[] pages = new int[] {
                page(element.child("portraitBounds")),
                page(element.child("landscapeBounds"))
        };
        // A slideshow becomes its multi-state overlay plus its buttons, and all of them sit on the
        // slideshow's page.
        if (overlay instanceof SlideshowOverlay) {
            result.addAll(convertSlideshow((SlideshowOverlay) overlay));
        }
        else {
            result.add(overlay);
        }
        for (Overlay shown : result) {
            // Every produced overlay is recorded, so buildTiles can offset the buttons of a
            // slideshow as well as its slide view.
            overlayPages.put(shown, pages);
        }
        return result;
    }

    /**
     * Reads one overlay with bounds relative to its parent (the page for a top-level one). Null
     * for a type the viewer has no model for (application).
     */
    private Overlay readOverlay(Element element, File root) throws FolioReaderException {
        // The type attribute decides which reader runs; OverlayType.fromString handles the text
        // and its unknown values.
        OverlayType type = OverlayType.fromString(element.attr("type"));
        String id = element.attr("id");
        // Bounds are read before the type reader runs, because assets without their own size take
        // the size of these bounds.
        Rect portraitBounds = rect(element.child("portraitBounds"));
        Rect landscapeBounds = rect(element.child("landscapeBounds"));
        // Assets are read for every type, so an asset without a source fails the read even for a
        // type that uses no assets.
        List<OverlayAsset> assets = readOverlayAssets(element);

        Overlay overlay;
        switch (type) {
            case AD:
                overlay = readAdOverlay(element, id);
                break;
            case AUDIO:
                overlay = readAudioOverlay(element, id, root, assets, portraitBounds, landscapeBounds);
                break;
            case BUTTON:
                overlay = readButtonOverlay(element, id, root, assets, portraitBounds, landscapeBounds);
                break;
            case CONTAINER:
                // A container's children are read recursively and the container is then rebuilt as
                // a multi-state overlay.
                overlay = convertContainer(readContainerOverlay(element, id, root));
                break;
            case HYPERLINK:
                overlay = readHyperlinkOverlay(element, id, root, assets);
                break;
            case IMAGE:
                overlay = readImageOverlay(element, id, root, assets, portraitBounds, landscapeBounds);
                break;
            case IMAGE_PAN:
                overlay = readImagePanOverlay(element, id, root, assets, portraitBounds, landscapeBounds);
                break;
            case IMAGE_SEQUENCE:
                overlay = readImageSequenceOverlay(element, id, root, assets, portraitBounds, landscapeBounds);
                break;
            case PANORAMA:
                overlay = readPanoramaOverlay(element, id, root, assets, portraitBounds, landscapeBounds);
                break;
            case SCROLLABLE_FRAME:
                overlay = readScrollableFrameOverlay(element, id, root);
                break;
            case SLIDESHOW:
                overlay = readSlideshowOverlay(element, id, root, assets, portraitBounds, landscapeBounds);
                break;
            case VIDEO:
                overlay = readVideoOverlay(element, id, root);
                break;
            case WEBVIEW:
                overlay = readWebviewOverlay(element, id, root);
                break;
            default:
                // Types without a case are logged and dropped instead of failing the whole
                // article.
                DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping overlay %s of type %s, which has no viewer", id, type);
                return null;
        }

        // Set after the type reader, and so after the assets were sized. A slideshow is converted
        // by the caller later, from these bounds.
        overlay.portraitBounds = portraitBounds;
        overlay.landscapeBounds = landscapeBounds;
        overlay.contentDescriptionForAutomation = element.attr("contentDescription");
        if (overlay instanceof BindableOverlay) {
            // Bindings are read only for overlays that implement BindableOverlay; onEvent and
            // match children of others are ignored.
            readBindings(element, (BindableOverlay) overlay, root);
        }
        return overlay;
    }

    private List<OverlayAsset> readOverlayAssets(Element element) {
        List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
        for (Element assetElement : element.children("asset")) {
            String orientation = assetElement.attr("orientation");
            // An asset without orientation, or with "both", becomes two entries, one portrait and
            // one landscape; isLandscape is then never called, so no orientation check runs for
            // it.
            boolean both = orientation == null || orientation.equals("both");
            for (int i = 0; i < 2; i++) {
                boolean landscape = i == 1;
                // A portrait-only asset skips the landscape pass and the reverse; an unknown
                // orientation text fails here.
                if (!both && landscape != isLandscape(orientation)) {
                    continue;
                }
                OverlayAsset asset = new OverlayAsset();
                asset.id = assetElement.attr("id");
                if (assetElement.attr("type") != null) {
                    asset.type = AssetType.fromString(assetElement.attr("type"));
                }
                asset.source = assetElement.attr("source");
                if (asset.source == null) {
                    // Raised as IllegalArgumentException so the public methods report it as
                    // FolioReaderException.
                    throw new IllegalArgumentException("An overlay asset has no source");
                }
                asset.tag = assetElement.attr("tag");
                asset.isLandscape = landscape;
                // Null unless the asset gives a width or height, so that toAsset can fall back to
                // the overlay's bounds.
                asset.size = size(assetElement);
                assets.add(asset);
            }
        }
        return assets;
    }

    /**
     * The assets of one orientation with the given tag (any tag when tag is null), in file order.
     */
    private List<Asset> assets(List<OverlayAsset> assets, boolean landscape, String tag, File root, Rect bounds) {
        List<Asset> result = new ArrayList<Asset>();
        for (OverlayAsset asset : assets) {
            // A null tag matches every asset of the orientation, and a non-null tag only assets
            // with exactly that tag.
            if (asset.isLandscape == landscape && (tag == null || tag.equals(asset.tag))) {
                result.add(toAsset(asset, root, bounds));
            }
        }
        return result;
    }

    private Asset asset(List<OverlayAsset> assets, boolean landscape, String tag, File root, Rect bounds) {
        List<Asset> matching = assets(assets, landscape, tag, root, bounds);
        // The first match in file order, or null when none matches.
        return matching.isEmpty() ? null : matching.get(0);
    }

    private Asset toAsset(OverlayAsset asset, File root, Rect bounds) {
        Dimension size = asset.size;
        if (size == null && bounds != null) {
            // The bounds give the size. Example: bounds (10,20,210,120) give 200x100.
            size = new Dimension(bounds.width(), bounds.height());
        }
        // Relative sources resolve against the article directory, and values with a scheme are
        // kept as they are.
        return toAsset(asset.type, resolve(root, asset.source), size);
    }

    private AdOverlay readAdOverlay(Element element, String id) {
        AdOverlay overlay = new AdOverlay(id);
        // Absent provider and slot name become empty strings rather than null.
        overlay.provider = Strings.nullToEmpty(element.attr("provider"));
        overlay.slotName = Strings.nullToEmpty(element.attr("slotName"));
        // Comma-separated lists, trimmed, with empty items dropped.
        overlay.keywords.addAll(list(element.attr("keywords")));
        overlay.blockingKeywords.addAll(list(element.attr("blockingKeywords")));
        for (Element keyValue : element.children("keyValue")) {
            // Keyed by the key attribute, so a repeated key keeps its last value.
            overlay.keyValues.put(keyValue.attr("key"), keyValue.attr("value"));
        }
        return overlay;
    }

    private AudioOverlay readAudioOverlay(Element element, String id, File root, List<OverlayAsset> assets,
                                          Rect portraitBounds, Rect landscapeBounds) {
        AudioOverlay overlay = new AudioOverlay(id);
        // Null when the source attribute is absent.
        overlay.uri = uri(element, "source", root);
        // Play and pause images are kept per orientation and each keeps every asset with its tag,
        // in file order.
        overlay.portraitPlayAssets = assets(assets, false, "play", root, portraitBounds);
        overlay.portraitPauseAssets = assets(assets, false, "pause", root, portraitBounds);
        overlay.landscapePlayAssets = assets(assets, true, "play", root, landscapeBounds);
        overlay.landscapePauseAssets = assets(assets, true, "pause", root, landscapeBounds);
        // The current values act as defaults, so an absent attribute keeps the overlay's own
        // initial value.
        overlay.autoStart = bool(element, "autoStart", overlay.autoStart);
        overlay.autoStartDelay = integer(element, "autoStartDelay", overlay.autoStartDelay);
        overlay.continuePlayingInBackground = bool(element, "continuePlayingInBackground", overlay.continuePlayingInBackground);
        return overlay;
    }

    private ButtonOverlay readButtonOverlay(Element element, String id, File root, List<OverlayAsset> assets,
                                            Rect portraitBounds, Rect landscapeBounds) {
        ButtonOverlay overlay = new ButtonOverlay(id);
        // Each button state takes the first asset with its tag in the orientation; a state without
        // such an asset is null.
        overlay.portraitNormalAsset = asset(assets, false, "normal", root, portraitBounds);
        overlay.portraitDownAsset = asset(assets, false, "down", root, portraitBounds);
        overlay.portraitSelectedAsset = asset(assets, false, "selected", root, portraitBounds);
        overlay.portraitDisabledAsset = asset(assets, false, "disabled", root, portraitBounds);
        overlay.landscapeNormalAsset = asset(assets, true, "normal", root, landscapeBounds);
        overlay.landscapeDownAsset = asset(assets, true, "down", root, landscapeBounds);
        overlay.landscapeSelectedAsset = asset(assets, true, "selected", root, landscapeBounds);
        overlay.landscapeDisabledAsset = asset(assets, true, "disabled", root, landscapeBounds);
        overlay.stateTransitionDuration = integer(element, "stateTransitionDuration", overlay.stateTransitionDuration);
        return overlay;
    }

    private HyperlinkOverlay readHyperlinkOverlay(Element element, String id, File root, List<OverlayAsset> assets) {
        HyperlinkOverlay overlay = new HyperlinkOverlay(id);
        overlay.uri = uri(element, "uri", root);
        overlay.uriDescription = element.attr("uriDescription");
        overlay.requestNavigationConfirmation = bool(element, "requestNavigationConfirmation", overlay.requestNavigationConfirmation);
        overlay.openInApplication = bool(element, "openInApplication", overlay.openInApplication);
        // Tags are matched across both orientations and the first up and the first down source
        // win; an asset marked both gives its portrait copy first.
        for (OverlayAsset asset : assets) {
            if ("up".equals(asset.tag) && overlay.upStateAssetUri == null) {
                overlay.upStateAssetUri = resolve(root, asset.source);
            }
            else if ("down".equals(asset.tag) && overlay.downStateAssetUri == null) {
                overlay.downStateAssetUri = resolve(root, asset.source);
            }
        }
        return overlay;
    }

    private ImageOverlay readImageOverlay(Element element, String id, File root, List<OverlayAsset> assets,
                                          Rect portraitBounds, Rect landscapeBounds) {
        ImageOverlay overlay = new ImageOverlay(id);
        // Pass 0 fills the portrait fields and pass 1 the landscape ones.
        for (int i = 0; i < 2; i++) {
            boolean landscape = i == 1;
            Rect bounds = landscape ? landscapeBounds : portraitBounds;
            Asset image = null;
            Asset pdfThumbnail = null;
            for (OverlayAsset asset : assets) {
                if (asset.isLandscape != landscape) {
                    continue;
                }
                // The first pdfThumbnail-tagged asset is the PDF thumbnail; the first asset with
                // any other tag, or none, is the image, and later ones are ignored.
                if ("pdfThumbnail".equals(asset.tag)) {
                    pdfThumbnail = pdfThumbnail != null ? pdfThumbnail : toAsset(asset, root, bounds);
                }
                else if (image == null) {
                    image = toAsset(asset, root, bounds);
                }
            }
            if (landscape) {
                overlay.landscapeAsset = image;
                overlay.landscapePdfThumbnail = pdfThumbnail;
            }
            else {
                overlay.portraitAsset = image;
                overlay.portraitPdfThumbnail = pdfThumbnail;
            }
        }
        if (element.attr("scalingBehavior") != null) {
            overlay.scalingBehavior = ScalingBehavior.fromString(element.attr("scalingBehavior"));
        }
        if (element.attr("verticalJustification") != null) {
            overlay.verticalJustification = VerticalJustification.fromString(element.attr("verticalJustification"));
        }
        if (element.attr("horizontalJustification") != null) {
            overlay.horizontalJustification = HorizontalJustification.fromString(element.attr("horizontalJustification"));
        }
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and raises
        // IllegalArgumentException for anything else, which fails the read.
        overlay.backgroundColor = color(element, "backgroundColor", overlay.backgroundColor);
        overlay.pdfBackgroundColor = color(element, "pdfBackgroundColor", overlay.pdfBackgroundColor);
        return overlay;
    }

    private ImagePanOverlay readImagePanOverlay(Element element, String id, File root, List<OverlayAsset> assets,
                                                Rect portraitBounds, Rect landscapeBounds) {
        ImagePanOverlay overlay = new ImagePanOverlay(id);
        // A null tag takes the first asset of each orientation, whatever its tag.
        overlay.portraitAsset = asset(assets, false, null, root, portraitBounds);
        overlay.landscapeAsset = asset(assets, true, null, root, landscapeBounds);
        // Viewports use the same x, y, width and height attributes as overlay bounds.
        overlay.portraitInitialViewport = rect(element.child("portraitViewport"));
        overlay.landscapeInitialViewport = rect(element.child("landscapeViewport"));
        String anchor = element.attr("anchorPoint");
        if (anchor != null) {
            // "0.5, 0.25" splits into two parts that are trimmed and parsed into PointF(0.5,
            // 0.25); any other part count fails the read.
            String[] xy = anchor.split(",");
            if (xy.length != 2) {
                throw new IllegalArgumentException("anchorPoint must be x,y");
            }
            overlay.anchorPoint = new PointF(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
        }
        return overlay;
    }

    private ImageSequenceOverlay readImageSequenceOverlay(Element element, String id, File root, List<OverlayAsset> assets,
                                                          Rect portraitBounds, Rect landscapeBounds) {
        ImageSequenceOverlay overlay = new ImageSequenceOverlay(id);
        // All assets of each orientation become frames, in file order.
        overlay.portraitAssets = assets(assets, false, null, root, portraitBounds);
        overlay.landscapeAssets = assets(assets, true, null, root, landscapeBounds);
        overlay.circularViewEnabled = bool(element, "circularViewEnabled", overlay.circularViewEnabled);
        overlay.swipeEnabled = bool(element, "swipeEnabled", overlay.swipeEnabled);
        overlay.tapEnabled = bool(element, "tapEnabled", overlay.tapEnabled);
        // Parsed as a float, so fractional frame rates are kept.
        overlay.framesPerSecond = flt(element, "framesPerSecond", overlay.framesPerSecond);
        overlay.autoStart = bool(element, "autoStart", overlay.autoStart);
        overlay.autoStartDelay = integer(element, "autoStartDelay", overlay.autoStartDelay);
        overlay.loopCount = integer(element, "loopCount", overlay.loopCount);
        overlay.autoPlayStopAtLast = bool(element, "autoPlayStopAtLast", overlay.autoPlayStopAtLast);
        overlay.reverseImageOrder = bool(element, "reverseImageOrder", overlay.reverseImageOrder);
        return overlay;
    }

    /**
     * Six faces per orientation, in the order of the file or by tag 0 to 5.
     */
    private PanoramaOverlay readPanoramaOverlay(Element element, String id, File root, List<OverlayAsset> assets,
                                                Rect portraitBounds, Rect landscapeBounds) {
        PanoramaOverlay overlay = new PanoramaOverlay(id);
        for (int i = 0; i < 2; i++) {
            boolean landscape = i == 1;
            // Writes into the overlay's own face arrays, so faces not named by any asset stay
            // unset.
            Asset[] faces = landscape ? overlay.landscapeAssets : overlay.portraitAssets;
            int next = 0;
            for (OverlayAsset asset : assets) {
                if (asset.isLandscape != landscape) {
                    continue;
                }
                // A numeric tag places the face and an untagged asset takes the slot after the
                // previous one. Example: tag "3" then an untagged asset fill faces 3 and 4. A tag
                // that is not a number fails the read.
                int face = asset.tag != null ? Integer.parseInt(asset.tag) : next;
                // The range follows the length of the face array, so a tag of 6 or higher, or
                // below 0, is rejected.
                if (face < 0 || face >= faces.length) {
                    throw new IllegalArgumentException("A panorama has six faces, 0 to 5");
                }
                faces[face] = toAsset(asset, root, landscape ? landscapeBounds : portraitBounds);
                next = face + 1;
            }
        }
        overlay.upLimit = flt(element, "upLimit", overlay.upLimit);
        overlay.downLimit = flt(element, "downLimit", overlay.downLimit);
        overlay.leftLimit = flt(element, "leftLimit", overlay.leftLimit);
        overlay.rightLimit = flt(element, "rightLimit", overlay.rightLimit);
        overlay.rotX = flt(element, "rotX", overlay.rotX);
        overlay.rotY = flt(element, "rotY", overlay.rotY);
        overlay.initialFieldOfView = flt(element, "initialFieldOfView", overlay.initialFieldOfView);
        overlay.minFieldOfView = flt(element, "minFieldOfView", overlay.minFieldOfView);
        overlay.maxFieldOfView = flt(element, "maxFieldOfView", overlay.maxFieldOfView);
        overlay.useRectilinearFieldOfView = bool(element, "useRectilinearFieldOfView", overlay.useRectilinearFieldOfView);
        return overlay;
    }

    private ScrollableFrameOverlay readScrollableFrameOverlay(Element element, String id, File root) throws FolioReaderException {
        ScrollableFrameOverlay overlay = new ScrollableFrameOverlay(id);
        overlay.showScrollIndicators = bool(element, "showScrollIndicators", overlay.showScrollIndicators);
        overlay.allowVerticalScroll = bool(element, "allowVerticalScroll", overlay.allowVerticalScroll);
        overlay.allowHorizontalScroll = bool(element, "allowHorizontalScroll", overlay.allowHorizontalScroll);
        // Scrollable bounds use the same x, y, width and height attributes as overlay bounds.
        overlay.portraitScrollableBounds = rect(element.child("portraitScrollableBounds"));
        overlay.landscapeScrollableBounds = rect(element.child("landscapeScrollableBounds"));
        // Children keep bounds relative to the frame, and a child with bounds in both orientations
        // goes into both lists.
        for (Overlay child : readChildren(element, root)) {
            if (child.portraitBounds != null) {
                overlay.portraitChildren.add(child);
            }
            if (child.landscapeBounds != null) {
                overlay.landscapeChildren.add(child);
            }
        }
        return overlay;
    }

    private VideoOverlay readVideoOverlay(Element element, String id, File root) {
        VideoOverlay overlay = new VideoOverlay(id);
        overlay.uri = uri(element, "source", root);
        overlay.playInContext = bool(element, "playInContext", overlay.playInContext);
        overlay.showControlsByDefault = bool(element, "showControlsByDefault", overlay.showControlsByDefault);
        overlay.autoStart = bool(element, "autoStart", overlay.autoStart);
        overlay.autoStartDelay = integer(element, "autoStartDelay", overlay.autoStartDelay);
        overlay.hideWhenFinishedPlaying = bool(element, "hideWhenFinishedPlaying", overlay.hideWhenFinishedPlaying);
        overlay.allowPause = bool(element, "allowPause", overlay.allowPause);
        return overlay;
    }

    private WebviewOverlay readWebviewOverlay(Element element, String id, File root) {
        WebviewOverlay overlay = new WebviewOverlay(id);
        overlay.uri = uri(element, "source", root);
        overlay.hasSoftBottom = bool(element, "hasSoftBottom", overlay.hasSoftBottom);
        overlay.autoStart = bool(element, "autoStart", overlay.autoStart);
        overlay.autoStartDelay = integer(element, "autoStartDelay", overlay.autoStartDelay);
        overlay.useTransparentBackground = bool(element, "useTransparentBackground", overlay.useTransparentBackground);
        overlay.userInteractionEnabled = bool(element, "userInteractionEnabled", overlay.userInteractionEnabled);
        overlay.scaleContentToFit = bool(element, "scaleContentToFit", overlay.scaleContentToFit);
        overlay.isTrustedContent = bool(element, "isTrustedContent", overlay.isTrustedContent);
        return overlay;
    }

    /**
     * The child overlays of a container or frame, with bounds relative to their parent.
     */
    private List<Overlay> readChildren(Element element, File root) throws FolioReaderException {
        List<Overlay> children = new ArrayList<Overlay>();
        // Only overlay children are read; children get no page entry, so buildTiles never offsets
        // them.
        for (Element childElement : element.children("overlay")) {
            Overlay child = readOverlay(childElement, root);
            // Slideshows nested in a container or frame are converted as at top level, so they too
            // yield several children.
            if (child instanceof SlideshowOverlay) {
                children.addAll(convertSlideshow((SlideshowOverlay) child));
            }
            else if (child != null) {
                children.add(child);
            }
        }
        return children;
    }

    private ContainerOverlay readContainerOverlay(Element element, String id, File root) throws FolioReaderException {
        ContainerOverlay container = new ContainerOverlay(id);
        if (element.attr("layoutPolicy") != null) {
            container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(element.attr("layoutPolicy"));
        }
        container.showScrollIndicators = bool(element, "showScrollIndicators", container.showScrollIndicators);
        container.hiddenUntilTriggered = bool(element, "hiddenUntilTriggered", container.hiddenUntilTriggered);
        container.circularViewEnabled = bool(element, "circularViewEnabled", container.circularViewEnabled);
        container.stateTransitionDuration = integer(element, "stateTransitionDuration", container.stateTransitionDuration);
        container.defaultState = element.attr("defaultState");
        for (Overlay child : readChildren(element, root)) {
            if (child.portraitBounds != null) {
                container.portraitChildren.add(child);
            }
            if (child.landscapeBounds != null) {
                container.landscapeChildren.add(child);
            }
        }
        for (Element state : element.children("state")) {
            Set<String> childIds = new LinkedHashSet<String>();
            for (Element child : state.children("child")) {
                // A state lists the ids of the children shown in it; the set keeps file order and
                // drops repeated ids.
                childIds.add(child.attr("id"));
            }
            // Keyed by state name in file order, so a repeated name keeps the last list while the
            // first name's place in the order stays.
            container.overlayStates.put(state.attr("name"), childIds);
        }
        for (Element eventElement : element.children("event")) {
            OverlayEvent event = new OverlayEvent();
            // Both type and handler texts go through fromString, so unknown values end the read.
            event.type = OverlayEvent.Type.fromString(eventElement.attr("type"));
            event.handler = OverlayEvent.Handler.fromString(eventElement.attr("handler"));
            event.reverseDirection = bool(eventElement, "reverseDirection", false);
            container.overlayEvents.add(event);
        }
        return container;
    }

    /**
     * A container is shown as a multi-state overlay: one state per named state (or per child when
     * none is named) holding its children; a swipe event that changes state gives the swipe
     * direction.
     */
    private MultiStateOverlay convertContainer(ContainerOverlay container) {
        MultiStateOverlay overlay = new MultiStateOverlay(container.id);
        // Copies the container's bindings and display settings; the states are built from its
        // children below.
        overlay.bindings.addAll(container.bindings);
        overlay.hiddenUntilTriggered = container.hiddenUntilTriggered;
        overlay.circularViewEnabled = container.circularViewEnabled;
        overlay.stateTransitionDuration = container.stateTransitionDuration;

        // With no named states, each child becomes its own state keyed by its id: portrait
        // children first, then landscape children not already listed.
        if (container.overlayStates.isEmpty()) {
            List<Overlay> all = new ArrayList<Overlay>(container.portraitChildren);
            for (Overlay child : container.landscapeChildren) {
                if (!all.contains(child)) {
                    all.add(child);
                }
            }
            for (Overlay child : all) {
                container.overlayStates.put(child.id, Collections.singleton(child.id));
            }
        }
        // States follow the order of overlayStates, which decides the fallback default state
        // below.
        for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
            MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), overlay);
            for (Overlay child : container.portraitChildren) {
                // A child belongs to a state when its id is in the state's set; children whose ids
                // are in no set show in no state.
                if (entry.getValue().contains(child.id)) {
                    state.portraitChildren.add(child);
                }
            }
            for (Overlay child : container.landscapeChildren) {
                if (entry.getValue().contains(child.id)) {
                    state.landscapeChildren.add(child);
                }
            }
            overlay.states.put(entry.getKey(), state);
        }
        if (container.defaultState != null) {
            // A defaultState that names no state gives null here, and then the first state is used
            // instead.
            overlay.defaultState = overlay.states.get(container.defaultState);
        }
        if (overlay.defaultState == null && !overlay.states.isEmpty()) {
            overlay.defaultState = overlay.states.values().iterator().next();
        }
        // Only the first event with the CHANGE_STATE handler sets the swipe; other handlers are
        // ignored.
        for (OverlayEvent event : container.overlayEvents) {
            if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
                if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
                    // Every type other than HORIZONTAL_SWIPE maps to vertical swiping, and
                    // reverseDirection picks the reverse variant.
                    overlay.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                }
                else {
                    overlay.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
                }
                break;
            }
        }
        return overlay;
    }

    private SlideshowOverlay readSlideshowOverlay(Element element, String id, File root, List<OverlayAsset> assets,
                                                  Rect portraitBounds, Rect landscapeBounds) {
        SlideshowOverlay overlay = new SlideshowOverlay(id);
        overlay.crossFadeImages = bool(element, "crossFadeImages", overlay.crossFadeImages);
        // Durations and delays are read in seconds as floats and only converted to milliseconds in
        // convertSlideshow.
        overlay.crossFadeImageDelay = flt(element, "crossFadeImageDelay", overlay.crossFadeImageDelay);
        overlay.defaultSelected = bool(element, "defaultSelected", overlay.defaultSelected);
        overlay.autoStart = bool(element, "autoStart", overlay.autoStart);
        overlay.autoStartDelay = flt(element, "autoStartDelay", overlay.autoStartDelay);
        overlay.loopCount = integer(element, "loopCount", overlay.loopCount);
        overlay.reverseImageOrder = bool(element, "reverseImageOrder", overlay.reverseImageOrder);
        overlay.tapEnabled = bool(element, "tapEnabled", overlay.tapEnabled);
        overlay.swipeEnabled = bool(element, "swipeEnabled", overlay.swipeEnabled);
        overlay.swipeStop = bool(element, "swipeStop", overlay.swipeStop);
        overlay.autoTransitionDuration = flt(element, "autoTransitionDuration", overlay.autoTransitionDuration);
        overlay.autoPlayStopAtLast = bool(element, "autoPlayStopAtLast", overlay.autoPlayStopAtLast);
        // A missing layout element gives null, and convertSlideshow then uses the whole slideshow
        // as the display area and creates no buttons.
        overlay.portraitLayout = readSlideshowLayout(element.child("portraitLayout"));
        overlay.landscapeLayout = readSlideshowLayout(element.child("landscapeLayout"));
        overlay.portraitAssets = new LinkedHashMap<String, Asset>();
        overlay.landscapeAssets = new LinkedHashMap<String, Asset>();
        // Counts every asset per orientation, including ones with an id, so unnamed assets are
        // named by position. Example: portrait assets [id "a", no id] give keys "a" and "asset1".
        int[] number = new int[2];
        for (OverlayAsset asset : assets) {
            Rect bounds = asset.isLandscape ? landscapeBounds : portraitBounds;
            String assetId = asset.id != null ? asset.id : "asset" + number[asset.isLandscape ? 1 : 0];
            (asset.isLandscape ? overlay.landscapeAssets : overlay.portraitAssets).put(assetId, toAsset(asset, root, bounds));
            // The counter grows for every asset, so generated names follow the asset's position
            // within its orientation.
            number[asset.isLandscape ? 1 : 0]++;
        }
        return overlay;
    }

    private SlideshowOverlay.Layout readSlideshowLayout(Element element) {
        if (element == null) {
            return null;
        }
        SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
        // Display bounds are relative to the slideshow and are offset into place by
        // convertSlideshow.
        layout.displayBounds = rect(element.child("displayBounds"));
        layout.buttons = new ArrayList<SlideshowOverlay.Button>();
        for (Element buttonElement : element.children("button")) {
            SlideshowOverlay.Button button = new SlideshowOverlay.Button();
            button.targetId = buttonElement.attr("target");
            button.stopEnabled = bool(buttonElement, "stopEnabled", false);
            button.defaultId = buttonElement.attr("defaultAsset");
            button.selectedId = buttonElement.attr("selectedAsset");
            // The button element carries its own x, y, width and height, relative to the
            // slideshow.
            button.bounds = rect(buttonElement);
            layout.buttons.add(button);
        }
        return layout;
    }

    /**
     * A slideshow is shown as a multi-state overlay with one image state per slide (the assets no
     * button uses) in the display bounds, plus one button per slide button that changes to its
     * slide. Tapping moves to the next slide, auto start plays the slides once in view.
     */
    private List<Overlay> convertSlideshow(SlideshowOverlay slideshow) {
        List<Overlay> result = new ArrayList<Overlay>();
        MultiStateOverlay overlay = new MultiStateOverlay(slideshow.id);
        overlay.contentDescriptionForAutomation = slideshow.contentDescriptionForAutomation;
        // Seconds become milliseconds: a cross-fade delay of 0.5 gives 500 ms, and no cross-fade
        // gives 0.
        overlay.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
        // A loop count of 0 plays once; any other value lets the states wrap around.
        overlay.circularViewEnabled = slideshow.loopCount != 0;
        overlay.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
        // The slide view comes first in the result, and the buttons follow in first-seen order.
        result.add(overlay);

        // Keyed by the button id, so the portrait and landscape buttons for the same slide become
        // one overlay with both bounds.
        Map<String, ButtonOverlay> buttons = new LinkedHashMap<String, ButtonOverlay>();
        for (int i = 0; i < 2; i++) {
            boolean landscape = i == 1;
            Rect bounds = landscape ? slideshow.landscapeBounds : slideshow.portraitBounds;
            // An orientation in which the slideshow has no bounds gets no display, no slides and
            // no buttons.
            if (bounds == null) {
                continue;
            }
            SlideshowOverlay.Layout layout = landscape ? slideshow.landscapeLayout : slideshow.portraitLayout;
            LinkedHashMap<String, Asset> assets = landscape ? slideshow.landscapeAssets : slideshow.portraitAssets;
            // Without display bounds the slides fill the whole slideshow; the offset then places
            // them on the page. Example: slideshow at (100,200) with display (0,0,400,300) gives
            // (100,200,500,500).
            Rect display = layout != null && layout.displayBounds != null ? new Rect(layout.displayBounds) : new Rect(0, 0, bounds.width(), bounds.height());
            display.offset(bounds.left, bounds.top);
            if (landscape) {
                overlay.landscapeBounds = display;
            }
            else {
                overlay.portraitBounds = display;
            }

            // Assets used as a button's default or selected image are kept out of the slides.
            Set<String> buttonAssets = new LinkedHashSet<String>();
            if (layout != null) {
                for (SlideshowOverlay.Button button : layout.buttons) {
                    buttonAssets.add(button.defaultId);
                    buttonAssets.add(button.selectedId);
                }
            }
            List<String> slides = new ArrayList<String>();
            for (String assetId : assets.keySet()) {
                if (!buttonAssets.contains(assetId)) {
                    slides.add(assetId);
                }
            }
            // Reversal happens per orientation, before the states are created, so it also changes
            // which state comes first.
            if (slideshow.reverseImageOrder) {
                Collections.reverse(slides);
            }
            for (String slide : slides) {
                // States are shared by slide id across orientations, so a slide present in both
                // gets one state with a child in each orientation.
                MultiStateOverlay.State state = overlay.states.get(slide);
                if (state == null) {
                    state = new MultiStateOverlay.State(slide, overlay);
                    overlay.states.put(slide, state);
                }
                ImageOverlay image = new ImageOverlay(slideshow.id + "/" + slide);
                image.scalingBehavior = ScalingBehavior.ISOMORPHIC;
                // Images fill the display and are relative to it, not to the page.
                Rect imageBounds = new Rect(0, 0, display.width(), display.height());
                if (landscape) {
                    image.landscapeBounds = imageBounds;
                    image.landscapeAsset = assets.get(slide);
                    state.landscapeChildren.add(image);
                }
                else {
                    image.portraitBounds = imageBounds;
                    image.portraitAsset = assets.get(slide);
                    state.portraitChildren.add(image);
                }
            }

            if (layout != null) {
                for (SlideshowOverlay.Button button : layout.buttons) {
                    // The button id is derived from the slide it targets, so two buttons with the
                    // same target in one layout share an overlay and the later one's bounds win.
                    String buttonId = slideshow.id + "/button/" + button.targetId;
                    ButtonOverlay buttonOverlay = buttons.get(buttonId);
                    if (buttonOverlay == null) {
                        buttonOverlay = new ButtonOverlay(buttonId);
                        // Bindings are added only when the button is first created, so an id seen
                        // again in the other orientation does not get them twice.
                        buttonOverlay.bindings.add(slideshowButtonBinding(slideshow, button));
                        // The button shows its selected asset (as the pressed one) while its slide is shown.
                        MatchOverlayBinding selected = new MatchOverlayBinding();
                        selected.target = slideshow.id;
                        selected.attributeToMatch = "state";
                        selected.valueToMatch = button.targetId;
                        selected.attributeToSet = "selected";
                        selected.valueToSetIfMatch = "true";
                        selected.valueToSetIfNoMatch = "false";
                        buttonOverlay.bindings.add(selected);
                        buttons.put(buttonId, buttonOverlay);
                    }
                    // Button bounds are offset by the slideshow's origin, not the display's, since
                    // they are relative to the slideshow; a button without bounds gets an empty
                    // rect at that origin.
                    Rect buttonBounds = button.bounds != null ? new Rect(button.bounds) : new Rect();
                    buttonBounds.offset(bounds.left, bounds.top);
                    if (landscape) {
                        buttonOverlay.landscapeBounds = buttonBounds;
                        buttonOverlay.landscapeNormalAsset = assets.get(button.defaultId);
                        // The selected asset serves both as the pressed image and as the selected
                        // image.
                        buttonOverlay.landscapeDownAsset = buttonOverlay.landscapeSelectedAsset = assets.get(button.selectedId);
                    }
                    else {
                        buttonOverlay.portraitBounds = buttonBounds;
                        buttonOverlay.portraitNormalAsset = assets.get(button.defaultId);
                        buttonOverlay.portraitDownAsset = buttonOverlay.portraitSelectedAsset = assets.get(button.selectedId);
                    }
                }
            }
        }
        // With no slides there is no state, and the default is left untouched.
        if (!overlay.states.isEmpty()) {
            // The first slide shows at first unless the slideshow starts with none selected.
            overlay.defaultState = slideshow.defaultSelected ? overlay.states.values().iterator().next() : null;
        }

        if (slideshow.tapEnabled) {
            // A tap moves to the next state, stopping at the last slide when the slideshow does
            // not loop.
            OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            NextStateOverlayAction next = new NextStateOverlayAction(true);
            next.target = slideshow.id;
            next.stopAtEnd = slideshow.loopCount == 0;
            tap.action = next;
            overlay.bindings.add(tap);
        }
        if (slideshow.autoStart) {
            OnEventOverlayBinding enterView = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
            OverlayActionGroup sequence = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
            sequence.actions = new ArrayList<BaseOverlayAction>();
            SleepOverlayAction sleep = new SleepOverlayAction();
            // Seconds to milliseconds: an auto-start delay of 1.5 gives a 1500 ms sleep before
            // playback.
            sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
            sequence.actions.add(sleep);
            sequence.actions.add(playSlideshow(slideshow));
            enterView.action = sequence;
            overlay.bindings.add(enterView);
        }
        // Buttons follow the slide view, in the order their ids were first seen.
        result.addAll(buttons.values());
        return result;
    }

    private OnEventOverlayBinding slideshowButtonBinding(SlideshowOverlay slideshow, SlideshowOverlay.Button button) {
        OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
        changeState.target = slideshow.id;
        changeState.state = button.targetId;
        // With stopEnabled, a press first stops any running playback and then changes to the
        // button's slide.
        if (button.stopEnabled) {
            OverlayActionGroup sequence = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
            sequence.actions = new ArrayList<BaseOverlayAction>();
            StopOverlayAction stop = new StopOverlayAction();
            stop.target = slideshow.id;
            sequence.actions.add(stop);
            sequence.actions.add(changeState);
            binding.action = sequence;
        }
        else {
            binding.action = changeState;
        }
        return binding;
    }

    private PlaySlideshowOverlayAction playSlideshow(SlideshowOverlay slideshow) {
        PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
        play.target = slideshow.id;
        play.stopAtEnd = slideshow.autoPlayStopAtLast;
        // Seconds to milliseconds: an auto-transition of 2.0 shows each slide for 2000 ms.
        play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
        // Matches the multi-state overlay's own transition duration, so played and manual changes
        // fade alike.
        play.stateTransitionDurationInMs = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
        play.loopCount = slideshow.loopCount;
        return play;
    }

    // ---------------------------------------------------------------------------------------
    // Bindings and actions

    private void readBindings(Element element, BindableOverlay overlay, File root) {
        // Walks all children in document order, so bindings keep the file's order; elements other
        // than onEvent and match are skipped.
        for (Element child : element.children) {
            if (child.name.equals("onEvent")) {
                OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(child.attr("type")));
                binding.target = child.attr("target");
                List<BaseOverlayAction> actions = readActions(child, root);
                // A single action is used as it is and several are wrapped in a sequence; with
                // none the binding has no action.
                if (actions.size() == 1) {
                    binding.action = actions.get(0);
                }
                else if (!actions.isEmpty()) {
                    OverlayActionGroup sequence = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                    sequence.actions = actions;
                    binding.action = sequence;
                }
                overlay.bindings.add(binding);
            }
            else if (child.name.equals("match")) {
                MatchOverlayBinding binding = new MatchOverlayBinding();
                binding.target = child.attr("target");
                binding.attributeToSet = child.attr("attributeToSet");
                binding.attributeToMatch = child.attr("attributeToMatch");
                binding.valueToMatch = child.attr("valueToMatch");
                binding.valueToSetIfMatch = child.attr("valueToSetIfMatch");
                binding.valueToSetIfNoMatch = child.attr("valueToSetIfNoMatch");
                overlay.bindings.add(binding);
            }
        }
    }

    private List<BaseOverlayAction> readActions(Element parent, File root) {
        // Children that are not actions give null from readAction and are skipped, so unknown
        // elements do not fail the read.
        List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();
        for (Element child : parent.children) {
            BaseOverlayAction action = readAction(child, root);
            if (action != null) {
                actions.add(action);
            }
        }
        return actions;
    }

    /**
     * One action or group of actions; null for an element that is not an action.
     */
    private BaseOverlayAction readAction(Element element, File root) {
        BaseOverlayAction action;
        String name = element.name;
        if (name.equals("sequence") || name.equals("parallel")) {
            // The element name itself names the group type, and nested groups are read
            // recursively.
            OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(name));
            group.actions = readActions(element, root);
            action = group;
        }
        else if (name.equals("changeState")) {
            ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
            changeState.state = element.attr("state");
            action = changeState;
        }
        else if (name.equals("nextState")) {
            // Steps forward unless forward="false" (or 0 or no).
            NextStateOverlayAction nextState = new NextStateOverlayAction(bool(element, "forward", true));
            nextState.stopAtEnd = bool(element, "stopAtEnd", nextState.stopAtEnd);
            action = nextState;
        }
        else if (name.equals("openLink")) {
            // The link is resolved like other sources, and both confirmation flags default to
            // false.
            action = new OpenLinkAction(uri(element, "uri", root), bool(element, "requestConfirmation", false), bool(element, "openInApp", false));
        }
        else if (name.equals("pause")) {
            action = new PauseOverlayAction();
        }
        else if (name.equals("reset")) {
            action = new ResetOverlayAction();
        }
        else if (name.equals("start")) {
            StartOverlayAction start = new StartOverlayAction();
            start.stopAtEnd = bool(element, "stopAtEnd", start.stopAtEnd);
            action = start;
        }
        else if (name.equals("stop")) {
            action = new StopOverlayAction();
        }
        else if (name.equals("sleep")) {
            SleepOverlayAction sleep = new SleepOverlayAction();
            sleep.timeInMs = integer(element, "timeInMs", sleep.timeInMs);
            action = sleep;
        }
        else if (name.equals("setProperty")) {
            SetPropertyOverlayAction setProperty = new SetPropertyOverlayAction();
            setProperty.propertyName = element.attr("name");
            setProperty.propertyValue = element.attr("value");
            action = setProperty;
        }
        else if (name.equals("playSlideshow")) {
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.stopAtEnd = bool(element, "stopAtEnd", play.stopAtEnd);
            play.delayInMs = integer(element, "delayInMs", play.delayInMs);
            play.reverseDirection = bool(element, "reverseDirection", play.reverseDirection);
            play.toggle = bool(element, "toggle", play.toggle);
            play.stateTransitionDurationInMs = integer(element, "stateTransitionDurationInMs", play.stateTransitionDurationInMs);
            action = play;
        }
        else {
            return null;
        }
        // Only OverlayAction subclasses carry a target; a group has none, while every action,
        // groups included, takes loopCount.
        if (action instanceof OverlayAction) {
            ((OverlayAction) action).target = element.attr("target");
        }
        action.loopCount = integer(element, "loopCount", action.loopCount);
        return action;
    }

    // ---------------------------------------------------------------------------------------
    // Values

    private static boolean isLandscape(String orientation) {
        // An absent orientation means portrait.
        if (orientation == null || orientation.equals(PORTRAIT)) {
            return false;
        }
        if (orientation.equals(LANDSCAPE)) {
            return true;
        }
        // Raised as IllegalArgumentException so the public methods report it as
        // FolioReaderException.
        throw new IllegalArgumentException("Unknown orientation " + orientation);
    }

    /**
     * A value with a scheme (http:, navto: ...) as it is; a path relative to the article root as
     * a file Uri.
     */
    private static Uri resolve(File root, String value) {
        Uri uri = Uri.parse(value);
        if (uri.getScheme() != null) {
            return uri;
        }
        return Uri.fromFile(root != null ? new File(root, value) : new File(value));
    }

    private static Uri uri(Element element, String name, File root) {
        String value = element.attr(name);
        return value != null ? resolve(root, value) : null;
    }

    private static Boolean bool(Element element, String name, Boolean defaultValue) {
        String value = element.attr(name);
        if (value == null) {
            return defaultValue;
        }
        // true, yes and 1 give TRUE, and false, no and 0 give FALSE; the words ignore case.
        if (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes")) {
            return Boolean.TRUE;
        }
        if (value.equalsIgnoreCase("false") || value.equals("0") || value.equalsIgnoreCase("no")) {
            return Boolean.FALSE;
        }
        // Any other text fails the read instead of falling back to the default.
        throw new IllegalArgumentException("Not a boolean: " + name + "=" + value);
    }

    private static boolean childBool(Element element, String childName) {
        String value = element.childText(childName);
        // Unlike bool this never fails: an absent child or unrecognised text is false.
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes"));
    }

    private static Integer integer(Element element, String name, Integer defaultValue) {
        String value = element.attr(name);
        // Surrounding spaces are trimmed before parsing, while text that is not an integer raises
        // NumberFormatException, which the public methods catch as IllegalArgumentException.
        return value != null ? Integer.valueOf(Integer.parseInt(value.trim())) : defaultValue;
    }

    private static float flt(Element element, String name, float defaultValue) {
        String value = element.attr(name);
        // Same rules as integer, for floats.
        return value != null ? Float.parseFloat(value.trim()) : defaultValue;
    }

    private static int color(Element element, String name, int defaultValue) {
        String value = element.attr(name);
        return value != null ? Color.parseColor(value.trim()) : defaultValue;
    }

    private static Dimension size(Element element) {
        // Null only when both attributes are absent; when one is given the other becomes 0, so
        // width="200" alone gives 200x0.
        if (element.attr("width") == null && element.attr("height") == null) {
            return null;
        }
        return new Dimension(integer(element, "width", 0), integer(element, "height", 0));
    }

    private static Rect rect(Element element) {
        if (element == null) {
            return null;
        }
        int x = integer(element, "x", 0);
        int y = integer(element, "y", 0);
        // Width and height become right and bottom: x=10 and width=100 give left 10 and right 110;
        // absent values are 0.
        return new Rect(x, y, x + integer(element, "width", 0), y + integer(element, "height", 0));
    }

    private static int page(Element boundsElement) {
        // Page 0 when the bounds element or its page attribute is absent.
        return boundsElement != null ? integer(boundsElement, "page", 0) : 0;
    }

    private static List<String> list(String value) {
        List<String> result = new ArrayList<String>();
        if (value != null) {
            // " a, ,b " gives [a, b]: items are trimmed and empty ones dropped.
            for (String item : value.split(",")) {
                if (item.trim().length() > 0) {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }

    /**
     * ISO 8601 date and time ("2014-05-10T00:00:00Z", with an offset such as "+09:00", or a bare
     * date "2014-05-10").
     */
    private static Date date(String value) throws FolioReaderException {
        // Absent or blank text means no date, not an error.
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        String text = value.trim();
        try {
            // A 10-character value is a bare date, read at midnight UTC.
            if (text.length() == 10) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(text);
            }
            // A trailing "Z" becomes "+0000", the form that SimpleDateFormat's Z pattern accepts.
            if (text.endsWith("Z")) {
                text = text.substring(0, text.length() - 1) + "+0000";
            }
            else if (text.length() > 6 && text.charAt(text.length() - 3) == ':'
                    && (text.charAt(text.length() - 6) == '+' || text.charAt(text.length() - 6) == '-')) {
                // An offset with a colon loses the colon: "+09:00" at the end becomes "+0900".
                text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
            }
            // A dot selects the pattern with milliseconds, which accepts three digits after it.
            String pattern = text.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";
            // Locale.US keeps the parse independent of the device locale.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        }
        catch (ParseException e) {
            throw new FolioReaderException(e);
        }
    }
}
