/*
 * Stand-in for the native video engine libCrystalTVAndroid behind com.solmevo.video.CrystalEngine:
 * own code written from CrystalEngine's native declarations and the CrystalEngine.Delegate calls
 * that CrystalVideoView answers, not the real engine. It decodes nothing and opens no connection.
 * It keeps an engine's state and makes the delegate calls an engine makes when a stream opens:
 * play() starts a thread of its own that reports the frame size, prepared, a first blank frame
 * (the delegate's bitmap cleared to black through Bitmap.eraseColor) and buffering 100.
 * Pause, seek, position and the rest answer from the state kept here; the position is a clock
 * that runs while prepared and playing. A stream has no known length (duration 0), except a video
 * whose URL has "/vod/" in it, which lasts VOD_DURATION once prepared.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Frame size reported when the engine is not asked to resize frames to the screen. */
#define FRAME_WIDTH 320
#define FRAME_HEIGHT 240
/* Length in ms of a video whose URL has "/vod/" in it. */
#define VOD_DURATION 60000

typedef struct {
	JavaVM *vm;
	jobject delegate; /* global reference */
	jmethodID setFrameSize, onPrepared, getBitmap, onBufferUpdated, onBufferingUpdate;
	pthread_mutex_t lock; /* guards the fields below; never held across a Java call */
	int screenWidth, screenHeight, resize;
	pthread_t thread;
	int threadStarted; /* thread created and not yet joined */
	int cancel;        /* stop asked: the thread makes no further call */
	int opened;        /* play() started opening the current URL */
	int prepared, playing, buffered;
	int vod;           /* the URL set last is a video of known length */
	long positionMs;   /* position when playStartMs was taken */
	long playStartMs;
} Engine;

/* CrystalEngine.mNativeHandler holds index + 1 into this table (an int cannot hold a pointer). */
static Engine **engines;
static int engineCount;
static pthread_mutex_t enginesLock = PTHREAD_MUTEX_INITIALIZER;

static long nowMs(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static jfieldID handlerField(JNIEnv *env, jobject thiz)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeHandler", "I");
}

static Engine *getEngine(JNIEnv *env, jobject thiz)
{
	int h = (*env)->GetIntField(env, thiz, handlerField(env, thiz));
	Engine *e = NULL;
	pthread_mutex_lock(&enginesLock);
	if (h > 0 && h <= engineCount)
		e = engines[h - 1];
	pthread_mutex_unlock(&enginesLock);
	return e;
}

/* With e->lock held: the current position of the clock. */
static long position(Engine *e)
{
	if (e->prepared && e->playing)
		return e->positionMs + (nowMs() - e->playStartMs);
	return e->positionMs;
}

/* With e->lock held: folds the time run so far into positionMs before a state change. */
static void settle(Engine *e)
{
	e->positionMs = position(e);
	e->playStartMs = nowMs();
}

static int wanted(Engine *e)
{
	pthread_mutex_lock(&e->lock);
	int r = !e->cancel;
	pthread_mutex_unlock(&e->lock);
	return r;
}

/* An exception thrown by a delegate call is printed and cleared; it ends the opening. */
static int failed(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return 1;
}

