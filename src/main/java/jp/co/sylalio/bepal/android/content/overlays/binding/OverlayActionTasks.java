/*
 * Turns a tree of overlay actions into Runnables. Groups become sequence or parallel tasks whose
 * children are built recursively, sleep actions become timed waits, link actions navigate or open
 * a URI, and other overlay actions are handed to a target overlay view. Children built inside a
 * group get a blocking delegate, so the group waits for each target to report done before it moves
 * on. A top-level action returns as soon as it has been dispatched. Cancellation travels as
 * CancellationException, raised by a cancelled delegate or an interrupted wait, and the group
 * loops catch it to stop. The link and parallel tasks inject their services from the application
 * graph in their constructors.
 */
package jp.co.sylalio.bepal.android.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.analytics.UrlDestination;
import jp.co.sylalio.bepal.android.content.overlays.IOverlayView;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.BaseOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.OpenLinkAction;
import jp.co.sylalio.bepal.android.foliomodel.OverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.OverlayActionGroup;
import jp.co.sylalio.bepal.android.foliomodel.SleepOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.folioview.controller.NavigationController;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.UriUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

public class OverlayActionTasks
{
    /**
     * Passes forGroup as false, so a simple action started here does not block the calling thread
     * while its target works.
     */
    public static Runnable createTaskForAction(BaseOverlayAction action, IOverlayView sender, String senderId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService)
    {
        return internalCreateTaskForAction(action, sender, senderId, event, bindingService, false);
    }

    /**
     * Returns null for a null action, an unsupported class or a group of another type, and logs
     * the case. Group constructors drop such null children.
     */
    private static Runnable internalCreateTaskForAction(BaseOverlayAction action, IOverlayView sender, String senderId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup)
    {
        Runnable task = null;
        if (action instanceof OverlayActionGroup)
        {
            OverlayActionGroup group = (OverlayActionGroup)action;
            if (group.type == OverlayActionGroup.Type.PARALLEL)
            {
                // A parallel group with exactly one child is replaced by that child's own task,
                // which avoids going through the executor. The incoming forGroup flag is kept.
                if (group.actions != null && group.actions.size() == 1)
                {
                    return internalCreateTaskForAction(group.actions.get(0), sender, senderId, event, bindingService, forGroup);
                }

                task = new ParallelActionTask(group, sender, senderId, event, bindingService);
            }
            else if (group.type == OverlayActionGroup.Type.SEQUENCE)
            {
                task = new SequenceActionTask(group, sender, senderId, event, bindingService);
            }
        }
        else if (action instanceof SleepOverlayAction)
        {
            SleepOverlayAction sleepAction = (SleepOverlayAction)action;
            // A loopCount of zero or below counts as one pass. For example, timeInMs 500 with
            // loopCount 3 sleeps 1500 ms in a single call.
            int loopCount = (sleepAction.loopCount > 0) ? sleepAction.loopCount : 1;
            task = new SleepActionTask(sleepAction.timeInMs * loopCount);
        }
        else if (action instanceof OpenLinkAction)
        {
            // The instanceof tests run in order, so a class that matches more than one branch gets
            // the task of the first branch it matches.
            task = new OpenLinkActionTask((OpenLinkAction)action, senderId);
        }
        else if (action instanceof OverlayAction)
        {
            task = new SimpleActionTask((OverlayAction)action, sender, event, bindingService, forGroup);
        }

        if (task == null)
        {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", (action != null ? action.getClass().getName() : "null"));
        }

        return task;
    }

    /**
     * Adds await and isCanceled to the target's done and cancel callbacks, so the task can block
     * on the outcome and then read it.
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate
    {
        void await();
        boolean isCanceled();
    }

    /**
     * await returns at once and isCanceled is always false, so the task returns right after
     * dispatch, and a later done or cancel from the target changes nothing.
     */
    private final static class NonBlockingDelegate implements ActionTaskDelegate
    {
        @Override
        public void done()
        {
            // nop
        }

        @Override
        public void await()
        {
            // nop
        }

        @Override
        public void cancel()
        {
            // nop
        }

        @Override
        public boolean isCanceled()
        {
            return false;
        }
    }

    private final static class BlockingDelegate implements ActionTaskDelegate
    {
        /**
         * Has a count of one, released by whichever of done or cancel comes first; a second call
         * leaves it at zero.
         */
        private final CountDownLatch _flag = new CountDownLatch(1);
        private volatile boolean _canceled = false;

        @Override
        public void done()
        {
            _flag.countDown();
        }

