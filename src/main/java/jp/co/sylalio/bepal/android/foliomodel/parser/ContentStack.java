/*
 * Carries the parsed description of a content stack on top of FolioDescriptor: layout and
 * scrolling settings, text metadata, content flags, and parallel portrait and landscape asset and
 * overlay lists. Every field is public and mutable. Text fields start empty rather than null,
 * while contentId, subFolio, lastUpdated, toc and the four orientation lists start null until
 * assigned.
 */
package jp.co.sylalio.bepal.android.foliomodel.parser;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;

class ContentStack extends FolioDescriptor {
	private static final long serialVersionUID = 1L;

	public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;
	public LayoutType layout = LayoutType.VERTICAL;
	public boolean alwaysDisplayOverlays = true;
	public boolean enableZooming = false;
	public String title = "";
	public String description = "";
	public String author = "";
	public String kicker = "";
	public ArrayList<String> tags = new ArrayList<String>();
	public ArrayList<String> intents = new ArrayList<String>();
	public String contentId;
	public boolean hasPhoto = false;
	public boolean hasVideo = false;
	public boolean hasAudio = false;
	public boolean hasSlideshow = false;
	public boolean isAdvertisement = false;
	public boolean hideFromToc = false;
	/**
	 * Keys and values are strings; putting a repeated key keeps only its last value.
	 */
	public HashMap<String, String> otherMetadata = new HashMap<String, String>();
	public String section = "";
	public String subFolio;
	public List<ContentStackAsset> portraitAssets;
	public List<ContentStackAsset> landscapeAssets;
	public List<Overlay> portraitOverlays;
	public List<Overlay> landscapeOverlays;
	public boolean isTrustedContent = false;
	public Date lastUpdated;
	public Uri toc;
}
