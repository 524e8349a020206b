/*
 * Binds the native library gplayer, which the static block loads when the class is first used;
 * each declared method runs in native code.
 */
package com.velnero.iptv;

class gplayer
{
	//jni
    static
    {
        System.loadLibrary("gplayer");
    }

    public native void mediaplayerinit();
    public native int mediaplayerreopen();
    public native int percen();
    public native int mediaplayerload(String url,int f);
    public native void mediaplayerunload();
    public native void mediaplayerexit();
    public native String mediaplayerurl(String name,String pass);
}
