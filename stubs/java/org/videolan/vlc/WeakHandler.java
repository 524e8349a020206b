// Stand-in for VLC's org.videolan.vlc.WeakHandler: a Handler that holds its owner weakly.
package org.videolan.vlc;

import java.lang.ref.WeakReference;

import android.os.Handler;

public abstract class WeakHandler<T> extends Handler {
	private final WeakReference<T> mOwner;

	public WeakHandler(T owner) {
		mOwner = new WeakReference<T>(owner);
	}

	public T getOwner() {
		return mOwner.get();
	}
}
