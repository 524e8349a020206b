// Stand-in for VLC's org.videolan.vlc.Util (only the members the players call).
package org.videolan.vlc;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

import android.os.Build;

public class Util {
	private static LibVLC sLibVLC;

	/** The one LibVLC instance, made on first use. */
	public static synchronized LibVLC getLibVlcInstance() throws LibVlcException {
		if (sLibVLC == null)
			sLibVLC = new LibVLC();
		return sLibVLC;
	}

	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
}
