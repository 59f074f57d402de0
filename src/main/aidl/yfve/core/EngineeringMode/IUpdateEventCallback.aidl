package yfve.core.EngineeringMode;

import yfve.core.EngineeringMode.UpdateEventCallbackEvent;

interface IUpdateEventCallback {
    void onEvent(in UpdateEventCallbackEvent event);
}
