/*
 * alletro_core.c - a plain stand-in for the native core (liballetro_core.so).
 *
 * The real library is an AirPlay/CarPlay session engine written in another
 * language and is not part of this project. This stand-in exists only so the
 * app's code can load and run in tests and start up under Robolectric on a
 * JVM: there is no car and no AirPlay here. It keeps the listeners and the
 * running state, remembers what it is told, drops any media pushed to it, and
 * reports state changes ("negotiating", "connected", "ended") to the
 * EventListener from a thread of its own, in the order they happened.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include \
 *            -I$JAVA_HOME/include/linux -o liballetro_core.so alletro_core.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_io_github_alletro_core_RustCoreBridge_##name
#define IAP2_SLOTS 8

typedef struct {
    jlong id;
    int used;
    int ready;
    char phase[32];
} iap2_slot;

typedef struct {
    unsigned long ticket;
    const char *const *states;
} report_job;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* Everything below is guarded by g_lock. */
static jobject g_listener;        /* global ref to EventListener, or NULL */
static jobject g_touch_listener;  /* global ref to TouchListener, or NULL */
static jobject g_provider;        /* global ref to SocketProvider, or NULL */
static int g_running;
static int g_logger_ready;
static jint g_video_width, g_video_height;
static jlong g_voice_token;
static jlong g_carwith_owner;
static int g_carwith_prepared;
static int g_nav_audio;
static jlong g_video_frames, g_audio_buffers, g_nav_audio_buffers;
static iap2_slot g_iap2[IAP2_SLOTS];

/* Report threads deliver one at a time, in the order their tickets were taken. */
static pthread_mutex_t g_turn_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_turn = PTHREAD_COND_INITIALIZER;
static unsigned long g_ticket_next, g_ticket_serving;

static const char *const START_STATES[] = { "negotiating", "connected", NULL };
static const char *const STOP_STATES[] = { "ended", NULL };

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* Swaps the global ref in *slot for one to obj (NULL clears). Call under g_lock. */
static void replace_ref(JNIEnv *env, jobject *slot, jobject obj)
{
    if (*slot != NULL)
        (*env)->DeleteGlobalRef(env, *slot);
    *slot = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
}

static void report_state(JNIEnv *env, const char *state)
{
    pthread_mutex_lock(&g_lock);
    jobject listener = g_listener != NULL ? (*env)->NewLocalRef(env, g_listener) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (listener == NULL)
        return;

    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID on_state = (*env)->GetMethodID(env, cls, "onState",
                                             "(Ljava/lang/String;Ljava/lang/String;)V");
    if (on_state != NULL) {
        jstring jstate = (*env)->NewStringUTF(env, state);
        if (jstate != NULL) {
            (*env)->CallVoidMethod(env, listener, on_state, jstate, (jstring)NULL);
            (*env)->DeleteLocalRef(env, jstate);
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, listener);
}

static void *report_thread(void *arg)
{
    report_job job = *(report_job *)arg;
    JNIEnv *env = NULL;
    free(arg);

    pthread_mutex_lock(&g_turn_lock);
    while (g_ticket_serving != job.ticket)
        pthread_cond_wait(&g_turn, &g_turn_lock);
    pthread_mutex_unlock(&g_turn_lock);

    if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL) == JNI_OK) {
        for (const char *const *s = job.states; *s != NULL; s++)
            report_state(env, *s);
        (*g_vm)->DetachCurrentThread(g_vm);
    }

    pthread_mutex_lock(&g_turn_lock);
    g_ticket_serving++;
    pthread_cond_broadcast(&g_turn);
    pthread_mutex_unlock(&g_turn_lock);
    return NULL;
}

/* Starts a detached thread that reports the given states in order; 0 on failure. */
static int spawn_report(const char *const *states)
{
    report_job *job = malloc(sizeof *job);
    pthread_t thread;
    int ok;

    if (job == NULL)
        return 0;
    job->states = states;
    pthread_mutex_lock(&g_turn_lock);
    job->ticket = g_ticket_next++;
    ok = pthread_create(&thread, NULL, report_thread, job) == 0;
    if (ok)
        pthread_detach(thread);
    else
        g_ticket_next--; /* nobody else took a ticket: the lock is still held */
    pthread_mutex_unlock(&g_turn_lock);
    if (!ok)
        free(job);
    return ok;
}

static jboolean is_running(void)
{
    pthread_mutex_lock(&g_lock);
    jboolean running = g_running ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_lock);
    return running;
}

