/*
 * Events a BusTracker sends to its Observers.
 */
package com.weltevio.bustracker.tracker;

public enum TrackerEvent
{
	TICK,
	START,
	STOP,
	UPDATED,
	BUS_ENTER,
	BUS_CHANGED,
	BUS_EXIT,
	FAILED,
	TIMEOUT
}