        @Override
        public void await()
        {
            try
            {
                _flag.await();
            }
            catch (InterruptedException ex)
            {
                // The interrupt is turned into a cancellation, so an enclosing group stops its
                // passes instead of carrying on.
                throw new CancellationException();
            }
        }

        @Override
        public void cancel()
        {
            synchronized (this)
            {
                // The flag is set before the latch is released, so a thread woken by cancel
                // already sees isCanceled as true.
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled()
        {
            return _canceled;
        }
    }

    private static class SimpleActionTask implements Runnable
    {
        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final OnEventOverlayBinding.Type _event;
        private final OverlayBindingActionService _bindingService;
        private final boolean _forGroup;

        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup)
        {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        @Override
        public void run()
        {
            // If no target resolves, the action is skipped without error, and a group simply goes
            // on to its next child.
            IOverlayActionTarget target = resolveTarget();
            if (target != null)
            {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target)
        {
            ActionTaskDelegate delegate;
            if (_forGroup)
            {
                delegate = new BlockingDelegate();
            }
            else
            {
                delegate = new NonBlockingDelegate();
            }

            // With a BlockingDelegate, await returns only after the target calls done or cancel. A
            // target that calls neither leaves this thread waiting.
            target.executeAction(_action, delegate, _event);
            delegate.await();

            if (delegate.isCanceled())
            {
                // The exception ends the current pass of the enclosing sequence or parallel group.
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget()
        {
            // When the sender has an article and the action names a target, the overlay is looked
            // up by that id. If the view found is not an action target, the result is null and
            // there is no fall back to the sender. Without a target id or an article, the sender
            // itself is used if it can take actions.
            if (_sender.getArticle() != null && _action.target != null)
            {
                View view = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (view instanceof IOverlayActionTarget)
                {
                    return (IOverlayActionTarget)view;
                }
            }
            else if (_sender instanceof IOverlayActionTarget)
            {
                return (IOverlayActionTarget)_sender;
            }

            return null;
        }
    }

    private static class SleepActionTask implements Runnable
    {
        private int _timeInMs;

        SleepActionTask(int timeInMs)
        {
            _timeInMs = timeInMs;
        }

        @Override
        public void run()
        {
            try
            {
                // An interrupt during the sleep is reported as a cancellation, which is how a
                // group can be stopped in the middle of a wait.
                Thread.sleep(_timeInMs);
            }
            catch (InterruptedException ex)
            {
                throw new CancellationException();
            }
        }
    }

    public static class OpenLinkActionTask implements Runnable
    {
        @Inject NavigationController _navigationController;
        @Inject TrackerService _trackerService;
        @Inject ExternalIntentHandler _externalIntentHandler;
        @Inject FileUtils _fileUtils;
        @Inject FolioViewModel _folioViewModel;

        private final Uri _uri;
        private final boolean _requestConfirmation;
        private final boolean _openInApp;
        private final String _overlayId;

        OpenLinkActionTask(OpenLinkAction action, String overlayId)
        {
            _uri = action.uri;
            _requestConfirmation = action.requestConfirmation;
            _openInApp = action.openInApp;
            _overlayId = overlayId;
            // Injection happens at construction, so every service field is set before run is
            // called. It requires the application graph to exist already.
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        public void run()
        {
            // The work is posted to the main looper because it shows dialogs and drives
            // navigation. run returns straight away, so a sequence does not wait for the link to
            // open.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // Links without a scheme are resolved as HTML resources of the current folio
                    String scheme = _uri.getScheme();
                    if(scheme == null){
                        String relativePath = _uri.toString();
                        // For example, a link of "pages/info.html" is handed to the file helper
                        // with the current folio's root. No tracking event is sent on this path.
                        _fileUtils.handleAbsoluteHtmlResourcesLink(relativePath, _folioViewModel.getCurrentFolio().getRoot());
                        return;
                    }

                    // Scheme matching ignores case, so "NavTo" takes the same path as "navto".
                    if (scheme.equalsIgnoreCase("navto"))
                    {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleNavToUri(_uri);
                    }
                    else if (scheme.equalsIgnoreCase("goto"))
                    {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleGoToUri(_uri);
                    }
                    else
                    {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        // Only HTTP links send the extra URL-click event; every link handled in
                        // this branch has already been tracked as a hyperlink start just above.
                        if (UriUtils.isHttpUri(_uri))
                        {
                            _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
                        }

                        // A dialog is shown only when the link opens outside the app and
                        // confirmation was requested. For example, openInApp false with
                        // requestConfirmation true asks first, while openInApp true opens at once
                        // whatever the confirmation flag says.
                        if (_openInApp || !_requestConfirmation)
                        {
                            openUri();
                        }
                        else
                        {
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            if (currentActivity != null)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setTitle(R.string.dialog_exit_app_title);
                                builder.setMessage(R.string.dialog_exit_app_message);

                                builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        openUri();
                                    }
                                });

                                // The No button has no listener, so choosing it only closes the
                                // dialog and nothing is opened.
                                builder.setNegativeButton(R.string.dialog_no, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            else
                            {
                                // Without a current activity the link is not opened at all; the
                                // case is only logged.
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        }
                    }
                }
            });
        }

        private void openUri()
        {
            // Every scheme other than navto and goto ends up here together with the in-app flag.
            _navigationController.handleHttpUri(_uri, _openInApp);
        }
    }

    private static class SequenceActionTask implements Runnable
    {
        /**
         * Children are built with forGroup true, so each simple action waits for its target before
         * the next child starts. Null children are left out.
         */
        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;

        SequenceActionTask(OverlayActionGroup group, IOverlayView sender, String senderId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService)
        {
            _group = group;
            for (BaseOverlayAction action : _group.actions)
            {
                Runnable task = internalCreateTaskForAction(action, sender, senderId, event, bindingService, true);
                if (task != null)
                {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run()
        {
            if (!_tasks.isEmpty())
            {
                try
                {
                    // A negative loopCount repeats until a child throws CancellationException.
                    // Zero runs no pass, and 2 runs every child twice in order.
                    if (_group.loopCount < 0)
                    {
                        while (true)
                        {
                            runActions();
                        }
                    }
                    else
                    {
                        for (int i = _group.loopCount; i > 0; --i)
                        {
                            runActions();
                        }
                    }
                }
                catch (CancellationException ex)
                {
                    // nop
                }
            }
            // This log also runs after a cancellation, because the exception is swallowed above.
            // Other runtime exceptions from a child propagate past it.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException
        {
            // Children run one after another on the calling thread, so a cancellation in one skips
            // the rest of this pass and every later pass.
            for (Runnable task : _tasks)
            {
                task.run();
            }
        }
    }

    public static class ParallelActionTask implements Runnable
    {
        @Inject BackgroundExecutor _backgroundExecutor;
        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;

        ParallelActionTask(OverlayActionGroup group, IOverlayView sender, String senderId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService)
        {
            // Injection comes first so that the executor field is set before any pass can submit
            // work.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;
            for (BaseOverlayAction action : _group.actions)
            {
                Runnable task = internalCreateTaskForAction(action, sender, senderId, event, bindingService, true);
                if (task != null)
                {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run()
        {
            if (!_tasks.isEmpty())
            {
                try
                {
                    // The loop rules match the sequence task: a negative count repeats until
                    // cancelled and zero does nothing. Each pass, however, starts all the children
                    // at the same time.
                    if (_group.loopCount < 0)
                    {
                        while (true)
                        {
                            runActions();
                        }
                    }
                    else
                    {
                        for (int i = _group.loopCount; i > 0; --i)
                        {
                            runActions();
                        }
                    }
                }
                catch (CancellationException ex)
                {
                    // nop
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        /**
         * Each pass submits every child to the background executor and waits until all of them have
         * finished, so passes do not pile up. A child's other exceptions are raised on the executor's
         * threads, not here; an interrupt while waiting ends the passes as a cancellation.
         */
        private void runActions() throws CancellationException
        {
            // The latch is sized to the number of children, and each wrapper counts down in
            // finally, so the wait ends even when a child fails.
            final CountDownLatch finished = new CountDownLatch(_tasks.size());
            final AtomicBoolean canceled = new AtomicBoolean(false);
            for (final Runnable task : _tasks)
            {
                _backgroundExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            task.run();
                        }
                        catch (CancellationException ex)
                        {
                            // A cancelled child is reported after the pass; thrown here, it would end the process.
                            canceled.set(true);
                        }
                        finally
                        {
                            finished.countDown();
                        }
                    }
                });
            }
            try
            {
                finished.await();
            }
            catch (InterruptedException ex)
            {
                throw new CancellationException();
            }
            // Cancellation is checked only once every child has finished, so siblings complete the
            // current pass before further passes are stopped.
            if (canceled.get())
            {
                throw new CancellationException();
            }
        }
    }
}
