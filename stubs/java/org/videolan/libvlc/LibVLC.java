// Stand-in for LibVLC's org.videolan.libvlc.LibVLC: keeps the media list and the playing state and
// reports them through EventHandler; nothing is decoded or drawn.
package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

import org.videolan.vlc.Media;

import android.content.Context;
import android.view.Surface;

public class LibVLC {
	private List<Media> mMediaList = new ArrayList<Media>();
	private boolean mPlaying;

	/** Nothing native to reload here. */
	public static void restart(Context context) {
	}

	public List<Media> getMediaList() {
		return mMediaList;
	}

	public void setMediaList() {
		mMediaList = new ArrayList<Media>();
	}

	public void playIndex(int position) {
		mPlaying = true;
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public void stop() {
		mPlaying = false;
		EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
	}

	public void pause() {
		mPlaying = false;
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused);
	}

	/** Nothing is drawn, so the surface and its player are not kept. */
	public void attachSurface(Surface surface, IVideoPlayer player) {
	}

	public void detachSurface() {
	}

	public void destroy() {
		mPlaying = false;
	}

	@Override
	public void finalize() {
		destroy();
	}
}
