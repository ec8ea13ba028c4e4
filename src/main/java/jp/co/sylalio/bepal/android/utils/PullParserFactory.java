/*
 * Lazily created process-wide holder for an XmlPullParserFactory. buildParser prefers the platform
 * parser and falls back to that factory when the platform call throws an AssertionError or returns
 * null. Parser-creation failures are rethrown as RuntimeException.
 */
package jp.co.sylalio.bepal.android.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
	private static PullParserFactory _instance = null;
	private XmlPullParserFactory _factory = null;
	
	private PullParserFactory() {
		try {
			// Created once along with the singleton, so the fallback factory is ready whenever
			// buildParser needs it.
			_factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static PullParserFactory getInstance() {
		if (_instance == null) {
			_instance = new PullParserFactory();
		}
		return _instance;
	}
	
	public XmlPullParser buildParser() {
		XmlPullParser parser = null;
		try {
			try {
				parser = Xml.newPullParser();
			}
			catch (java.lang.AssertionError e) {
				// The platform parser can fail with an AssertionError; fall back to the factory below
				parser = null;
			}
			
			// Also covers a null return from the platform call.
			if (parser == null) {
				parser = _factory.newPullParser();
			}
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
		return parser;		
	}
}
