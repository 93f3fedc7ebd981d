/*
 * Immutable snapshot of one state, either an activity lifecycle step, a memory-trim level or
 * UNKNOWN, wrapped as a DataCapsuleBase so it can travel to OnDataChangeObserver listeners.
 */
package com.yahoo.uda.yi13n.internal;

/** The app's last lifecycle or memory state. */
public class LifeCycleData extends DataCapsuleBase {
    public enum ActivityState {
        ACTIVITY_CREATED, ACTIVITY_STARTED, ACTIVITY_RESUMED, ACTIVITY_PAUSED, ACTIVITY_STOPPED, ACTIVITY_DESTROYED,
        TRIM_MEMORY_COMPLETE, TRIM_MEMORY_MODERATE, TRIM_MEMORY_BACKGROUND, TRIM_MEMORY_UI_HIDDEN,
        TRIM_MEMORY_RUNNING_CRITICAL, TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_RUNNING_MODERATE, UNKNOWN
    }

    public final ActivityState mState;

    public LifeCycleData(ActivityState state) {
        mState = state;
    }
}
