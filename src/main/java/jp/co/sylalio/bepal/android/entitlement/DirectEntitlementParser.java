package jp.co.sylalio.bepal.android.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.utils.BaseXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Class to create and parse the XML payloads and responses from the Direct Entitlement service.</p>
 */
@Singleton
public class DirectEntitlementParser extends BaseXmlParser {
	
    /* (non-Javadoc) 
     * Initializes the object.
     */
    @Inject
    DirectEntitlementParser() { }
    
    /**
     * Creates the payload for sign-in requests.
     * 
     * @param email				The email address of the user
     * @param password			The password of the user  
     * @return					The XML encoded payload for the sign-in request
     * @throws DirectEntitlementParserException
     */
    public String createCredentialsPayload(String email, String password) throws DirectEntitlementParserException {
    	
    	// The content escaper turns markup characters such as & and < into entities, so
    	// credentials cannot break the element structure. Null values become empty elements.
    	Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();
    	
    	String ret = String.format((Locale) null,
    			"<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>",
    			xmlEscaper.escape(email == null ? "" : email), 
    			xmlEscaper.escape(password == null ? "" : password)); 
    	
    	return ret;
    }

    /**
     * Parses the given response from the direct entitlement service for a sign-in operation.  The input stream is
     * closed once this method is finished.
     * 
     * @param inputStream	The raw HTTP response content
     * @return				The parsed domain model from the response content.
     * @throws DirectEntitlementParserException
     */
    public DirectEntitlementResponse parseSignInResponse(InputStream inputStream) throws DirectEntitlementParserException {

    	// When the stream is null, this default is returned unchanged: httpResponseCode is -1, and
    	// token and errorCode are null.
    	DirectEntitlementResponse ret = new DirectEntitlementResponse();
        
        if (inputStream != null) {
            
            try {
            	
                XmlPullParser xpp = createParser(inputStream);
                
                // The loop ends at the first END_TAG seen at this level. Each child branch must
                // consume its element through its own end tag, or parsing stops early. It also
                // ends at the end of the document, as after a root other than result.
                while(xpp.next() != XmlPullParser.END_TAG && xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                	
                    if(xpp.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    
                    String tagName = xpp.getName();
                    
                    if (tagName.equals("result")) {                    	
                    	// A missing or non-numeric attribute throws NumberFormatException, which
                    	// is rethrown below as DirectEntitlementParserException.
                    	ret.httpResponseCode = Integer.parseInt(xpp.getAttributeValue(null, "httpResponseCode"));                    	
                    	// This is null when the attribute is absent.
                    	ret.errorCode = xpp.getAttributeValue(null, "errorCode");
                    	
                    } else if (tagName.equals("authToken")) {                    	
                    	ret.token = readXmlTextNoFail(xpp);
                    	
                    } else {
                        skipTag(xpp);
                    }
                }
            
            } catch (IOException e) {
            	throw new DirectEntitlementParserException(e);
            	
			} catch (XmlPullParserException e) {
				throw new DirectEntitlementParserException(e);
				
			} catch(NumberFormatException e) {
				throw new DirectEntitlementParserException(e);
				
			} finally{
				
				// The stream is closed on success and on every failure. Close errors are ignored
				// so they cannot replace the result or the parse exception.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch(Exception e) {
					}
				}
            }
        }
		
		return ret;
    }
}
