/*
 * Stand-in for libopentunnel_native.so, the native library of OpenTunnelNative (this product's own
 * code, which can't be had). Built with gcc by tools/prepare-android.sh into target/native. Each JNI
 * function of com.github.sysaza.androidipcamera.opentunnel.OpenTunnelNative calls the static
 * method of the same name of com.github.sysaza.androidipcamera.stubs.OpenTunnelDevice
 * (stubs/test-java), which registers with the OpenTunnel API stand-in, keeps the registration in
 * filesDir, runs the tunnel to target, reports status as JSON, disconnects and forgets. A Java
 * exception thrown there stays pending and reaches the Kotlin caller.
 */
#include <jni.h>

#define DEVICE "com/github/sysaza/androidipcamera/stubs/OpenTunnelDevice"
#define S "Ljava/lang/String;"

static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, DEVICE);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_github_sysaza_androidipcamera_opentunnel_OpenTunnelNative_nativeStart(
        JNIEnv *env, jobject self, jstring filesDir, jstring apiUrl, jstring target, jstring profile) {
    jclass cls;
    jmethodID m = find(env, &cls, "nativeStart", "(" S S S S ")Z");
    return m ? (*env)->CallStaticBooleanMethod(env, cls, m, filesDir, apiUrl, target, profile) : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_github_sysaza_androidipcamera_opentunnel_OpenTunnelNative_nativeStatus(
        JNIEnv *env, jobject self, jstring filesDir, jstring profile) {
    jclass cls;
    jmethodID m = find(env, &cls, "nativeStatus", "(" S S ")" S);
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, filesDir, profile) : NULL;
}

JNIEXPORT void JNICALL
Java_com_github_sysaza_androidipcamera_opentunnel_OpenTunnelNative_nativeDisconnect(JNIEnv *env, jobject self) {
    jclass cls;
    jmethodID m = find(env, &cls, "nativeDisconnect", "()V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT void JNICALL
Java_com_github_sysaza_androidipcamera_opentunnel_OpenTunnelNative_nativeForget(
        JNIEnv *env, jobject self, jstring filesDir, jstring apiUrl, jstring profile) {
    jclass cls;
    jmethodID m = find(env, &cls, "nativeForget", "(" S S S ")V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, filesDir, apiUrl, profile);
}
