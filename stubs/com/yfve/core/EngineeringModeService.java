/*
 * Keeps every written value in memory only: ints by property id, ints by the pair of property id
 * and sub-id, and strings and byte arrays by property id. An int or pair that was never set reads
 * as 0, while a string or byte array reads as null. Each setter stores the value under the
 * object's lock and then calls every registered callback outside it. A callback that throws stops
 * the loop and passes the exception to the caller. install reports an error only for a null path
 * or a missing file, while activate and reboot always report success.
 */
package com.yfve.core;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import yfve.core.EngineeringMode.EngineeringModeEvent;
import yfve.core.EngineeringMode.IEngineeringMode;
import yfve.core.EngineeringMode.IEngineeringModeCallback;
import yfve.core.EngineeringMode.IUpdateEventCallback;
import yfve.core.EngineeringMode.UpdateEventCallbackEvent;

/**
 * Stand-in for the Core service's engineering mode, which talks to the car's ECUs. It keeps what
 * is written per property id, reports each write as an EngineeringModeEvent, and reports install,
 * activate and reboot as update events.
 */
class EngineeringModeService extends IEngineeringMode.Stub {
    private static final String TAG = "CoreService.EngineeringMode";
    private static final int TYPE_INT = 0;
    private static final int TYPE_STRING = 1;
    private static final int TYPE_BYTES = 2;
    private static final byte UPDATE_TARGET_SOC = 2;
    private static final byte UPDATE_INSTALL = 0;
    private static final byte UPDATE_ACTIVATE = 1;
    private static final byte UPDATE_REBOOT = 2;
    private static final byte RESULT_OK = 0;
    private static final byte RESULT_ERROR = 1;

    private final File mVbfTargetStore;
    private final Map<Integer, Integer> mInts = new HashMap<>();
    private final Map<Integer, String> mStrings = new HashMap<>();
    private final Map<Integer, byte[]> mBytes = new HashMap<>();
    private final Map<List<Integer>, Integer> mDoubleProps = new HashMap<>();
    private final CopyOnWriteArrayList<IEngineeringModeCallback> mCallbacks =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IUpdateEventCallback> mUpdateCallbacks =
            new CopyOnWriteArrayList<>();

    EngineeringModeService(File vbfTargetStore) {
        mVbfTargetStore = vbfTargetStore;
    }

    @Override
    public void registerEngineeringModeCallback(IEngineeringModeCallback callback) {
        mCallbacks.addIfAbsent(callback);
    }

    @Override
    public void unregisterEngineeringModeCallback(IBinder binder) {
        mCallbacks.removeIf(callback -> callback.asBinder() == binder);
    }

    @Override
    public void registerUpdateEventCallback(IUpdateEventCallback callback) {
        mUpdateCallbacks.addIfAbsent(callback);
    }

    @Override
    public void unregisterUpdateEventCallback(IBinder binder) {
        mUpdateCallbacks.removeIf(callback -> callback.asBinder() == binder);
    }

    @Override
    public synchronized int getIntProperty(int propId) {
        return mInts.getOrDefault(propId, 0);
    }

    @Override
    public void setIntProperty(int propId, int value) throws RemoteException {
        synchronized (this) {
            mInts.put(propId, value);
        }
        report(new EngineeringModeEvent(propId, value, null, 0, TYPE_INT, null, null));
    }

    @Override
    public synchronized String getStringProperty(int propId) {
        return mStrings.get(propId);
    }

    @Override
    public void setStringProperty(int propId, String value) throws RemoteException {
        synchronized (this) {
            mStrings.put(propId, value);
        }
        report(new EngineeringModeEvent(propId, 0, null, 0, TYPE_STRING, value, null));
    }

    @Override
    public synchronized byte[] getByteProperty(int propId) {
        return mBytes.get(propId);
    }

    @Override
    public void setByteProperty(int propId, byte[] value) throws RemoteException {
        synchronized (this) {
            mBytes.put(propId, value);
        }
        report(new EngineeringModeEvent(propId, 0, null, 0, TYPE_BYTES, null, value));
    }

    @Override
    public synchronized int getIntPropertyDoubleProp(int propId, int subPropId) {
        return mDoubleProps.getOrDefault(List.of(propId, subPropId), 0);
    }

    @Override
    public void setIntPropertyDoubleProp(int propId, int subPropId, int value)
            throws RemoteException {
        synchronized (this) {
            mDoubleProps.put(List.of(propId, subPropId), value);
        }
        report(new EngineeringModeEvent(propId, value, null, subPropId, TYPE_INT, null, null));
    }

    @Override
    public String getVbfTargetStorePath() {
        mVbfTargetStore.mkdirs();
        return mVbfTargetStore.getAbsolutePath();
    }

    @Override
    public void install(String strYFBinPath) throws RemoteException {
        boolean found = strYFBinPath != null && new File(strYFBinPath).exists();
        reportUpdate(UPDATE_INSTALL, found ? RESULT_OK : RESULT_ERROR);
    }

    @Override
    public void activate() throws RemoteException {
        reportUpdate(UPDATE_ACTIVATE, RESULT_OK);
    }

    @Override
    public void reboot() throws RemoteException {
        reportUpdate(UPDATE_REBOOT, RESULT_OK);
    }

    private void report(EngineeringModeEvent event) throws RemoteException {
        Log.d(TAG, "report prop:" + event.CommandProp + " value:" + event.CommandValue);
        for (IEngineeringModeCallback callback : mCallbacks) {
            callback.onEvent(event);
        }
    }

    /** Byte 0 target, byte 4 event type, byte 8 result, byte 12 progress. */
    private void reportUpdate(byte type, byte result) throws RemoteException {
        byte[] bytes = new byte[16];
        bytes[0] = UPDATE_TARGET_SOC;
        bytes[4] = type;
        bytes[8] = result;
        bytes[12] = 100;
        UpdateEventCallbackEvent event =
                new UpdateEventCallbackEvent(0, 0, null, 0, TYPE_BYTES, null, bytes);
        Log.d(TAG, "reportUpdate type:" + type + " result:" + result);
        for (IUpdateEventCallback callback : mUpdateCallbacks) {
            callback.onEvent(event);
        }
    }
}