/* Marks the session stopped and reports "ended"; returns whether it was running. */
static jboolean stop_session(JNIEnv *env)
{
    pthread_mutex_lock(&g_lock);
    int was_running = g_running;
    g_running = 0;
    g_nav_audio = 0;
    if (was_running)
        replace_ref(env, &g_provider, NULL);
    pthread_mutex_unlock(&g_lock);
    if (was_running)
        spawn_report(STOP_STATES);
    return was_running ? JNI_TRUE : JNI_FALSE;
}

/* Finds the slot for id, taking a free one if it has none; NULL when full. Under g_lock. */
static iap2_slot *iap2_slot_for(jlong id)
{
    iap2_slot *free_slot = NULL;
    for (int i = 0; i < IAP2_SLOTS; i++) {
        if (g_iap2[i].used && g_iap2[i].id == id)
            return &g_iap2[i];
        if (!g_iap2[i].used && free_slot == NULL)
            free_slot = &g_iap2[i];
    }
    if (free_slot != NULL) {
        memset(free_slot, 0, sizeof *free_slot);
        free_slot->used = 1;
        free_slot->id = id;
    }
    return free_slot;
}

static void set_flag(int *flag, int value)
{
    pthread_mutex_lock(&g_lock);
    *flag = value;
    pthread_mutex_unlock(&g_lock);
}

static void count(jlong *counter)
{
    pthread_mutex_lock(&g_lock);
    (*counter)++;
    pthread_mutex_unlock(&g_lock);
}

/* ---- JNI entry points, in the order RustCoreBridge declares them ---- */

JNIEXPORT void FN(nativeInitLogger)(JNIEnv *env, jobject thiz)
{
    set_flag(&g_logger_ready, 1);
}

