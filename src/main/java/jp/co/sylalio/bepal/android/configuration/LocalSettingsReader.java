package jp.co.sylalio.bepal.android.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.TargetDimension;
import jp.co.sylalio.bepal.android.utils.BaseXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * LocalSettingsReader is responsible for getting the application's predefined/hard-coded settings
 * from the application-settings.xml file.
 */
@Singleton
class LocalSettingsReader {
    /** The application context used by this object. */
    private Context _context;

    /**
     * Constructor.
     *
     * @param appContext The application context used by this object.
     */
    @Inject
    public LocalSettingsReader(Context appContext) {
         _context = appContext;
    }

    /**
     * Gets a list of the application's predefined settings.
     *
     * @return A map of application settings.
     */
    public Map<String, Object> getSettings() {
        // Settings parsed before an exception stay in the map. If the resource is missing, the map
        // comes back empty rather than null.
        final Map<String, Object> retVal = new HashMap<String, Object>();

        try {
            // The parser closes the resource stream, including on failure.
            AppSettingsXmlParser.parseAppSettingsXml(
                _context.getResources().openRawResource(R.raw.application_settings),
                retVal
            );
        } catch (Resources.NotFoundException e) {
            DpsLog.e(
                DpsLogCategory.SETTINGS,
                "Failed to find the application-settings.xml file",
                e
            );
        } catch (XmlPullParserException e) {
            DpsLog.e(
                DpsLogCategory.SETTINGS,
                "Failed to parse the application-settings.xml file",
                e
            );
        } catch (IOException e) {
            DpsLog.e(
                DpsLogCategory.SETTINGS,
                "Failed to parse the application-settings.xml file",
                e
            );
        }

        return retVal;
    }

    /**
     * AppSettingsXmlParser is responsible for parsing the application-settings.xml file and
     * putting the values into a more manageable object.
     */
    private static class AppSettingsXmlParser extends BaseXmlParser {
        /**
         * Reads the application settings XML file from the given data stream.
         *
         * @param inputStream The input stream to read from.
         *
         * @param settingsHolder A Map object that this method will populate with the data read
         * from the given input stream.
         *
         * @throws XmlPullParserException if a parsing error occurs while reading the stream.
         *
         * @throws IOException if an error occurs while reading the stream.
         */
        public static void parseAppSettingsXml(
            InputStream inputStream,
            Map<String, Object> settingsHolder)
            throws XmlPullParserException, IOException
        {
            XmlPullParser parser = createParser(inputStream);
            parser.nextTag();

            try {
                // The Settings root is entered rather than skipped, so its children are visited.
                // The loop ends at the first end tag at this level.
                while (parser.getEventType() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();

                        if ("Settings".equals(name)) {
                            //  Don't do anything with the Settings element.
                        } else if ("Android".equals(name)) {
                            processAndroidTag(parser, settingsHolder);
                        } else {
                            skipTag(parser);
                        }
                    }

                    parser.next();
                }
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    //  We were just releasing the stream, this exception is not meant to
                    //  propagate out.
                }
            }
        }

        private static void processAndroidTag(
            XmlPullParser parser,
            final Map<String, Object> appSettings)
            throws XmlPullParserException, IOException
        {
            // Steps past the Android start tag, so its children get keys with no "Android/"
            // prefix.
            parser.next();
            processSubTag(parser, appSettings, "");
        }

        private static void processSubTag(
            XmlPullParser parser,
            Map<String, Object> appSettings,
            String path)
            throws XmlPullParserException, IOException
        {
            // Keys are element names joined with "/". For example, a value in GooglePlay inside
            // Marketplace is stored as "Marketplace/GooglePlay".
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    // Attributes are readable only at the start tag, so this must run before the
                    // text read below moves the parser on.
                    if (path.startsWith("SupportedRenditions") && name.equals("Rendition")) {
                        processRenditionTag(parser, appSettings);
                    }

                    String value = readXmlTextNoFail(parser).trim();

                    // Only these three names under Marketplace set the Marketplace key. A later
                    // match overwrites an earlier one.
                    if (
                        path.startsWith("Marketplace") &&
                            (name.equals("GooglePlay") ||
                            name.equals("Amazon") ||
                            name.equals("Samsung")))
                    {
                        //  Remember which marketplace this build is for.
                        appSettings.put("Marketplace", name);
                    }

                    // Non-empty text is a leaf setting. Otherwise the element is a group and
                    // recurses with its name added to the path.
                    if (!Strings.isNullOrEmpty(value)) {
                        appSettings.put(path.concat(name), value);
                    } else {
                        processSubTag(parser, appSettings, path.concat(name + "/"));
                    }
                }

                parser.next();
            }
        }

        /**
         * A missing or non-numeric ShortEdge or LongEdge drops the rendition without logging.
         */
        private static void processRenditionTag(
            final XmlPullParser parser,
            final Map<String, Object> appSettings)
        {
            final String widthStr = parser.getAttributeValue(null, "ShortEdge");
            final String heightStr = parser.getAttributeValue(null, "LongEdge");

            if (widthStr != null && heightStr != null) {
                final Integer width = Ints.tryParse(widthStr);
                final Integer height = Ints.tryParse(heightStr);

                if (width != null && height != null) {
                    // All renditions go into one list stored under SupportedRenditions, which is
                    // created on first use.
                    @SuppressWarnings("unchecked") Collection<TargetDimension> dimensions =
                        (Collection<TargetDimension>) appSettings.get("SupportedRenditions");

                    if (dimensions == null) {
                        dimensions = new ArrayList<TargetDimension>();
                        appSettings.put("SupportedRenditions", dimensions);
                    }

                    try {
                        // LongEdge is passed first and ShortEdge second. A pair the constructor
                        // rejects is logged and left out.
                        dimensions.add(new TargetDimension(height, width));
                    } catch (IllegalArgumentException e) {
                        DpsLog.e(DpsLogCategory.SETTINGS, e);
                    }
                }
            }
        }
    }
}
