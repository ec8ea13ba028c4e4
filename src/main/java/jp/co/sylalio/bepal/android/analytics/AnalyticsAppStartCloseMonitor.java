/*
 * Turns activity start and stop events into app-level analytics events sent through one handler.
 * After initWithHandler, each started activity's class name is recorded. The first start after
 * initialization, or after an app close, dispatches APP_START, plus APP_INSTALL once while a
 * stored preference flag is unset. A stop removes the name; when the list becomes empty and no
 * configuration change is under way, APP_CLOSE is dispatched and the start event is re-armed.
 * Calls made before initWithHandler are ignored.
 */
package jp.co.sylalio.bepal.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory;

/**
 * Monitor the app start and close events by listening to activity events.
 */
@Singleton
public class AnalyticsAppStartCloseMonitor {
	private Signal.Handler<TrackEvent> _handler = null;
	private boolean _shouldDispatchStartupEvent;
	private List<String> _startedActivities;  //Could be done with counters instead
	@Inject SharedPreferencesFactory _sharedPreferencesFactory;
	
	@Inject
	public AnalyticsAppStartCloseMonitor()
	{
	}
	
	
	/**
	 * Only the first handler is kept; later calls do nothing, so the list and start flag are not
	 * reset.
	 */
	public void initWithHandler(Signal.Handler<TrackEvent> handler) {
		if (_handler == null) {
			_handler = handler;
			_startedActivities = new LinkedList<String>();  //Could be done with counters instead
			_shouldDispatchStartupEvent = true;
		}
	}
	
	public void monitorActivityStarted(TrackEvent event) {
		if (_handler != null) {
			_startedActivities.add(event.activityClassName);
			if (_shouldDispatchStartupEvent) {
				event.activity.getCacheDir();

				TrackEvent startupEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_START);
				_handler.onDispatch(startupEvent);
				if (isFreshInstall()) {
					TrackEvent installEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_INSTALL);
					_handler.onDispatch(installEvent);
					persistInstalledFlag();
				} 
				_shouldDispatchStartupEvent = false;
			}
			
		}
	}
	
	public List<String> getStartedActivitiesList() {
		return _startedActivities;
	}
	
	private boolean isFreshInstall() {
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
		return !prefs.getBoolean("appInstalled", false);
	}
	
	private void persistInstalledFlag() {
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean("appInstalled", true);
		editor.apply();
	}
	
	public void monitorActivityStopped(TrackEvent event) {
		if (_handler != null) {
			// remove drops one occurrence of the name, so two started instances of the same
			// activity class need two stops before the app counts as closed.
			if (_startedActivities.remove(event.activityClassName)) {
				if (!event.isChangingConfigurations) {
					if (_startedActivities.size() == 0) {
						TrackEvent closeEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_CLOSE);
						_handler.onDispatch(closeEvent);
						_shouldDispatchStartupEvent = true;
					}
				}
			}
		}
	}
	
	
}
