/*
 * Wraps the engineering mode binder service for apps: it forwards property reads and writes,
 * update commands and display brightness settings, and turns each RemoteException into
 * CoreNotConnectedException. Engineering and update events each reach the app through one
 * service-side stub per manager, which fans out to a set of app listeners. The stub is registered
 * when the first listener arrives, and unregistering clears the whole set. Brightness events use a
 * separate stub that decodes bit flags into a BrightnessEvent for a single static callback. Update
 * events arrive as byte arrays and are decoded into UpdateEvent objects. Listener sets and stub
 * fields are guarded by the manager's own lock.
 */
package yfve.core.EngineeringMode;

import android.annotation.SystemApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArraySet;
import android.util.Log;

import java.lang.ref.WeakReference;

import yfve.core.CoreManagerBase;
import yfve.core.CoreNotConnectedException;

/**
 * Provides an interface for sending and receiving engineering commands.
 *
 */

public  final class EngineeringModeManager implements CoreManagerBase{

    /**
     * Fetched once when the manager is constructed; getBluetoothMAC reads the address from this
     * instance on every call.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Also fetched once at construction, from the android.bluetooth2 adapter class, and read only
     * by getBluetoothMAC2.
     */
    private android.bluetooth2.BluetoothAdapter mBluetoothAdapter2 = android.bluetooth2.BluetoothAdapter.getDefaultAdapter();

    /**
     * Used by the Log.i and Log.d calls on the dispatch paths. Most other log calls pass their own
     * literal tags.
     */
    private static final String TAG = "EngineeringModeManager--EMLOG";

    /**
     * Proxy built in the constructor and never reassigned. Every service call in this class goes
     * through it.
     */
    private final IEngineeringMode mService;
    /**
     * Stub that fans engineering events out to mCallbacks. A new one is created and registered
     * whenever registerEngineeringModeCallback finds mCallbacks empty.
     */
    private IEngineeringModeCallback mIEngineeringModeCallback = null;
    /**
     * Separate stub that routes events to dealBrightness. Null means this instance has no
     * brightness registration in effect, so the next register call creates one.
     */
    private IEngineeringModeCallback mIBrightnessEventCallback = null;
    /**
     * Stub that fans update events out to mUpdateCallbacks, replaced under the same rule as
     * mIEngineeringModeCallback.
     */
    private IUpdateEventCallback mIUpdateEventCallback = null;

    /**
     * Guarded by this. Register and unregister are synchronized, and handleOnEvent copies the set
     * inside synchronized(this). Whether it is empty decides if a new service stub must be
     * registered.
     */
    private final  ArraySet<EngineeringEventCallback> mCallbacks = new ArraySet<>();
    /**
     * Guarded by this in the same way, for update listeners and handleOnUpdateEvent.
     */
    private final ArraySet<UpdateEventCallback> mUpdateCallbacks = new ArraySet<>();
    /**
     * Static, so it is shared by every EngineeringModeManager in the process. Whichever call set
     * it last, registerBrightnessEventCallback or setBrightnessEventCallback, receives brightness
     * events from every instance's stub.
     */
    private static BrightnessEventCallback sBrightnessEventCallback = null;

    private static final Byte EVENT_TYPE_INT = 0;
    private static final Byte EVENT_TYPE_STRING = 1;
    private static final Byte EVENT_TYPE_BYTE = 2;

    /**
     * Public ids that callers pass as propId to the get and set property methods below. The
     * manager forwards them to the service without checking them.
     */
    public static final int EOL_GetSOCSWVersion = 561011548;
    public static final int EOL_GetRL78SWVersion = 561011549;
    public static final int EOL_GetMPUPNVersion = 561011550;
    public static final int EOL_GetMPUSWVersion = 561011551;
    public static final int EOL_SetLogin = 561011552;

    public static final int ECU_Core_Assembly_Number = 561011553;
    public static final int ECU_Delivery_Assembly_Number = 561011554;
    public static final int Vehicle_Manufacturer_ECU_Software_Number = 561011555;
    public static final int ECU_Cal_Config_Part_Number = 561011556;
    public static final int Subsystem_Specific_Diagnostic_Specification_Part_Number = 561011557;
    public static final int VMCU_Software_Version = 561011558;
    public static final int Vehicle_Identification_Number = 561011559;
    public static final int Supplier_ECU_Hardware_Number = 561011560;
    public static final int Engine_RPM = 561011561;

    public static final int ESN_AHU_ID = 561077097;
    public static final int Illumination = 561077104;
    public static final int SoundEnhancement = 561077105;
    public static final int Reserved = 561077106;
    public static final int DSO_Chime = 561077107;

    public static final int Normal_Speaker_Walkaround_Volume = 561011568;
    public static final int Subwoofer_Speaker_Walkaround_Volume = 561011569;
    public static final int Bezel_Diagnostics_Status = 561011570;
    public static final int Audio_Volume_Level = 561011571;
    public static final int Core_DataIdentifier_Information = 561011572;
    public static final int Telltales_and_Warnings_2 = 561011573;

