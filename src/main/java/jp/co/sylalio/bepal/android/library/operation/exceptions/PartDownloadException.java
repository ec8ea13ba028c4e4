/*
 * Carries the error code of one failed part download, with or without a cause.
 * SectionDownloadException reads that code to choose its own, keeping NETWORK_UNAVAILABLE and
 * INVALID_MD5, folding filesystem and extraction codes together and treating the rest as
 * UNKNOWN_ERROR.
 */
package jp.co.sylalio.bepal.android.library.operation.exceptions;

import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;

public class PartDownloadException
	extends ViewerException
{

	//=========================================================================
	// Constants
	//=========================================================================

	private static final long serialVersionUID = 1L;
	
	public PartDownloadException( ViewerExceptionCode errorCode, String message )
	{
		super(errorCode, message);
	}
	
	public PartDownloadException( ViewerExceptionCode errorCode, String message, Throwable throwable )
	{
		super(errorCode, message, throwable);
	}

}
