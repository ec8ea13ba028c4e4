/*
 * Stand-in for a document view manager of the native PDF library behind com.adobe.reader, which
 * cannot be had here. The app uses it only as a parameter type.
 */
package com.adobe.reader;

public class ARDocViewManager {
}
