/*
 * Keeps process-wide reader state in static fields: a context set by init, a wrapper pool built
 * around the injected BitmapPool, and a cached heap budget. Static injection must fill _bitmapPool
 * and _deviceUtils before init runs, and init must supply a context before the memory queries,
 * which reach ActivityManager through getAppContext. getCurrentMemoryUsage and getMaxHeapLimit
 * both yield kilobytes.
 */
package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.image.BitmapPool;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;

public class ARApp {

	@Inject
	static BitmapPool _bitmapPool;

	/**
	 * Created only by init; until then it is null, and getBitmapPool hands back whatever this
	 * field holds.
	 */
	private static ARBitmapPool _arBitmapPool = null;
	private static Context _context = null;
	private static final String NEXUS_7 = "Nexus 7";
	private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;
	private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;
	/**
	 * Zero means not yet computed; getMaxHeapLimit fills it on its first call and reuses it
	 * afterwards.
	 */
	private static double sMaxHeapLimit = 0;
	private static final int HONEYCOMB = 11;
	private static final int ICE_CREAM_SANDWICH = 14;

	@Inject
	static DeviceUtils _deviceUtils;

	/**
	 * @return	the application context
	 */
	public static final Context getAppContext()
	{
		// Returns null rather than throwing when init has not run or close has cleared the
		// context, so the memory queries that chain getSystemService on this result need init
		// first.
		if (_context == null) {
			Log.e("ARApp", "NULL context");
			return null;
		}

		return _context.getApplicationContext();
	}

	public static boolean checkAndUpdateFirstLaunch() {
		return false;
	}
	
	public static void init(Context context)
	{
		_context = context;
		// Reads the statically injected _bitmapPool, so the static injection must have run before
		// init.
		_arBitmapPool = new ARBitmapPool(_bitmapPool);
	}

	public static void close()
	{
		// Clears the pool before dropping the context; this relies on init having already created
		// _arBitmapPool.
		_arBitmapPool.clear();
		_context = null;
	}

	public static int getCurrentMemoryUsage()
	{
		int memUsage = 0;
		int pid[] = new int[1];
		pid[0] = android.os.Process.myPid();

		ActivityManager activityManager = (ActivityManager) ARApp
				.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

		Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pid);
		// ICS and later report the Dalvik heap PSS directly; earlier versions approximate it as
		// total PSS minus native PSS, e.g. total 30000 KB with native 12000 KB gives 18000.
		if (ARApp.runningOnICSOrAbove()) {
			memUsage = memoryInfo[0].dalvikPss;
		} else {
			memUsage = memoryInfo[0].getTotalPss()
					- memoryInfo[0].nativePss;
		}

		Log.d("ARApp.getCurrentMemoryUsage", "memUsage = " + memUsage
				+ "  dalvikPss = " + memoryInfo[0].dalvikPss + "  otherPss = "
				+ memoryInfo[0].otherPss + "  nativePss = "
				+ memoryInfo[0].nativePss + "  totalPss = "
				+ memoryInfo[0].getTotalPss());

		return memUsage;
	}

	public static boolean runningOnHoneycombOrAbove() {
		return Build.VERSION.SDK_INT >= HONEYCOMB;
	}

	/**
	 * @return	true if the device is nexus 7, false otherwise
	 */
	public static boolean isNexus7()
	{
		return Build.MODEL.equalsIgnoreCase(NEXUS_7);
	}

	public static double getMaxHeapLimit() {

		// Example: a memory class of 64 MB on Honeycomb or later gives 64 * 1024 * 0.8 = 52428.8
		// KB; below Honeycomb the factor is 0.7, giving 45875.2.
		if (sMaxHeapLimit == 0) {
			final int actualHeapLimit = getMemoryClass();
			// Set sMaxHeapLimit based on runtime version
			if (runningOnHoneycombOrAbove())
				sMaxHeapLimit = actualHeapLimit * 1024
						* POST_HONEYCOMB_MAX_HEAP_LIMIT;
			else
				sMaxHeapLimit = actualHeapLimit * 1024
						* PRE_HONEYCOMB_MAX_HEAP_LIMIT;

			Log.d("MemoryLog ARApp.getMaxHeapLimit", "Actual heap limit = "
					+ actualHeapLimit + "  maxHeapLimit = " + sMaxHeapLimit
					+ "  API level = " + Build.VERSION.SDK_INT);
		}

		return sMaxHeapLimit;
	}

	private static int getMemoryClass() {

		final ActivityManager activityManager = (ActivityManager) ARApp
				.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = activityManager.getMemoryClass();
		int appMemoryClass = memoryClass;

		// Prefer largeMemoryClass on Honeycomb and later
		if (runningOnHoneycombOrAbove()) {

			// Each caught reflective failure leaves appMemoryClass equal to the regular memory
			// class, so the method still returns a usable value.
			try {
				// getLargeMemoryClass() is called reflectively for older SDK
				// compatibility
				Method getLargeMemoryClass = ActivityManager.class
						.getMethod("getLargeMemoryClass");
				appMemoryClass = (Integer) getLargeMemoryClass
						.invoke(activityManager);
			} catch (final NoSuchMethodException e) {
				// Fall back to the regular memory class
			} catch (final IllegalArgumentException e) {
				// Fall back to the regular memory class
			} catch (final IllegalAccessException e) {
				// Fall back to the regular memory class
			} catch (final InvocationTargetException e) {
				// Fall back to the regular memory class
			}
		}

		Log.d("MemoryLog ARApp.getMemoryClass", "Memory class = "
				+ memoryClass + "  Large memory class = "
				+ appMemoryClass);

		return appMemoryClass;
	}

	public static boolean runningOnICSOrAbove() {
		return Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH;
	}

	public static void setViewModePreference(int viewMode)
	{
	}

	public static int getViewModePreference() {
		return 2;
	}

	public static void setNightModePreference(boolean nightMode)
	{}

	public static boolean getNightModePreference() {
		return false;
	}

	public static ARBitmapPool getBitmapPool() {
		return _arBitmapPool;
	}

	public static Dimension getDeviceScreenDimension()
	{
		// Delegates to the injected DeviceUtils, so this needs the static injection to have run.
		return _deviceUtils.getUsableScreenDimensions();
	}
}
