/*
 * Stand-in for the game's native engine (libgame.so), which is not part of this project.
 * It implements every `native` method of the Java layer and does no game work: each call prints
 * one line, its name and arguments, through Java's System.out, so that a run or a test sees what
 * the engine was told. nativeCanInterrupt answers 1 (always interruptible) and
 * nativeIsActiveInAppBilling 0 (billing never active).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[512];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

#define JAVA(cls, name) JNICALL Java_com_solsatra_android_GAND_GloftMMHP_##cls##_##name
#define NOARGS(cls, name) \
	JNIEXPORT void JAVA(cls, name)(JNIEnv *env, jobject self) { say(env, "native " #cls "." #name "()"); }
#define INTS(cls, name) \
	JNIEXPORT void JAVA(cls, name)(JNIEnv *env, jobject self, jint x, jint y, jint id) \
	{ say(env, "native " #cls "." #name "(%d, %d, %d)", x, y, id); }
#define FLOATS(cls, name) \
	JNIEXPORT void JAVA(cls, name)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) \
	{ say(env, "native " #cls "." #name "(%.2f, %.2f, %.2f)", x, y, z); }
#define KEY(cls, name) \
	JNIEXPORT void JAVA(cls, name)(JNIEnv *env, jclass cls_, jint keyCode) { say(env, "native " #cls "." #name "(%d)", keyCode); }

JNIEXPORT void JAVA(Game, setDataPath)(JNIEnv *env, jclass cls, jstring path)
{
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	say(env, "native Game.setDataPath(%s)", chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT jint JAVA(Game, nativeIsActiveInAppBilling)(JNIEnv *env, jobject self)
{
	say(env, "native Game.nativeIsActiveInAppBilling() = 0");
	return 0;
}

JNIEXPORT jint JAVA(Game, nativeCanInterrupt)(JNIEnv *env, jobject self)
{
	say(env, "native Game.nativeCanInterrupt() = 1");
	return 1;
}

JNIEXPORT jboolean JAVA(Game, processTouchpadAsPointer)(JNIEnv *env, jclass cls, jint mode, jobject parent, jboolean enable)
{
	say(env, "native Game.processTouchpadAsPointer(%d, %s, %d)", mode, parent ? "parent" : "null", enable);
	return JNI_FALSE;
}

NOARGS(Game, nativeResetActiveInAppBilling)
NOARGS(Game, nativeInit)
NOARGS(Game, nativeEnd)
FLOATS(Game, nativeOrientation)
FLOATS(Game, nativeAccelerometer)
KEY(Game, nativeSetOnKeyDown)
KEY(Game, nativeSetOnKeyUp)
INTS(Game, nativeTouchPressed)
INTS(Game, nativeTouchMoved)
INTS(Game, nativeTouchReleased)
INTS(Game, nativeTouchPadPressed)
INTS(Game, nativeTouchPadMoved)
INTS(Game, nativeTouchPadReleased)

JNIEXPORT void JAVA(GameRenderer, nativeStart)(JNIEnv *env, jclass cls, jint load, jint width, jint height, jint language)
{
	say(env, "native GameRenderer.nativeStart(%d, %d, %d, %d)", load, width, height, language);
}

JNIEXPORT void JAVA(GameRenderer, nativeResize)(JNIEnv *env, jclass cls, jint width, jint height)
{
	say(env, "native GameRenderer.nativeResize(%d, %d)", width, height);
}

NOARGS(GameRenderer, nativeRender)
NOARGS(GameRenderer, nativeInit)
NOARGS(GameRenderer, nativeDestroy)
NOARGS(GameRenderer, nativeSetLostContext)
NOARGS(GameRenderer, onKeyboardFinish)
NOARGS(GameGLSurfaceView, nativeResume)
NOARGS(GameGLSurfaceView, nativePause)
NOARGS(GLResLoader, nativeInit)
NOARGS(GLUtils_Device, nativeInit)

JNIEXPORT void JAVA(iab_InAppBilling, nativeInit)(JNIEnv *env, jclass cls, jobject context)
{
	say(env, "native InAppBilling.nativeInit(%s)", context ? "context" : "null");
}
