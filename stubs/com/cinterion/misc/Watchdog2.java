// Stand-in for the module's hardware watchdog (com.cinterion.misc): it only reports its setting and resets nothing.
package com.cinterion.misc;

public class Watchdog2 {
	/** Arms the watchdog for the given seconds; 0 turns it off. */
	public void start(int seconds) {
		System.out.println(seconds == 0 ? "Watchdog off" : "Watchdog on: " + seconds + " s");
	}

	public void kick() {
	}
}
