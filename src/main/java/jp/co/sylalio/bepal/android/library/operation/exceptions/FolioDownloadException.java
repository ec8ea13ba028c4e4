/*
 * Carries the error code of a failed folio download and maps it to a user-facing string looked up
 * by resource id. The code and message go straight to ViewerException.
 */
package jp.co.sylalio.bepal.android.library.operation.exceptions;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;

public class FolioDownloadException
	extends ViewerException
{

	//=========================================================================
	// Constants
	//=========================================================================

	private static final long serialVersionUID = 1L;
	
	
	//=========================================================================
	// Constructors
	//=========================================================================
	
	public FolioDownloadException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);
	}


	//=========================================================================
	// Overridden Methods
	//=========================================================================

	@Override
	public String getUserFacingErrorMessage()
	{
		// Seven codes have a string, and some ids are shared with other exceptions here, e.g.
		// DOWNLOAD_VERIFICATION_FAILED uses the same id as MetadataRetrievalFailedException.
		String rval = null;
		
		switch ( getErrorCode() )
		{
		case ENTITLEMENT_VERIFICATION_FAILED :
			rval = MainApplication.getResourceString( 2131296301 );
			break;
		case NOT_ENOUGH_SPACE_TO_DOWNLOAD :
			rval = MainApplication.getResourceString( 2131296298 );
			break;
			
		case SD_FILESYSTEM_ERROR :
			rval = MainApplication.getResourceString( 2131296299 );
			break;
			
		case EXTERNAL_STORAGE_ERROR :
			rval = MainApplication.getResourceString( 2131296300 );
			break;
			
		case DOWNLOAD_VERIFICATION_FAILED :
			rval = MainApplication.getResourceString( 2131296303 );
			break;
			
		case APP_VERSION_NOT_SUPPORTED:
			rval = MainApplication.getResourceString( 2131296302 );
			break;
			
		case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
			rval = MainApplication.getResourceString( 2131296304 );
			break;
			
		// Every other code returns null, so a caller showing this message must handle having no
		// text.
		default :
			rval = null;
			
		}

		return rval;
	}

}