    public static final int FESN = 561142528;
    public static final int WIFI_MAC_ADDRESS = 561142529;
    public static final int Firmware_Version = 561142530;
    public static final int Firmware_Version1 = 561142786;
    public static final int Primary_Bootloader_Part_Number_VMCU = 561142787;
    public static final int Recovery_load_part_number_CCPU = 561142531;
    public static final int Recovery_load_part_number_VMCU = 561142788;
    public static final int reportDTCExtDataRecordByDTCNumber = 561011574;

    public static final int ECU_MAC_Address_1 = 561011575;
    public static final int ECU_MAC_Address2_1 = 561011576;
    public static final int ECU_MAC_Address_2 = 561011577;
    public static final int ECU_MAC_Address_3 = 561011584;
    public static final int Security_Package_ID = 561011585;
    public static final int Operating_System_Version = 561011586;
    public static final int Supplier_ECU_Display_Software_Number = 561011587;
    public static final int Embedded_Consumer_Operating_System_Part_Number = 561011588;
    public static final int Embedded_Consumer_Boot_Software_Part_Number = 561011589;
    public static final int Embedded_Consumer_Applications = 561011590;
    public static final int calibration_PN = 561011334;
    public static final int Audio_Volume_Level1 = 561011591;
    public static final int Authorization_State = 561011592;
    public static final int Authorization_State_2 = 561011593;
    public static final int Bezel_Diagnostics_Status1 = 561011600;
    public static final int Display_Parameters = 561011601;
    public static final int Supported_Bluetooth_Profiles = 561011602;
    public static final int Active_Bluetooth_Profiles = 561011603;
    public static final int Bluetooth_Status = 561011604;
    public static final int RVC_Digital_Faults = 561011605;
    public static final int QNX_Version = 561011606;
    public static final int MCU_version = 561011607;
    public static final int AHU_CALFD02 = 561011608;
    public static final int usb_to_qux = 561011609;
    public static final int qnx_to_usb = 10;
    public static final int usb_to_soc = 561011611;
    public static final int soc_to_usb = 11;
    public static final int usbe_to_qnx = 561011613;
    /**
     * handleOnUpdateEvent writes Install, Activate and Reset as updateEventType for byte values 0,
     * 1 and 2. UpdateSOC, OK and ERROR are written in the same way as the target and the result.
     */
    public static final int UpdateEventTypeInstall = 561011712;
    public static final int UpdateEventTypeActivate = 561011713;
    public static final int UpdateEventTypeReboot = 561011714;
    public static final int UpdateEventTypeCancel = 561011715;
    public static final int UpdateEventTypeRollback = 561011716;
    public static final int UpdateEventTypePause = 561011717;
    public static final int UpdateEventTypeReset = 561011968;
    public static final int UpdateSOC = 561011969;
    public static final int OK = 561011970;
    public static final int ERROR = 561011971;

    public static final int UpdateEventTypeInstallOpSuccess = 561011718;
    public static final int UpdateEventTypeInstallOpFail = 561011719;
    public static final int UpdateEventTypeActivateOpSuccess = 561011720;
    public static final int UpdateEventTypeActivateOpFail = 561011721;
    public static final int UpdateEventTypeRebootOpSuccess = 561011722;
    public static final int UpdateEventTypeRebootOpFail = 561011723;
    public static final int UpdateEventTypeCancelOpSuccess = 561011724;
    public static final int UpdateEventTypeCancelOpFail = 561011725;
    public static final int UpdateEventTypeRollbackOpSuccess = 561011726;
    public static final int UpdateEventTypeRollbackOpFail = 561011727;
    public static final int UpdateEventTypePauseOpSuccess = 561011728;
    public static final int UpdateEventTypePauseOpFail = 561011729;

    public static final int ID_CLOCK_SET_TIME = 561011548;//设置系统时间

    /**
     * Property ids for the display methods below. dealBrightness also compares Brightness and
     * BrightnessIsAuto with event.CommandProp to choose a decoder.
     */
    public static final int Brightness = 561011969;
    public static final int BrightnessIsAuto = 561011970;
    public static final int DisplayBackgroundEnable = 561011971;
    /**
     * @hide
     */
    public static final int BrightnessIsAutoTrue = 1;
    /**
     * @hide
     */
    public static final int BrightnessIsAutoFalse = 2;
    /**
     * @hide
     */
    public static final int Display1 = 1;
    /**
     * @hide
     */
    public static final int Display2 = 2;
    /**
     * @hide
     */
    public static final int Display3 = 4;

    public static final int Bluetooth_MAC = 561011972;
    public static final int Bluetooth_MAC2 = 561011973;

