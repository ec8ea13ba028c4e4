/*
 * Reports failed metadata retrieval with an error code and an empty message, and shows one
 * user-facing string whatever the code.
 */
package jp.co.sylalio.bepal.android.library.operation.exceptions;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;

public class MetadataRetrievalFailedException
	extends ViewerException
{

	//=========================================================================
	// Constants
	//=========================================================================

	private static final long serialVersionUID = 1L;
	 
	public MetadataRetrievalFailedException()
	{
		// With no code given, UNKNOWN_ERROR is used.
		this( ViewerExceptionCode.UNKNOWN_ERROR );		
	}
	
	public MetadataRetrievalFailedException(ViewerExceptionCode errorCode)
	{
		super( errorCode, "" );		
	}


	@Override
	public String getUserFacingErrorMessage()
	{
		// The code is ignored here; the id is the same one FolioDownloadException uses for
		// DOWNLOAD_VERIFICATION_FAILED.
		return MainApplication.getResourceString( 2131296303 )  ;
	}
}
