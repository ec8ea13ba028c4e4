/*
 * A purchase failure whose code is always PURCHASING_EXCEPTION, carrying an alert message id
 * chosen by the thrower; Subscribe passes resource ids for some failures and 0 for the others.
 */
package jp.co.sylalio.bepal.android.library.operation.exceptions;

import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;

public class PurchasingException
extends ViewerException
{

	//=========================================================================
	// Constants
	//=========================================================================

	private static final long serialVersionUID = 1L;


	//=========================================================================
	// Instance Fields
	//=========================================================================

	private final int _alertMessageId;

	public PurchasingException( String message )
	{
		// The one-argument form stores 0 as the alert id.
		this( message, 0 );
	}

	public PurchasingException( String message, int alertMessageId )
	{
		// A null message is replaced with a default text, as happens when Subscribe passes null.
		super(ViewerExceptionCode.PURCHASING_EXCEPTION, ( message != null ) ? message : "Unknown purchasing exception" );
		this._alertMessageId = alertMessageId;
	}		
	
	public int getAlertMessageId()
	{
		return _alertMessageId;
	}
}
