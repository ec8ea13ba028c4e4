/*
 * Stand-in for the loader of the native PDF library behind com.adobe.reader, which cannot be had
 * here. Only the member the app uses.
 */
package com.adobe.reader;

public final class JNIInitializer {

    private JNIInitializer() {
    }

    /**
     * The stand-in renders in plain Java and loads no native library, so it is always ready.
     */
    public static boolean ensureInit(String libPath) {
        return true;
    }
}
