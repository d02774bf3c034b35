/*
 * Stand-in for the native part of the GStreamer Android SDK (libgstreamer_android.so) and for the
 * two player libraries built on it, libtutorial-3.so (PlayerGStreamer) and libtutorial-5.so
 * (TimelineGStreamer). One file, built three times:
 *   -DGSTREAMER_ANDROID                                   libgstreamer_android.so
 *   -DPLAYER_CLASS=PlayerGStreamer                        libtutorial-3.so
 *   -DPLAYER_CLASS=TimelineGStreamer -DTIMELINE           libtutorial-5.so
 * It decodes and renders nothing. Its "pipeline" runs on its own thread and, while it is playing,
 * reads the http:// URL at BYTES_PER_SECOND. It calls the Java side back as the real one does:
 * onGStreamerInitialized once the thread runs and a surface is set (again for a new surface), the
 * new state's name on play and pause (PLAYING only once the URL is open; a failed open posts its
 * error and the pipeline stays in READY), "EOS" when the stream's data is used up, and errors through
 * setMessage. The timeline player also gets the position and duration every 250 ms
 * (bytes read and Content-Length at that rate) and the media size (width and height of an FLV
 * onMetaData at the start of the stream).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>

#ifdef GSTREAMER_ANDROID

/* The stand-in has no plugins to register and no fonts or certificates to copy. */
JNIEXPORT void JNICALL Java_org_freedesktop_gstreamer_GStreamer_nativeInit(JNIEnv *env, jclass klass, jobject context)
{
}

#else

#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define BYTES_PER_SECOND 16000
#define TICK_MS 250

#define JNI_NAME3(c, m) Java_com_zentaro_ipcviewer_common_codec_##c##_##m
#define JNI_NAME2(c, m) JNI_NAME3(c, m)
#define JNI_NAME(m) JNI_NAME2(PLAYER_CLASS, m)

enum { STATE_READY, STATE_PAUSED, STATE_PLAYING };
static const char *STATE_NAMES[] = { "READY", "PAUSED", "PLAYING" };

typedef struct {
    JavaVM *vm;
    jobject app;               /* the Java player */
    jobject surface;
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int quit;
    int has_window;
    int initialized;
    int target;                /* state asked for by play/pause */
    int state;                 /* state reached and reported */
    char *uri;
    int uri_changed;
    int sock;                  /* open stream, -1 none */
    long long length;          /* Content-Length, -1 unknown */
    long long consumed;
    int eos;
} CustomData;

static jfieldID custom_data_field_id;
static jmethodID set_message_method_id;
static jmethodID on_gstreamer_initialized_method_id;
static jmethodID state_changed_method_id;
#ifdef TIMELINE
static jmethodID set_current_position_method_id;
static jmethodID on_media_size_changed_method_id;
#endif

static CustomData *get_data(JNIEnv *env, jobject thiz)
{
    return (CustomData *)(intptr_t)(*env)->GetLongField(env, thiz, custom_data_field_id);
}

/* Java is only called with the lock released, because the callbacks call back into the natives. */
static void call_string(JNIEnv *env, CustomData *data, jmethodID method, const char *text)
{
    jstring string = (*env)->NewStringUTF(env, text);
    pthread_mutex_unlock(&data->lock);
    (*env)->CallVoidMethod(env, data->app, method, string);
    (*env)->ExceptionClear(env);
    pthread_mutex_lock(&data->lock);
    (*env)->DeleteLocalRef(env, string);
}

#ifdef TIMELINE
static void call_int_int(JNIEnv *env, CustomData *data, jmethodID method, int a, int b)
{
    pthread_mutex_unlock(&data->lock);
    (*env)->CallVoidMethod(env, data->app, method, (jint)a, (jint)b);
    (*env)->ExceptionClear(env);
    pthread_mutex_lock(&data->lock);
}

