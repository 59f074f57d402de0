package yfve.core.EngineeringMode;

import yfve.core.EngineeringMode.IEngineeringModeCallback;
import yfve.core.EngineeringMode.IUpdateEventCallback;

interface IEngineeringMode {
    void registerEngineeringModeCallback(IEngineeringModeCallback callback);
    void unregisterEngineeringModeCallback(IBinder binder);
    void registerUpdateEventCallback(IUpdateEventCallback callback);
    void unregisterUpdateEventCallback(IBinder binder);

    int getIntProperty(int propId);
    void setIntProperty(int propId, int value);
    String getStringProperty(int propId);
    void setStringProperty(int propId, String value);
    byte[] getByteProperty(int propId);
    void setByteProperty(int propId, in byte[] value);
    int getIntPropertyDoubleProp(int propId, int subPropId);
    void setIntPropertyDoubleProp(int propId, int subPropId, int value);

    String getVbfTargetStorePath();
    void install(String strYFBinPath);
    void activate();
    void reboot();
}
