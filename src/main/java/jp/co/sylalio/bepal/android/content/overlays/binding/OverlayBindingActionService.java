package jp.co.sylalio.bepal.android.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.content.overlays.IOverlayView;
import jp.co.sylalio.bepal.android.content.overlays.binding.IBindableOverlayView.Event;
import jp.co.sylalio.bepal.android.content.overlays.binding.IBindableOverlayView.PropertyChange;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.BaseOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.BindableOverlay;
import jp.co.sylalio.bepal.android.foliomodel.IOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.MatchOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.Signal.Handler;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

@Singleton
public class OverlayBindingActionService
{
  OverlayBindingActionService(OverlayActionTaskScheduler taskScheduler)
  {
    // Field injection must run before the lifecycle signals are used below; until then
    // _activityLifecycleService is null.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _taskScheduler = taskScheduler;

    // Track when our activity goes to/from the background
    _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
    _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
    _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
  }

  @Inject
  public OverlayBindingActionService(BackgroundExecutor executor)
  {
    // Dagger uses this constructor. The package-private one lets a scheduler be passed in
    // directly.
    this(new OverlayActionTaskScheduler(executor, 10));
  }

  /**
   * Compares references, so passing the same Folio instance again keeps all registrations. Any
   * other instance, including null, triggers a full reset.
   */
  public void setCurrentFolio(Folio currentFolio)
  {
    if (currentFolio != _currentFolio)
    {
      _currentFolio = currentFolio;
      reset();
    }
  }

