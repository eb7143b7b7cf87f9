// Stand-in for Nokia's UI API (com.nokia.mid.sound), which no registry serves:
// the phone's speaker, each sound it plays written as one line to standard output.
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_WAV = 5;

	private int frequency;
	private long duration;
	private byte[] data;

	public Sound(int freq, long duration) {
		init(freq, duration);
	}

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(int freq, long duration) {
		this.frequency = freq;
		this.duration = duration;
		this.data = null;
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
		System.out.println("gain " + gain);
	}

	// this speaker reports no state changes, so the listener is never called
	public void setSoundListener(SoundListener listener) {
	}

	/**
	 * The loop count is ignored and one line is printed; Nokia's class repeats the sound.
	 */
	public void play(int loop) {
		if (data == null) {
			System.out.println("tone " + frequency + " " + duration);
		} else {
			System.out.println("wav " + data.length);
		}
	}
}
