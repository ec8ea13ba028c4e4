package jp.co.sylalio.bepal.android.content.overlays.binding;

import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.OverlayAction;

/*
 * This interface is for delegating the handling of actions targeting
 * an overlay view to another object.
 */
public interface IOverlayActionTarget 
{
	/**
	 * Lets the target report how the action ended, either cancelled or done.
	 */
	public static interface ExecutionDelegate 
	{
		public void cancel();
		public void done();
	}
	
	/**
	 * type is the trigger that caused this action.
	 */
	void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type type);
}
