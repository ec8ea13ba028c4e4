/*
 * A MetadataRetrievalFailedException subtype with the same empty message and user-facing string,
 * so manifest failures can be caught apart by type.
 */
package jp.co.sylalio.bepal.android.library.operation.exceptions;

import jp.co.sylalio.bepal.android.ViewerExceptionCode;

public class ManifestRetrievalFailedException
	extends MetadataRetrievalFailedException
{

	//=========================================================================
	// Constants
	//=========================================================================

	private static final long serialVersionUID = 1L;
	
	public ManifestRetrievalFailedException( ViewerExceptionCode errorCode )
	{
		super( errorCode );
	}
		
	public ManifestRetrievalFailedException()
	{
		// With no code given, UNKNOWN_ERROR is used.
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}
}
