/*
 * Tests EngineeringModeManager against the CoreService that StandInHost installs. Properties of
 * three value types read back by id, and writes fire events to registered callbacks. Three
 * callback kinds are covered: engineering-mode events, brightness events and software-update
 * events. Each is registered with the service through a stub that the manager keeps in a private
 * field, and StandInHost.registeredBinder reads that field by name to get the binder that
 * unregister calls need. The last tests pin how raw byte payloads are decoded into BrightnessEvent
 * and UpdateEvent, including arrays that are short or too long.
 */
package yfve.core.EngineeringMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yfve.core.EngineeringMode.EngineeringModeManager.*;

import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yfve.core.Core;
import yfve.core.StandInHost;

/** The engineering-mode manager against the stand-in Core service. */
@RunWith(RobolectricTestRunner.class)
public class EngineeringModeManagerTest {
    /**
     * Per-test collectors that hold what each kind of callback receives, in arrival order.
     */
    private final List<EngineeringModeEvent> mEvents = new ArrayList<>();
    private final List<BrightnessEvent> mBrightness = new ArrayList<>();
    private final List<UpdateEvent> mUpdates = new ArrayList<>();
    private EngineeringModeManager mManager;

    @Before
    public void setUp() throws Exception {
        Core core = StandInHost.connect(new StandInHost.Listener());
        mManager = (EngineeringModeManager) core.getCoreManager(Core.ENGINEERING_MODE);
    }

    @Test
    public void propertiesReadBackWhatWasWritten() throws Exception {
        mManager.setIntProperty(Engine_RPM, 2400);
        mManager.setStringProperty(QNX_Version, "7.1");
        mManager.setByteProperty(FESN, new byte[]{4, 5});
        mManager.setDisplayBrightness(Display2, 120);
        assertEquals(2400, mManager.getIntProperty(Engine_RPM));
        assertEquals("7.1", mManager.getStringProperty(QNX_Version));
        assertArrayEquals(new byte[]{4, 5}, mManager.getByteProperty(FESN));
        // A brightness set with setDisplayBrightness reads back through the two-key getter, keyed
        // by Brightness and the display id.
        assertEquals(120, mManager.getIntPropertyDoubleProp(Brightness, Display2));
    }

    @Test
    public void withoutServiceReadsGiveDefaultsAndSetsAreDropped() throws Exception {
        // With a null service, reads fall back to the defaults 0, "0" and {0}. Sets and install do
        // nothing, and none of these calls throws.
        EngineeringModeManager manager =
                new EngineeringModeManager(null, RuntimeEnvironment.getApplication());
        manager.setIntProperty(Engine_RPM, 1);
        manager.setStringProperty(QNX_Version, "1");
        manager.setByteProperty(FESN, new byte[]{1});
        manager.install("/update.vbf");
        assertEquals(0, manager.getIntProperty(Engine_RPM));
        assertEquals("0", manager.getStringProperty(QNX_Version));
        assertArrayEquals(new byte[]{0}, manager.getByteProperty(FESN));
        assertEquals(0, manager.getIntPropertyDoubleProp(Brightness, Display1));
        assertEquals("0", manager.getVbfTargetStorePath());
    }

    @Test
    public void engineeringEventsReachEachListenerUntilUnregistered() throws Exception {
        List<EngineeringModeEvent> second = new ArrayList<>();
        mManager.registerEngineeringModeCallback(mEvents::add);
        mManager.registerEngineeringModeCallback(second::add);
        mManager.setStringProperty(QNX_Version, "7.1");
        // Each of the two listeners gets the single event caused by the string write.
        assertEquals(1, second.size());
        EngineeringModeEvent event = mEvents.get(0);
        assertEquals(QNX_Version, event.CommandProp);
        assertEquals("7.1", event.stringValue);
        mManager.unregisterEngineeringModeCallback(
                StandInHost.registeredBinder(mManager, "mIEngineeringModeCallback"));
        mManager.setIntProperty(Engine_RPM, 1);
        assertEquals(1, mEvents.size());
        mManager.registerEngineeringModeCallback(mEvents::add);
        mManager.setIntProperty(Engine_RPM, 2);
        assertEquals(2, mEvents.size());
    }

    @Test
    public void displayBrightnessIsKeptPerDisplay() throws Exception {
        mManager.initDisplayBrightness();
        mManager.setDisplayBrightness(Display3, 200);
        assertEquals(200, mManager.getDisplayBrightness(Display3));
        // An unknown property with display -1 gives -1. This differs from the 0 returned when
        // there is no service.
        assertEquals(-1, mManager.getIntPropertyDoubleProp(-1, -1));
    }

