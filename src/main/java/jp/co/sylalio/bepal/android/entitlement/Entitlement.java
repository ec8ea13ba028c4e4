/*
 * Holds one entitlement as four strings, with equality, hashing and text output all built over the
 * same four fields, each compared null-tolerantly.
 */
package jp.co.sylalio.bepal.android.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.MoreObjects.ToStringHelper;

/** 
 * Represents a single usage entitlement.
 */
public class Entitlement {

	/** The product ID */
	public String productId = null;
	
	/** The type of entitlement */
	public String type = null;
	
	/** The subscriber ID */
	public String subscriberId = null;
	
	/** The type of subscriber */
	public String subscriberType = null;
	
	@Override
	public String toString() {
		
		// Guava includes null fields here, so the result reads like Entitlement{productId=p1,
		// type=null, subscriberId=s1, subscriberType=null}.
		ToStringHelper helper = MoreObjects.toStringHelper(this);
		
		helper.add("productId", productId);
		helper.add("type", type);
		helper.add("subscriberId", subscriberId);
		helper.add("subscriberType", subscriberType);
		
		return helper.toString();
	}
	
    @Override
    public int hashCode() {    	
    	// Hashes the fields in this order, null ones as 0, keeping equal objects at equal hashes
    	// as equals requires.
    	return Objects.hashCode(productId, type, subscriberId, subscriberType);
    }

    @Override
    public boolean equals(Object object) {
    	
        boolean ret = false;
        
        // instanceof is false for null, so equals(null) returns false; subclass instances pass
        // this check.
        if (object instanceof Entitlement) {
        	
            Entitlement subject = (Entitlement)object;
            
            ret = (
            		Objects.equal(this.productId, subject.productId) &&
            		Objects.equal(this.type, subject.type) &&
            		Objects.equal(this.subscriberId, subject.subscriberId) &&
            		Objects.equal(this.subscriberType, subject.subscriberType) 
        	);
        }
        
        return ret;
    }
}
