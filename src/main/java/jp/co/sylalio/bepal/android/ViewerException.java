/*
 * Abstract checked exception for viewer errors that carries an error code and a flag saying
 * whether the failure is temporary. Every constructor appends the code to the message as " (Code
 * X)", so the message text always includes it. getUserFacingErrorMessage returns null here unless
 * a subclass overrides it.
 */
package jp.co.sylalio.bepal.android;

public abstract class ViewerException extends Exception {
	private static final long serialVersionUID = 1L;
	private final ViewerExceptionCode _errorCode;

	/**
	 * Public and mutable; constructors without the flag leave it false.
	 */
	public boolean temporary = false;

	public ViewerException(ViewerExceptionCode errorCode, String debugMessage) {
		super(debugMessage + " (Code " + errorCode + ")");
		_errorCode = errorCode;
	}

	public ViewerException(ViewerExceptionCode errorCode, String debugMessage, Throwable exception) {
		super(debugMessage + " (Code " + errorCode + ")", exception);
		_errorCode = errorCode;
	}

	public ViewerException(ViewerExceptionCode errorCode, String debugMessage, Throwable exception, boolean isTemporarySituation) {
		super(debugMessage + " (Code " + errorCode + ")", exception);
		_errorCode = errorCode;
		temporary = isTemporarySituation;
	}

	public ViewerException(ViewerExceptionCode errorCode, String debugMessage, boolean isTemporarySituation) {
		super(debugMessage + " (Code " + errorCode + ")");
		_errorCode = errorCode;
		temporary = isTemporarySituation;
	}

	public ViewerExceptionCode getErrorCode() {
		return _errorCode;
	}
	
	/**
	 * Return an error message properly formatted for user display.
	 */
	public String getUserFacingErrorMessage() {
		// Child class should implement this.
		return null;
	}

}
