package jp.co.sylalio.bepal.android.foliomodel.parser;

import jp.co.sylalio.bepal.android.utils.Version;

final class FolioXmlParserConstants {
	/**
	 * The Folio standard that the parser uses if the one specified in the Folio is 
	 * missing or can't be parsed.
	 */
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
