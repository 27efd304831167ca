package com.valronix.util.files.lrucache;

/**
 * A source of the current time, in milliseconds since the epoch.
 */
interface MillisecondClock {
	long getMilliseconds();
}
