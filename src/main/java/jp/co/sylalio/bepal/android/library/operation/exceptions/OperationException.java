/*
 * A plain ViewerException subtype for operation failures. It adds no fields or overrides, so its
 * user-facing message is whatever ViewerException gives for the code.
 */
package jp.co.sylalio.bepal.android.library.operation.exceptions;

import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;

public class OperationException
	extends ViewerException
{

	//=========================================================================
	// Constants
	//=========================================================================

	private static final long serialVersionUID = 1L;
	
	
	
	//=========================================================================
	// Constructors
	//=========================================================================

	public OperationException( ViewerExceptionCode errorCode, String message )
	{
		super( errorCode, message );
	}
}