JNIEXPORT void FN(nativeSetListener)(JNIEnv *env, jobject thiz, jobject listener)
{
    pthread_mutex_lock(&g_lock);
    replace_ref(env, &g_listener, listener);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void FN(nativeSetTouchListener)(JNIEnv *env, jobject thiz, jobject listener)
{
    pthread_mutex_lock(&g_lock);
    replace_ref(env, &g_touch_listener, listener);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean FN(nativeStart)(JNIEnv *env, jobject thiz, jstring config_json,
                                   jint control_fd, jobject provider)
{
    pthread_mutex_lock(&g_lock);
    if (g_running) {
        pthread_mutex_unlock(&g_lock);
        return JNI_FALSE;
    }
    g_running = 1;
    replace_ref(env, &g_provider, provider);
    pthread_mutex_unlock(&g_lock);

    if (!spawn_report(START_STATES)) {
        pthread_mutex_lock(&g_lock);
        g_running = 0;
        replace_ref(env, &g_provider, NULL);
        pthread_mutex_unlock(&g_lock);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void FN(nativeStop)(JNIEnv *env, jobject thiz)
{
    stop_session(env);
}

JNIEXPORT jboolean FN(nativeStopGracefully)(JNIEnv *env, jobject thiz)
{
    return stop_session(env);
}

JNIEXPORT jboolean FN(nativePrepareCarWith)(JNIEnv *env, jobject thiz, jstring config_json,
                                            jlong owner)
{
    pthread_mutex_lock(&g_lock);
    g_carwith_owner = owner;
    g_carwith_prepared = 1;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT void FN(nativeStopCarWith)(JNIEnv *env, jobject thiz, jlong owner)
{
    pthread_mutex_lock(&g_lock);
    if (g_carwith_prepared && g_carwith_owner == owner) {
        g_carwith_prepared = 0;
        g_carwith_owner = 0;
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void FN(nativeSetVideoSize)(JNIEnv *env, jobject thiz, jint width, jint height)
{
    pthread_mutex_lock(&g_lock);
    g_video_width = width;
    g_video_height = height;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean FN(nativeIsRunning)(JNIEnv *env, jobject thiz)
{
    return is_running();
}

/* Nothing to ask without a car: the request "succeeds" whenever a session runs. */
JNIEXPORT jboolean FN(nativeRequestHostUi)(JNIEnv *env, jobject thiz)
{
    return is_running();
}

JNIEXPORT jboolean FN(nativeRequestAudioOwnership)(JNIEnv *env, jobject thiz)
{
    return is_running();
}

JNIEXPORT jlong FN(nativeVoiceKeyToken)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    jlong token = ++g_voice_token;
    pthread_mutex_unlock(&g_lock);
    return token;
}

static jboolean voice_token_current(jlong token)
{
    pthread_mutex_lock(&g_lock);
    jboolean ok = g_running && token != 0 && token == g_voice_token;
    pthread_mutex_unlock(&g_lock);
    return ok;
}

JNIEXPORT jboolean FN(nativeSendVoiceKey)(JNIEnv *env, jobject thiz, jlong token, jint action)
{
    return voice_token_current(token);
}

JNIEXPORT jboolean FN(nativeCancelMicrophone)(JNIEnv *env, jobject thiz, jlong token)
{
    return voice_token_current(token);
}

JNIEXPORT jboolean FN(nativeCanKeepWifiSession)(JNIEnv *env, jobject thiz)
{
    return is_running();
}

JNIEXPORT jboolean FN(nativeSendIap2)(JNIEnv *env, jobject thiz, jlong id, jbyteArray bytes)
{
    return is_running(); /* no car to deliver to */
}

JNIEXPORT void FN(nativeMarkWifiIap2Ready)(JNIEnv *env, jobject thiz, jlong id, jboolean ready)
{
    pthread_mutex_lock(&g_lock);
    iap2_slot *slot = iap2_slot_for(id);
    if (slot != NULL)
        slot->ready = ready ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void FN(nativeSetWifiIap2Phase)(JNIEnv *env, jobject thiz, jlong id, jstring phase)
{
    const char *utf = phase != NULL ? (*env)->GetStringUTFChars(env, phase, NULL) : NULL;
    pthread_mutex_lock(&g_lock);
    iap2_slot *slot = iap2_slot_for(id);
    if (slot != NULL) {
        strncpy(slot->phase, utf != NULL ? utf : "", sizeof slot->phase - 1);
        slot->phase[sizeof slot->phase - 1] = '\0';
    }
    pthread_mutex_unlock(&g_lock);
    if (utf != NULL)
        (*env)->ReleaseStringUTFChars(env, phase, utf);
}

/* Media is accepted and dropped; only the number of buffers is kept. */
JNIEXPORT void FN(nativePushVideoFrame)(JNIEnv *env, jobject thiz, jbyteArray data, jlong pts_us)
{
    count(&g_video_frames);
}

JNIEXPORT void FN(nativePushVideoFrameWithCodec)(JNIEnv *env, jobject thiz, jbyteArray data,
                                                 jlong pts_us, jint codec)
{
    count(&g_video_frames);
}

JNIEXPORT void FN(nativePushAudioPcm)(JNIEnv *env, jobject thiz, jshortArray pcm,
                                      jint rate, jint channels)
{
    count(&g_audio_buffers);
}

JNIEXPORT void FN(nativeStartNavigationAudio)(JNIEnv *env, jobject thiz, jint rate, jint channels)
{
    set_flag(&g_nav_audio, 1);
}

JNIEXPORT void FN(nativeStopNavigationAudio)(JNIEnv *env, jobject thiz)
{
    set_flag(&g_nav_audio, 0);
}

JNIEXPORT void FN(nativePushNavigationAudioPcm)(JNIEnv *env, jobject thiz, jshortArray pcm,
                                                jint rate, jint channels)
{
    count(&g_nav_audio_buffers);
}

/* ---- The car's side (not part of RustCoreBridge) ---- */

/*
 * A touch on the car's screen, as the head unit reports it while a session runs: the core hands
 * it (action 0/1/2/3 = down/up/move/cancel, car-screen pixels) to the TouchListener the app
 * installed. Called by the tests' car (io.github.alletro.carui.CarScreenTouch); JNI_FALSE when no
 * session runs or no listener is installed.
 */
JNIEXPORT jboolean JNICALL Java_io_github_alletro_carui_CarScreenTouch_touch(JNIEnv *env, jclass cls,
                                                                           jint action, jint x, jint y)
{
    pthread_mutex_lock(&g_lock);
    jobject listener = g_running && g_touch_listener != NULL
        ? (*env)->NewLocalRef(env, g_touch_listener) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (listener == NULL)
        return JNI_FALSE;
    jclass lcls = (*env)->GetObjectClass(env, listener);
    jmethodID on_touch = (*env)->GetMethodID(env, lcls, "onTouch", "(III)V");
    if (on_touch != NULL)
        (*env)->CallVoidMethod(env, listener, on_touch, action, x, y);
    (*env)->DeleteLocalRef(env, lcls);
    (*env)->DeleteLocalRef(env, listener);
    return on_touch != NULL ? JNI_TRUE : JNI_FALSE;
}
