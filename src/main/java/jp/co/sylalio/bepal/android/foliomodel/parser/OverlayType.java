package jp.co.sylalio.bepal.android.foliomodel.parser;

/**
 * Defines the various overlay types within the content stack file
 */
public enum OverlayType {
	AD("ad"),
	APPLICATION("application"),
	AUDIO("audio"),
	BUTTON("button"),
	CONTAINER("container"),
	HYPERLINK("hyperlink"),
	IMAGE("image"),
	IMAGE_PAN("imagepan"),
	IMAGE_SEQUENCE("360"),
	PANORAMA("panorama"),
	SCROLLABLE_FRAME("scrollable frame"),
	SLIDESHOW("slideshow"),
	VIDEO("video"),
	WEBVIEW("webview");
	
	private String _name;
	
	/**
	 * Constructor
	 * @param name The name of the overlay.
	 */
	private OverlayType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
	
	/**
	 * Returns one of the OverlayType enums
	 * @param type the string representation of the enum (i.e., "360" for 
	 * OverlayType.IMAGE_SEQUENCE)
	 * @return The OverlayType enum matching the string
	 * @throws IllegalArgumentException If the string doesn't match one of the enums
	 */
	public static OverlayType fromString(String type) {
		if (type != null) {
			for (OverlayType o : values()) {
				// The match is exact and case-sensitive against the folio names. IMAGE_SEQUENCE is
				// "360", and SCROLLABLE_FRAME contains a space.
				if (type.equals(o.toString())) {
					return o;
				}
			}
		}
		
		// A null argument also ends here instead of returning null.
		throw new IllegalArgumentException("Unknown overlay type");
	}
}
