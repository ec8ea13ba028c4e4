package jp.co.sylalio.bepal.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.google.common.base.Strings;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.model.Orientation;

/**
 * Facts about the device and this installation of the app, from Android APIs only.
 */
@Singleton
public class DeviceUtils {
	private static final String DEVICE_PREFERENCES_NAME = "DevicePrefs";
	private static final String DEVICE_ID_KEY = "deviceId";

	private final Context _context;
	private final SharedPreferencesFactory _sharedPreferencesFactory;
	private String _deviceId = null;

	@Inject
	public DeviceUtils(Context context, SharedPreferencesFactory sharedPreferencesFactory) {
		_context = context;
		_sharedPreferencesFactory = sharedPreferencesFactory;
	}

	/**
	 * @return the application id (the package name)
	 */
	public String getApplicationId() {
		return _context.getPackageName();
	}

	/**
	 * @return the app's version name, or "" when it cannot be read
	 */
	public String getMarketingVersion() {
		try {
			return Strings.nullToEmpty(_context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			DpsLog.e(DpsLogCategory.UTILS, e, "Unable to read the package info.");
			return "";
		}
	}

	/**
	 * @return the version of this client; "" for a development build. Never null.
	 */
	public String getClientVersion() {
		return ConfigurationUtils.isDevelopmentBuild(_context) ? "" : getMarketingVersion();
	}

	/**
	 * A random id made on first use and kept in the preferences, so it stays the same for this
	 * installation and needs no phone permission.
	 */
	public synchronized String getDeviceId() {
		if (_deviceId == null) {
			final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(DEVICE_PREFERENCES_NAME, Context.MODE_PRIVATE);
			_deviceId = prefs.getString(DEVICE_ID_KEY, null);
			if (_deviceId == null) {
				_deviceId = UUID.randomUUID().toString();
				prefs.edit().putString(DEVICE_ID_KEY, _deviceId).apply();
			}
		}
		return _deviceId;
	}

	/**
	 * @return the device's model name
	 */
	public String getDeviceName() {
		return Build.MODEL;
	}

	/**
	 * @return the most memory this app may use, in megabytes
	 */
	public int getMaxMemory() {
		return (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
	}

	/**
	 * @return the memory the app uses now, in bytes
	 */
	public int getCurrentMemoryUsage() {
		final Runtime runtime = Runtime.getRuntime();
		return (int) (runtime.totalMemory() - runtime.freeMemory());
	}

	public Orientation getCurrentOrientation() {
		return (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/**
	 * @return the device's natural orientation, the one it has at rotation 0
	 */
	public Orientation getDefaultOrientation() {
		final int rotation = getWindowManager().getDefaultDisplay().getRotation();
		final boolean isRotatedSideways = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		final boolean isLandscape = getCurrentOrientation() == Orientation.LANDSCAPE;
		return (isLandscape != isRotatedSideways) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/**
	 * @return the usable display area in portrait, in pixels (width is the short edge)
	 */
	public Dimension getPortraitDisplaySpace() {
		final DisplayMetrics metrics = getDisplayMetrics();
		return new Dimension(Math.min(metrics.widthPixels, metrics.heightPixels), Math.max(metrics.widthPixels, metrics.heightPixels));
	}

	/**
	 * @return the usable display area in landscape, in pixels (width is the long edge)
	 */
	public Dimension getLandscapeDisplaySpace() {
		final DisplayMetrics metrics = getDisplayMetrics();
		return new Dimension(Math.max(metrics.widthPixels, metrics.heightPixels), Math.min(metrics.widthPixels, metrics.heightPixels));
	}

	/**
	 * @return the usable screen area in the current orientation, in pixels
	 */
	public Dimension getUsableScreenDimensions() {
		final DisplayMetrics metrics = getDisplayMetrics();
		return new Dimension(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Applies the orientation the manifest declares for the activity, if it declares one.
	 */
	public void setOrientationFromManifestLock(Activity activity) {
		try {
			final ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
			if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				activity.setRequestedOrientation(info.screenOrientation);
			}
		} catch (PackageManager.NameNotFoundException e) {
			DpsLog.e(DpsLogCategory.UTILS, e, "Unable to read the orientation lock of %s.", activity);
		}
	}

	/**
	 * Requests the orientations the content supports.
	 *
	 * @param allowFlipped whether the upside-down variants of an orientation are allowed too
	 */
	public void setRequestedOrientation(Activity activity, SupportedOrientations orientations, boolean allowFlipped) {
		final int requested;
		if (orientations == SupportedOrientations.PORTRAIT_ONLY) {
			requested = allowFlipped ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (orientations == SupportedOrientations.LANDSCAPE_ONLY) {
			requested = allowFlipped ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if (orientations == SupportedOrientations.BOTH) {
			requested = allowFlipped ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else {
			requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		activity.setRequestedOrientation(requested);
	}

	private DisplayMetrics getDisplayMetrics() {
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	private WindowManager getWindowManager() {
		return (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
	}
}
