/*
 * Stand-in for the engine library libmain (SDL plus the port's engine, outside this project).
 * It exports the JNI entry points the app calls, keeps what each received, logs every call to
 * stderr and answers the performance report from what it received. It renders nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define ENV_MAX 32

static char args[4096], names[ENV_MAX][64], values[ENV_MAX][1024];
static int envs, running, device_class = -1, trim_level = -1, trim_source, headroom = -1,
        threshold = -1, touch_shown = -1, touch_size, touch_opacity, editor_opened;

/* A null string is kept as "", as SDL takes it. */
static void copy(JNIEnv *env, jstring s, char *out, size_t size)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(out, size, "%s", c ? c : "");
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeSetenv(JNIEnv *env, jclass c, jstring name, jstring value)
{
    char n[64];
    int i;
    copy(env, name, n, sizeof n);
    for (i = 0; i < envs && strcmp(names[i], n); i++)
        ;
    if (i == ENV_MAX)
        return;
    if (i == envs)
        envs++;
    strcpy(names[i], n);
    copy(env, value, values[i], sizeof values[i]);
    fprintf(stderr, "[engine stand-in] setenv %s=%s\n", names[i], values[i]);
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass c, jstring library, jstring function, jobject arguments)
{
    jsize n = (*env)->GetArrayLength(env, (jobjectArray) arguments);
    args[0] = 0;
    for (jsize i = 0; i < n; i++) {
        char a[1024];
        copy(env, (*env)->GetObjectArrayElement(env, (jobjectArray) arguments, i), a, sizeof a);
        snprintf(args + strlen(args), sizeof args - strlen(args), "%s%s", i ? " " : "", a);
    }
    running = 1;
    fprintf(stderr, "[engine stand-in] main started with: %s\n", args);
    return 0;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeSendQuit(JNIEnv *env, jclass c)
{
    running = 0;
    fprintf(stderr, "[engine stand-in] quit\n");
}

JNIEXPORT void JNICALL Java_org_lanvania_wwhd_HeatGuardDevice_nativeSetDeviceClass(JNIEnv *env, jclass c, jint cls)
{
    device_class = cls;
    fprintf(stderr, "[engine stand-in] device class %d\n", cls);
}

JNIEXPORT void JNICALL Java_org_lanvania_wwhd_MemoryPressure_nativeTrim(JNIEnv *env, jclass c, jint level, jint source)
{
    trim_level = level;
    trim_source = source;
    fprintf(stderr, "[engine stand-in] memory trim %d (source %d)\n", level, source);
}

JNIEXPORT void JNICALL Java_org_lanvania_wwhd_MemoryPressure_nativeHeadroom(JNIEnv *env, jclass c, jint mb, jint threshold_mb)
{
    headroom = mb;
    threshold = threshold_mb;
    fprintf(stderr, "[engine stand-in] headroom %d MB (threshold %d MB)\n", mb, threshold_mb);
}

JNIEXPORT void JNICALL Java_org_lanvania_wwhd_WwhdActivity_nativeSetTouchControls(JNIEnv *env, jclass c, jboolean shown, jint size, jint opacity)
{
    touch_shown = shown;
    touch_size = size;
    touch_opacity = opacity;
    fprintf(stderr, "[engine stand-in] touch controls shown %d size %d%% opacity %d%%\n", shown, size, opacity);
}

JNIEXPORT void JNICALL Java_org_lanvania_wwhd_WwhdActivity_nativeOpenTouchEditor(JNIEnv *env, jclass c)
{
    editor_opened++;
    fprintf(stderr, "[engine stand-in] touch layout editor opened\n");
}

JNIEXPORT jstring JNICALL Java_org_lanvania_wwhd_WwhdActivity_nativePerfReport(JNIEnv *env, jclass c)
{
    char r[40960]; /* room for every kept argument and variable */
    int n = snprintf(r, sizeof r, "engine stand-in (renders nothing)\nsession: %s\narguments: %s\nenvironment:",
            running ? "running" : "ended", args);
    for (int i = 0; i < envs; i++)
        n += snprintf(r + n, sizeof r - n, " %s=%s", names[i], values[i]);
    snprintf(r + n, sizeof r - n, "\ndevice class: %d\nmemory trim: %d (source %d)\nheadroom: %d MB (threshold %d MB)\n"
            "touch controls: shown %d, size %d%%, opacity %d%%\nlayout editor opened: %d\n",
            device_class, trim_level, trim_source, headroom, threshold, touch_shown, touch_size, touch_opacity,
            editor_opened);
    fprintf(stderr, "[engine stand-in] performance report\n");
    return (*env)->NewStringUTF(env, r);
}
