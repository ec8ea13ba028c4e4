/*
 * Declares an injectable singleton with no fields or behaviour of its own.
 */
package jp.co.sylalio.bepal.android.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils
{
    @Inject
    public JsonUtils()
    {}
}
