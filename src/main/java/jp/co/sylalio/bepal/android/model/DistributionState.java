/*
 * Maps the three lower-case distribution names to constants and back: toString returns the stored
 * name, and fromString matches it ignoring case.
 */
package jp.co.sylalio.bepal.android.model;

public enum DistributionState{
    DISABLED("disabled"),
    TEST("test"),
    PRODUCTION("production");

    private String _name;

	private DistributionState(String name){
        _name = name;
    }
	
	@Override
	public String toString(){
		return _name;
	}
	public static DistributionState fromString(String value){
		if(value != null) {
			for (DistributionState state : DistributionState.values()) {
				if (value.equalsIgnoreCase(state.toString())) {
					return state;
				}
			}
		}
		// Reached for null or any text matching no name.
		throw new IllegalArgumentException("Unknown state");
	}

}
