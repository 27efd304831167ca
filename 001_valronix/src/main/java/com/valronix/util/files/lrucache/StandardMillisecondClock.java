/*
 * Supplies the current time by delegating to System.currentTimeMillis.
 */
package com.valronix.util.files.lrucache;

/**
 * The system clock.
 */
class StandardMillisecondClock implements MillisecondClock {
	@Override
	public long getMilliseconds() {
		return System.currentTimeMillis();
	}
}
