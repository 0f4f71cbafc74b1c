/*
 * Stand-in for the native host's memory tracker: the two natives of
 * com.veldevel.utils.NativeMethodHelper, which the real host registers itself.
 * Here they are plain malloc and free, loaded with System.load.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

JNIEXPORT jlong JNICALL
Java_com_veldevel_utils_NativeMethodHelper_memoryTrackerMalloc(JNIEnv *env, jclass cls, jlong nbytes) {
  return (jlong) (intptr_t) malloc((size_t) nbytes);
}

JNIEXPORT void JNICALL
Java_com_veldevel_utils_NativeMethodHelper_memoryTrackerFree(JNIEnv *env, jclass cls, jlong address) {
  free((void *) (intptr_t) address);
}
