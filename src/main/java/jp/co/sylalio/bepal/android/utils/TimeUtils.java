/*
 * Wraps the system clock in an injectable singleton that returns wall-clock time in milliseconds.
 */
package jp.co.sylalio.bepal.android.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {

    @Inject
    public TimeUtils() {
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
