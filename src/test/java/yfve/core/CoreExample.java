/*
 * Runs a whole client session as one test that prints to standard output and asserts nothing.
 * createCore binds to the CoreService that StandInHost installs, and the connection callback runs
 * only once the main looper is idled. Inside that callback the example fetches both managers,
 * writes and reads back an engine speed, and starts an activity on Card1. It then prints Card1's
 * display id and stack and disconnects, all before idle returns.
 */
package yfve.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yfve.core.EngineeringMode.EngineeringModeManager;
import yfve.core.multidisplay.CoreMultiDisplayManager;

/**
 * The library's example, run with: mvn -q test -Dtest=CoreExample
 * An app connects to Core, uses both managers against the stand-in Core service, and disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreExample {
    /**
     * Kept in a field because the anonymous connection callback needs the Core that createCore
     * returns, and that callback only runs after this assignment has completed.
     */
    private Core mCore;

    @Test
    public void run() {
        mCore = Core.createCore(StandInHost.install(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                System.out.println("connected to " + name + ": " + mCore.isConnected());
                try {
                    useManagers();
                } catch (CoreNotConnectedException e) {
                    System.out.println("not connected: " + e);
                }
                // Disconnecting inside the callback ends the session. onServiceDisconnected below
                // is not reached by this call, because StandInHost turns off disconnect callbacks
                // on unbind.
                mCore.disconnect();
                System.out.println("disconnected, connected: " + mCore.isConnected());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                System.out.println("lost " + name);
            }
        });
        mCore.connect();
        System.out.println("connecting: " + mCore.isConnecting());
        // The bind completes only when queued main-looper work runs. Without this idle the
        // callback, and everything done inside it, would never run during the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void useManagers() throws CoreNotConnectedException {
        // getCoreManager returns Object, so each manager is cast to the type that matches the name
        // constant passed in.
        EngineeringModeManager engineering =
                (EngineeringModeManager) mCore.getCoreManager(Core.ENGINEERING_MODE);
        engineering.setIntProperty(EngineeringModeManager.Engine_RPM, 2400);
        System.out.println("Engine_RPM: "
                + engineering.getIntProperty(EngineeringModeManager.Engine_RPM));

        CoreMultiDisplayManager multiDisplay =
                (CoreMultiDisplayManager) mCore.getCoreManager(Core.MULTIDISPLAY_SERVICE);
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        multiDisplay.startActivity(maps, multiDisplay.VIRTUAL_DISPLAY_CARD1, false);
        System.out.println("Card1 display id: "
                + multiDisplay.getDisplayId(multiDisplay.VIRTUAL_DISPLAY_CARD1)
                + ", stack: " + multiDisplay.getDisplayStackList(multiDisplay.VIRTUAL_DISPLAY_CARD1));
    }
}
