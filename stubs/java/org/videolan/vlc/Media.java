// Stand-in for VLC's org.videolan.vlc.Media: one entry of the media list, known by its location.
package org.videolan.vlc;

import org.videolan.libvlc.LibVLC;

public class Media {
	private final String mLocation;

	public Media(LibVLC libVLC, String location) {
		mLocation = location;
	}

	public String getLocation() {
		return mLocation;
	}
}
