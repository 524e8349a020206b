// Stand-in for LibVLC's org.videolan.libvlc.IVideoPlayer (only the member the players implement).
package org.videolan.libvlc;

public interface IVideoPlayer {
	void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
