/* The app's "keys" native library: returns the key that decrypts the live-TV stream URL (crypt_url). */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_melvizo_tvapp_TvExoPlayerActivityNative_getNativeKey(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, "MelviZoStandInKey2026");
}
