package yfve.core.EngineeringMode;

parcelable EngineeringModeEvent;
