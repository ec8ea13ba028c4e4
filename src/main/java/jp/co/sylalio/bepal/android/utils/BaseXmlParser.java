/*
 * Static helpers shared by pull-parser based XML readers. createParser prepares a parser on a
 * stream. The read helpers expect the parser on an element's start tag and consume that element's
 * text and end tag. nextChild walks the children of the current element, and skipTag discards a
 * whole subtree. The convert helpers map null to a default. parseDateString routes every date
 * through one shared format that rewrites time zone suffixes.
 */
package jp.co.sylalio.bepal.android.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {
    /**
     * Private members
     */

    @SuppressLint("SimpleDateFormat")
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
        /**
         * Normalizes the time zone suffix so that the Z pattern can parse it
         */
        @Override
        public Date parse(String string, ParsePosition position) {
            String fixedString;
            // A trailing Z is replaced by GMT, which the Z pattern accepts as a general time zone
            // when parsing.
            if (string.endsWith("Z")) {
                String correctedString = string.substring(0, string.length() - 1);
                fixedString = correctedString + "GMT";
                return super.parse(fixedString, position);
            } else {
                // Drop the colon inside a trailing offset such as +09:00
                fixedString = string.replaceFirst(":(?=[0-9]{2}$)", "");
                // The regex removes only a colon followed by exactly two digits at the end, so
                // +09:00 becomes +0900 and +0900 stays as it is.
                return super.parse(fixedString, position);
            }
        }
    };

    /**
     * Static protected methods
     */

    protected static XmlPullParser createParser(InputStream stream) throws XmlPullParserException {
        PullParserFactory factory = PullParserFactory.getInstance();
        XmlPullParser pullParser = factory.buildParser();
        // With namespace processing off, getName returns a tag with its prefix, as in ns:item.
        pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        pullParser.setInput(stream, null);
        return pullParser;
    }

    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = null;
        // Only text directly after the start tag counts. An empty element such as <a/> or <a></a>
        // gives END_TAG here, so null is returned with the parser already on the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves past the text to the element's end tag, so either outcome leaves the parser on
            // a tag. nextTag throws if non-whitespace content such as a child element follows the
            // text.
            parser.nextTag();
        }
        return result;
    }

    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String value = readXmlText(parser);
        if (value == null) {
            value = "";
        }

        return value;
    }

    /**
     * Like readXmlText, with surrounding white space removed; an empty or blank text gives null.
     */
    protected static String readTrimmedText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = readXmlText(parser);
        return (text != null && !text.trim().isEmpty()) ? text.trim() : null;
    }

    /**
     * Moves to the next child element of the current element. False once its end tag is reached.
     */
    protected static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event;
        // Text between children is skipped. Each child must be fully consumed, for example with
        // skipTag, before the next call; otherwise the child's own end tag stops the loop early.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
        }
        return false;
    }

    protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException {
        return convertToInt(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException {
        return convertToBoolean(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws XmlPullParserException, IOException {
        return convertToBoolean(readXmlText(parser), defaultValue);
    }

    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The parser must be on a start tag. For <a><b/></a> the depth goes 1, 2, 1, 0, stopping
        // on the end tag of a.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public static long convertToLong(String value, long defaultValue) {
        // Null gives the default, but non-numeric text, including an empty string, throws
        // NumberFormatException.
        return (value != null) ? Long.parseLong(value) : defaultValue;
    }

    public static int convertToInt(String value, int defaultValue) {
        return (value != null) ? Integer.parseInt(value) : defaultValue;
    }

    public static int convertToInt(String value) {
        return convertToInt(value, 0);
    }

    public static boolean convertToBoolean(String value) {
        return convertToBoolean(value, false);
    }

    public static boolean convertToBoolean(String value, boolean defaultValue) {
        // Only the exact lowercase text true gives true; TRUE, 1 or yes give false. The default
        // applies only to null.
        return (value != null) ? value.equals("true") : defaultValue;
    }

    public static synchronized Date parseDateString(String value) throws ParseException {
        // Null or empty input gives null instead of a ParseException. Synchronized, as the shared
        // date format is not thread-safe.
        return (value != null && !value.isEmpty()) ? _dateParser.parse(value) : null;
    }

}
