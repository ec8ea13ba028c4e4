package jp.co.sylalio.bepal.android.entitlement;

/**
 * Represents an exception thrown while parsing entitlements, encapsulating the
 * underlying Exception object.  
 */
public class EntitlementParserException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new exception object. 
	 * 
	 * @param inner		The underlying exception generating the parser exception.
	 */
	public EntitlementParserException(Throwable inner) {
		// The cause is kept, and the message is taken from the cause's toString().
		super(inner);
	}
}
