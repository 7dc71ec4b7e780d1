/* Stand-in for the .NET for Android runtime's library (the host, not part of this project):
   MonoPackageManager.setContext loads it, and it binds SpexApplication's n_onCreate and
   n_StartGame. Each logs one line (tag "monodroid") of what it was handed; it runs no game. */
#include <jni.h>
#include <stdio.h>

static void log_call(JNIEnv *env, const char *name, jobject arg)
{
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jstring text = (*env)->CallObjectMethod(env, arg,
        (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char line[512];

    snprintf(line, sizeof line, "%s(%s)", name, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    (*env)->CallStaticIntMethod(env, log,
        (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
        (*env)->NewStringUTF(env, "monodroid"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL
Java_com_valnevik_vocies61_SpexApplication_n_1onCreate(JNIEnv *env, jobject self)
{
    log_call(env, "n_onCreate", self);
}

JNIEXPORT void JNICALL
Java_com_valnevik_vocies61_SpexApplication_n_1StartGame(JNIEnv *env, jobject self, jobject activity)
{
    log_call(env, "n_StartGame", activity);
}
