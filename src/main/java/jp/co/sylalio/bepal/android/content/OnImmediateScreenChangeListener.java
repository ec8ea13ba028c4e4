package jp.co.sylalio.bepal.android.content;

/**
 * Listener notified when content enters or exits the immediate screen.
 */
public interface OnImmediateScreenChangeListener {
	
	/**
	 * This is called when the player enters the immediate screen.
	 */
	public void onImmediateScreenEnter();
	
	/**
	 * This is called when the player exits the immediate screen.
	 */
	public void onImmediateScreenExit();
}
