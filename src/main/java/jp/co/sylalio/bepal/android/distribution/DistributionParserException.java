package jp.co.sylalio.bepal.android.distribution;

/**
 * Thrown when a reply of the distribution server cannot be read: malformed XML, an unexpected
 * root element, a missing required value or a value of the wrong form. It is deliberately not an
 * IOException, so callers tell a bad reply apart from a failed connection.
 */
public class DistributionParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public DistributionParserException(String message) {
		super(message);
	}

	public DistributionParserException(Throwable inner) {
		super(inner);
	}

	public DistributionParserException(String message, Throwable inner) {
		super(message, inner);
	}
}
