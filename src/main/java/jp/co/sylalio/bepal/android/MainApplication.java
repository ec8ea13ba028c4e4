/*
 * Application subclass that, on creation, saves the application context and itself in static
 * fields, then builds the Dagger object graph, injects statics, eagerly creates several services
 * and runs the viewer upgrade. Other code reaches the context, current activity and graph through
 * the static accessors, which return null until onCreate has run. Callers set the current activity
 * themselves.
 */
package jp.co.sylalio.bepal.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.persistence.UpgradeHelper;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.utils.Version;

public class MainApplication extends Application {

    /**
     * Set before init runs, so objects built during graph creation can already use getAppContext.
     */
    private static Context _context;
    private static Activity _currentActivity;
    private static MainApplication _application;

    private ObjectGraph _graph;

    public static final Version VIEWER_VERSION = new Version(32, 0, 0);

    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    @Override
    public void onCreate() {
        _context = getApplicationContext();
        _application = this;

        // Inject dependencies
        init();

        super.onCreate();
    }

    protected void init() {
        // Subclasses may override getModules to change which modules build the graph.
        _graph = ObjectGraph.create(getModules().toArray());
        _graph.injectStatics();
        // Built now, so their activity lifecycle callbacks see every activity from the first one.
        _graph.get(ActivityLifecycleService.class);
        _graph.get(NetworkUtils.class);
        _graph.get(TrackerService.class);
        // Must follow graph creation and static injection, since the upgrade helper comes from the
        // graph.
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
    }

    protected List<Object> getModules() {
        return Arrays.<Object>asList(new ApplicationModule(this));
    }

    public static Context getAppContext() {
        return _context;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
        _currentActivity = activity;
    }

    public static MainApplication getApplication() {
        return _application;
    }

    public static String getResourceString(int id) {
        return getAppContext().getResources().getString(id);
    }

    public ObjectGraph getApplicationGraph() {
        return _graph;
    }

}
