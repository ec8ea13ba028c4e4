/*
 * Beyond choosing one code and cause, the full list is kept so that both printStackTrace overloads
 * print every throwable when there are several. getUserFacingErrorMessage maps the chosen code to
 * a resource string, and unknown or unlisted codes share the fulfillment string.
 */
package jp.co.sylalio.bepal.android.library.operation.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;

/*
 * This exception wraps the exceptions of several part downloads as suppressed ones.
 * Its ViewerExceptionCode is taken from the predominant error; a single
 * wrapped exception becomes the cause.
 */
public class SectionDownloadException
	extends ViewerException
{

	//=========================================================================
	// Constants
	//=========================================================================

	private static final long serialVersionUID = 1L;

	//=========================================================================
	// Instance Fields
	//=========================================================================

	private final List<Throwable> _throwables;


	//=========================================================================
	// Constructors
	//=========================================================================

	public SectionDownloadException( String message, List<Throwable> suppressedThrowables )
	{
		// The list must be non-null: getDominantCauseError tolerates null, but size() is called on
		// it in the same argument list. An empty list gives UNKNOWN_ERROR and no cause.
		super(
			getDominantCauseError( suppressedThrowables ),
			message,
			( suppressedThrowables.size() == 1 ) ? suppressedThrowables.iterator().next() : null );

		// The caller's list is stored by reference, so later changes to it show up when the stack
		// trace is printed.
		this._throwables = suppressedThrowables;
	}


	//=========================================================================
	// Overriden Methods
	//=========================================================================

	@Override
	public void printStackTrace( PrintStream err )
	{
		super.printStackTrace( err );
		// A single throwable is already printed by super as the cause, so the list is written out
		// only for two or more, each entry in full after a Suppressed prefix.
		if ( _throwables.size() > 1 )
		{
			for ( Throwable t : _throwables )
			{
				err.append( "\tSuppressed: " );
				t.printStackTrace( err );
			}
		}
	}

	@Override
	public void printStackTrace( PrintWriter err )
	{
		super.printStackTrace( err );
		// Same rule as the PrintStream overload.
		if ( _throwables.size() > 1 )
		{
			for ( Throwable t : _throwables )
			{
				err.append( "\tSuppressed: " );
				t.printStackTrace( err );
			}
		}
	}
	

	@Override
	public String getUserFacingErrorMessage()
	{
		String rval;
		// UNKNOWN_ERROR and any unlisted code get the same string as FULFILLMENT_ERROR.
		switch ( this.getErrorCode() )
		{
		case NETWORK_UNAVAILABLE :
			rval = MainApplication.getResourceString( 2131296296 );
			break;
		case INVALID_MD5 :
			rval = MainApplication.getResourceString( 2131296297 );
			break;
		case SD_FILESYSTEM_ERROR :
			rval = MainApplication.getResourceString( 2131296300 );
			break;
		case NO_FREE_DISK_SPACE :
			rval = MainApplication.getResourceString( 2131296298 );
			break;
		case FULFILLMENT_ERROR :
			rval = MainApplication.getResourceString( 2131296303 );
			break;
		case ENTITLEMENT_ERROR :
			rval = MainApplication.getResourceString( 2131296301 );
			break;
		case UNKNOWN_ERROR :
		default :
			rval = MainApplication.getResourceString( 2131296303 );
			break;
		}
		return rval;
	}



	//=========================================================================
	// Private Methods
	//=========================================================================

	private static ViewerExceptionCode getErrorCodeFromThrowable( Throwable t )
	{
		ViewerExceptionCode rval;

		// Any DistributionException counts as FULFILLMENT_ERROR, whatever its own code.
		if ( t instanceof DistributionException)
		{
			rval = ViewerExceptionCode.FULFILLMENT_ERROR;			
		}
		else if ( t instanceof PartDownloadException )
		{
			PartDownloadException pe = (PartDownloadException)t;

			// Filesystem, internal filesystem and extraction failures all collapse into
			// SD_FILESYSTEM_ERROR, which getDominantCauseError lets override every other code.
			switch ( pe.getErrorCode() )
			{
			case NETWORK_UNAVAILABLE :
				rval = ViewerExceptionCode.NETWORK_UNAVAILABLE;
				break;
			case INVALID_MD5 :
				rval = ViewerExceptionCode.INVALID_MD5;
				break;
				
			case SD_FILESYSTEM_ERROR :
			case INTERNAL_FILESYSTEM_EXCEPTION :
			case EXTRACTION_EXCEPTION:
				rval = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
				break;
			default :
				rval = ViewerExceptionCode.UNKNOWN_ERROR;
				break;
			}
		}
		else
		{
			// Any other throwable, including ViewerExceptions of other types, is UNKNOWN_ERROR.
			rval = ViewerExceptionCode.UNKNOWN_ERROR;
		}

		return rval;
	}

	/**
	 * Picks one code for a list of throwables. Null or empty gives UNKNOWN_ERROR, and one
	 * throwable gives its own mapped code. For several, any filesystem code wins at once;
	 * otherwise a strict majority, or the network tie rule below, decides.
	 */
	public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables )
	{
		ViewerExceptionCode rval;

		if ( ( throwables == null) || ( throwables.size() == 0 ) )
		{
			rval = ViewerExceptionCode.UNKNOWN_ERROR;
		}
		else
		{
			
			// For each throwable, get the ViewerCode that matches the type of throwable we're given
			// If its a SDCARD error, then just return it, don't check to see if matches majority
			final int n = throwables.size();
			// Only this single-throwable path can return INVALID_MD5; in the counting below that
			// code falls to default and counts as unknown.
			if ( n == 1 )
			{
				rval = getErrorCodeFromThrowable( throwables.get( 0 ) );
			}
			else
			{

				Collection<ViewerExceptionCode> codes = new ArrayList<ViewerExceptionCode>();
				for (Throwable t : throwables)
				{
					// The first filesystem code ends the scan even if others outnumber it, e.g.
					// one SD error among nine network errors still returns SD_FILESYSTEM_ERROR.
					if ( getErrorCodeFromThrowable( t ) == ViewerExceptionCode.SD_FILESYSTEM_ERROR )
					{
						return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
					}
					else
					{
						codes.add( getErrorCodeFromThrowable( t ) );						
					}
				}
				
				// Must be in the majority, otherwise fall back to unknown
				int nNetworkErrors = 0;
				int nFulfillmentErrors = 0;
				int nUnknownErrors = 0;
				
				for(ViewerExceptionCode ec : codes )
				{
					// UNKNOWN_ERROR and every other code, such as INVALID_MD5, go to
					// nUnknownErrors.
					switch ( ec )
					{
					case NETWORK_UNAVAILABLE :
						nNetworkErrors++;
						break;
					case FULFILLMENT_ERROR :
						nFulfillmentErrors++;
						break;
					case UNKNOWN_ERROR :
						nUnknownErrors++;
						break;
					default: 
						nUnknownErrors++;
						break;
					}
					
				}
				

				// A kind wins only with more than half: n = 5 gives nMajority 2, so 3 are needed,
				// and n = 6 gives 3, so 3 of 6 is not enough. nGap is a third rounded up, e.g. 2
				// for n = 4 or 5.
				int nMajority = (int)Math.floor(n / 2.0d);
				int nGap = (int)Math.ceil(n / 3.0d);
				// Trace: 2 network, 2 fulfillment and 1 unknown of n = 5 pass no majority test,
				// but both major kinds reach nGap 2, so NETWORK_UNAVAILABLE is returned. With n =
				// 3 and one of each kind, nGap is 1, which also gives NETWORK_UNAVAILABLE.
				if (nNetworkErrors > nMajority)
				{
					rval = ViewerExceptionCode.NETWORK_UNAVAILABLE;
				}
				else if (nUnknownErrors > nMajority)
				{
					rval = ViewerExceptionCode.UNKNOWN_ERROR;
				}
				else if (nFulfillmentErrors > nMajority)
				{
					rval = ViewerExceptionCode.FULFILLMENT_ERROR;
				}
				else if ((nNetworkErrors >= nGap) && (nFulfillmentErrors >= nGap))
				{
					// Spread over the major kinds with no winner; take the network one
					rval = ViewerExceptionCode.NETWORK_UNAVAILABLE;
				}
				else
				{
					// No clear winner
					rval = ViewerExceptionCode.UNKNOWN_ERROR;
				}
			}
		}

		return rval;
	}


}
