/*
 * Runs Runnables on a thread pool that belongs to a bound Android Service. Tasks submitted before
 * the service is bound wait in a queue. The first execute call while unbound starts the bind;
 * onServiceConnected stores the service and replays the queued tasks through execute in FIFO
 * order. All shared state is guarded by the executor's monitor, which the connection callbacks
 * also take.
 */
package jp.co.sylalio.bepal.android.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class AndroidServiceExecutor implements Executor {

    private Context _context;

    /**
     * Holds the tasks submitted while no service is bound; it is emptied when the connection
     * arrives.
     */
    private BlockingQueue<Runnable> _queue;

    private Set<Runnable> _runningTasks;

    /**
     * Set once bindService succeeds, so later execute calls made while unbound only queue and do
     * not bind again.
     */
    private boolean _connecting;

    private ServiceConnection _serviceConnection;

    private AndroidService _service;

    /**
     * Once the service is bound, the tasks waiting in _queue are handed to it in order.
     */
    public AndroidServiceExecutor(Context context) {
        _context = context;
        _queue = new LinkedBlockingQueue<Runnable>();
        _runningTasks = new HashSet<Runnable>();
        _serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                synchronized (AndroidServiceExecutor.this) {
                    _service = ((AndroidService.Binder) binder).getService();
                    _connecting = false;
                    Runnable runnable;
                    while ((runnable = _queue.poll()) != null) {
                        // The monitor is re-entrant and _service is already set, so each queued
                        // task goes straight to the service instead of back into _queue.
                        execute(runnable);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (AndroidServiceExecutor.this) {
                    // After a disconnect, _connecting is still false, so the next execute queues
                    // its task and calls bindService again.
                    _service = null;
                }
            }
        };
    }

    public synchronized void execute(Runnable runnable) {
        if (_service != null) {
            _runningTasks.add(runnable);
            _service.execute(runnable);
        } else {
            _queue.add(runnable);
            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }

    private synchronized void connectToAndroidService() {
        if (_service == null) {
            // If binding fails, the task just added stays in _queue and the caller gets
            // IllegalStateException.
            if (!_context.bindService(new Intent(_context, AndroidService.class),
                    _serviceConnection, Context.BIND_AUTO_CREATE)) {
                throw new IllegalStateException("Unable to bind to background service!");
            }
            _connecting = true;
        }
    }

    public static final class AndroidService extends Service {

        public class Binder extends android.os.Binder {

            public AndroidService getService() {
                return AndroidService.this;
            }
        }

        private Binder _binder = new Binder();

        /**
         * A cached pool creates threads on demand, so tasks run concurrently with no fixed limit.
         */
        private Executor _executor = Executors.newCachedThreadPool();

        @Override
        public IBinder onBind(Intent i) {
            return _binder;
        }

        public void execute(Runnable runnable) {
            _executor.execute(runnable);
        }

    }

}
