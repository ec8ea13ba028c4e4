/*
 * Gives each viewer build kind a display label, which toString returns.
 */
package jp.co.sylalio.bepal.android.analytics;

public enum ViewerType {
 
    DEVELOPMENT("Development"),
    DISTRIBUTION("Distribution");
    
    String _type;
    ViewerType(String type) { 
        _type=type;
    }
    
    @Override public String toString() {
    	return _type;
    }
	
}
