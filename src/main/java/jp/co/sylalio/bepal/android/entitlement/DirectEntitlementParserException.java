package jp.co.sylalio.bepal.android.entitlement;

/**
 * Represents an exception thrown from the DirectEntitlementParser, encapsulating the
 * underlying Exception object.  
 */
public class DirectEntitlementParserException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new exception object. 
	 * 
	 * @param inner		The underlying exception generating the parser exception.
	 */
	public DirectEntitlementParserException(Throwable inner) {
		// The cause is kept, and the message is taken from the cause's toString().
		super(inner);
	}
}
