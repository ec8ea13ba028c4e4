/*
 * Acts as a heads-up display by showing and hiding an activity's action bar and system UI. Each
 * show schedules an automatic hide after three seconds. The activity is held weakly, so once it is
 * collected most calls do nothing. showHud restarts the timer, HudTimerTask calls hideHud on the
 * content view's message queue, and hideHud cancels any hide still pending. The two timer methods
 * are synchronized so that at most one hide task stays pending.
 */
package jp.co.sylalio.bepal.android.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.library.model.Marketplace;
import jp.co.sylalio.bepal.android.model.Folio;

public class HudViewController
{

    private final WeakReference<Activity> _activity;
    private final SettingsService _settingsService;

    HudViewController(final Activity activity, final SettingsService settingsService)
    {
        super();

        if (activity == null)
        {
            throw new NullPointerException("Expected a non-null activity!");
        }

        // A weak reference keeps this controller from holding the activity in memory.
        _activity = new WeakReference<>(activity);
        _settingsService = settingsService;
    }

    public void initWithFolio(final Folio folio)
    {
        final Activity a = _activity.get();
        if (a != null)
        {
            // Android requires requestWindowFeature before the activity's content is set, so
            // initWithFolio must be called before setContentView.
            a.requestWindowFeature(Window.FEATURE_ACTION_BAR);
            final ActionBar ab = a.getActionBar();
            // The home-as-up arrow is enabled for every marketplace except SAMSUNG.
            if (_settingsService.getMarketplace() != Marketplace.SAMSUNG)
                ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(folio.getMagazineTitle());
            ab.setSubtitle(folio.getFolioNumber());
        }
    }

    public synchronized void startHudTimer()
    {
        // Invalidate the old timer.
        stopHudTimer();

        // Start new timer after 3 seconds.
        _hudTimerTask =  new HudTimerTask(this);
        // postDelayed runs the task on the view's UI thread after 3000 ms.
        final View view = getContentView();
        view.postDelayed(_hudTimerTask, 3000);
    }

    public synchronized void stopHudTimer()
    {
        if (_hudTimerTask != null)
        {
            // removeCallbacks matches the exact Runnable instance, which is why the posted task is
            // kept in a field.
            getContentView().removeCallbacks(_hudTimerTask);
            _hudTimerTask = null;
        }
    }

    @SuppressLint("InlinedApi")
    public void hideHud()
    {
        Activity a = _activity.get();
        if (a != null)
        {
            final ActionBar ab = a.getActionBar();
            ab.hide();
        }

        View view = getContentView();
        if (view != null)
        {
            // These flags exist only above API 15. LAYOUT_STABLE and LAYOUT_FULLSCREEN keep the
            // content laid out as if the bars were present, and FULLSCREEN hides the status bar.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                int newui = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                newui |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                newui |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                view.setSystemUiVisibility(newui);
                if (a.hasWindowFocus())
                    a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // Hiding cancels any pending hide, so a timer started earlier does not fire again.
            stopHudTimer();
        }
    }

    @SuppressLint("InlinedApi")
    public void showHud()
    {
        final Activity a = _activity.get();
        if (a != null)
        {
            final ActionBar ab = a.getActionBar();
            ab.show();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        View view = getContentView();
        if (view != null)
        {
            // The layout flags stay set but FULLSCREEN is dropped, so the status bar returns
            // without the content shifting.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // Every show arms a new auto-hide.
            startHudTimer();
        }
    }

    public boolean hudIsVisible()
    {
        // Reports false once the activity has been collected.
        boolean result = false;
        final Activity a = _activity.get();
        if (a != null)
        {
            final ActionBar ab = a.getActionBar();
            result = ab.isShowing();
        }
        return result;
    }

    private View getContentView()
    {
        View result = null;
        Activity a = _activity.get();
        if (a != null)
            result = a.findViewById(android.R.id.content);
        return result;
    }

    /**
     * Null when no hide is pending. It is read and written under the synchronized timer methods.
     */
    private Runnable _hudTimerTask = null;

    /**
     * Static nested class that holds the controller strongly. The activity is still held only
     * weakly through the controller.
     */
    static final class HudTimerTask implements Runnable
    {

        HudTimerTask(final HudViewController controller)
        {
            super();
            _controller = controller;
        }

        @Override
        public void run()
        {
            _controller.hideHud();
        }

        private final HudViewController _controller;

    }

}
