/* Stand-in for the game's native code: CPPHelper's two natives print what they receive and log it
 * under the tag "Native" through android.util.Log. */
#include <jni.h>
#include <stdio.h>

static void logToAndroid(JNIEnv *env, const char *text) {
    jclass logClass = (*env)->FindClass(env, "android/util/Log");
    if (logClass == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID i = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, logClass, i, (*env)->NewStringUTF(env, "Native"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_veldatro_plugins_cpputils_CPPHelper_setNetworkConnected(JNIEnv *env, jclass cls, jboolean connected) {
    char text[64];
    snprintf(text, sizeof text, "setNetworkConnected(%s)", connected ? "true" : "false");
    printf("%s\n", text);
    fflush(stdout);
    logToAndroid(env, text);
}

JNIEXPORT void JNICALL Java_com_veldatro_plugins_cpputils_CPPHelper_setAdvertiserId(JNIEnv *env, jclass cls, jstring id) {
    const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
    char text[256];
    snprintf(text, sizeof text, "setAdvertiserId(%s)", chars);
    (*env)->ReleaseStringUTFChars(env, id, chars);
    printf("%s\n", text);
    fflush(stdout);
    logToAndroid(env, text);
}
