/*
 * Mutable holder for an update's type, target, result and progress; total starts at 100.
 */
package yfve.core.EngineeringMode;

public class UpdateEvent {
    public int updateEventType;
    public int updateTargetType;
    public int updateEventResult;

    public int current;
    public int total = 100;
    public int progress;
}