    @Test
    public void brightnessEventsArriveDecoded() throws Exception {
        mManager.registerBrightnessEventCallback(mBrightness::add);
        // display bits 0b101 give displays 1 and 3; brightness is read two bytes a display, low first
        mManager.setByteProperty(Brightness, new byte[]{0x2C, 0x05, 0x00, 0x05, 0x02, 0x03});
        mManager.setByteProperty(BrightnessIsAuto, new byte[]{0, 1});
        mManager.setByteProperty(BrightnessIsAuto, new byte[]{0, 0});
        mManager.setIntProperty(Engine_RPM, 1);
        // The three brightness writes give three events, and the Engine_RPM write gives none.
        assertEquals(3, mBrightness.size());
        assertArrayEquals(new Boolean[]{true, false, true}, mBrightness.get(0).getDisplayState());
        // Brightness is read in byte pairs, low byte first: 2C 05 gives 0x052C, 00 05 gives
        // 0x0500, and 02 03 gives 0x0302.
        assertArrayEquals(new int[]{0x052C, 0x0500, 0x0302},
                mBrightness.get(0).getDisplayBrightness());
        // For the auto event, every display's state comes back true. {0,1} marks only the third
        // display as auto, and the next write, {0,0}, marks none.
        assertArrayEquals(new Boolean[]{true, true, true}, mBrightness.get(1).getDisplayState());
        assertArrayEquals(new Boolean[]{false, false, true},
                mBrightness.get(1).getDisplayBrightnessIsAuto());
        assertArrayEquals(new Boolean[]{false, false, false},
                mBrightness.get(2).getDisplayBrightnessIsAuto());
    }

    @Test
    public void brightnessListenerCanBeSwappedAndUnregistered() throws Exception {
        mManager.registerBrightnessEventCallback(event -> mBrightness.add(null));
        // setBrightnessEventCallback replaces the lambda registered just before it. So only one
        // event arrives, and it is not the null that the first listener would have added.
        mManager.setBrightnessEventCallback(mBrightness::add);
        mManager.setByteProperty(Brightness, new byte[]{0, 1});
        assertEquals(1, mBrightness.size());
        // The payload {0,1} reports only the third display as on.
        assertArrayEquals(new Boolean[]{false, false, true}, mBrightness.get(0).getDisplayState());
        mManager.unregisterBrightnessEventCallback(
                StandInHost.registeredBinder(mManager, "mIBrightnessEventCallback"));
        mManager.setByteProperty(Brightness, new byte[]{0, 1});
        assertEquals(1, mBrightness.size());
        mManager.registerBrightnessEventCallback(mBrightness::add);
        mManager.setByteProperty(Brightness, new byte[]{0, 1});
        assertEquals(2, mBrightness.size());
    }

    @Test
    public void brightnessStubIsRegisteredOnceAndKeptApart() throws Exception {
        mManager.registerEngineeringModeCallback(mEvents::add);
        mManager.registerBrightnessEventCallback(mBrightness::add);
        // Registering the brightness callback twice still yields one event per write, so the stub
        // is registered once. Unregistering the engineering stub leaves it in place, and
        // brightness writes never reach the engineering callback.
        mManager.registerBrightnessEventCallback(mBrightness::add);
        mManager.unregisterEngineeringModeCallback(
                StandInHost.registeredBinder(mManager, "mIEngineeringModeCallback"));
        mManager.setByteProperty(Brightness, new byte[]{0, 1});
        assertEquals(0, mEvents.size());
        assertEquals(1, mBrightness.size());
    }

    @Test
    public void autoBrightnessFollowsEnable() throws Exception {
        mManager.enableBrightnessAuto(Display1, false);
        // The auto flag set by enableBrightnessAuto reads straight back for the same display, in
        // both directions.
        assertFalse(mManager.brightnessIsAuto(Display1));
        mManager.enableBrightnessAuto(Display1, true);
        assertTrue(mManager.brightnessIsAuto(Display1));
    }

    @Test
    public void displayBackgroundSendsKnownIdsOnly() throws Exception {
        mManager.enableDisplayBackground(Display2, true);
        // Enabling Display2 alone stores Display2, and enabling the sum of all three displays
        // stores 7. Display1 + Display2 leaves 7 in place, so that combination is not sent.
        // Disabling Display3 then stores 8.
        assertEquals(Display2, mManager.getIntProperty(DisplayBackgroundEnable));
        mManager.enableDisplayBackground(Display1 + Display2 + Display3, true);
        assertEquals(7, mManager.getIntProperty(DisplayBackgroundEnable));
        mManager.enableDisplayBackground(Display1 + Display2, true);
        assertEquals(7, mManager.getIntProperty(DisplayBackgroundEnable));
        mManager.enableDisplayBackground(Display3, false);
        assertEquals(8, mManager.getIntProperty(DisplayBackgroundEnable));
    }