    /**
     * asInterface turns the raw binder into the IEngineeringMode proxy. The context argument is
     * not stored.
     */
    public EngineeringModeManager(IBinder service, Context context) {
        mService = IEngineeringMode.Stub.asInterface(service);
    }

    /**
     * The stub's onEvent runs on a binder thread and goes straight to dealBrightness. Calling this
     * again while a stub is registered only swaps the static target callback.
     */
    @SystemApi
    public synchronized void registerBrightnessEventCallback(BrightnessEventCallback callback)
            throws CoreNotConnectedException {
        Log.e("EMLOG ", "registerBrightnessEventCallback");
        try {
            // The stub is created and registered only when none is registered, so each event
            // is dealt with once. The static sBrightnessEventCallback is assigned only after the
            // service accepts the stub, so a RemoteException leaves the previous callback in place.
            if (mIBrightnessEventCallback == null) {
                mIBrightnessEventCallback = new IEngineeringModeCallback.Stub() {

                    public void onEvent(EngineeringModeEvent event) throws RemoteException {
                        dealBrightness(event);
                    }
                };
                mService.registerEngineeringModeCallback(mIBrightnessEventCallback);
            }
            Log.e("EMLOG ", "registerBrightnessEventCallback --end");
            sBrightnessEventCallback=callback;
        }
        catch (RemoteException e) {
            // Clearing the field means a later call creates and registers a new stub instead of
            // treating the failed one as registered.
            mIBrightnessEventCallback = null;
            Log.e("YFVE.CORE.L", "EMLOG  registerBrightnessEventCallback failed");
            throw new CoreNotConnectedException(e);
        }

    }
    /**
     * Runs on the binder thread that delivered the event. The static callback is checked here and
     * read again in each decoder, because another thread may change it in between.
     */
    private void dealBrightness(
            EngineeringModeEvent event){

        Log.e("EMLOG ", "registerBrightnessEventCallback IEngineeringModeCallback");
        // Only the Brightness and BrightnessIsAuto ids are handled, each by its own decoder.
        // Any other CommandProp is logged and dropped.
        if( EngineeringModeManager.Brightness == event.CommandProp) {
            Log.i(TAG,"EMLOG listener in manager in Brightness");
            if(sBrightnessEventCallback!=null) {
                onBrightness(event);
            }

        }else  if( EngineeringModeManager.BrightnessIsAuto == event.CommandProp) {
            Log.i(TAG,"EMLOG listener in manager in BrightnessIsAuto");
            if(sBrightnessEventCallback!=null) {
                onBrightnessIsAuto(event);
            }

        }
        Log.e("EMLOG ", "registerBrightnessEventCallback IEngineeringModeCallback handleOnEvent");
    }
    /**
     * Needs byteValue to hold at least two bytes; a shorter array throws
     * ArrayIndexOutOfBoundsException. For example, byteValue[1] = 5 (binary 101) sets bits 1 and
     * 4, which gives {true, false, true}.
     */
    private Boolean[]   assembleBrightnessIsAutoDisplayState(EngineeringModeEvent event ){
        // Same bits as in assembleBrightnessDisplayState below.
        Boolean[] displayIsAuto =  new Boolean[]{false, false, false};
        if( (event.byteValue[1]&1) == 1){
            displayIsAuto[2] =true;
        }
        if( (event.byteValue[1]&2) == 2){
            displayIsAuto[1] =true;
        }
        if( (event.byteValue[1]&4) == 4){
            displayIsAuto[0] =true;
        }
        return displayIsAuto;
    }
        /**
         * Every display is marked present, because this event only carries auto flags. For
         * example, byteValue[1] = 2 yields auto flags {false, true, false}.
         */
        private void onBrightnessIsAuto(EngineeringModeEvent event) {
        BrightnessEvent brightnessEvent =new BrightnessEvent();
        brightnessEvent.setDisplayState(new Boolean[]{true, true, true});
        brightnessEvent.setDisplayBrightnessIsAuto(assembleBrightnessIsAutoDisplayState(event));
        Log.i(TAG,"EMLOG listener in manager in BrightnessIsAuto call sBrightnessEventCallback start");
        // Read once: another thread may clear the static callback after dealBrightness checked it.
        BrightnessEventCallback callback = sBrightnessEventCallback;
        if (callback != null) {
            callback.onEvent(brightnessEvent);
        }
            Log.i(TAG,"EMLOG listener in manager in BrightnessIsAuto call sBrightnessEventCallback end");

    }


