package jp.co.sylalio.bepal.android.library.operation;

/**
 * COMPLETED, FAILED and CANCELLED end execution. PAUSED and SUSPENDED, like ACTIVE, are not
 * terminal.
 */
public enum OperationState {
	/**
	 * Indicates that the operation has not yet started execution.
	 */
	INITIALIZED,
	/**
	 * Indicates that execution is paused. Similar to ACTIVE.
	 */
	PAUSED,
	/**
	 * Indicates that execution is currently ongoing.
	 */
	ACTIVE,
	/**
	 * Indicates that execution has ended. The Operation was successful.
	 */
	COMPLETED,
	/**
	 * Indicates that execution has ended. The Operation was unsuccessful.
	 */
	FAILED,
	/**
	 * Indicates that execution has been cancelled. The Operation will not
	 * complete successfully.
	 */
	CANCELLED,
	/**
	 * Indicates that the Operation has been temporarily suspended. Similar to
	 * ACTIVE.
	 */
	SUSPENDED,
}
