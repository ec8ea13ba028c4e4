/*
 * Declares an overlay view that publishes event and property-change signals, registers or
 * unregisters its children with an action service, and reacts to match results.
 */
package jp.co.sylalio.bepal.android.content.overlays.binding;

import jp.co.sylalio.bepal.android.content.overlays.IOverlayView;
import jp.co.sylalio.bepal.android.foliomodel.MatchOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.signal.Signal;

/*
 * A bindable overlay is defined as one that can have actions bound to
 * event triggers.
 */
public interface IBindableOverlayView extends IOverlayView
{
	/**
	 * Payload of the event signal: the emitting view and the binding event type.
	 */
	public static final class Event {
		public IBindableOverlayView view;
		public OnEventOverlayBinding.Type type;
	}

	/**
	 * Payload of the property-change signal, where both name and value are strings.
	 */
	public static final class PropertyChange {
		public IBindableOverlayView view;
		public String name;
		public String value;
	}
	public Signal<Event> getEventSignal();
	public Signal<PropertyChange> getPropertyChangeSignal();

	void registerChildrenForBinding(final OverlayBindingActionService actionService);
	void unregisterChildrenForBinding(final OverlayBindingActionService actionService);

	void handleMatch(final MatchOverlayBinding matchBinding, boolean isMatch);
}
