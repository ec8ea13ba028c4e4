/*
 * Signals that no network is available, always with code NETWORK_UNAVAILABLE and an empty message.
 */
package jp.co.sylalio.bepal.android.library.operation.exceptions;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;

public class NetworkUnavailableException
	extends ViewerException
{

	//=========================================================================
	// Constants
	//=========================================================================

	private static final long serialVersionUID = 1L;
	
	
	//=========================================================================
	// Constructors
	//=========================================================================
	
	public NetworkUnavailableException()
	{
		super( ViewerExceptionCode.NETWORK_UNAVAILABLE, "" );
	}

	//=========================================================================
	// Overridden Methods
	//=========================================================================

	@Override
	public String getUserFacingErrorMessage()
	{
		// Same resource id that SectionDownloadException shows when its dominant code is
		// NETWORK_UNAVAILABLE.
		return MainApplication.getResourceString( 2131296296 );		
	}

}
