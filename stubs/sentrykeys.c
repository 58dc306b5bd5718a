/* Stand-in for the native library "sentrykeys": AuthInterceptor.getHermerJwtKey() returns the
 * notification server's signing key, taken from the environment (HERMES_JWT_KEY); no key is
 * written in any file. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_talrador_mobilesecurity_dms_AuthInterceptor_getHermerJwtKey(JNIEnv *env, jobject self) {
    const char *key = getenv("HERMES_JWT_KEY");
    return (*env)->NewStringUTF(env, key ? key : "");
}
