/*
 * Loads two native libraries on first use of the class and declares native methods whose bodies
 * those libraries supply.
 */
package com.velnero.iptv;

class gcustom
{
	//jni	
    static
    {
        System.loadLibrary("ghttp");
        System.loadLibrary("custom");
    }
    
    public native String p1();
    public native String p2();
    public native String p3();
    public native void t();
    public native String j2(String m1);
    public native String j3(String th,String m2);
    public native String epg();
    public native String stringfromjni(String m1);
}
