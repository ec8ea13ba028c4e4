package jp.co.sylalio.bepal.android.configuration.exceptions;

/**
 * Thrown when the Config Service's reply cannot be read or parsed.  It is not an IOException, so
 * callers can tell a parse failure from a connection failure.
 */
public class ConfigParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigParserException(Throwable cause) {
        super(cause);
    }
}
