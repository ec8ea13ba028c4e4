/*
 * Reports a failed distribution request together with the URL and HTTP-style response code
 * involved. Both are appended to the message, the code is also exposed by getResponseCode, and
 * getUserFacingErrorMessage picks one of two resource strings by error code.
 * SectionDownloadException maps any instance of this class to FULFILLMENT_ERROR.
 */
package jp.co.sylalio.bepal.android.library.operation.exceptions;

import java.net.URL;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;

public class DistributionException
	extends ViewerException
{

	//=========================================================================
	// Constants
	//=========================================================================

	private static final long serialVersionUID = 1L;
	
	
	
	//=========================================================================
	// Instance Fields
	//=========================================================================

    private final URL _url;
    private final int _responseCode;


	//=========================================================================
	// Constructors
	//=========================================================================

	public DistributionException(ViewerExceptionCode errorCode, String message, Throwable cause, URL url, int responseCode)
	{
		// URL and code are appended directly to the message, e.g. message "Failed. " with a null
		// url and code 404 gives "Failed. URL: Unknown, ResponseCode: 404".
		super(
			errorCode,
			message + "URL: " + ((url != null) ? url.toString() : "Unknown") + ", ResponseCode: " + responseCode, 
			cause);
		this._url = url;
		this._responseCode = responseCode;
	}
	
	
	//=========================================================================
	// Public Methods
	//=========================================================================

    public int getResponseCode()
    {
        return _responseCode;
    }


	@Override
	public String getUserFacingErrorMessage()
	{
		String message;
		
		// INVALID_TICKET has its own string; every other code shares the second one.
		switch ( getErrorCode() )
		{
			case INVALID_TICKET:
				message = MainApplication.getResourceString(2131296294);
				break;
			default:
				message = MainApplication.getResourceString(2131296293);
				break;
		}
		
		return message;
	}
}
