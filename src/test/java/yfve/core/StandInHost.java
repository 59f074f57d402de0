package yfve.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.yfve.core.CoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part: the stand-in CoreService answers the Intent that Core binds. */
final class StandInHost {
    static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Core.CORE_SERVICE_INTERFACE_NAME).setPackage("com.yfve.core");
        CoreService service = Robolectric.setupService(CoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.yfve.core", CoreService.class.getName()), service.onBind(intent));
        return app;
    }
}
