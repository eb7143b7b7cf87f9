// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// the phone's lights and vibrator, each action written as one line to standard output.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
		System.out.println("lights " + num + " " + level);
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("vibra " + freq + " " + duration);
	}
}
