/*
 * Stand-in for the app's native helper library (libopvpnutil.so), which ships with the VPN
 * daemon. Only getNativeAPI() is called: it answers the ABI this library was built for, which
 * DaemonExecutor compares with the device's ABIs to pick the daemon binary.
 */
#include <jni.h>

#if defined(__aarch64__)
#define NATIVE_ABI "arm64-v8a"
#elif defined(__arm__)
#define NATIVE_ABI "armeabi-v7a"
#elif defined(__x86_64__)
#define NATIVE_ABI "x86_64"
#elif defined(__i386__)
#define NATIVE_ABI "x86"
#else
#define NATIVE_ABI "unknown"
#endif

JNIEXPORT jstring JNICALL Java_com_calnovel_vpn_NativeUtils_getNativeAPI(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, NATIVE_ABI);
}
