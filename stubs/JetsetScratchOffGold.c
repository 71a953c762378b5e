/* Stand-in for the native game library libJetsetScratchOffGold.so (the game's engine is not rebuilt):
   each native method logs its name and arguments through android.util.Log under the tag "Game". */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define J(cls, name) JNIEXPORT JNICALL Java_com_lorvivel_jetsetscratchoffgold_##cls##_##name
#define NAMED(cls, name) void J(cls, name)(JNIEnv *env, jclass c) { say(env, #name); }

static void say(JNIEnv *env, const char *format, ...)
{
	char text[256];
	va_list args;
	va_start(args, format);
	vsnprintf(text, sizeof text, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "Game"), (*env)->NewStringUTF(env, text));
}

NAMED(FrameworkActivity, OnStart)
NAMED(FrameworkActivity, OnStop)
NAMED(FrameworkActivity, OnDestroy)
NAMED(FrameworkActivity, OnLowMemory)
NAMED(FrameworkView, SurfaceCreated)
NAMED(FrameworkView, DrawFrame)

jboolean J(FrameworkActivity, BackButtonPressed)(JNIEnv *env, jclass c)
{
	say(env, "BackButtonPressed");
	return JNI_FALSE;
}

void J(FrameworkActivity, OrientationChange)(JNIEnv *env, jclass c, jint orientation) { say(env, "OrientationChange %d", orientation); }
void J(JetsetScratchOffGold, SessionCreated)(JNIEnv *env, jclass c, jobject appContext) { say(env, "SessionCreated"); }
void J(JetsetScratchOffGold, UpdateAudio)(JNIEnv *env, jclass c, jint state) { say(env, "UpdateAudio %d", state); }
void J(JetsetScratchOffGold, RewardPlayer)(JNIEnv *env, jclass c, jint amount, jint type) { say(env, "RewardPlayer %d %d", amount, type); }
void J(FrameworkView, SurfaceChanged)(JNIEnv *env, jclass c, jint width, jint height) { say(env, "SurfaceChanged %d %d", width, height); }

jboolean J(JetsetScratchOffGold, ItemPurchased)(JNIEnv *env, jclass c, jstring sku, jboolean fromInventory)
{
	const char *s = (*env)->GetStringUTFChars(env, sku, 0);
	say(env, "ItemPurchased %s %d", s, fromInventory);
	(*env)->ReleaseStringUTFChars(env, sku, s);
	return JNI_TRUE;
}

void J(JetsetScratchOffGold, UpdatePrice)(JNIEnv *env, jclass c, jstring sku, jstring price)
{
	const char *s = (*env)->GetStringUTFChars(env, sku, 0), *p = (*env)->GetStringUTFChars(env, price, 0);
	say(env, "UpdatePrice %s %s", s, p);
	(*env)->ReleaseStringUTFChars(env, sku, s);
	(*env)->ReleaseStringUTFChars(env, price, p);
}
