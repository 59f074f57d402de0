package yfve.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

import yfve.core.EngineeringMode.EngineeringModeManager;
import yfve.core.multidisplay.CoreMultiDisplayManager;
import yfve.core.widget.PanoToast;

/**
 * Core api exposed to core service clients. Connects to the core service and hands out
 * manager classes like {@link EngineeringModeManager}.
 */
public final class Core {
    /**
     * Service name for {@link CoreMultiDisplayManager}, to be used in getCoreManager.
     */
    public static final String MULTIDISPLAY_SERVICE = "multidisplay";

    /**
     * Service name for {@link EngineeringModeManager}, to be used in getCoreManager.
     */
    public static final String ENGINEERING_MODE = "engineeringmode";

    /**
     * Service name for {@link PanoToast}, used by initPanoToast.
     */
    public static final String PANO_TOAST = "pano_toast";

    public static final int VERSION = 3;


    /**
     * Connection type: platform is running inside car's system.
     */
    public static final int CONNECTION_TYPE_EMBEDDED = 5;

    /**
     * Exception message from CoreService to indicate that Core is not connected
     */
    public static final String CORE_NOT_CONNECTED_EXCEPTION_MSG = "CoreNotConnected";

    /**
     * Intent action used to bind to the ICore implementation of the core service.
     */
    public static final String CORE_SERVICE_INTERFACE_NAME = "yfve.core.ICore";

    /** Package name of CoreService */
    private static final String CORE_SERVICE_PACKAGE = "com.yfve.core";

    /** class name of CoreService. */
    private static final String CORE_SERVICE_CLASS = "com.yfve.core.CoreService";


    /** Retry interval for core service connection. */
    private static final long CORE_SERVICE_BIND_RETRY_INTERVAL_MS = 500;

    /** Maximum number of connection retries. */
    private static final long CORE_SERVICE_BIND_MAX_RETRY = 20;

    /**
     * Not connected.
     */
    private static final int STATE_DISCONNECTED = 0;

    /**
     * Connection is being established.
     */
    private static final int STATE_CONNECTING = 1;

    /**
     * Connection is established.
     */
    private static final int STATE_CONNECTED = 2;

    private final Context mContext;

    @GuardedBy("this")
    private ICore mService;
    private final boolean mOwnsService;

