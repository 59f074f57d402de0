package yfve.core.EngineeringMode;

parcelable UpdateEventCallbackEvent;
