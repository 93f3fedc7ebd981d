/*
 * Events a RouteTracker sends to its Observers.
 */
package com.weltevio.bustracker.tracker;

public enum RouteEvent
{
	TICK,
	START,
	STOP,
	UPDATED,
	FAILED,
	STOP_CHANGED,
	HASH_CHANGED
}