/* An AMF number of the onMetaData array: 2-byte name length, name, type 0, big-endian double. */
static int find_amf_number(const char *buffer, size_t size, const char *name)
{
    char key[16];
    size_t length = strlen(name);
    unsigned char *p;
    uint64_t bits = 0;
    double value;
    int i;

    key[0] = 0;
    key[1] = (char)length;
    memcpy(key + 2, name, length);
    key[2 + length] = 0;
    p = memmem(buffer, size, key, length + 3);
    if (p == NULL || p + length + 3 + 8 > (unsigned char *)buffer + size)
        return 0;
    for (i = 0; i < 8; i++)
        bits = (bits << 8) | p[length + 3 + i];
    memcpy(&value, &bits, sizeof(value));
    return (int)value;
}
#endif

/* Opens http://host[:port]/path and reads the response head; returns an error text or NULL. */
static const char *open_stream(CustomData *data, char *uri)
{
    char host[256], port[16] = "80", request[4096], head[8192];
    struct addrinfo hints, *addresses;
    struct timeval timeout = { 10, 0 };
    char *p, *length;
    size_t n, used = 0;

    if (strncmp(uri, "http://", 7) != 0)
        return "unsupported URI scheme";
    p = uri + 7;
    n = strcspn(p, ":/?");
    if (n == 0 || n >= sizeof(host))
        return "invalid URI";
    memcpy(host, p, n);
    host[n] = 0;
    p += n;
    if (*p == ':') {
        n = strcspn(++p, "/?");
        if (n == 0 || n >= sizeof(port))
            return "invalid URI";
        memcpy(port, p, n);
        port[n] = 0;
        p += n;
    }
    snprintf(request, sizeof(request), "GET %s%s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n",
             *p == '/' ? "" : "/", p, host);

    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &addresses) != 0)
        return "could not resolve host";
    data->sock = socket(addresses->ai_family, addresses->ai_socktype, addresses->ai_protocol);
    if (data->sock >= 0 && connect(data->sock, addresses->ai_addr, addresses->ai_addrlen) != 0) {
        close(data->sock);
        data->sock = -1;
    }
    freeaddrinfo(addresses);
    if (data->sock < 0)
        return "could not connect";
    setsockopt(data->sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
    if (send(data->sock, request, strlen(request), MSG_NOSIGNAL) < 0)
        return "could not send request";

    /* The head is read a byte at a time, so no byte of the body is taken with it. */
    while (used < sizeof(head) - 1 && (used < 4 || memcmp(head + used - 4, "\r\n\r\n", 4) != 0)) {
        if (recv(data->sock, head + used, 1, 0) != 1)
            return "no response";
        used++;
    }
    head[used] = 0;
    if (strncmp(head, "HTTP/1.", 7) != 0 || strncmp(head + 8, " 200", 4) != 0)
        return "request failed";
    length = strcasestr(head, "\r\nContent-Length:");
    data->length = length ? atoll(length + 17) : -1;
    return NULL;
}

/* Reads one tick of the stream; called without the lock, only by the pipeline thread. */
static const char *read_stream(JNIEnv *env, CustomData *data, char *uri)
{
    char buffer[BYTES_PER_SECOND * TICK_MS / 1000];
    const char *error;
    size_t used = 0;
    ssize_t got = 1;

    if (data->sock < 0 && (error = open_stream(data, uri)) != NULL)
        return error;
    while (used < sizeof(buffer) && (got = recv(data->sock, buffer + used, sizeof(buffer) - used, 0)) > 0)
        used += got;
    if (got < 0)
        return strerror(errno);

    pthread_mutex_lock(&data->lock);
#ifdef TIMELINE
    if (data->consumed == 0) {
        int width = find_amf_number(buffer, used, "width");
        int height = find_amf_number(buffer, used, "height");
        if (width > 0 && height > 0)
            call_int_int(env, data, on_media_size_changed_method_id, width, height);
    }
#endif
    data->consumed += used;
    if (got == 0)
        data->eos = 1;
    pthread_mutex_unlock(&data->lock);
    return NULL;
}

static void close_stream(CustomData *data)
{
    if (data->sock >= 0)
        close(data->sock);
    data->sock = -1;
    data->consumed = 0;
    data->length = -1;
    data->eos = 0;
}

/* Posts an error from the source; the pipeline drops back to READY. Called with the lock held. */
static void post_error(JNIEnv *env, CustomData *data, const char *error)
{
    char message[256];

    snprintf(message, sizeof(message), "Error received from element source: %s", error);
    close_stream(data);
    data->target = data->state = STATE_READY;
    call_string(env, data, set_message_method_id, message);
}