    /** Connection type defines how Core Service is connected to. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionType {}

    @GuardedBy("this")
    private int mConnectionState;
    @GuardedBy("this")
    private int mConnectionRetryCount;
    /**
     * Posted on mEventHandler by startCoreService after a failed bind. It tries the bind again,
     * and disconnect removes it while it is still pending.
     */
    private final Runnable mConnectionRetryRunnable = new Runnable() {
        @Override
        public void run() {
            startCoreService();
        }
    };
    /**
     * Posted on the main-thread handler once the retry budget is used up. It reports the loss
     * through the internal listener, which drops the report if the state is already disconnected.
     */
    private final Runnable mConnectionRetryFailedRunnable = new Runnable() {
        @Override
        public void run() {
            // this should be only called from main handler, so no concurrent call to here.
            // but it can happen just after release is issued from main thread, and in this case
            // connection listener will be called after release. So additional check is necessary.
            mServiceConnectionListener.onServiceDisconnected(
                    new ComponentName(CORE_SERVICE_PACKAGE, CORE_SERVICE_CLASS));
        }
    };
    private final ServiceConnection mServiceConnectionListener =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // State is updated under the lock before the client is told, so isConnected is
                    // already true inside the client's callback. The client callback runs after
                    // the lock is released.
                    synchronized (Core.this) {
                        mService = ICore.Stub.asInterface(service);
                        mConnectionState = STATE_CONNECTED;
                    }
                    mServiceConnectionListenerClient.onServiceConnected(name, service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // mService is cleared even on the early return. The state check turns a
                    // repeated or post-disconnect notification into a no-op for the client.
                    // disconnect() moves the state to STATE_DISCONNECTED, tears down the managers
                    // and unbinds.
                    synchronized (Core.this) {
                        mService = null;
                        if (mConnectionState == STATE_DISCONNECTED) {
                            // already released
                            return;
                        }
                    }
                    Core.this.disconnect();
                    mServiceConnectionListenerClient.onServiceDisconnected(name);
                }
            };
    private final ServiceConnection mServiceConnectionListenerClient;
    private final Object mCoreManagerLock = new Object();
    /**
     * Managers are cached per service name and guarded by their own lock, not by this. The cache
     * is emptied on every disconnect.
     */
    @GuardedBy("mCoreManagerLock")
    private final HashMap<String, CoreManagerBase> mServiceMap = new HashMap<>();
    private final Handler mEventHandler;
    private final Handler mMainThreadEventHandler;

    /**
     * Create Core instance to connect to Core service.
     * @param context
     * @param listener
     * @param handler Handler on which Core Event will be passed. If the handler is null,
     *                Main looper will be used.
     * @return Core instance. Null on error.
     */
    public static Core createCore(
            Context context, ServiceConnection listener, Handler handler) {
        // Returns null only if the constructor throws IllegalArgumentException.
        try {
            return new Core(context, listener, handler);
        } catch (IllegalArgumentException e) {
        }
        return null;
    }

    /**
     * Create Core instance using the Main looper for events.
     * @param context
     * @param listener
     * @return Core instance. Null on error.
     */
    public static Core createCore(Context context,
            ServiceConnection listener) {
        return createCore(context, listener, null);
    }

    /**
     * Owning instance: the state starts at STATE_DISCONNECTED (0), and nothing binds until connect
     * is called.
     */
    private Core(Context context, ServiceConnection listener, Handler handler) {
        mContext = context;
        mEventHandler = determineEventHandler(handler);
        mMainThreadEventHandler = determineMainThreadEventHandler(mEventHandler);
        mService = null;
        mOwnsService = true;
        mServiceConnectionListenerClient = listener;
    }

    /** @hide */
    public Core(Context context, ICore service, Handler handler) {
        mContext = context;
        mEventHandler = determineEventHandler(handler);
        mMainThreadEventHandler = determineMainThreadEventHandler(mEventHandler);
        mService = service;
        mOwnsService = false;
        mConnectionState = STATE_CONNECTED;
        mServiceConnectionListenerClient = null;
    }

    /**
     * Reuses the event handler when it already runs on the main looper, so no second Handler is
     * created.
     */
    private static Handler determineMainThreadEventHandler(Handler eventHandler) {
        Looper mainLooper = Looper.getMainLooper();
        return (eventHandler.getLooper() == mainLooper) ? eventHandler : new Handler(mainLooper);
    }

    private static Handler determineEventHandler(Handler handler) {
        if (handler == null) {
            Looper looper  = Looper.getMainLooper();
            handler = new Handler(looper);
        }
        return handler;
    }

    /**
     * Connect to Core service. This call will be asynchronous; the {@link ServiceConnection}
     * passed on creation is notified once connected. Binding is retried if it fails.
     * @throws IllegalStateException if it is already connected or it is trying to connect.
     */
    public void connect() throws IllegalStateException{
        synchronized (this) {
            // The check and the transition share the lock, so two concurrent connect calls cannot
            // both start binding.
            if (mConnectionState != STATE_DISCONNECTED) {
                throw new IllegalStateException("already connected or connecting");
            }
            mConnectionState = STATE_CONNECTING;
            startCoreService();
        }
    }

    /**
     * Disconnect from Core. This will cancel pending connection retries, and all Core manager
     * instances are not valid any more.
     * No-op if it is already disconnected.
     */
    public void disconnect() {
        synchronized (this) {
            if (mConnectionState == STATE_DISCONNECTED) {
                return;
            }
            // Both pending runnables are removed so that no late retry rebinds and no late failure
            // report reaches the client.
            mEventHandler.removeCallbacks(mConnectionRetryRunnable);
            mMainThreadEventHandler.removeCallbacks(mConnectionRetryFailedRunnable);
            mConnectionRetryCount = 0;
            mService = null;
            mConnectionState = STATE_DISCONNECTED;
            // Only an instance that bound the service unbinds it.
            if (mOwnsService) {
                mContext.unbindService(mServiceConnectionListener);
            }
        }
        // Outside the lock on this: getCoreManager holds mCoreManagerLock when a remote failure
        // calls disconnect, so taking the two locks in the other order here would deadlock.
        tearDownCoreManagers();
    }


    /**
     * Check if it is connected to service.
     * @return true if connected.
     */
    public boolean isConnected() {
        synchronized (this) {
            // This reflects mService, not mConnectionState. It stays false while the state is
            // still STATE_CONNECTING.
            return mService != null;
        }
    }

    public boolean isConnecting() {
        synchronized (this) {
            return mConnectionState == STATE_CONNECTING;
        }
    }

    /**
     * Get core manager instance
     * @param serviceName one of the service names in {@link Core}.
     * @throws CoreNotConnectedException
     * @return {@link CoreManagerBase} instance. Null on error (ex. not supported service)
     */
    public Object getCoreManager(String serviceName)
            throws CoreNotConnectedException {
        // Throws IllegalStateException when there is no service. This check runs before
        // mCoreManagerLock is taken.
        ICore service = getICoreOrThrow();
        // The lock is held across the remote call, so concurrent requests for one name create and
        // cache a single manager.
        synchronized (mCoreManagerLock) {
            CoreManagerBase manager = mServiceMap.get(serviceName);
            if (manager == null) {
                try {
                    IBinder binder = service.getCoreService(serviceName);
                    if (binder == null) {
                        Log.w(CoreLibLog.TAG_CORE, "getCoreManager could not get binder for service:"
                                + serviceName);
                        // Nothing is cached here, so a later call asks the service again.
                        return null;
                    } else {
                        manager = createCoreManager(serviceName, binder);
                    }
                } catch (RemoteException e) {
                    // Any remote failure disconnects the whole Core. The result is null because no
                    // manager was created.
                    handleRemoteException(e);
                    return manager;
                }
                if (manager == null) {
                    Log.w(CoreLibLog.TAG_CORE, "getCoreManager could not create manager for service:"
                            + serviceName);
                    // Names that createCoreManager does not know return null and are not cached.
                    return manager;
                }
                mServiceMap.put(serviceName, manager);
            }
            return manager;
        }
    }

    public void initPanoToast() throws CoreNotConnectedException {
        // The binder is fetched on every call and is not kept in mServiceMap, so
        // tearDownCoreManagers never touches it.
        ICore service = getICoreOrThrow();
        try {
            PanoToast.init(service.getCoreService(PANO_TOAST));
        } catch (RemoteException e) {
            handleRemoteException(e);
        }
    }

    public int getCoreConnectionType() {
        return CONNECTION_TYPE_EMBEDDED;
    }

    /**
     * @hide
     */
    public static void checkCoreNotConnectedExceptionFromCoreService(IllegalStateException e)
            throws CoreNotConnectedException, IllegalStateException {
        // Only the exact message string is translated into the checked exception. A null message
        // or any other message is rethrown unchanged.
        String msg = e.getMessage();
        if (CORE_NOT_CONNECTED_EXCEPTION_MSG.equals(msg)) {
            throw new CoreNotConnectedException();
        } else {
            throw e;
        }
    }

    /**
     * @hide
     */
    public static void hideCoreNotConnectedExceptionFromCoreService(IllegalStateException e)
            throws IllegalStateException {
        // Swallows only the not-connected case and rethrows everything else.
        String msg = e.getMessage();
        if (CORE_NOT_CONNECTED_EXCEPTION_MSG.equals(msg)) {
            return;
        }else {
            throw e;
        }
    }

    private CoreManagerBase createCoreManager(String serviceName, IBinder binder)
            throws CoreNotConnectedException {
        CoreManagerBase manager = null;
        // Only these two names build a manager. PANO_TOAST goes through initPanoToast instead.
        switch (serviceName) {
            case MULTIDISPLAY_SERVICE:
                manager = new CoreMultiDisplayManager(binder, mContext);
                break;
            case ENGINEERING_MODE:
                manager = new EngineeringModeManager(binder, mContext);
                break;
        }
        return manager;
    }

    private void startCoreService() {
        final int bindFlags = Context.BIND_AUTO_CREATE;
        Intent i = new Intent();
        i.setPackage(CORE_SERVICE_PACKAGE);
        i.setAction(CORE_SERVICE_INTERFACE_NAME);
        // Binds by package and action for the current user, or the calling user.
        boolean bound = mContext.bindServiceAsUser(i, mServiceConnectionListener, bindFlags,
                UserHandle.CURRENT_OR_SELF);
        Log.i(CoreLibLog.TAG_CORE, "startCoreService");
        // The first failure plus 20 retries at 500 ms makes 21 attempts over about 20 × 500 =
        // 10,000 ms. The 21st failure takes the count to 21 > 20 and posts the failure report.
        if (!bound) {
            mConnectionRetryCount++;
            if (mConnectionRetryCount > CORE_SERVICE_BIND_MAX_RETRY) {
                Log.w(CoreLibLog.TAG_CORE, "cannot bind to car service after max retry");
                mMainThreadEventHandler.post(mConnectionRetryFailedRunnable);
            } else {
                mEventHandler.postDelayed(mConnectionRetryRunnable,
                        CORE_SERVICE_BIND_RETRY_INTERVAL_MS);
            }
        } else {
            // A successful bind resets the count, so a later reconnect gets the full retry budget.
            mConnectionRetryCount = 0;
        }
    }

    private synchronized ICore getICoreOrThrow()
            throws IllegalStateException {
        if (mService == null) {
            throw new IllegalStateException("not connected");
        }
        return mService;
    }

    private void handleRemoteException(RemoteException e) {
        Log.w(CoreLibLog.TAG_CORE, "RemoteException", e);
        // Every RemoteException drops the connection and all cached managers.
        disconnect();
    }

    private void tearDownCoreManagers() {
        synchronized (mCoreManagerLock) {
            // Each manager is notified before the cache is cleared. Managers fetched after a
            // reconnect are new instances.
            for (CoreManagerBase manager : mServiceMap.values()) {
                manager.onCoreDisconnected();
            }
            mServiceMap.clear();
        }
    }
}
