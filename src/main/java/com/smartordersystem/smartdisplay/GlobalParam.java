/*
 * Holds the display's id and local IP, fixed at construction, beside a heart delay that any thread
 * may set or read.
 */
package com.smartordersystem.smartdisplay;

/**
 * What the display knows of itself: its id and its own IP, and the heart delay, which a heartbeat
 * from the server resets and the app's heartbeat watch reads.
 */
public class GlobalParam {
	private final String deviceId_2;
	private final String localIP;
	/**
	 * Volatile because it is set on one thread and read on another, such as a listener on the
	 * client's reader thread, without a lock.
	 */
	private volatile int heartdelay;

	public GlobalParam(String deviceId_2, String localIP) {
		this.deviceId_2 = deviceId_2;
		this.localIP = localIP;
	}

	public String getDeviceId_2() {
		return deviceId_2;
	}

	public String getLocalIP() {
		return localIP;
	}

	public int getHeartdelay() {
		return heartdelay;
	}

	public void setHeartdelay(int heartdelay) {
		this.heartdelay = heartdelay;
	}
}
