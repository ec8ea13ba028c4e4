/*
 * Overlay describing an ad slot, with a provider, a slot name, keyword sets and key-value pairs.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {
    public String provider;
    public String slotName;
    public Set<String> keywords;
    public Set<String> blockingKeywords;
    public Map<String, String> keyValues;

    public AdOverlay(String id) {
        super(id);

        // Fields start as empty strings and empty collections rather than null, so readers can
        // iterate without null checks. The linked collections keep insertion order, and the sets
        // drop duplicate keywords.
        provider = "";
        slotName = "";
        keywords = new LinkedHashSet<>();
        blockingKeywords = new LinkedHashSet<>();
        keyValues = new LinkedHashMap<>();
    }
}