    /**
     * Bit 1 maps to element 2 and bit 4 to element 0. For example, byteValue[1] = 6 gives 6&1 = 0,
     * 6&2 = 2 and 6&4 = 4, so the result is {true, true, false}.
     */
    private Boolean[]   assembleBrightnessDisplayState(EngineeringModeEvent event ){
        Boolean[] displayState =  new Boolean[]{false, false, false};
        if( (event.byteValue[1]&1  ) == 1){
            displayState[2] =true;
        }
        if( (event.byteValue[1]&2) ==2){
             displayState[1] =true;
        }
        if( (event.byteValue[1]&4) ==4){
            displayState[0] =true;
        }
        return displayState;
    }
    /**
     * The whole byteValue array is handed to setDisplayBrightness unchanged, including byte 1,
     * which has already been decoded into the display flags.
     */
    private void onBrightness(EngineeringModeEvent event){
        BrightnessEvent brightnessEvent =new BrightnessEvent();
        brightnessEvent.setDisplayState(assembleBrightnessDisplayState(event));
        brightnessEvent.setDisplayBrightness( event.byteValue);
        Log.i(TAG,"EMLOG listener in manager in Brightness call sBrightnessEventCallback start");
        BrightnessEventCallback callback = sBrightnessEventCallback;
        if (callback != null) {
            callback.onEvent(brightnessEvent);
        }
        Log.i(TAG,"EMLOG listener in manager in Brightness call sBrightnessEventCallback end");
    }
    /**
     * The binder names the registration the service should remove. If the call throws,
     * mIBrightnessEventCallback keeps its stub, so a later register call will not register a
     * second one.
     */
    @SystemApi
    public synchronized void unregisterBrightnessEventCallback(IBinder binder) throws CoreNotConnectedException {
        try {
            // The service is told to drop the given binder, and the next register call registers
            // a new stub. sBrightnessEventCallback is not changed here.
            mService.unregisterEngineeringModeCallback(binder);
            mIBrightnessEventCallback = null;
        } catch (RemoteException e) {
            Log.e("YFVE.CORE.L", "EMLOG  unregisterBrightnessEventCallback failed",  e);
            throw new CoreNotConnectedException(e);
        }
    }
    /**
     * Sends -1 in each of the three positions that setDisplayBrightness fills with Brightness,
     * displayId and value. There is no null check on mService, so a NullPointerException falls
     * into the second catch and is only logged.
     */
    @SystemApi
    public void initDisplayBrightness() throws CoreNotConnectedException{
        // A RemoteException is rethrown as CoreNotConnectedException. Any other exception from
        // the service is logged and not rethrown.
        try {
            mService.setIntPropertyDoubleProp(-1,-1,-1);
        }catch (RemoteException e){
            Log.e("YFVE.CORE.L", "EMLOG  initDisplayBrightness failed"+e);
            throw new CoreNotConnectedException(e);
        }catch (Exception e){
            Log.e("YFVE.CORE.L", "EMLOG  initDisplayBrightness failed"+e);
        }

    }
    /**
     * The id goes in the sub-property slot of a two-key property whose main key is Brightness.
     * getDisplayBrightness reads back the same (Brightness, displayId) pair.
     */
    @SystemApi
    public  void  setDisplayBrightness(int displayId,int value) throws CoreNotConnectedException{
        // As in initDisplayBrightness, only a RemoteException reaches the caller, as
        // CoreNotConnectedException.
        try {
            mService.setIntPropertyDoubleProp(Brightness,displayId,value);
        }catch (RemoteException e){
            Log.e("YFVE.CORE.L", "EMLOG  setDisplayBrightness failed"+e);
            throw new CoreNotConnectedException(e);
        }catch (Exception e){
            Log.e("YFVE.CORE.L", "EMLOG  setDisplayBrightness failed"+e);
        }
    }

