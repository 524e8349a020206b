/* Stand-in for the native library "custom" (JNI of com.velnero.iptv.gcustom).
 * Only j2 and j3, the members the code calls: each hands the address back unchanged. */

#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_velnero_iptv_gcustom_j2(JNIEnv *env, jobject thiz, jstring url)
{
	return url;
}

JNIEXPORT jstring JNICALL Java_com_velnero_iptv_gcustom_j3(JNIEnv *env, jobject thiz, jstring url, jstring pass)
{
	return url;
}
