// Stand-in for LibVLC's org.videolan.libvlc.EventHandler: hands player events to the registered handlers.
package org.videolan.libvlc;

import java.util.ArrayList;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class EventHandler {
	public static final int MediaPlayerPlaying = 0x104;
	public static final int MediaPlayerPaused = 0x105;
	public static final int MediaPlayerStopped = 0x106;
	public static final int MediaPlayerEndReached = 0x109;
	public static final int MediaPlayerPositionChanged = 0x10c;
	public static final int MediaPlayerVout = 0x112;

	private static final EventHandler mInstance = new EventHandler();

	private final ArrayList<Handler> mEventHandler = new ArrayList<Handler>();

	public static EventHandler getInstance() {
		return mInstance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!mEventHandler.contains(handler))
			mEventHandler.add(handler);
	}

	public synchronized void removeHandler(Handler handler) {
		mEventHandler.remove(handler);
	}

	/** Sends the event to every handler as a Message whose data holds it under "event". */
	public synchronized void callback(int event) {
		for (Handler h : mEventHandler) {
			Bundle b = new Bundle();
			b.putInt("event", event);
			Message msg = Message.obtain();
			msg.setData(b);
			h.sendMessage(msg);
		}
	}
}