    /**
     * Reads the adapter captured at construction, so it reflects that adapter object and not a
     * freshly fetched default.
     */
    @SystemApi
    public String  getBluetoothMAC( ){
        return mBluetoothAdapter.getAddress();
    }
    @SystemApi
    public String  getBluetoothMAC2( ){
        return mBluetoothAdapter2.getAddress();
    }
    /**
     * Unlike setDisplayBrightness, this has no catch-all, so runtime exceptions other than
     * RemoteException reach the caller. The initial 0 is never returned on failure, because a
     * RemoteException rethrows.
     */
    @SystemApi
    public int getDisplayBrightness(int displayId) throws CoreNotConnectedException{
        int value = 0;
        // As in setDisplayBrightness, a RemoteException here is converted into
        // CoreNotConnectedException and rethrown.
        try {
            value =    mService.getIntPropertyDoubleProp(Brightness, displayId);
        } catch (RemoteException e) {
            Log.e("YFVE.CORE.L", "EMLOG  getDisplayBrightness failed" + e);
            throw new CoreNotConnectedException(e);
        }
        return value;
    }
    /**
     * Writes 1 (BrightnessIsAutoTrue) or 2 (BrightnessIsAutoFalse) to the single BrightnessIsAuto
     * property. The value written carries no display id.
     */
    @SystemApi
    public void enableBrightnessAuto(int displayID,boolean enable) throws CoreNotConnectedException{

        // CoreNotConnectedException from setIntProperty reaches the caller. Other errors are
        // logged and swallowed.
        try{
            if (enable){
                setIntProperty(BrightnessIsAuto,BrightnessIsAutoTrue);
            }else{
                setIntProperty(BrightnessIsAuto,BrightnessIsAutoFalse);
            }
        }catch (CoreNotConnectedException e){
            Log.e("YFVE.CORE.L", "EMLOG  enableBrightnessAuto failed"+e);
            throw e;
        }catch (Exception e){
            Log.e("YFVE.CORE.L", "EMLOG  enableBrightnessAuto failed"+e);
        }
    }
    @SystemApi
    public boolean brightnessIsAuto(int displayID){
        // value starts at BrightnessIsAutoTrue, so a failed read reports auto brightness as on.
        // Only BrightnessIsAutoTrue counts as true; BrightnessIsAutoFalse and any other value give
        // false.
        int value=BrightnessIsAutoTrue;
        try {
             // When mService is null, getIntProperty returns its default 0 without throwing, so
             // this method then reports false.
             value= getIntProperty(BrightnessIsAuto);
        }
        catch (Exception e){
            Log.e("YFVE.CORE.L", "EMLOG  brightnessIsAuto failed"+e);
        }
            if (value==BrightnessIsAutoTrue)
                return true;
            else
                return false;
    }
    /**
     * Maps the id to the value written to DisplayBackgroundEnable. When enabling, 7 writes 7 and
     * 1, 2 or 4 write themselves; any other id, such as 3 or 5, matches no case and nothing is
     * sent. Disabling writes 8 whatever the id is.
     */
    @SystemApi
    public void  enableDisplayBackground(int displayID,boolean enable) throws CoreNotConnectedException{
        try {
            if (enable) {
                if(displayID==(Display1 + Display2 + Display3)) {
                    setIntProperty(DisplayBackgroundEnable, Display1 + Display2 + Display3);
                }else {
                    switch (displayID) {
                        case Display1:
                            setIntProperty(DisplayBackgroundEnable, Display1);
                            break;
                        case Display2:
                            setIntProperty(DisplayBackgroundEnable, Display2);
                            break;
                        case Display3:
                            setIntProperty(DisplayBackgroundEnable, Display3);
                            break;
                    }
                }
            } else {
                // one past "all displays" switches the background off
                setIntProperty(DisplayBackgroundEnable,Display1 + Display2 + Display3+1);
            }
        }
        catch (CoreNotConnectedException e){
            Log.e("YFVE.CORE.L", "EMLOG  enableDisplayBackground failed"+e);
            throw e;
        }
        catch (Exception e){
            Log.e("YFVE.CORE.L", "EMLOG  enableDisplayBackground failed"+e);
        }
    }
    /**
     * Only swaps the static target. It registers no stub, throws nothing and is not synchronized,
     * so events arrive only if a brightness stub was registered earlier.
     */
    @SystemApi
    public  void setBrightnessEventCallback(BrightnessEventCallback callback ){
        sBrightnessEventCallback = callback;
    }

    /**
     * Core has disconnected.(equivalent to onServiceDisconnected in {@link android.content.ServiceConnection}
     * No longer able to communicate with Core service.
     */
    @Override
    public void onCoreDisconnected(){

    }
    /**
     * the engineering mode event callback
     */
    @SystemApi
    public interface EngineeringEventCallback {

        /**
         * Respond to the engineering event
         *
         * @param event engineering mode event
         */
        public void onEvent(EngineeringModeEvent event);
    }
    /**
     * @hide
     */
    @SystemApi
    public  interface BrightnessEventCallback {

        /**
         * Respond to the brightness event
         *
         * @param event brightness event
         */
        public void onEvent(BrightnessEvent event);
    }

    /**
     * handleOnUpdateEvent builds a separate UpdateEvent for each registered listener, so one
     * listener's changes to its event do not reach another.
     */
    @SystemApi
    public interface UpdateEventCallback {

        /**
         * Respond to the update event result
         *
         * @param event update event
         */
        public void onUpdateEventResult(UpdateEvent event);
    }

