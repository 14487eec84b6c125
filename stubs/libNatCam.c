/* Stand-in for Unity's native side of the plugin (libNatCam): it plays Unity's render thread at once on
   the caller's thread and hands each report to Unity's scripts through UnityPlayer.UnitySendMessage.
   The renderer's read-back is not rebuilt. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void Send (JNIEnv *env, const char *method, const char *message) {
	jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
	jmethodID send = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, player, send, (*env)->NewStringUTF(env, "NatCam"),
		(*env)->NewStringUTF(env, method), (*env)->NewStringUTF(env, message));
}

/* Sends the method's numbers, then the text when there is one */
static void SendWithText (JNIEnv *env, const char *method, const char *numbers, jstring text) {
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	size_t length = strlen(numbers) + strlen(chars) + 2;
	char *message = malloc(length);
	snprintf(message, length, "%s,%s", numbers, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	Send(env, method, message);
	free(message);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_RequestRenderCallback (JNIEnv *env, jclass natcam, jint issue) {
	static const char *callbacks[] = { "InitializePipeline", "UpdatePipeline", "TeardownPipeline" };
	if (issue < 1 || issue > 3) return;
	(*env)->CallStaticVoidMethod(env, natcam, (*env)->GetStaticMethodID(env, natcam, callbacks[issue - 1], "()V"));
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_ReportBarcode (JNIEnv *env, jclass natcam, jint type, jstring data) {
	char numbers[16];
	snprintf(numbers, sizeof numbers, "%d", type);
	SendWithText(env, "ReportBarcode", numbers, data);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_ReportFace (JNIEnv *env, jclass natcam, jint id, jfloat x, jfloat y,
	jfloat width, jfloat height, jfloat roll, jfloat yaw) {
	char message[128];
	snprintf(message, sizeof message, "%d,%g,%g,%g,%g,%g,%g", id, x, y, width, height, roll, yaw);
	Send(env, "ReportFace", message);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_ReportPhoto (JNIEnv *env, jclass natcam, jobject photo) {
	jclass bitmap = (*env)->GetObjectClass(env, photo);
	char message[32];
	snprintf(message, sizeof message, "%dx%d",
		(*env)->CallIntMethod(env, photo, (*env)->GetMethodID(env, bitmap, "getWidth", "()I")),
		(*env)->CallIntMethod(env, photo, (*env)->GetMethodID(env, bitmap, "getHeight", "()I")));
	Send(env, "ReportPhoto", message);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_ReportSave (JNIEnv *env, jclass natcam, jint type, jint status, jstring text) {
	char numbers[32];
	snprintf(numbers, sizeof numbers, "%d,%d", type, status);
	SendWithText(env, "ReportSave", numbers, text);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_SetVerbose (JNIEnv *env, jclass natcam, jboolean isVerbose) {
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_UpdateBuffers (JNIEnv *env, jclass natcam, jboolean readable) {
}

JNIEXPORT jboolean JNICALL Java_com_pelmeria_natcam_NatCam_GenerateFastReadContext (JNIEnv *env, jclass natcam, jint texture,
	jint width, jint height) {
	return width > 0 && height > 0;
}

JNIEXPORT jboolean JNICALL Java_com_pelmeria_natcam_NatCam_ResolveFastReadContext (JNIEnv *env, jclass natcam, jint texture,
	jint width, jint height) {
	return width > 0 && height > 0;
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_DestroyFastReadContext (JNIEnv *env, jclass natcam) {
}
