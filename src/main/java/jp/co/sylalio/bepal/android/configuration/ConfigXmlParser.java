/*
 * Turns the viewer-role XML from the configuration service into a flat map of names to endpoint
 * strings. parseViewerRoles expects a root result element. It merges what parseEndpoints reads
 * from endpoints, which is one entry per child tag, with what parseApis reads from apis. parseApis
 * keeps the highest api version in the supported range and stores its sign-in URL under
 * external_signin and that version under external_signin_version. XML and I/O errors surface as
 * ConfigParserException, and the stream is closed however parsing ends.
 */
package jp.co.sylalio.bepal.android.configuration;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.configuration.exceptions.ConfigParserException;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.utils.BaseXmlParser;
import jp.co.sylalio.bepal.android.utils.UriUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ConfigXmlParser is responsible for parsing the XML resulting from a query to the Configuration
 * Service and returning an object representation of the data.  Currently, this parser supports
 * API versions 1 to 2.
 */
@Singleton
class ConfigXmlParser extends BaseXmlParser {
    /** The minimum supported API version. */
    private int _minimumSupportedApiVersion = 1;

    /** The maximum supported API version. */
    private int _maximumSupportedApiVersion = 2;

    /**
     * Constructor.
     */
    @Inject
    public ConfigXmlParser() {
        super();
    }

    /**
     * Reads a viewer role application configuration from the given data stream.
     *
     * @param inputStream The input stream to read from.
     *
     * @return A map containing the endpoints represented in the data stream.
     *
     * @throws ConfigParserException if an exception occurs when reading the data stream.
     */
    public Map<String, String> parseViewerRoles(InputStream inputStream)
        throws ConfigParserException
    {
        // Both sub-parsers merge into this map, and because putAll overwrites, a duplicate key
        // takes the value from the later element.
        Map<String, String> theEndpoints = new HashMap<String, String>();

        try {
            final XmlPullParser parser = createParser(inputStream);
            // Moves to the first start tag. require then throws unless that tag is result, and the
            // catch below turns the failure into a ConfigParserException.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "result");

            // Walks the direct children of result. parseApis and parseEndpoints return with the
            // parser on their own end tag, so this test stops only at the end of result.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                if (name.equals("apis")) {
                    theEndpoints.putAll(parseApis(parser));
                } else if (name.equals("endpoints")) {
                    theEndpoints.putAll(parseEndpoints(parser));
                } else {
                    DpsLog.e(
                        DpsLogCategory.CONFIG,
                        "Skipping unexpected start tag [%s] while parsing viewer roles.",
                        name
                    );

                    // An unknown child is skipped, so it does not fail the whole parse.
                    skipTag(parser);
                }
            }
        } catch (IOException e) {
            throw new ConfigParserException(e);
        } catch (XmlPullParserException e) {
            throw new ConfigParserException(e);
        } finally {
            // The caller's stream is closed here whether parsing returned or threw, and any error
            // from closing is swallowed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                //  We were just releasing the stream, this exception is not meant to
                //  propagate out.
            }
        }

        return theEndpoints;
    }

    private Map<String, String> parseEndpoints(XmlPullParser parser)
        throws XmlPullParserException, IOException
    {
        final Map<String, String> retVal = new HashMap<String, String>();
        parser.require(XmlPullParser.START_TAG, null, "endpoints");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Each child becomes one entry keyed by its tag name, so <library>x</library> gives
            // library → x, and a repeated tag keeps its last value.
            retVal.put(
                parser.getName(),
                readXmlTextNoFail(parser)
            );
        }

        return retVal;
    }

    private Map<String, String> parseApis(XmlPullParser parser)
        throws XmlPullParserException, IOException, ConfigParserException
    {
        Map<String, String> retVal = new HashMap<String, String>();
        parser.require(XmlPullParser.START_TAG, null, "apis");

        String serviceAuthUrl = null;
        String nextVersionStr = null;
        int nextVersion;
        // Starting at 0, below the minimum of 1, lets the first supported api pass the comparison
        // with curVersion.
        int curVersion = 0;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();

            if (name.equals("api")) {
                nextVersionStr = parser.getAttributeValue(null, "version");
                // -1 stands for a missing or unparsable version, since parseInt throws on null; it
                // is below the minimum, so that api is skipped.
                nextVersion = -1;

                try {
                    nextVersion = Integer.parseInt(nextVersionStr);
                } catch (NumberFormatException e) {
                    DpsLog.w(
                        DpsLogCategory.CONFIG,
                        "Unable to interpret API version of: %s",
                        nextVersionStr
                    );
                }

                // Example with versions 1, 3, 2 in that order: 1 is taken and curVersion becomes
                // 1, 3 is above the maximum and is skipped, then 2 replaces 1.
                if (_minimumSupportedApiVersion > nextVersion) {
                    DpsLog.w(
                        DpsLogCategory.CONFIG,
                        "Received unsupported API version of: %s",
                        nextVersionStr
                    );

                    skipTag(parser);
                } else if (
                    nextVersion > curVersion &&
                    nextVersion <= _maximumSupportedApiVersion)
                {
                    //  Keep the highest supported version seen so far.
                    serviceAuthUrl = parseApi(parser);
                    // The version is recorded even when parseApi found no URL, so a later api must
                    // carry a higher version to replace it.
                    curVersion = nextVersion;
                } else {
                    // skipTag consumes the whole api element, so the loop resumes at the next
                    // sibling.
                    skipTag(parser);
                }
            } else {
                DpsLog.e(
                    DpsLogCategory.CONFIG,
                    "Skipping unexpected start tag [%s] while parsing apis.",
                    name
                );

                skipTag(parser);
            }
        }

        // Both keys are written only when a URL was found; otherwise the map stays empty.
        if (!Strings.isNullOrEmpty(serviceAuthUrl)) {
            retVal.put("external_signin", serviceAuthUrl);
            // The version is stored as text, for example "2", because the map holds only strings.
            retVal.put("external_signin_version", Integer.toString(curVersion));
        } else {
            DpsLog.e(
                DpsLogCategory.CONFIG,
                "Parsed apis element but was unable to retrieve a serviceAuthUrl."
            );
        }

        return retVal;
    }

    /**
     * An explicit serviceAuthURL takes precedence; without one, the URL is built from serviceHost
     * and servicePath.
     */
    private static String parseApi(XmlPullParser parser)
        throws XmlPullParserException, IOException
    {
        String serviceAuthUrl = null;
        String serviceHost = null;
        String servicePath = null;
        parser.require(XmlPullParser.START_TAG, null, "api");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("serviceHost")) {
                serviceHost = readXmlTextNoFail(parser);
            } else if (name.equals("servicePath")) {
                servicePath = readXmlTextNoFail(parser);
            } else if (name.equals("serviceAuthURL")) {
                serviceAuthUrl = readXmlTextNoFail(parser);
            } else {
                DpsLog.e(
                    DpsLogCategory.CONFIG,
                    "Skipping unexpected start tag [%s] while parsing apis.",
                    name
                );

                skipTag(parser);
            }
        }

        // Example: with no serviceAuthURL, host h and no servicePath, the URL is
        // combinePathParts(h, ""). nullToEmpty keeps null out of that call.
        if (Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost)) {
            String cleanServicePath = Strings.nullToEmpty(servicePath);
            serviceAuthUrl = UriUtils.combinePathParts(serviceHost, cleanServicePath);
        }

        // This is null when the element had neither a serviceAuthURL nor a serviceHost.
        return serviceAuthUrl;
    }
}