static void *openThread(void *arg)
{
	Engine *e = arg;
	JNIEnv *env;
	if ((*e->vm)->AttachCurrentThread(e->vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	pthread_mutex_lock(&e->lock);
	int w = FRAME_WIDTH, h = FRAME_HEIGHT;
	if (e->resize && e->screenWidth > 0 && e->screenHeight > 0) {
		w = e->screenWidth;
		h = e->screenHeight;
	}
	pthread_mutex_unlock(&e->lock);

	if (!wanted(e))
		goto out;
	(*env)->CallVoidMethod(env, e->delegate, e->setFrameSize, w, h);
	if (failed(env) || !wanted(e))
		goto out;
	pthread_mutex_lock(&e->lock);
	settle(e);
	e->prepared = 1;
	pthread_mutex_unlock(&e->lock);
	(*env)->CallVoidMethod(env, e->delegate, e->onPrepared);
	if (failed(env) || !wanted(e))
		goto out;

	/* First frame: drawn only into a bitmap of the frame size just reported. */
	jobject bitmap = (*env)->CallObjectMethod(env, e->delegate, e->getBitmap);
	if (failed(env))
		goto out;
	if (bitmap != NULL) {
		jclass cls = (*env)->GetObjectClass(env, bitmap);
		jint bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
		if (failed(env))
			goto out;
		jint bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
		if (failed(env))
			goto out;
		if (bw == w && bh == h) {
			(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "eraseColor", "(I)V"), (jint)0xFF000000);
			if (failed(env) || !wanted(e))
				goto out;
			(*env)->CallVoidMethod(env, e->delegate, e->onBufferUpdated);
			if (failed(env))
				goto out;
		}
		(*env)->DeleteLocalRef(env, cls);
		(*env)->DeleteLocalRef(env, bitmap);
	}

	if (!wanted(e))
		goto out;
	pthread_mutex_lock(&e->lock);
	e->buffered = 100;
	pthread_mutex_unlock(&e->lock);
	(*env)->CallVoidMethod(env, e->delegate, e->onBufferingUpdate, 100);
	failed(env);
out:
	(*e->vm)->DetachCurrentThread(e->vm);
	return NULL;
}

/* Ends the current stream: the opening thread is stopped and joined, the state starts afresh. */
static void endSession(Engine *e)
{
	pthread_mutex_lock(&e->lock);
	e->cancel = 1;
	int join = e->threadStarted;
	e->threadStarted = 0;
	pthread_mutex_unlock(&e->lock);
	if (join)
		pthread_join(e->thread, NULL);
	pthread_mutex_lock(&e->lock);
	e->cancel = 0;
	e->opened = e->prepared = e->playing = e->buffered = 0;
	e->positionMs = 0;
	pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL
Java_com_solmevo_video_CrystalEngine_init(JNIEnv *env, jobject thiz, jobject delegate,
		jint scrWidth, jint scrHeight, jboolean resize)
{
	Engine *e = calloc(1, sizeof(Engine));
	(*env)->GetJavaVM(env, &e->vm);
	e->delegate = (*env)->NewGlobalRef(env, delegate);
	/* Looked up here: a thread attached from C cannot find the app's classes by name. */
	jclass cls = (*env)->GetObjectClass(env, delegate);
	e->setFrameSize = (*env)->GetMethodID(env, cls, "setFrameSize", "(II)V");
	e->onPrepared = (*env)->GetMethodID(env, cls, "onPrepared", "()V");
	e->getBitmap = (*env)->GetMethodID(env, cls, "getBitmap", "()Landroid/graphics/Bitmap;");
	e->onBufferUpdated = (*env)->GetMethodID(env, cls, "onBufferUpdated", "()V");
	e->onBufferingUpdate = (*env)->GetMethodID(env, cls, "onBufferingUpdate", "(I)V");
	pthread_mutex_init(&e->lock, NULL);
	e->screenWidth = scrWidth;
	e->screenHeight = scrHeight;
	e->resize = resize;

	pthread_mutex_lock(&enginesLock);
	int i;
	for (i = 0; i < engineCount && engines[i] != NULL; i++)
		;
	if (i == engineCount) {
		engines = realloc(engines, (engineCount + 1) * sizeof(Engine *));
		engineCount++;
	}
	engines[i] = e;
	pthread_mutex_unlock(&enginesLock);
	(*env)->SetIntField(env, thiz, handlerField(env, thiz), i + 1);
}

JNIEXPORT void JNICALL
Java_com_solmevo_video_CrystalEngine_destroy(JNIEnv *env, jobject thiz)
{
	Engine *e = getEngine(env, thiz);
	if (e == NULL)
		return;
	endSession(e);
	int h = (*env)->GetIntField(env, thiz, handlerField(env, thiz));
	pthread_mutex_lock(&enginesLock);
	engines[h - 1] = NULL;
	pthread_mutex_unlock(&enginesLock);
	(*env)->SetIntField(env, thiz, handlerField(env, thiz), 0);
	(*env)->DeleteGlobalRef(env, e->delegate);
	pthread_mutex_destroy(&e->lock);
	free(e);
}

/* Opens the URL set last (from the thread) unless already opened, and plays. */
JNIEXPORT void JNICALL
Java_com_solmevo_video_CrystalEngine_play(JNIEnv *env, jobject thiz)
{
	Engine *e = getEngine(env, thiz);
	if (e == NULL)
		return;
	pthread_mutex_lock(&e->lock);
	settle(e);
	e->playing = 1;
	int open = !e->opened;
	e->opened = 1;
	if (open && pthread_create(&e->thread, NULL, openThread, e) == 0)
		e->threadStarted = 1;
	pthread_mutex_unlock(&e->lock);
}

/* A new URL ends the current stream; nothing is opened until play(). */
JNIEXPORT void JNICALL
Java_com_solmevo_video_CrystalEngine_setURL(JNIEnv *env, jobject thiz, jstring url)
{
	Engine *e = getEngine(env, thiz);
	if (e == NULL)
		return;
	endSession(e);
	const char *u = (*env)->GetStringUTFChars(env, url, NULL);
	pthread_mutex_lock(&e->lock);
	e->vod = strstr(u, "/vod/") != NULL;
	pthread_mutex_unlock(&e->lock);
	(*env)->ReleaseStringUTFChars(env, url, u);
}

JNIEXPORT void JNICALL
Java_com_solmevo_video_CrystalEngine_stop(JNIEnv *env, jobject thiz)
{
	Engine *e = getEngine(env, thiz);
	if (e != NULL)
		endSession(e);
}

JNIEXPORT void JNICALL
Java_com_solmevo_video_CrystalEngine_pause(JNIEnv *env, jobject thiz)
{
	Engine *e = getEngine(env, thiz);
	if (e == NULL)
		return;
	pthread_mutex_lock(&e->lock);
	settle(e);
	e->playing = 0;
	pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL
Java_com_solmevo_video_CrystalEngine_seekTo(JNIEnv *env, jobject thiz, jint pos)
{
	Engine *e = getEngine(env, thiz);
	if (e == NULL)
		return;
	pthread_mutex_lock(&e->lock);
	settle(e);
	e->positionMs = pos > 0 ? pos : 0;
	pthread_mutex_unlock(&e->lock);
}

JNIEXPORT jboolean JNICALL
Java_com_solmevo_video_CrystalEngine_isPlaying(JNIEnv *env, jobject thiz)
{
	Engine *e = getEngine(env, thiz);
	if (e == NULL)
		return JNI_FALSE;
	pthread_mutex_lock(&e->lock);
	jboolean r = e->prepared && e->playing;
	pthread_mutex_unlock(&e->lock);
	return r;
}

JNIEXPORT jint JNICALL
Java_com_solmevo_video_CrystalEngine_getCurrentPosition(JNIEnv *env, jobject thiz)
{
	Engine *e = getEngine(env, thiz);
	if (e == NULL)
		return 0;
	pthread_mutex_lock(&e->lock);
	jint r = (jint)position(e);
	pthread_mutex_unlock(&e->lock);
	return r;
}

JNIEXPORT jint JNICALL
Java_com_solmevo_video_CrystalEngine_getDuration(JNIEnv *env, jobject thiz)
{
	Engine *e = getEngine(env, thiz);
	if (e == NULL)
		return 0;
	pthread_mutex_lock(&e->lock);
	jint r = e->prepared && e->vod ? VOD_DURATION : 0;
	pthread_mutex_unlock(&e->lock);
	return r;
}

JNIEXPORT jint JNICALL
Java_com_solmevo_video_CrystalEngine_getBufferPercentage(JNIEnv *env, jobject thiz)
{
	Engine *e = getEngine(env, thiz);
	if (e == NULL)
		return 0;
	pthread_mutex_lock(&e->lock);
	jint r = e->buffered;
	pthread_mutex_unlock(&e->lock);
	return r;
}

/* The clock kept here can always be paused and moved. */
JNIEXPORT jboolean JNICALL
Java_com_solmevo_video_CrystalEngine_canPause(JNIEnv *env, jobject thiz)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_solmevo_video_CrystalEngine_canSeekBackward(JNIEnv *env, jobject thiz)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_solmevo_video_CrystalEngine_canSeekForward(JNIEnv *env, jobject thiz)
{
	return JNI_TRUE;
}

/* Kept for the frame size of the next opening when frames follow the screen. */
JNIEXPORT void JNICALL
Java_com_solmevo_video_CrystalEngine_setScreenSize(JNIEnv *env, jobject thiz, jint w, jint h)
{
	Engine *e = getEngine(env, thiz);
	if (e == NULL)
		return;
	pthread_mutex_lock(&e->lock);
	e->screenWidth = w;
	e->screenHeight = h;
	pthread_mutex_unlock(&e->lock);
}
