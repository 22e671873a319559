/*
 * Stand-in for the C++ game's native side: NativeCodeAD.nativeGetAspectRatio answers
 * the display's long side over its short side, read from the running Cocos2dxActivity.
 */
#include <jni.h>

JNIEXPORT jfloat JNICALL
Java_jp_zalleno_android_customrocket_NativeCodeAD_nativeGetAspectRatio(JNIEnv *env, jclass clazz)
{
	jclass activityClass = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxActivity");
	jmethodID getActivity = (*env)->GetStaticMethodID(env, activityClass, "getActivity", "()Lorg/cocos2dx/lib/Cocos2dxActivity;");
	jobject activity = (*env)->CallStaticObjectMethod(env, activityClass, getActivity);
	jmethodID getResources = (*env)->GetMethodID(env, activityClass, "getResources", "()Landroid/content/res/Resources;");
	jobject resources = (*env)->CallObjectMethod(env, activity, getResources);
	jclass resourcesClass = (*env)->GetObjectClass(env, resources);
	jmethodID getDisplayMetrics = (*env)->GetMethodID(env, resourcesClass, "getDisplayMetrics", "()Landroid/util/DisplayMetrics;");
	jobject metrics = (*env)->CallObjectMethod(env, resources, getDisplayMetrics);
	jclass metricsClass = (*env)->GetObjectClass(env, metrics);
	jint w = (*env)->GetIntField(env, metrics, (*env)->GetFieldID(env, metricsClass, "widthPixels", "I"));
	jint h = (*env)->GetIntField(env, metrics, (*env)->GetFieldID(env, metricsClass, "heightPixels", "I"));
	return w > h ? (jfloat) w / h : (jfloat) h / w;
}
