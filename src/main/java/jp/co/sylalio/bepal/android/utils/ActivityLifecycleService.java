/*
 * Turns the application's activity lifecycle callbacks into signals that other components can
 * subscribe to. The constructor registers one inner listener with the application and creates
 * eight signals from the SignalFactory. Each callback of that listener dispatches on its matching
 * signal, sending either the activity or an ActivityBundle that pairs the activity with its
 * Bundle. Callers reach only the resumed, post-resumed, paused and destroyed signals, through
 * getters that return them typed as Signal.
 */
package jp.co.sylalio.bepal.android.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.signal.SignalFactory.SignalImpl;

/**
 * Every instance registers its own listener with the application, so keeping a single instance
 * means each lifecycle event is dispatched once.
 */
@Singleton
public class ActivityLifecycleService {

    /**
     * Private members
     */
    private final SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalImpl<Activity> _activityStartedSignal;
    private final SignalImpl<Activity> _activityResumedSignal;
    private final SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalImpl<Activity> _activityPausedSignal;
    private final SignalImpl<Activity> _activityStoppedSignal;
    private final SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalImpl<Activity> _activityDestroyedSignal;

    /**
     * Public methods
     */

    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());
        // The cast to SignalImpl gives the listener the dispatch method it calls. The getters
        // return these same objects typed as Signal.
        _activityCreatedSignal = (SignalImpl<ActivityBundle>) signalFactory.<ActivityBundle>createSignal();
        _activityStartedSignal = (SignalImpl<Activity>) signalFactory.<Activity>createSignal();
        _activityResumedSignal = (SignalImpl<Activity>) signalFactory.<Activity>createSignal();
        _activityPostResumedSignal = (SignalImpl<Activity>) signalFactory.<Activity>createSignal();
        _activityPausedSignal = (SignalImpl<Activity>) signalFactory.<Activity>createSignal();
        _activityStoppedSignal = (SignalImpl<Activity>) signalFactory.<Activity>createSignal();
        _activitySaveInstanceStateSignal = (SignalImpl<ActivityBundle>) signalFactory.<ActivityBundle>createSignal();
        _activityDestroyedSignal = (SignalImpl<Activity>) signalFactory.<Activity>createSignal();
    }

    /**
     * Returns the same signal object on every call, so listeners added through it hear about each
     * activity resumed after they subscribe.
     */
    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPostResumedSignal() {
        return _activityPostResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal() {
        return _activityDestroyedSignal;
    }

    /**
     * Nested classes
     */

    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {
        /**
         * Application.ActivityLifecycleCallbacks first appeared in API level 14, hence the target
         * API on each callback.
         */
        @TargetApi(14)
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Fire signal
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @TargetApi(14)
        @Override
        public void onActivityStarted(Activity activity) {
            // Fire signal
            _activityStartedSignal.dispatch(activity);
        }

        @TargetApi(14)
        @Override
        public void onActivityResumed(Activity activity) {
            // Fire signal
            _activityResumedSignal.dispatch(activity);
            // Dispatched directly after the resumed signal for the same activity, so this second
            // notification is always sent after the first.
            _activityPostResumedSignal.dispatch(activity);
        }

        @TargetApi(14)
        @Override
        public void onActivityPaused(Activity activity) {
            // Fire signal
            _activityPausedSignal.dispatch(activity);
        }

        @TargetApi(14)
        @Override
        public void onActivityStopped(Activity activity) {
            // Fire signal
            _activityStoppedSignal.dispatch(activity);
        }

        /**
         * The outState Bundle travels with the activity, so subscribers get the same Bundle object
         * that Android passes to this callback.
         */
        @TargetApi(14)
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Fire signal
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @TargetApi(14)
        @Override
        public void onActivityDestroyed(Activity activity) {
            // Fire signal
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    /**
     * Pairs an activity with the Bundle from the callback that produced it. For created this is
     * savedInstanceState, which is null on a fresh start; for save-instance-state it is outState.
     */
    public static class ActivityBundle {
        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
}