  /**
   * Views that are not IOverlayViews are ignored. So is a second registration with the same
   * overlay id in the same article; the first view stays bound.
   */
  public void registerOverlay(Article article, Overlay overlay, View view)
  {
    if (view instanceof IOverlayView)
    {
      OverlayHashKey key = new OverlayHashKey(article, overlay);

      if (!_overlays.containsKey(key))
      {
        IOverlayView ov = (IOverlayView) view;

        DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);

        // The view must be in _overlays before hooking up. Then bindings that target this overlay,
        // and children registering next, can resolve it at once instead of going pending.
        _overlays.put(key, (IOverlayView) view);

        // Hook up any dependent events/handlers, and any local events/handlers
        hookupListeners(article, ov, null);

        // Tell any children that they can register with us
        if (ov instanceof IBindableOverlayView)
        {
          ((IBindableOverlayView) ov).registerChildrenForBinding(this);
        }
      }
      else
      {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
      }
    }
    else
    {
      DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
    }
  }

  /**
   * Safe to call for an unknown overlay: remove() yields null, and removeListeners and the child
   * step skip it.
   */
  public void unregisterOverlay(Article article, Overlay overlay)
  {
    DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);

    OverlayHashKey key = new OverlayHashKey(article, overlay);

    // Get the overlay, and remove the listeners for it & its children
    IOverlayView ov = _overlays.remove(key);

    // Detach the handlers this overlay's bindings placed on other overlays that stay registered
    Set<Handler<?>> owned = _ownedHandlers.remove(key);
    if (owned != null)
    {
      detachOwnedHandlers(owned);
    }

    // removeAll clears every handler on this overlay's signals, including those other overlays
    // attached to watch it. Both handler maps are keyed by the watched overlay, so removing this
    // key matches that.
    removeListeners(ov);

    // Remove any handlers it had
    _eventHandlers.remove(key);
    _changeHandlers.remove(key);

    // Recursively remove any listeners for any children
    if (ov != null)
    {
      if (ov instanceof IBindableOverlayView)
      {
        ((IBindableOverlayView) ov).unregisterChildrenForBinding(this);
      }
    }
  }

  /**
   * Tasks are cancelled first so nothing queued runs against overlays being torn down.
   * _currentFolio and the foreground flag are left as they are.
   */
  public void reset()
  {
    DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");

    // Cancel all pending tasks
    _taskScheduler.cancelAll();

    // Remove all event handlers for each overlay
    for (IOverlayView overlayView : _overlays.values())
    {
      removeListeners(overlayView);
    }

    // Clear binding data
    _overlays.clear();
    _pendingHookups.clear();
    _eventHandlers.clear();
    _changeHandlers.clear();
    _ownedHandlers.clear();
  }

  /**
   * Returns null when the id is not registered for this article or the registered overlay is not a
   * View.
   */
  public synchronized View getOverlayById(Article article, String overlayId)
  {
    OverlayHashKey key = new OverlayHashKey(article, overlayId);

    IOverlayView overlay = _overlays.get(key);

    View view = (overlay instanceof View) ? (View) overlay : null;

    return view;
  }

  public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type eventType, String overlayId)
  {
    // The id must be built by makeId exactly as scheduleAction builds it, or nothing matches.
    _taskScheduler.cancelTasksByIdAndEventType(makeId(article, overlayId), eventType);
  }

  private void scheduleAction(BaseOverlayAction action, IOverlayView actionOverlayView, Article article, Overlay overlay,
      OnEventOverlayBinding.Type eventType)
  {
    // Holding the scheduler lock makes the foreground check and scheduling atomic against the
    // pause handler. Otherwise a task could be queued just after the pause's cancelAll.
    synchronized (_taskScheduler)
    {
      if (_isActivityInForeground)
      {
        String overlayId = overlay.id;
        Runnable task = OverlayActionTasks.createTaskForAction(action, actionOverlayView, overlayId, eventType, this);

        // With no task for the action, any task already pending for this overlay is left running.
        if (task != null)
        {
          // The id is the binding owner's overlay, not the overlay that raised the event.
          String id = makeId(article, overlayId);

          // Cancel any tasks with the same id so they don't stack up
          _taskScheduler.cancelTasksById(id);
          _taskScheduler.schedule(task, id, eventType);
        }
      }
      else
      {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background");
      }
    }
  }

  private void removeListeners(IOverlayView ov)
  {
    if (ov instanceof IBindableOverlayView)
    {
      IBindableOverlayView bindableOverlayView = (IBindableOverlayView) ov;

      bindableOverlayView.getEventSignal().removeAll();
      bindableOverlayView.getPropertyChangeSignal().removeAll();
    }
  }

  private void addOwnedHandler(Article article, IOverlayView owner, Handler<?> handler)
  {
    OverlayHashKey key = new OverlayHashKey(article, owner.getData());
    Set<Handler<?>> owned = _ownedHandlers.get(key);
    if (owned == null)
    {
      owned = new HashSet<Handler<?>>();
      _ownedHandlers.put(key, owned);
    }
    owned.add(handler);
  }

  private void detachOwnedHandlers(Set<Handler<?>> owned)
  {
    for (Map.Entry<OverlayHashKey, List<Handler<Event>>> entry : _eventHandlers.entrySet())
    {
      IOverlayView watched = _overlays.get(entry.getKey());
      if (entry.getValue().removeAll(owned) && watched instanceof IBindableOverlayView)
      {
        ((IBindableOverlayView) watched).getEventSignal().removeAll();
        for (Handler<Event> h : entry.getValue())
        {
          ((IBindableOverlayView) watched).getEventSignal().add(h);
        }
      }
    }
    for (Map.Entry<OverlayHashKey, List<Handler<PropertyChange>>> entry : _changeHandlers.entrySet())
    {
      IOverlayView watched = _overlays.get(entry.getKey());
      if (entry.getValue().removeAll(owned) && watched instanceof IBindableOverlayView)
      {
        ((IBindableOverlayView) watched).getPropertyChangeSignal().removeAll();
        for (Handler<PropertyChange> h : entry.getValue())
        {
          ((IBindableOverlayView) watched).getPropertyChangeSignal().add(h);
        }
      }
    }
  }

  /**
   * Keyed by the overlay whose signal the handler listens to. Handlers from several binding owners
   * accumulate in one list.
   */
  private void registerEventHandler(Article article, String overlayId, Handler<Event> eventHandler)
  {
    OverlayHashKey key = new OverlayHashKey(article, overlayId);

    List<Handler<Event>> list = _eventHandlers.get(key);

    if (list == null)
    {
      list = new ArrayList<Signal.Handler<Event>>();
      _eventHandlers.put(key, list);
    }

    list.add(eventHandler);
  }

  private void registerChangeHandler(Article article, Overlay overlay, Handler<PropertyChange> changeHandler)
  {
    OverlayHashKey key = new OverlayHashKey(article, overlay);

    List<Handler<PropertyChange>> list = _changeHandlers.get(key);

    if (list == null)
    {
      list = new ArrayList<Signal.Handler<PropertyChange>>();
      _changeHandlers.put(key, list);
    }

    list.add(changeHandler);
  }

  /**
   * A set, so the same view waiting on the same id twice is recorded once.
   */
  private void addPendingHookup(Article article, String waitingId, IOverlayView overlayView)
  {
    OverlayHashKey key = new OverlayHashKey(article, waitingId);

    Set<IOverlayView> pendingSet = _pendingHookups.get(key);

    if (pendingSet == null)
    {
      pendingSet = new HashSet<IOverlayView>();
      _pendingHookups.put(key, pendingSet);
    }

    pendingSet.add(overlayView);
  }

  /**
   * target is null on first registration, so every binding is processed. A non-null target re-runs
   * only the bindings that were waiting on that overlay id.
   */
  private void hookupListeners(final Article article, final IOverlayView ov, String target)
  {
    // Get this overlay
    Overlay overlay = ov.getData();
    final String overlayId = overlay.id;

    // Create bindings (based on the overlay's type data)
    if (overlay instanceof BindableOverlay)
    {
      BindableOverlay bindableOverlay = (BindableOverlay) overlay;
      List<IOverlayBinding> bindings = bindableOverlay.bindings;

      if (bindings != null)
      {
        for (IOverlayBinding b : bindings)
        {
          processBinding(article, b, ov, target);
        }
      }
    }

    // Did we have any pending hookups?
    OverlayHashKey key = new OverlayHashKey(article, overlayId);
    // The entry is removed before iterating. This overlay is already in _overlays, so the waiting
    // bindings now resolve instead of being re-queued under this key.
    Set<IOverlayView> pendingSet = _pendingHookups.remove(key);

    if (pendingSet != null)
    {
      for (IOverlayView pending : pendingSet)
      {
        // Hook those up now
        hookupListeners(article, pending, overlayId);
      }
    }
  }

  private void processBinding(final Article article, final IOverlayBinding b, final IOverlayView ov, String target)
  {
    if (b instanceof MatchOverlayBinding)
    {
      // This is a match attribute binding
      final MatchOverlayBinding matchBinding = (MatchOverlayBinding) b;

      // Only process this if we're not looking for anything in particular or this matches
      if (target == null || target.equals(matchBinding.target))
      {
        IOverlayView otherEntity = null;

        if (matchBinding.target != null)
        {
          // Get the overlay that we should be watching for changes
          OverlayHashKey key = new OverlayHashKey(article, matchBinding.target);
          otherEntity = _overlays.get(key);
        }
        else
        {
          // We'll just be checking our own overlay's property
          otherEntity = ov;
        }

        // A watched overlay that exists but is not bindable is skipped silently and is not made
        // pending.
        if (otherEntity != null)
        {
          // If this is a match binding, it will be on IBindableOverlayViews
          if (otherEntity instanceof IBindableOverlayView && ov instanceof IBindableOverlayView)
          {
            final IBindableOverlayView dependantEntity = (IBindableOverlayView) otherEntity;
            final IBindableOverlayView hookupView = (IBindableOverlayView) ov;

            // Add an entry to the change handler for this dude
            Handler<PropertyChange> changeHandler = new Handler<PropertyChange>()
            {
              @Override
              public void onDispatch(PropertyChange change)
              {
                // Fires on every change of the named attribute. handleMatch gets true or false
                // each time, not only on a match.
                if (matchBinding.attributeToMatch.equals(change.name))
                {
                  // Property name matches!
                  if (matchBinding.valueToMatch != null)
                  {
                    // Does the property's value match the one we're looking for?
                    boolean result = matchBinding.valueToMatch.equals(change.value);
                    hookupView.handleMatch(matchBinding, result);
                  }
                  else
                  {
                    DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                  }
                }
              }
            };

            // Keep track of our change handlers
            registerChangeHandler(article, otherEntity.getData(), changeHandler);
            addOwnedHandler(article, ov, changeHandler);

            // Add as a handler
            dependantEntity.getPropertyChangeSignal().add(changeHandler);
          }
        }
        else
        {
          // Add this hookup as pending so we can process it when the neighbor overlay appears
          addPendingHookup(article, matchBinding.target, ov);
        }
      }
    }
    else if (b instanceof OnEventOverlayBinding)
    {
      // This is an event binding
      final OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) b;

      // Only process this if we're not looking for anything in particular or this matches
      if (target == null || target.equals(eventBinding.target))
      {
        IOverlayView otherEntity = null;

        if (eventBinding.target != null)
        {
          // Find the overlay for the target for this event
          OverlayHashKey key = new OverlayHashKey(article, eventBinding.target);
          otherEntity = _overlays.get(key);
        }
        else
        {
          // We expect this event to come from ourselves
          otherEntity = ov;
        }

        if (otherEntity != null)
        {
          // Hook up the event
          addEventHandler(article, otherEntity, ov, eventBinding);
        }
        else
        {
          // Add this hookup as pending so we can process it when the neighbor overlay appears
          addPendingHookup(article, eventBinding.target, ov);
        }
      }
    }
  }

  private void addEventHandler(final Article article, final IOverlayView otherEntity, final IOverlayView bindingOwner,
      final OnEventOverlayBinding eventBinding)
  {
    if (otherEntity instanceof IBindableOverlayView)
    {
      IBindableOverlayView targetEntity = (IBindableOverlayView) otherEntity;

      // Add a handler so that when we see the given event type, we schedule the action
      Handler<Event> eventHandler = new Handler<Event>()
          {
              @Override
            public void onDispatch(Event event)
            {
              // Read when the event fires, not when the handler is created.
              Overlay binderOverlay = bindingOwner.getData();

              // Is this the event that we are looking for?
              if (eventBinding.type == event.type)
              {
                // Schedule the action!
                scheduleAction(eventBinding.action, bindingOwner, article, binderOverlay, event.type);
              }
            }
          };

      targetEntity.getEventSignal().add(eventHandler);
      registerEventHandler(article, otherEntity.getData().id, eventHandler);
      addOwnedHandler(article, bindingOwner, eventHandler);
    }
  }

  /**
   * Example: overlay "btn1" in the article with index 3 gives "btn1@3". The same overlay id in
   * different articles stays distinct.
   */
  static String makeId(Article article, String overlayId)
  {
    // To be unique, the overlay id is suffixed with the article index
    return overlayId + "@" + article.getIndex();
  }

  // Just a wrapper for our hash map keys
  public static class OverlayHashKey
  {
    private final String _key;

    public OverlayHashKey(Article article, Overlay overlay)
    {
      _key = makeId(article, overlay.id);
    }

    public OverlayHashKey(Article article, String overlayId)
    {
      _key = makeId(article, overlayId);
    }

    @Override
    public int hashCode()
    {
      return _key.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
      boolean equal = (o instanceof OverlayHashKey) ? _key.equals(((OverlayHashKey) o)._key) : false;

      return equal;
    }

    @Override
    public String toString()
    {
      return _key;
    }
  }

  /**
   * Views registered in the current folio, keyed by overlay id and article index.
   */
  private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();
  /**
   * Keyed by the overlay id still missing. Each value holds the views whose bindings wait for it.
   */
  private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();
  private Map<OverlayHashKey, List<Handler<Event>>> _eventHandlers = new HashMap<OverlayHashKey, List<Handler<Event>>>();
  private Map<OverlayHashKey, List<Handler<PropertyChange>>> _changeHandlers = new HashMap<OverlayHashKey, List<Handler<PropertyChange>>>();
  /**
   * Keyed by the binding owner. Holds the handlers its bindings placed on any overlay's signals.
   */
  private Map<OverlayHashKey, Set<Handler<?>>> _ownedHandlers = new HashMap<OverlayHashKey, Set<Handler<?>>>();
  private final OverlayActionTaskScheduler _taskScheduler;
  /**
   * Starts true, so actions can be scheduled before any pause is seen.
   */
  private boolean _isActivityInForeground = true;

  private Folio _currentFolio;

  // Pending tasks are cancelled when the activity goes to the background
  private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
      {
      @Override
        public void onDispatch(Activity activity)
        {
        // Only FolioActivity pauses stop actions. Cancelled tasks are not rescheduled when the
        // activity resumes.
        if (activity instanceof FolioActivity)
        {
          synchronized (_taskScheduler)
          {
            _isActivityInForeground = false;
            _taskScheduler.cancelAll();
          }
        }
        }
      };

  private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>()
      {
      @Override
        public void onDispatch(Activity activity)
        {
        if (activity instanceof FolioActivity)
        {
          // Bindings are cleared, but the foreground flag keeps the value from the last pause.
          OverlayBindingActionService.this.reset();
        }
        }
      };

  private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
      {
      @Override
        public void onDispatch(Activity activity)
        {
        if (activity instanceof FolioActivity)
        {
          synchronized (_taskScheduler)
          {
            _isActivityInForeground = true;
          }
        }
        }
      };

  @Inject ActivityLifecycleService _activityLifecycleService;
}
