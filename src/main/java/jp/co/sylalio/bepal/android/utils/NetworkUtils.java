/*
 * Tracks the device's active network and signals listeners when it changes. The constructor hooks
 * into activity lifecycle callbacks, so each resumed activity registers a connectivity broadcast
 * receiver and refreshes the state, and each paused one unregisters it. Updates go through the
 * synchronized updateNetworkInfo(NetworkInfo), which compares the new info field by field with the
 * stored one and dispatches only on a change. isOnline and getNetworkInfo read that shared state
 * under the same lock.
 */
package jp.co.sylalio.bepal.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

@Singleton
public class NetworkUtils {

	private ConnectivityManager _connectivityManager;
	private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;
	/**
	 * Starts false with null info, so the first non-null reading always dispatches, while a null
	 * first reading dispatches nothing.
	 */
	private boolean _isConnected = false;
	private NetworkInfo _networkInfo = null;
	/**
	 * One receiver instance is shared by all activities; each resume registers it and each pause
	 * unregisters it against that activity's context.
	 */
	private ConnectivityBroadcastReceiver _receiver = new ConnectivityBroadcastReceiver();

	@Inject
	public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application app) {
		// Monitoring follows resume and pause, so the matching pause undoes each registration.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				monitorNetworkState(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
				stopMonitoringNetworkState(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}
		});
		_networkChangedSignal = signalFactory.createSignal();
		_connectivityManager = connectivityManager;
	}
	
	
	public void monitorNetworkState(Context context) {
		context.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Reads the current state at once, so it is fresh before any broadcast arrives.
		updateNetworkInfo();
	}
	
	public void stopMonitoringNetworkState(Context context) {
		context.unregisterReceiver(_receiver);
	}
	
	public void updateNetworkInfo() {
		// Queries the system service through the application context rather than through the
		// injected manager.
		ConnectivityManager connManager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo info = connManager.getActiveNetworkInfo();
		updateNetworkInfo(info);
	}
	
	synchronized void updateNetworkInfo(NetworkInfo newInfo) {
		// Fallback for when no manager was injected; isNetworkMetered reads this field.
		if (_connectivityManager == null) {
			_connectivityManager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		boolean shouldUpdate = false;
		
		// If old != new
		if (!areNetworkInfosEqual(_networkInfo, newInfo)) {
			// Set new info
			_networkInfo = newInfo;			
			_isConnected = _networkInfo != null && _networkInfo.isConnected();
			shouldUpdate = true;
		}
		// If equal but connected state is different
		else if (_networkInfo != null && (_networkInfo.isConnected() != _isConnected)) {
			_isConnected = _networkInfo.isConnected();
			shouldUpdate = true;
		}
		
		// The dispatched info may be null when the network is lost.
		if (shouldUpdate)
			_networkChangedSignal.dispatch(_networkInfo);		
	}
	
	public synchronized boolean isOnline() {
		return _isConnected;
	}
	
	public synchronized NetworkInfo getNetworkInfo() {
		return _networkInfo;
	}
	
	public Signal<NetworkInfo> getNetworkChangedSignal() {
		return _networkChangedSignal;
	}
	
	/**
	 * Asks the system about the currently active network, not the cached _networkInfo.
	 */
	public boolean isNetworkMetered() {
		return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
	}
	
	/**
	 * The same reference, including both null, counts as equal, and one null means a change.
	 * Otherwise all nine listed properties must match; isConnected is not among them.
	 */
	boolean areNetworkInfosEqual(NetworkInfo old, NetworkInfo newInfo) {
		if (old == newInfo) {
			return true;
		}
		
		if (old == null || newInfo == null)
			return false;
		
		boolean equal = true;
		
		equal &= Objects.equal(old.getType(), newInfo.getType());
		equal &= Objects.equal(old.getSubtype(), newInfo.getSubtype());
		equal &= Objects.equal(old.getState(), newInfo.getState());
		equal &= Objects.equal(old.getDetailedState(), newInfo.getDetailedState());
		equal &= Objects.equal(old.isAvailable(), newInfo.isAvailable());
		equal &= Objects.equal(old.isFailover(), newInfo.isFailover());
		equal &= Objects.equal(old.isRoaming(), newInfo.isRoaming());
		equal &= Objects.equal(old.getExtraInfo(), newInfo.getExtraInfo());
		equal &= Objects.equal(old.getReason(), newInfo.getReason());
		
		return equal;
	}	

}
