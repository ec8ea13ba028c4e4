/*
 * Fills FolioActivity's injected fields for the Dagger 1 object graph. attach resolves one binding
 * for each @Inject field, plus the members binding of the DpsActivity superclass. getDependencies
 * reports all of them as members-injection dependencies so the graph can validate and link them.
 * injectMembers copies each binding's value into the matching package-private field, then passes
 * the same instance to the DpsActivity binding. get builds a new activity and runs the same
 * injection, so attach must have run before get or injectMembers is called.
 */
package jp.co.sylalio.bepal.android.folioview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.content.ContentFactory;
import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import jp.co.sylalio.bepal.android.content.RendererFactory;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.folioview.controller.NavigationController;
import jp.co.sylalio.bepal.android.folioview.controller.ViewControllerFactory;
import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector;
import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureListener;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.image.BitmapPool;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.operation.OperationFactory;
import jp.co.sylalio.bepal.android.pdf.PdfManager;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.DpsActivity;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * A binding representing a FolioActivity.  FolioActivity itself does not support constructor
 * injection. Instead, we have bindings for the member field injections. They are used for both
 * by subclasses and by injecting the activity.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity>
		implements MembersInjector<FolioActivity>, Provider<FolioActivity>
{
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<NavigationController> _navigationController;
	private Binding<ContentFactory> _contentFactory;
	private Binding<FolioXmlReader> _folioXmlReader;
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<LibraryModel> _libraryModel;
	private Binding<OperationFactory> _operationFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<FolioViewModel> _viewModel;
	private Binding<RendererFactory> _rendererFactory;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<BitmapPool> _bitmapPool;
	private Binding<PdfManager> _pdfManager;
	private Binding<MediaPlaybackManager> _mediaPlaybackManager;
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<FolioViewGestureDetector> _gestureDetector;
	private Binding<FolioViewGestureListener> _gestureListener;

	/**
	 * Members-injection binding for DpsActivity, used so that fields declared in the superclass
	 * are filled on the same instance after this class's own fields.
	 */
	private Binding<DpsActivity> supertype;

	/**
	 * Uses Binding's four-argument constructor: the provide key, the members key and the singleton
	 * flag, with FolioActivity.class recorded as the requirer for error reporting.
	 */
	public FolioActivity$$InjectAdapter()
	{
		// The plain class name is the provision key and the members/ prefixed name is the
		// members-injection key; false marks the binding as not a singleton.
		super("jp.co.sylalio.bepal.android.folioview.FolioActivity",
				"members/jp.co.sylalio.bepal.android.folioview.FolioActivity", false,
				FolioActivity.class);
	}

	/**
	 * Called by the Linker while it links the graph. Each key is a fully qualified type name held
	 * as a string, so moving or renaming a dependency's class needs the matching string changed
	 * here or linking fails. The casts are unchecked because requestBinding returns a binding of
	 * unknown type.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils",
				FolioActivity.class);
		_navigationController = (Binding<NavigationController>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.NavigationController",
				FolioActivity.class);
		_contentFactory = (Binding<ContentFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.content.ContentFactory",
				FolioActivity.class);
		_folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader",
				FolioActivity.class);
		_controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.ViewControllerFactory",
				FolioActivity.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel",
				FolioActivity.class);
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.OperationFactory",
				FolioActivity.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor",
				FolioActivity.class);
		_viewModel = (Binding<FolioViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel",
				FolioActivity.class);
		_rendererFactory = (Binding<RendererFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.content.RendererFactory",
				FolioActivity.class);
		_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.image.BitmapFactory",
				FolioActivity.class);
		_bitmapPool = (Binding<BitmapPool>) linker.requestBinding("jp.co.sylalio.bepal.android.image.BitmapPool",
				FolioActivity.class);
		_pdfManager = (Binding<PdfManager>) linker.requestBinding("jp.co.sylalio.bepal.android.pdf.PdfManager",
				FolioActivity.class);
		_mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("jp.co.sylalio.bepal.android.content.MediaPlaybackManager",
				FolioActivity.class);
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("jp.co.sylalio.bepal.android.persistence.PersistenceManager",
				FolioActivity.class);
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils",
				FolioActivity.class);
		_gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector",
				FolioActivity.class);
		_gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureListener",
				FolioActivity.class);

		// Requested with mustHaveInjections false and library true. Validation therefore accepts a
		// DpsActivity that has no injectable members and does not flag the binding as unused.
		supertype = (Binding<DpsActivity>) linker.requestBinding(
				"members/jp.co.sylalio.bepal.android.utils.DpsActivity", FolioActivity.class,
				false, true);
	}

	/**
	 * Every dependency goes into injectMembers and none into injectables, because fields are
	 * injected rather than a constructor. Leaving a binding out here would hide it from graph
	 * validation.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> injectMembers)
	{
		injectMembers.add(_deviceUtils);
		injectMembers.add(_navigationController);
		injectMembers.add(_contentFactory);
		injectMembers.add(_folioXmlReader);
		injectMembers.add(_controllerFactory);
		injectMembers.add(_libraryModel);
		injectMembers.add(_operationFactory);
		injectMembers.add(_executor);
		injectMembers.add(_viewModel);
		injectMembers.add(_rendererFactory);
		injectMembers.add(_bitmapFactory);
		injectMembers.add(_bitmapPool);
		injectMembers.add(_pdfManager);
		injectMembers.add(_mediaPlaybackManager);
		injectMembers.add(_persistenceManager);
		injectMembers.add(_threadUtils);
		injectMembers.add(_gestureDetector);
		injectMembers.add(_gestureListener);

		// Reported last, matching the order in which injectMembers uses it.
		injectMembers.add(supertype);
	}

	@Override
	public FolioActivity get()
	{
		// Creates the activity directly. FolioActivity's own constructor asks the application
		// graph to inject it, and the injectMembers call below then assigns the fields from these
		// bindings.
		FolioActivity folioActivity = new FolioActivity();
		injectMembers(folioActivity);
		return folioActivity;
	}

	/**
	 * Each get() call runs in field order. Whether a value is shared or newly built depends on the
	 * scope of its binding.
	 */
	@Override
	public void injectMembers(FolioActivity activity)
	{
		activity._deviceUtils = _deviceUtils.get();
		activity._navigationController = _navigationController.get();
		activity._contentFactory = _contentFactory.get();
		activity._folioXmlReader = _folioXmlReader.get();
		activity._controllerFactory = _controllerFactory.get();
		activity._libraryModel = _libraryModel.get();
		activity._operationFactory = _operationFactory.get();
		activity._executor = _executor.get();
		activity._viewModel = _viewModel.get();
		activity._rendererFactory = _rendererFactory.get();
		activity._bitmapFactory = _bitmapFactory.get();
		activity._bitmapPool = _bitmapPool.get();
		activity._pdfManager = _pdfManager.get();
		activity._mediaPlaybackManager = _mediaPlaybackManager.get();
		activity._persistenceManager = _persistenceManager.get();
		activity._threadUtils = _threadUtils.get();
		activity._gestureDetector = _gestureDetector.get();
		activity._gestureListener = _gestureListener.get();

		// Runs after this class's fields so that the superclass bindings fill DpsActivity's fields
		// on the same instance.
		supertype.injectMembers(activity);
	}
}
