/*
 * Tests Core's lifecycle under Robolectric: connecting through a bound service, bind failures
 * retried on a timer, disconnect and service loss, managers cached by name, and translation of the
 * not-connected IllegalStateException. Core is built in two ways. createCore against the
 * application needs the shadow main looper idled before it binds. The constructor given an ICore
 * directly counts as connected at once and lets a test script every getCoreService answer. mAsked
 * records the names asked of that in-process ICore and is shared by every Core a single test
 * creates.
 */
package yfve.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import yfve.core.EngineeringMode.EngineeringModeManager;
import yfve.core.multidisplay.CoreMultiDisplayManager;
import yfve.core.widget.PanoToast;

/** Core connects, retries, disconnects, hands out managers and translates errors. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Counts the connect and disconnect reports Core passes on. JUnit builds a new test instance
     * for each method, so every test starts from zero.
     */
    private final StandInHost.Listener mListener = new StandInHost.Listener();
    private final ShadowLooper mMainLooper = shadowOf(Looper.getMainLooper());
    private final List<String> mAsked = new ArrayList<>();
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** An in-process ICore that gives the binder and records what was asked of it. */
    private Core inProcessCore(IBinder binder, boolean fail) {
        // Core is built here with an ICore given directly and null as the third argument. The
        // tests then find it connected without any looper idling.
        return new Core(mApp, new ICore.Stub() {
            @Override
            public IBinder getCoreService(String serviceName) throws RemoteException {
                mAsked.add(serviceName);
                // With fail set, every call throws RemoteException. remoteExceptionDisconnects
                // expects Core to turn this into a null result and a dropped connection.
                if (fail) {
                    throw new RemoteException("gone");
                }
                return binder;
            }
        }, null);
    }

    @Test
    public void connectReportsOnceAndRefusesASecondConnect() {
        Core core = Core.createCore(StandInHost.install(), mListener);
        core.connect();
        // connect only starts the bind. Until the looper runs, Core reports connecting but not
        // connected.
        assertTrue(core.isConnecting());
        assertFalse(core.isConnected());
        mMainLooper.idle();
        assertEquals(1, mListener.connected);
        assertTrue(core.isConnected());
        assertFalse(core.isConnecting());
        // A second connect while already connected is refused with IllegalStateException instead
        // of binding again.
        assertThrows(IllegalStateException.class, core::connect);
    }

    /** Connects a Core whose bind always fails. */
    private Core connectUnbindable() {
        // Robolectric refuses every bindService for this action from now on, so each bind attempt
        // Core makes fails.
        shadowOf(mApp).declareActionUnbindable(Core.CORE_SERVICE_INTERFACE_NAME);
        Core core = Core.createCore(mApp, mListener);
        core.connect();
        return core;
    }

    @Test
    public void failedBindIsRetriedTwentyOneTimesThenReported() {
        Core core = connectUnbindable();
        // At 9999 ms nothing has been reported and Core is still connecting. One more millisecond,
        // reaching 10000 ms, brings exactly one failure report and ends connecting. A further 20 s
        // shows that the report is not repeated.
        mMainLooper.idleFor(Duration.ofMillis(9999));
        assertEquals(0, mListener.disconnected);
        assertTrue(core.isConnecting());
        mMainLooper.idleFor(Duration.ofMillis(1));
        assertEquals(1, mListener.disconnected);
        assertFalse(core.isConnecting());
        mMainLooper.idleFor(Duration.ofSeconds(20));
        assertEquals(1, mListener.disconnected);
    }

    @Test
    public void disconnectCancelsPendingRetries() {
        Core core = connectUnbindable();
        mMainLooper.idleFor(Duration.ofMillis(2000));
        core.disconnect();
        mMainLooper.idle();
        // ZERO means the looper has no scheduled task left, so the retries still pending at 2000
        // ms were cancelled. The listener also gets no failure report for a disconnect the app
        // itself asked for.
        assertEquals(Duration.ZERO, mMainLooper.getNextScheduledTaskTime());
        assertEquals(0, mListener.disconnected);
    }

    @Test
    public void disconnectDropsManagersAndUnbindsOnce() throws Exception {
        Core core = StandInHost.connect(mListener);
        Object manager = core.getCoreManager(Core.ENGINEERING_MODE);
        core.disconnect();
        // The second disconnect must do nothing: only one unbind is recorded.
        core.disconnect();
        assertFalse(core.isConnected());
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        // After disconnect the cached manager is dropped, and getCoreManager refuses. Reconnecting
        // builds a new manager instance, which assertNotSame checks.
        assertThrows(IllegalStateException.class, () -> core.getCoreManager(Core.ENGINEERING_MODE));
        core.connect();
        mMainLooper.idle();
        assertNotSame(manager, core.getCoreManager(Core.ENGINEERING_MODE));
        assertEquals(0, mListener.disconnected);
    }

    @Test
    public void serviceLossReachesTheListenerOnceAndDropsManagers() throws Exception {
        Core core = StandInHost.connect(mListener);
        Object manager = core.getCoreManager(Core.ENGINEERING_MODE);
        ServiceConnection connection = shadowOf(mApp).getBoundServiceConnections().get(0);
        // Called twice so the test can show that a repeated loss reaches the listener once and
        // unbinds only once.
        connection.onServiceDisconnected(null);
        connection.onServiceDisconnected(null);
        assertEquals(1, mListener.disconnected);
        assertFalse(core.isConnected());
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        core.connect();
        mMainLooper.idle();
        assertNotSame(manager, core.getCoreManager(Core.ENGINEERING_MODE));
    }

    @Test
    public void getCoreManagerGivesCachedManagersByName() throws Exception {
        Core core = StandInHost.connect(mListener);
        Object engineering = core.getCoreManager(Core.ENGINEERING_MODE);
        assertTrue(engineering instanceof EngineeringModeManager);
        assertSame(engineering, core.getCoreManager(Core.ENGINEERING_MODE));
        assertTrue(core.getCoreManager(Core.MULTIDISPLAY_SERVICE) instanceof CoreMultiDisplayManager);
        // An unknown name gives null. PANO_TOAST is not handed out as a manager either;
        // initPanoToast is how that binder gets used, as checked further down.
        assertNull(core.getCoreManager("radio"));
        assertNull(core.getCoreManager(Core.PANO_TOAST));
    }

    @Test
    public void getCoreManagerNeedsAConnection() {
        Core core = Core.createCore(mApp, mListener);
        assertThrows(IllegalStateException.class, () -> core.getCoreManager(Core.ENGINEERING_MODE));
        // initPanoToast also checks the connection and throws before asking the service for
        // anything.
        assertThrows(IllegalStateException.class, core::initPanoToast);
    }

    @Test
    public void inProcessCoreAsksAgainAfterANullBinder() throws Exception {
        Core core = inProcessCore(null, false);
        assertTrue(core.isConnected());
        // A null binder is not cached. The second call asks the ICore again, which is why mAsked
        // ends up with two entries.
        assertNull(core.getCoreManager(Core.MULTIDISPLAY_SERVICE));
        assertNull(core.getCoreManager(Core.MULTIDISPLAY_SERVICE));
        assertEquals(2, mAsked.size());
        Core working = inProcessCore(new Binder(), false);
        assertNotNull(working.getCoreManager(Core.MULTIDISPLAY_SERVICE));
    }

    @Test
    public void remoteExceptionDisconnects() throws Exception {
        Core core = inProcessCore(null, true);
        // A RemoteException makes getCoreManager return null and leaves Core disconnected.
        // initPanoToast swallows the same failure instead of throwing, and it also disconnects.
        assertNull(core.getCoreManager(Core.ENGINEERING_MODE));
        assertFalse(core.isConnected());
        Core toast = inProcessCore(null, true);
        toast.initPanoToast();
        assertFalse(toast.isConnected());
    }

    @Test
    public void remoteFailureWhileDisconnectingDoesNotDeadlock() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch fail = new CountDownLatch(1);
        Core core = new Core(mApp, new ICore.Stub() {
            @Override
            public IBinder getCoreService(String serviceName) throws RemoteException {
                asked.countDown();
                try {
                    fail.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new RemoteException("gone");
            }
        }, null);
        Thread getter = daemon(() -> core.getCoreManager(Core.ENGINEERING_MODE));
        // The getter thread is now inside getCoreService, waiting on fail. Starting disconnect
        // only after this point makes the two calls overlap.
        asked.await();
        Thread disconnecter = daemon(() -> {
            core.disconnect();
            return null;
        });
        // Spins until the disconnecting thread is BLOCKED on a monitor, then releases the remote
        // failure. The final check requires that both threads finish within 5 s each.
        while (disconnecter.getState() != Thread.State.BLOCKED) {
            Thread.sleep(1);
        }
        fail.countDown();
        getter.join(5000);
        disconnecter.join(5000);
        assertFalse(getter.isAlive() || disconnecter.isAlive());
    }

    private static Thread daemon(Callable<?> work) {
        Thread thread = new Thread(() -> {
            try {
                work.call();
            } catch (Exception e) {
                // Any exception inside a worker becomes an AssertionError on that thread. Because
                // the threads are daemons, a stuck one does not keep the JVM alive after the test.
                throw new AssertionError(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void initPanoToastHandsOverThePanoToastBinder() throws Exception {
        IBinder binder = new Binder();
        inProcessCore(binder, false).initPanoToast();
        // initPanoToast asks the service only once, and only for PANO_TOAST.
        assertEquals(List.of(Core.PANO_TOAST), mAsked);
        // Reflection reads PanoToast's private static field to show that the exact binder the
        // service returned was passed on.
        Field service = PanoToast.class.getDeclaredField("sService");
        service.setAccessible(true);
        assertSame(binder, service.get(null));
    }

    @Test
    public void connectionTypeIsEmbedded() {
        assertEquals(Core.CONNECTION_TYPE_EMBEDDED,
                Core.createCore(mApp, mListener).getCoreConnectionType());
    }

    @Test
    public void onlyTheNotConnectedMessageIsTranslated() {
        IllegalStateException notConnected =
                new IllegalStateException(Core.CORE_NOT_CONNECTED_EXCEPTION_MSG);
        assertThrows(CoreNotConnectedException.class,
                () -> Core.checkCoreNotConnectedExceptionFromCoreService(notConnected));
        Core.hideCoreNotConnectedExceptionFromCoreService(notConnected);
        for (IllegalStateException other : List.of(new IllegalStateException("busy"),
                new IllegalStateException())) {
            assertSame(other, assertThrows(IllegalStateException.class,
                    () -> Core.checkCoreNotConnectedExceptionFromCoreService(other)));
            assertSame(other, assertThrows(IllegalStateException.class,
                    () -> Core.hideCoreNotConnectedExceptionFromCoreService(other)));
        }
    }
}