    /**
     * Register an engineering event listener
     *
     * @param callback Engineering event listener
     * @throws CoreNotConnectedException
     */
    @SystemApi
    public synchronized void registerEngineeringModeCallback(EngineeringEventCallback callback)
            throws CoreNotConnectedException {
        Log.e("EMLOG ", "registerEngineeringModeCallback");
        // All app listeners share one service registration. Only the first listener, when
        // mCallbacks is empty, causes a new stub to be created and sent to the service; later
        // listeners are just added to the set.
        try {
            if (mCallbacks.isEmpty()) {
                mIEngineeringModeCallback = new IEngineeringModeCallback.Stub() {

                    public void onEvent(EngineeringModeEvent event) throws RemoteException {
                        Log.e("EMLOG ", "IEngineeringModeCallback");
                        handleOnEvent(event);
                        Log.e("EMLOG ", "IEngineeringModeCallback handleOnEvent");
                    }
                };
                mService.registerEngineeringModeCallback(mIEngineeringModeCallback);
                Log.e("EMLOG ", "registerEngineeringModeCallback --end");
            }
            // Added only after the service call succeeds. On RemoteException the set stays empty,
            // so the next call retries the registration. ArraySet keeps one copy of a callback
            // registered twice, and each event is delivered to it once.
            mCallbacks.add(callback);
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L", "EMLOG  registerEngineeringModeCallback failed");
            throw new CoreNotConnectedException(e);
        }

    }
    /**
     * Unregister an engineering event listener
     *
     * @param binder Engineering event listener binder
     * @throws CoreNotConnectedException
     */
    @SystemApi
    public synchronized void unregisterEngineeringModeCallback(IBinder binder) throws CoreNotConnectedException {
        try {
            // With the service-side registration gone, no listener gets events, so mCallbacks is
            // emptied and the next register call registers a new stub.
            mService.unregisterEngineeringModeCallback(binder);
            mCallbacks.clear();
        } catch (RemoteException e) {
            Log.e("YFVE.CORE.L", "EMLOG  unregisterEngineeringModeCallback failed",  e);
            throw new CoreNotConnectedException(e);
        }
    }

    public interface OnEngineeringModeDataUpdated {
        public void onDataUpdated(String identity, Object obj);
    }

    /**
     * The copy is taken under the lock, and listeners run outside it on the binder thread. A
     * listener may therefore register or unregister without deadlocking or changing the set being
     * iterated. Every listener receives the same event object.
     */
    private void handleOnEvent(EngineeringModeEvent value) {
        ArraySet<EngineeringEventCallback> clients;
        synchronized (this) {
            clients = new ArraySet<EngineeringEventCallback>(mCallbacks);
        }
        if (!clients.isEmpty()) {
            for (EngineeringEventCallback listener :clients ) {
                Log.d(TAG, "EMLOG  callback to APP");
                listener.onEvent(value);
            }
        }
    }


    /**
     * Holds the manager only through a WeakReference, so the stub does not keep the manager alive.
     * Once the manager is collected, onEvent drops events without any sign.
     */
    private static class EngineeringEventListenerToService extends IEngineeringModeCallback.Stub {
        private final WeakReference<EngineeringModeManager> mMgr;

        EngineeringEventListenerToService(EngineeringModeManager mgr) {
            mMgr = new WeakReference<EngineeringModeManager>(mgr);
        }

        @Override
        public void onEvent(EngineeringModeEvent event) {
            Log.i(TAG,"EMLOG listener in manager");
            EngineeringModeManager mgr = mMgr.get();
            if (mgr != null) {
                Log.i(TAG,"EMLOG call back handle to be determine");
                mgr.handleOnEvent(event);
            }
        }
    }

    /**
     * Same weak-reference scheme as EngineeringEventListenerToService, for update events,
     * dispatched to handleOnUpdateEvent.
     */
    private static class UpdateEventCallbackListenerToService extends IUpdateEventCallback.Stub {
        private final WeakReference<EngineeringModeManager> mMgr;

        UpdateEventCallbackListenerToService(EngineeringModeManager mgr) {
            mMgr = new WeakReference<EngineeringModeManager>(mgr);
        }

        @Override
        public void onEvent(UpdateEventCallbackEvent event) {
            Log.i(TAG,"EMLOG IUpdateEventCallback listener in manager");
            EngineeringModeManager mgr = mMgr.get();
            if (mgr != null) {
                Log.i(TAG,"EMLOG IUpdateEventCallback call back handle to be determine");
                mgr.handleOnUpdateEvent(event);
            }
        }
    }

    /**
     * Same sharing scheme as registerEngineeringModeCallback. Only the call that finds
     * mUpdateCallbacks empty registers a stub with the service.
     */
    @SystemApi
    public synchronized void registerUpdateEventCallback(UpdateEventCallback callback)
            throws CoreNotConnectedException {
        Log.e("EMLOG ", "registerUpdateEventCallback");
        try {
            if (mUpdateCallbacks.isEmpty()) {
                mIUpdateEventCallback =new IUpdateEventCallback.Stub() {
                    @Override
                    public void onEvent(UpdateEventCallbackEvent event) throws RemoteException {
                        Log.e("EMLOG ", "IUpdateEventCallback");
                        handleOnUpdateEvent(event);
                        Log.e("EMLOG ", "IUpdateEventCallback handleOnEvent");
                    }
                };
                mService.registerUpdateEventCallback(  mIUpdateEventCallback);
                Log.e("EMLOG ", "registerUpdateEventCallback --end");
            }
            // Added after the service call, so a failed registration leaves the set empty and the
            // next call tries again.
            mUpdateCallbacks.add(callback);
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L", "EMLOG  registerUpdateEventCallback failed");
            throw new CoreNotConnectedException(e);
        }
    }

