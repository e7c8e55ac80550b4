/*
 * Stand-in for the native bitmap helper library libbitmapjni that CrystalVideoView loads: own
 * code written from the Java declarations, not the real library. The real one hands the native
 * engine functions to lock and unlock a Bitmap's pixels. This stand-in reaches no Bitmap
 * internals, so it hands over no such functions (the engine stand-in fills frames through
 * Bitmap's Java methods) and says the pixel hack does not work.
 */
#include <jni.h>

/* static native void initIds(): sets CrystalVideoView.LOCK/UNLOCK_BITMAP_FPOINTER. */
JNIEXPORT void JNICALL
Java_com_solmevo_video_CrystalVideoView_initIds(JNIEnv *env, jclass cls)
{
	jfieldID lock = (*env)->GetStaticFieldID(env, cls, "LOCK_BITMAP_FPOINTER", "I");
	jfieldID unlock = (*env)->GetStaticFieldID(env, cls, "UNLOCK_BITMAP_FPOINTER", "I");
	if (lock == NULL || unlock == NULL)
		return; /* NoSuchFieldError is pending for the caller */
	/* 0: no lock/unlock function is offered */
	(*env)->SetStaticIntField(env, cls, lock, 0);
	(*env)->SetStaticIntField(env, cls, unlock, 0);
}

/* static native boolean isJniHackWorking(): whether a Bitmap's pixels can be locked natively. */
JNIEXPORT jboolean JNICALL
Java_com_solmevo_video_CrystalVideoView_isJniHackWorking(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}