static void *app_function(void *userdata)
{
    CustomData *data = userdata;
    JNIEnv *env;
    struct timespec until;

    (*data->vm)->AttachCurrentThreadAsDaemon(data->vm, (void **)&env, NULL);
    pthread_mutex_lock(&data->lock);
    while (!data->quit) {
        if (!data->initialized && data->has_window) {
            data->initialized = 1;
            pthread_mutex_unlock(&data->lock);
            (*env)->CallVoidMethod(env, data->app, on_gstreamer_initialized_method_id);
            (*env)->ExceptionClear(env);
            pthread_mutex_lock(&data->lock);
            continue;
        }
        if (data->uri_changed) {
            data->uri_changed = 0;
            close_stream(data);
        }
        /* Without a URI the pipeline cannot leave READY. */
        if (data->target != data->state && (data->uri != NULL || data->target == STATE_READY)) {
            if (data->target == STATE_PLAYING && data->sock < 0) {
                char *uri = strdup(data->uri);
                const char *error;

                pthread_mutex_unlock(&data->lock);
                error = open_stream(data, uri);
                free(uri);
                pthread_mutex_lock(&data->lock);
                if (error != NULL) {
                    post_error(env, data, error);
                    continue;
                }
            }
            data->state = data->target;
            if (data->state == STATE_READY)
                close_stream(data);
            call_string(env, data, state_changed_method_id, STATE_NAMES[data->state]);
            continue;
        }
        if (data->state == STATE_PLAYING && !data->eos) {
            char *uri = strdup(data->uri);
            const char *error;

            pthread_mutex_unlock(&data->lock);
            error = read_stream(env, data, uri);
            free(uri);
            pthread_mutex_lock(&data->lock);
            if (error != NULL) {
                post_error(env, data, error);
            } else if (data->eos) {
                call_string(env, data, state_changed_method_id, "EOS");
            }
        }
#ifdef TIMELINE
        if (data->state != STATE_READY)
            call_int_int(env, data, set_current_position_method_id, (int)(data->consumed * 1000 / BYTES_PER_SECOND),
                         data->length < 0 ? 0 : (int)(data->length * 1000 / BYTES_PER_SECOND));
#endif
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += TICK_MS * 1000000L;
        until.tv_sec += until.tv_nsec / 1000000000L;
        until.tv_nsec %= 1000000000L;
        pthread_cond_timedwait(&data->cond, &data->lock, &until);
    }
    pthread_mutex_unlock(&data->lock);
    (*data->vm)->DetachCurrentThread(data->vm);
    return NULL;
}

static void set_target(JNIEnv *env, jobject thiz, int target)
{
    CustomData *data = get_data(env, thiz);

    if (data == NULL)
        return;
    pthread_mutex_lock(&data->lock);
    data->target = target;
    pthread_cond_signal(&data->cond);
    pthread_mutex_unlock(&data->lock);
}

static void set_uri(JNIEnv *env, CustomData *data, jstring uri)
{
    const char *chars = (*env)->GetStringUTFChars(env, uri, NULL);

    pthread_mutex_lock(&data->lock);
    free(data->uri);
    data->uri = strdup(chars);
    data->uri_changed = 1;
    pthread_cond_signal(&data->cond);
    pthread_mutex_unlock(&data->lock);
    (*env)->ReleaseStringUTFChars(env, uri, chars);
}

#ifdef TIMELINE
JNIEXPORT void JNICALL JNI_NAME(nativeInit)(JNIEnv *env, jobject thiz)
#else
JNIEXPORT void JNICALL JNI_NAME(nativeInit)(JNIEnv *env, jobject thiz, jstring uri)
#endif
{
    CustomData *data = calloc(1, sizeof(CustomData));

    (*env)->GetJavaVM(env, &data->vm);
    data->app = (*env)->NewGlobalRef(env, thiz);
    data->sock = -1;
    data->length = -1;
    pthread_mutex_init(&data->lock, NULL);
    pthread_cond_init(&data->cond, NULL);
    (*env)->SetLongField(env, thiz, custom_data_field_id, (jlong)(intptr_t)data);
#ifndef TIMELINE
    set_uri(env, data, uri);
#endif
    pthread_create(&data->thread, NULL, app_function, data);
}

