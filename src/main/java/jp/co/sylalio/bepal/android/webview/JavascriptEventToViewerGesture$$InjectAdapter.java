/*
 * Gives the gesture bridge its field injection. attach resolves the gesture detector binding,
 * getDependencies lists it as a field dependency, and injectMembers assigns its value.
 */
package jp.co.sylalio.bepal.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector;

/**
 * Dagger generated class to handle dependency injection.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
	private Binding<FolioViewGestureDetector> _centralGestureDetector;

	public JavascriptEventToViewerGesture$$InjectAdapter() {
		// The provider key is null and there is no get method, so this adapter can only inject
		// into instances created elsewhere. One example is the bridge's own constructor, which
		// needs a web view argument.
		super(null, "members/jp.co.sylalio.bepal.android.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
		injectBindings.add(_centralGestureDetector);
	}

	@Override
	public void injectMembers(JavascriptEventToViewerGesture object) {
		object._centralGestureDetector = _centralGestureDetector.get();
	}

}
