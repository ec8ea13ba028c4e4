package jp.co.sylalio.bepal.android.library.operation;

/**
 * Implemented by objects that own Operations.
 * 
 * This allows us to handle things operating on Folios, Sections, etc.
 * without having to store the object directly on the Operation.
 */
public interface OperationOwner {
	/**
	 * Same pair of methods that OperationManager offers, there with package access.
	 */
	public void operationComplete(Operation<?> operation);
	public void registerOperation(Operation<?> operation);
}
