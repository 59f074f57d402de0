package yfve.core.EngineeringMode;

import yfve.core.EngineeringMode.EngineeringModeEvent;

interface IEngineeringModeCallback {
    void onEvent(in EngineeringModeEvent event);
}
