/* Stand-in for the native library "ghttp" that gcustom loads before "custom".
 * Nothing in it is called from Java; it only has to load. */

int ghttp_loaded = 1;
