/*
 * JS API service that reports analytics tracking state to JavaScript and opens the native settings
 * screen on request. getInitJson builds the first payload, shaped as {path,
 * update:{analytics:{update:{isEnabled, isSupported}}}}. call acts on the "method" string of an
 * incoming action. onActivate subscribes to the tracker's enabled signal, so each later change is
 * pushed through sendUpdate under the "analytics" key.
 */
package jp.co.sylalio.bepal.android.jsapi;

import android.app.Activity;
import android.content.Intent;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.settings.SettingsActivity;
import jp.co.sylalio.bepal.android.signal.Signal;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService
{
	/**
	 * Comes in through the constructor; it supplies both the current enabled flag and the change
	 * signal.
	 */
	private TrackerService _trackerService;

	@Inject
	public SettingsApi (TrackerService trackerService)
	{
		super();
		_trackerService = trackerService;
	}

	@Override
	public String getName()
	{
		return "settingsService";
	}

	@Override
	protected JSONObject getInitJson()
	{
		// Stays null when building fails, so callers get null rather than a partial object.
		JSONObject initJson = null;

		try
		{
			initJson = new JSONObject();

			initJson.put("path", getName());
			JSONObject updateObject = new JSONObject();

			/*
			 * Analytics
			 */

			JSONObject analyticsUpdateObject = new JSONObject();
			analyticsUpdateObject.put("isEnabled", _trackerService.getTrackerEnabled());
			// Hard-coded true: analytics is always reported as supported, whatever the enabled
			// flag.
			analyticsUpdateObject.put("isSupported", true);
			JSONObject analyticsObject = new JSONObject();
			analyticsObject.put("update", analyticsUpdateObject);
			updateObject.put("analytics", analyticsObject);

			initJson.put("update", updateObject);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			initJson = null;
		}

		return initJson;
	}

	@Override
	protected void call(JsApiAction action)
	{
		try
		{
			// getString throws JSONException when "method" is absent, which is caught below. Any
			// other method name is only logged.
			if (action.data.getString("method").equals("displaySettingsDialog"))
			{
				Activity activity = MainApplication.getCurrentActivity();
				Intent settingsIntent = new Intent(activity, SettingsActivity.class);
				// REORDER_TO_FRONT brings an existing SettingsActivity to the front instead of
				// stacking a second one.
				settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivityForResult(settingsIntent, 0);
			}
			else
			{
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		}
		catch (JSONException e)
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	/**
	 * Holds the handler created by onActivate; it is null before the first activation.
	 */
	private Signal.Handler<Boolean> _changeHandler = null;

	@Override
	public JSONObject onActivate()
	{
		_changeHandler = new Signal.Handler<Boolean>()
		{
			@Override
			public void onDispatch(Boolean isEnabled)
			{
				JSONObject payload = new JSONObject();

				JSONObject update = new JSONObject();

				try
				{
					// Change payload is {path, update:{isEnabled}}; the "analytics" key is passed
					// to sendUpdate separately.
					payload.put("path", getName());

					update.put("isEnabled", isEnabled);

					payload.put("update", update);

					sendUpdate(payload, "analytics");
				}
				catch (JSONException e)
				{
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};
		_trackerService.getTrackerEnabledSignal().add(_changeHandler);

		// Subscribes before delegating, so the base activation result comes after the handler is
		// in place.
		return super.onActivate();
	}
}