JNIEXPORT void JNICALL JNI_NAME(nativeFinalize)(JNIEnv *env, jobject thiz)
{
    CustomData *data = get_data(env, thiz);

    if (data == NULL)
        return;
    pthread_mutex_lock(&data->lock);
    data->quit = 1;
    pthread_cond_signal(&data->cond);
    pthread_mutex_unlock(&data->lock);
    pthread_join(data->thread, NULL);
    close_stream(data);
    if (data->surface != NULL)
        (*env)->DeleteGlobalRef(env, data->surface);
    (*env)->DeleteGlobalRef(env, data->app);
    free(data->uri);
    free(data);
    (*env)->SetLongField(env, thiz, custom_data_field_id, (jlong)0);
}

JNIEXPORT void JNICALL JNI_NAME(nativePlay)(JNIEnv *env, jobject thiz)
{
    set_target(env, thiz, STATE_PLAYING);
}

JNIEXPORT void JNICALL JNI_NAME(nativePause)(JNIEnv *env, jobject thiz)
{
    set_target(env, thiz, STATE_PAUSED);
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeClassInit)(JNIEnv *env, jclass klass)
{
    custom_data_field_id = (*env)->GetFieldID(env, klass, "native_custom_data", "J");
    set_message_method_id = (*env)->GetMethodID(env, klass, "setMessage", "(Ljava/lang/String;)V");
    on_gstreamer_initialized_method_id = (*env)->GetMethodID(env, klass, "onGStreamerInitialized", "()V");
    state_changed_method_id = (*env)->GetMethodID(env, klass, "stateChanged", "(Ljava/lang/String;)V");
#ifdef TIMELINE
    set_current_position_method_id = (*env)->GetMethodID(env, klass, "setCurrentPosition", "(II)V");
    on_media_size_changed_method_id = (*env)->GetMethodID(env, klass, "onMediaSizeChanged", "(II)V");
    if (!set_current_position_method_id || !on_media_size_changed_method_id) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
#endif
    if (!custom_data_field_id || !set_message_method_id || !on_gstreamer_initialized_method_id || !state_changed_method_id) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* A new surface initialises the pipeline again; the same one again changes nothing. */
JNIEXPORT void JNICALL JNI_NAME(nativeSurfaceInit)(JNIEnv *env, jobject thiz, jobject surface)
{
    CustomData *data = get_data(env, thiz);

    if (data == NULL)
        return;
    pthread_mutex_lock(&data->lock);
    if (!data->has_window || !(*env)->IsSameObject(env, data->surface, surface)) {
        if (data->surface != NULL)
            (*env)->DeleteGlobalRef(env, data->surface);
        data->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
        data->has_window = 1;
        data->initialized = 0;
        pthread_cond_signal(&data->cond);
    }
    pthread_mutex_unlock(&data->lock);
}

JNIEXPORT void JNICALL JNI_NAME(nativeSurfaceFinalize)(JNIEnv *env, jobject thiz)
{
    CustomData *data = get_data(env, thiz);

    if (data == NULL)
        return;
    pthread_mutex_lock(&data->lock);
    if (data->surface != NULL)
        (*env)->DeleteGlobalRef(env, data->surface);
    data->surface = NULL;
    data->has_window = 0;
    data->target = STATE_READY;
    pthread_cond_signal(&data->cond);
    pthread_mutex_unlock(&data->lock);
}

#ifdef TIMELINE
JNIEXPORT void JNICALL JNI_NAME(nativeSetUri)(JNIEnv *env, jobject thiz, jstring uri)
{
    CustomData *data = get_data(env, thiz);

    if (data != NULL)
        set_uri(env, data, uri);
}
#else
/* No sound is rendered, so there is nothing to mute. */
JNIEXPORT void JNICALL JNI_NAME(nativeMute)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL JNI_NAME(nativeUnmute)(JNIEnv *env, jobject thiz)
{
}
#endif

#endif
