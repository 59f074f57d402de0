package yfve.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.yfve.core.CoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The host's part: the stand-in CoreService answers the Intent that Core binds. */
public final class StandInHost {
    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Core.CORE_SERVICE_INTERFACE_NAME).setPackage("com.yfve.core");
        CoreService service = Robolectric.setupService(CoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.yfve.core", CoreService.class.getName()),
                service.onBind(intent));
        // As on a device, unbinding does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return app;
    }

    /** Creates Core on the stand-in, connects it and runs the main looper until it is bound. */
    public static Core connect(ServiceConnection listener) {
        Core core = Core.createCore(install(), listener);
        core.connect();
        shadowOf(Looper.getMainLooper()).idle();
        return core;
    }

    /** The binder of the stub a manager registered with the service, for its unregister call. */
    public static IBinder registeredBinder(Object manager, String field) throws Exception {
        Field stub = manager.getClass().getDeclaredField(field);
        stub.setAccessible(true);
        return ((IInterface) stub.get(manager)).asBinder();
    }

    /** Counts what Core tells the app. */
    public static class Listener implements ServiceConnection {
        public int connected;
        public int disconnected;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connected++;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            disconnected++;
        }
    }
}