    @SystemApi
    public synchronized void unregisterUpdateEventCallback(IBinder binder) throws CoreNotConnectedException {
        try {
            // As for engineering events, mUpdateCallbacks is emptied with the service-side
            // registration, so the next register call registers a new stub.
            mService.unregisterUpdateEventCallback(binder);
            mUpdateCallbacks.clear();
        } catch (RemoteException e) {
            Log.e("YFVE.CORE.L", "EMLOG  unregisterUpdateEventCallback failed",  e);
            throw new CoreNotConnectedException(e);
        }
    }


    /**
     * Reads little-endian-style 4-byte slots but uses only their first byte. For example, 16 bytes
     * with [0] = 2, [4] = 1, [8] = 0 and [12] = 50 decode to target UpdateSOC, type
     * UpdateEventTypeActivate, result OK and progress 50. An unknown code in a slot gives -1 for
     * that field.
     */
    private void handleOnUpdateEvent(UpdateEventCallbackEvent value) {
        ArraySet<UpdateEventCallback> clients;
        synchronized (this) {
            clients = new ArraySet<UpdateEventCallback>(mUpdateCallbacks);
        }
        if (!clients.isEmpty()) {
            for (UpdateEventCallback listener :clients ) {
                Log.d(TAG, "EMLOG handleOnUpdateEvent  callback to APP");
                UpdateEvent updateEvent = new UpdateEvent( );
                // byte 0: update target, byte 4: event type, byte 8: result, byte 12: progress
                if(value.byteValue.length>=1){
                    switch (value.byteValue[0]){
                        case 2:
                            updateEvent.updateTargetType = UpdateSOC;
                            break;
                        default:
                            updateEvent.updateTargetType =-1;
                            break;
                    }
                }
                // The guard requires the full slot, so an array of 5 to 7 bytes leaves
                // updateEventType unset even though byte 4 exists. The same holds for the result
                // and progress checks that follow.
                if(value.byteValue.length>=8){
                    switch (value.byteValue[4]){
                        case 0:
                            updateEvent.updateEventType = UpdateEventTypeInstall;
                            break;
                        case 1:
                            updateEvent.updateEventType = UpdateEventTypeActivate;
                            break;
                        case 2:
                            updateEvent.updateEventType = UpdateEventTypeReset;
                            break;
                        default:
                            updateEvent.updateEventType =-1;
                            break;
                    }
                }
                if(value.byteValue.length>=12){
                    switch (value.byteValue[8]){
                        case 0:
                            updateEvent.updateEventResult = OK;
                            break;
                        case 1:
                            updateEvent.updateEventResult = ERROR;
                            break;
                        default:
                            updateEvent.updateEventResult =-1;
                            break;
                    }
                }
                if(value.byteValue.length>=16){
                   // byteValue[12] is a signed Java byte. A raw value from 128 to 255 is therefore
                   // stored as a negative number.
                   updateEvent.progress=value.byteValue[12];
                }
                // Called outside the lock on the binder thread, one listener after another. A
                // listener that throws stops delivery to the listeners after it.
                listener.onUpdateEventResult(updateEvent);
            }
        }
    }



