package jp.co.sylalio.bepal.android.analytics;

import jp.co.sylalio.bepal.android.model.Folio;

/**
 * Enum representing the type of purchase the user has used to access the content.
 */
public enum PurchaseType {

    /**
     * Content is purchased for a single token or price.
     */
    SINGLE("single","receipt"),
    /**
     * Content can be purchased with a subscription.
     */
    SUBSCRIPTION("subscription","subscription"),
    /**
     * Content is free. No purchase is necessary.
     */
    FREE("free","free"),
    /**
     * Content was provided to the user by an external system.
     */
    EXTERNAL("external","integrator"),
    PROMOTION("promotion","promotion"),
    /**
     * Content is purchased with any other scheme.
     */
    OTHER("other","other"),
    /**
     * Both strings are null, so toString returns null here and getPurchaseType must skip this
     * constant before calling equals.
     */
    UNKNOWN(null,null);
    
    
    /**
     * Internal value presented to metrics provider
     */
    String _purchaseType;
    String _viewerPurchaseTypeNotation;

    /**
     * Each constant carries two strings: the name shown to the metrics provider (returned by
     * toString) and the entitlement notation that getPurchaseType matches against.
     */
    PurchaseType(String purchaseType,String viewerPurchaseTypeNotation){
        _purchaseType = purchaseType;
        _viewerPurchaseTypeNotation = viewerPurchaseTypeNotation;
    }

    @Override public String toString(){
        return _purchaseType;
    }
    
    public String getViewerPurchaseTypeNotation(){
        return _viewerPurchaseTypeNotation;
    }

    /**
     * Determines purchase type for download event
     * @param folio folio being downloaded
     * @return purchase type
     */
    public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
        // Free folios report FREE whatever entitlement type they carry.
        if (folio.isFree()) {
            return FREE;
        } else {
            return getPurchaseType(folio.getEntitlementType());
        }
    }
    
    /**
     * Maps string entitlement type to one defined in this enum.
     * 
     * @see #calculateDownloadEntitlementType(Folio)
     * @param viewerPurchaseTypeNotation entitlement type string
     * @return purchase type enum, or UNKNOWN if none matches
     */
    public static PurchaseType getPurchaseType(String viewerPurchaseTypeNotation) {
        // The match is exact and case-sensitive, and the first constant in declaration order wins.
        // A null or unmatched notation falls through to UNKNOWN.
        for (PurchaseType t : values()) {
            if (t != UNKNOWN) {
                if (t._viewerPurchaseTypeNotation.equals(viewerPurchaseTypeNotation)) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }
    
    /**
     * Compares against toString ignoring case and surrounding whitespace. It returns null, not
     * UNKNOWN, when nothing matches, and never returns UNKNOWN because its name is null.
     */
    public static PurchaseType fromString(String value) {
        String s = value != null ? value.trim() : null;
        if (s != null) {
            for (PurchaseType pt : PurchaseType.values()) {
                if (s.equalsIgnoreCase(pt.toString())) {
                    return pt;
                }
            }
        }
        return null;
    }
}
