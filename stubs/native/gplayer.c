/* Stand-in for the native library "gplayer" (JNI of com.velnero.iptv.gplayer), the stream relay for
 * rtmp://, udp:// and mms:// addresses. It keeps the relay state only: a load of such an address
 * answers the local port the players read from (8084); nothing is fetched or served. */

#include <string.h>
#include <jni.h>

#define RELAY_PORT 8084

static volatile int percent;	/* 0..100: 100 while a relay is up */
static volatile int reopen;	/* 1 asks the player to load its address again; nothing sets it here */

JNIEXPORT void JNICALL Java_com_velnero_iptv_gplayer_mediaplayerinit(JNIEnv *env, jobject thiz)
{
	percent = 0;
	reopen = 0;
}

JNIEXPORT jint JNICALL Java_com_velnero_iptv_gplayer_mediaplayerreopen(JNIEnv *env, jobject thiz)
{
	return reopen;
}

JNIEXPORT jint JNICALL Java_com_velnero_iptv_gplayer_percen(JNIEnv *env, jobject thiz)
{
	return percent;
}

JNIEXPORT jint JNICALL Java_com_velnero_iptv_gplayer_mediaplayerload(JNIEnv *env, jobject thiz, jstring url, jint f)
{
	const char *s;
	int ok;

	reopen = 0;
	if (url == NULL)
		return -1;
	s = (*env)->GetStringUTFChars(env, url, NULL);
	if (s == NULL)
		return -1;
	ok = strncmp(s, "rtmp://", 7) == 0 || strncmp(s, "udp://", 6) == 0 || strncmp(s, "mms://", 6) == 0;
	(*env)->ReleaseStringUTFChars(env, url, s);
	if (!ok)
		return -1;
	percent = 100;
	return RELAY_PORT;
}

JNIEXPORT void JNICALL Java_com_velnero_iptv_gplayer_mediaplayerunload(JNIEnv *env, jobject thiz)
{
	percent = 0;
}

JNIEXPORT void JNICALL Java_com_velnero_iptv_gplayer_mediaplayerexit(JNIEnv *env, jobject thiz)
{
	percent = 0;
}

JNIEXPORT jstring JNICALL Java_com_velnero_iptv_gplayer_mediaplayerurl(JNIEnv *env, jobject thiz, jstring name, jstring pass)
{
	return name;
}
