/*
 * Unchecked exception that carries only a detail message, passed straight to RuntimeException.
 */
package jp.co.sylalio.bepal.android.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {

	private static final long serialVersionUID = -2198043386254966905L;

	public CalledFromWrongThreadException(String detailMessage) {
		super(detailMessage);
	}
}
