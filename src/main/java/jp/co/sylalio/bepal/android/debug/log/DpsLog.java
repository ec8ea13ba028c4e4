package jp.co.sylalio.bepal.android.debug.log;

import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import jp.co.sylalio.bepal.android.MainApplication;

/**
 * This class provides a mechanism to log debug statements at different
 * levels. Each message is tagged with the tag of its category, and
 * nothing is logged for a disabled category.
 */
public final class DpsLog {

    /**
     * Log a message with the VERBOSE level exception throwable.
     *
     * @param throwable The throwable to log.
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void v(DpsLogCategory category, Throwable throwable, String fmt, Object... args) {
        // VERBOSE writes nothing, even when the category is enabled; fmt and args are never
        // formatted.
        if (category.isEnabled()) {
            // verbose output is switched off
        }
    }

    /**
     * Log a message with the VERBOSE level.
     *
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void v(DpsLogCategory category,  String fmt, Object... args) {
        if (category.isEnabled()) {
            // verbose output is switched off
        }
    }

    /**
     * Log a message with the INFO level exception throwable.
     *
     * @param throwable The throwable to log.
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void i(DpsLogCategory category, Throwable throwable, String fmt, Object... args) {
        if (category.isEnabled()) {
            // category must be non-null in every method except toast, which is the only one that
            // checks for null.
            Log.i(category.getTag(), createFormattedString(fmt, args), throwable);
        }
    }

    /**
     * Log a message with the INFO level.
     *
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void i(DpsLogCategory category, String fmt, Object... args) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(fmt, args));
        }
    }

    /**
     * Log a message with the DEBUG level exception throwable.
     *
     * @param throwable The throwable to log.
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void d(DpsLogCategory category, Throwable throwable, String fmt, Object... args) {
        // DEBUG, like VERBOSE, writes nothing whatever the category state.
        if (category.isEnabled()) {
            // debug output is switched off
        }
    }

    /**
     * Log a message with the DEBUG level
     *
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void d(DpsLogCategory category, String fmt, Object... args) {
        if (category.isEnabled()) {
            // debug output is switched off
        }
    }

    /**
     * Log a message with the WARNING level exception throwable.
     *
     * @param throwable The throwable to log.
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void w(DpsLogCategory category, Throwable throwable, String fmt, Object... args) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(fmt, args), throwable);
        }
    }

    /**
     * Log a message with the WARNING level.
     *
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void w(DpsLogCategory category, String fmt, Object... args) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(fmt, args));
        }
    }

    /**
     * Log a throwable with the WARNING level.
     *
     * @param throwable The throwable to log.
     */
    public static void w(DpsLogCategory category, Throwable throwable) {
        if (category.isEnabled()) {
            // android.util.Log.w has a tag-and-throwable overload, so no message is needed here.
            Log.w(category.getTag(), throwable);
        }
    }

    /**
     * Log a message with the ERROR level exception throwable.
     *
     * @param throwable The throwable to log.
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void e(DpsLogCategory category, Throwable throwable, String fmt, Object... args) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(fmt, args), throwable);
        }
    }

    /**
     * Log a message with the ERROR level.
     *
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void e(DpsLogCategory category, String fmt, Object... args) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(fmt, args));
        }
    }

    /**
     * Log a throwable with the ERROR level.
     *
     * @param throwable The throwable to log.
     */
    public static void e(DpsLogCategory category, Throwable throwable) {
        if (category.isEnabled()) {
            // Log.e has no tag-and-throwable overload, so an empty message is passed alongside the
            // throwable.
            Log.e(category.getTag(), "", throwable);
        }
    }

    /**
     * Log a message with the WTF level exception throwable.
     *
     * @param throwable The throwable to log.
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void wtf(DpsLogCategory category, Throwable throwable, String fmt, Object... args) {
        if (category.isEnabled()) {
            // Depending on system settings, Log.wtf can end the process as well as logging.
            Log.wtf(category.getTag(), createFormattedString(fmt, args), throwable);
        }
    }

    /**
     * Log a message with the WTF level.
     *
     * @param fmt The message to log.
     * @param args Any formatting arguments to apply to the message before logging.
     */
    public static void wtf(DpsLogCategory category, String fmt, Object... args) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(fmt, args));
        }
    }

    /**
     * Output the log message while also presenting a toast to the user
     * so that they can see important information in a non-intrusive way.
     *
     * @param category The category to check the enabled status of.
     * @param fmt The string (or formatted string) to output.
     * @param args Any arguments to apply to the fmt argument
     */
    public static void toast(DpsLogCategory category, String fmt, Object... args) {
        // Check that the category is set and enabled
        if (category == null || !category.isEnabled()) {
            // A null category is ignored silently here, while the other methods dereference it.
            return;
        }
        // Format the incoming string
        String formattedString = fmt == null ? null : createFormattedString(fmt, args);
        // Also output the string the developers can see it
        Log.w(category.getTag(), formattedString);
        // Present a toast with the defined level of information
        if (formattedString != null) {
            // The application context is used so the toast does not hold onto an activity.
            // Toast.makeText needs a Looper on the calling thread, and the toast is shown only for
            // a non-null message.
            Toast.makeText(MainApplication.getAppContext(), formattedString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A convenient helper to convert a String with the format specifiers to a
     * String in which format specifiers are replaced with the corresponding
     * elements of args.
     *
     * @see String#format.
     *
     * @param fmt the specified for the resulting String.
     * @param args an Object array containing arguments to be converted to Strings. This array can be empty.
     * @return Formatted String in which format specifiers are replaced with the corresponding elements of args,
     *         or the exception's text if formatting fails.
     */
    private static String createFormattedString(String fmt, Object... args) {
        String formattedString = null;
        // A null fmt, a bad specifier or mismatched args throws inside the try block, so logging
        // never propagates a formatting error to its caller.
        try {
            // This is necessary to ensure that the logging is the same for all languages
            formattedString = String.format(Locale.US, fmt, args);
        }
        catch (Exception e){
            // The exception's text is logged in place of the message, so the failure is still
            // visible in the log.
            formattedString = e.toString();
        }
        return formattedString;
    }


    private DpsLog() {
        // private constructor. DpsLog class only has static members.
    }
}