    /**
     * the engineering mode of get vbf TargetStore path
     */
    public String getVbfTargetStorePath() throws CoreNotConnectedException {
        // When mService is null, "0" is returned after logging and no exception is thrown. Only a
        // RemoteException becomes CoreNotConnectedException.
        String value = "0";
        try {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "getVbfTargetStorePath -EMLOG");
            if(null!=mService) {
                value = mService.getVbfTargetStorePath();
            }else{
                Log.e("YFVE.CORE.L.ENGINEERINGMODE", "getVbfTargetStorePath -mService is null");
            }
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "getVbfTargetStorePath TAG_ENGINEERINGMODE failed -EMLOG");
            throw new CoreNotConnectedException(e);
        }
        return value;
    }

    /**
     * the engineering mode of install
     */
    public void install(String strYFBinPath) throws CoreNotConnectedException {
        // The path is forwarded unchecked. When mService is null the method only logs and returns
        // normally, so the caller cannot tell that nothing was sent.
        try {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "install -EMLOG");
            if(null!=mService) {
                mService.install(strYFBinPath);
            }else{
                Log.e("YFVE.CORE.L.ENGINEERINGMODE", "install -mService is null");
            }
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "install TAG_ENGINEERINGMODE failed -EMLOG");
            throw new CoreNotConnectedException(e);
        }
    }

    public void activate() throws CoreNotConnectedException {
        // Same forwarding pattern as install, with no arguments.
        try {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "activate -EMLOG");
            if(null!=mService) {
                mService.activate();
            }else{
                Log.e("YFVE.CORE.L.ENGINEERINGMODE", "activate -mService is null");
            }
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "activate TAG_ENGINEERINGMODE failed -EMLOG");
            throw new CoreNotConnectedException(e);
        }
    }

    public void reboot() throws CoreNotConnectedException {
        // Same forwarding pattern as activate.
        try {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "reboot -EMLOG");
            if(null!=mService) {
                mService.reboot();
            }else{
                Log.e("YFVE.CORE.L.ENGINEERINGMODE", "reboot -mService is null");
            }
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "reboot TAG_ENGINEERINGMODE failed -EMLOG");
            throw new CoreNotConnectedException(e);
        }
    }

    @SystemApi
    public byte[] getByteProperty(int propId) throws CoreNotConnectedException {
        // The one-byte array {0} is returned only when mService is null. Otherwise the service's
        // array is returned as it is.
        byte[] value = new byte[]{ 0 };
        try {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "getByteProperty -EMLOG");
            if(null!=mService) {
                value = mService.getByteProperty(propId);
            }else{
                Log.e("YFVE.CORE.L.ENGINEERINGMODE", "getByteProperty -mService is null");
            }
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "getByteProperty TAG_ENGINEERINGMODE failed -EMLOG");
            throw new CoreNotConnectedException(e);
        }
        return value;
    }

    @SystemApi
    public String getStringProperty(int propId) throws CoreNotConnectedException {
        // "0" is the result only when mService is null.
        String value = "0";
        try {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "getStringProperty -EMLOG");
            if(null!=mService) {
                value = mService.getStringProperty(propId);
            }else{
                Log.e("YFVE.CORE.L.ENGINEERINGMODE", "getStringProperty -mService is null");
            }
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "getStringProperty TAG_ENGINEERINGMODE failed -EMLOG");
            throw new CoreNotConnectedException(e);
        }
        return value;
    }
    @SystemApi
    public void setIntProperty(int propId,int value ) throws CoreNotConnectedException {
        // enableBrightnessAuto and enableDisplayBackground call this method. Their catch blocks
        // pass its CoreNotConnectedException on to their own callers.
        try {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "setIntProperty -EMLOG");
            if(null!=mService) {
                mService.setIntProperty(propId,value);
            }else{
                Log.e("YFVE.CORE.L.ENGINEERINGMODE", "setIntProperty -mService is null");
            }
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "setIntProperty TAG_ENGINEERINGMODE failed -EMLOG");
            throw new CoreNotConnectedException(e);
        }
    }
    @SystemApi
    public void setStringProperty(int propId,String value ) throws CoreNotConnectedException {
        // A null service results in a log entry and a normal return, as in setIntProperty.
        try {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "setStringProperty -EMLOG");
            if(null!=mService) {
                mService.setStringProperty(propId,value);
            }else{
                Log.e("YFVE.CORE.L.ENGINEERINGMODE", "setStringProperty -mService is null");
            }
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "setStringProperty TAG_ENGINEERINGMODE failed -EMLOG");
            throw new CoreNotConnectedException(e);
        }
    }
    @SystemApi
    public void setByteProperty(int propId,byte[] value ) throws CoreNotConnectedException {
        // The byte array is passed to the service as given, with no length check.
        try {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "setByteProperty -EMLOG");
            if(null!=mService) {
                mService.setByteProperty(propId,value);
            }else{
                Log.e("YFVE.CORE.L.ENGINEERINGMODE", "EMLOG  setByteProperty -mService is null");
            }
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "setByteProperty TAG_ENGINEERINGMODE failed -EMLOG");
            throw new CoreNotConnectedException(e);
        }
    }
    @SystemApi
    public int getIntProperty(int propId) throws CoreNotConnectedException {
        // The default 0 is returned only when mService is null. brightnessIsAuto depends on this
        // and reads a 0 as false.
        int value = 0;
        try {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "getIntProperty -EMLOG");
            if(null!=mService) {
                value = mService.getIntProperty(propId);
            }else{
                Log.e("YFVE.CORE.L.ENGINEERINGMODE", "EMLOG  getIntProperty -mService is null");
            }
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "EMLOG  TAG_ENGINEERINGMODE failed -EMLOG");
            throw new CoreNotConnectedException(e);
        }
        return value;
    }
    @SystemApi
    public int getIntPropertyDoubleProp(int propId,int subPropId) throws CoreNotConnectedException {

        // General form of getDisplayBrightness: it takes any propId and subPropId, checks mService
        // for null, and returns 0 when it is null.
        int value = 0;
        try {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "getIntProperty -EMLOG");
            if(null!=mService) {
                value = mService.getIntPropertyDoubleProp(propId,subPropId);
            }else{
                Log.e("YFVE.CORE.L.ENGINEERINGMODE", "EMLOG  getIntProperty -mService is null");
            }
        }
        catch (RemoteException e) {
            Log.e("YFVE.CORE.L.ENGINEERINGMODE", "EMLOG  TAG_ENGINEERINGMODE failed -EMLOG");
            throw new CoreNotConnectedException(e);
        }
        return value;
    }

}
