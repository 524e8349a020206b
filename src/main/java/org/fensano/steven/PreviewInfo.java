package org.fensano.steven;

/**
 * One guide entry: start time "HH:mm" and programme name.
 */
public class PreviewInfo {
	private String time;
	private String name;

	public PreviewInfo(String time, String name) {
		this.time = time;
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public String getName() {
		return name;
	}
}