    @Test
    public void bluetoothAddressesComeFromBothAdapters() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        // The second adapter's address is read from this system property, while the first comes
        // from the default BluetoothAdapter.
        System.setProperty("android.bluetooth2.address", "66:77:88:99:AA:BB");
        assertEquals("00:11:22:33:44:55", mManager.getBluetoothMAC());
        assertEquals("66:77:88:99:AA:BB", mManager.getBluetoothMAC2());
    }

    @Test
    public void softwareUpdateStepsReportDecodedEvents() throws Exception {
        mManager.registerUpdateEventCallback(mUpdates::add);
        // The VBF store path must already exist as a directory. Installing a file that exists
        // gives an SOC install event with OK and progress 100. A missing file gives ERROR.
        // activate and reboot each add one event, and all four arrive in call order.
        File store = new File(mManager.getVbfTargetStorePath());
        assertTrue(store.isDirectory());
        File vbf = new File(store, "soc.vbf");
        assertTrue(vbf.createNewFile());
        mManager.install(vbf.getPath());
        mManager.install(new File(store, "missing.vbf").getPath());
        mManager.activate();
        mManager.reboot();
        assertEquals(4, mUpdates.size());
        UpdateEvent installed = mUpdates.get(0);
        assertEquals(UpdateSOC, installed.updateTargetType);
        assertEquals(UpdateEventTypeInstall, installed.updateEventType);
        assertEquals(OK, installed.updateEventResult);
        assertEquals(100, installed.progress);
        assertEquals(ERROR, mUpdates.get(1).updateEventResult);
        assertEquals(UpdateEventTypeActivate, mUpdates.get(2).updateEventType);
        assertEquals(UpdateEventTypeReset, mUpdates.get(3).updateEventType);
    }

    @Test
    public void updateEventsStopAfterUnregister() throws Exception {
        mManager.registerUpdateEventCallback(mUpdates::add);
        mManager.unregisterUpdateEventCallback(
                StandInHost.registeredBinder(mManager, "mIUpdateEventCallback"));
        mManager.activate();
        assertEquals(0, mUpdates.size());
        mManager.registerUpdateEventCallback(mUpdates::add);
        mManager.activate();
        assertEquals(1, mUpdates.size());
    }

    @Test
    public void updateEventSlotsAreReadOnlyWhenWhole() throws Exception {
        mManager.registerUpdateEventCallback(mUpdates::add);
        IUpdateEventCallback callback = IUpdateEventCallback.Stub.asInterface(
                StandInHost.registeredBinder(mManager, "mIUpdateEventCallback"));
        // With the 13-byte payload 7,0,0,0,9,0,0,0,5,0,0,0,50, target, type and result all come
        // back -1 and progress comes back 0. The one-byte payload {2} gives UpdateSOC as the
        // target, and type and result stay 0.
        callback.onEvent(new UpdateEventCallbackEvent(0, 0, null, 0, 2, null,
                new byte[]{7, 0, 0, 0, 9, 0, 0, 0, 5, 0, 0, 0, 50}));
        callback.onEvent(new UpdateEventCallbackEvent(0, 0, null, 0, 2, null, new byte[]{2}));
        UpdateEvent unknown = mUpdates.get(0);
        assertEquals(-1, unknown.updateTargetType);
        assertEquals(-1, unknown.updateEventType);
        assertEquals(-1, unknown.updateEventResult);
        assertEquals(0, unknown.progress);
        UpdateEvent targetOnly = mUpdates.get(1);
        assertEquals(UpdateSOC, targetOnly.updateTargetType);
        assertEquals(0, targetOnly.updateEventType);
        assertEquals(0, targetOnly.updateEventResult);
    }

    @Test
    public void brightnessEventDecodingRules() {
        BrightnessEvent event = new BrightnessEvent();
        event.setDisplayBrightness(new byte[]{1, 2, 3, 4, 5});
        event.setDisplayBrightnessIsAuto(new Boolean[]{false, false});
        // A five-byte brightness array is an odd length, so all three brightnesses stay 0. A
        // two-entry auto array does not cover three displays, so all three read true.
        assertArrayEquals(new int[]{0, 0, 0}, event.getDisplayBrightness());
        assertArrayEquals(new Boolean[]{true, true, true}, event.getDisplayBrightnessIsAuto());
        event.setDisplayBrightness(new byte[]{(byte) 0xFF, (byte) 0xFF, 0, 0, 1, 0, 9});
        // With seven bytes, only the first three pairs are used and the trailing 9 is ignored: FF
        // FF gives 0xFFFF, 00 00 gives 0, and 01 00 gives 1.
        assertArrayEquals(new int[]{0xFFFF, 0, 1}, event.getDisplayBrightness());
        event.setDisplayBrightnessIsAuto(new Boolean[]{false, true, false, true});
        // A four-entry auto array is cut to its first three entries.
        assertArrayEquals(new Boolean[]{false, true, false}, event.getDisplayBrightnessIsAuto());
    }
}
