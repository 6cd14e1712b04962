/*
 * Stand-in for the native library csssdk_general, which holds the platform's host names.
 * Each host (host:port) comes from a setting that points at this machine: CSS_HOST, CSS_DOWNLOAD_HOST, CSS_GEN_TK_HOST.
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
	const char *value = getenv(name);
	return (*env)->NewStringUTF(env, value ? value : "");
}

JNIEXPORT jstring JNICALL Java_com_zendatro_API_CSSApi_getHost(JNIEnv *env, jclass cls) {
	return setting(env, "CSS_HOST");
}

JNIEXPORT jstring JNICALL Java_com_zendatro_API_CSSApi_getDownloadHost(JNIEnv *env, jclass cls) {
	return setting(env, "CSS_DOWNLOAD_HOST");
}

JNIEXPORT jstring JNICALL Java_com_zendatro_API_CSSApi_getGenTkHost(JNIEnv *env, jclass cls) {
	return setting(env, "CSS_GEN_TK_HOST");
}
