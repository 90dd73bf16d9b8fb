/*
 * Stand-in for the native biometric core (libevcore), which cannot be had here. It binds the
 * native methods of com.midator.core (EVSettings, EVPublisherSubscriber, EVCamera and
 * EVAuthenticator) and does their work in a plain way:
 * - settings: a key/value store with defaults for every key the Java side reads;
 * - events: the subscribed codes, handed back to EVPublisherSubscriber.handleEvent;
 * - capture: while a run is active, each frame is reduced to the mean brightness of a 4x4 grid of
 *   its first width*height bytes (the NV21 Y plane). An enrollment keeps the mean of
 *   target_enrollment_count frames, with the user's key, in a file under the data directory; a
 *   verification compares the mean of as many frames with it, and gives max_verification_attempts
 *   tries before it fails;
 * - the license server and the web settings service are not reachable: the license is always
 *   refused, and the web settings update always fails.
 * Its result and reason codes mirror com.midator.evserviceinterface.constants.EVEnums.
 * libdrishti, which is loaded before it, is an empty library.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <math.h>
#include <dirent.h>
#include <unistd.h>
#include <sys/stat.h>

#define VERSION "evcore stand-in 1.0"

/* EVEnums codes */
#define ABORT_NONE 0
#define ABORT_APP_BACKGROUND 2
#define ENROLL_SUCCESS 0
#define ENROLL_ABORTED 1
#define ENROLL_ERROR 2
#define VERIFY_SUCCESS 0
#define VERIFY_FAILED 1
#define VERIFY_ABORTED 2
#define VERIFY_NO_ENROLLMENTS 3
#define LICENSE_CERTIFICATE_INVALID 3

/* bus events */
#define EVENT_ENROLLMENT_COMPLETED 165
#define EVENT_VERIFICATION_COMPLETED 169
#define EVENT_CAPTURE_BEGAN 170
#define EVENT_CAPTURE_COMPLETED 171

#define GRID 4
#define SIGNATURE_SIZE (GRID * GRID)
/* Largest mean difference of the grid's brightness (0 to 255) that still matches. */
#define MATCH_THRESHOLD 8.0
#define USER_KEY_SIZE 32
#define MAX_USER_NAME 64
#define MAX_SETTINGS 128
#define MAX_SUBSCRIPTIONS 256
#define MAX_EVENTS 4
#define ENROLLMENTS "enrollments"

enum { RUN_NONE, RUN_ENROLL, RUN_VERIFY };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------------------------------- settings */

static const char *default_settings[][2] = {
    {"LICENSE_CERTIFICATE", ""},
    {"SERVICE_URL", ""},
    {"restricted_mode", "false"},
    {"use_video", "true"},
    {"front_camera", "true"},
    {"picture_format", "jpg"},
    {"camera_width", "0"},
    {"camera_height", "0"},
    {"photo_width", "0"},
    {"photo_height", "0"},
    {"preview_buffer_count", "3"},
    {"capture_delay_millis", "1000"},
    {"acceleration_threshold", "0.7"},
    {"acceleration_steady_delay", "0.7"},
    {"preview_scale", "1.0"},
    {"preview_horizontal_translate", "0"},
    {"preview_vertical_translate", "0"},
    {"preview_aspect_ratio_tolerance", "0.05"},
    {"camera_display_orientation", "90"},
    {"camera_image_rotation", "90"},
    {"target_enrollment_count", "5"},
    {"max_verification_attempts", "3"},
    {"lighting_low_closer_threshold", "10"},
};

static char *setting_keys[MAX_SETTINGS];
static char *setting_values[MAX_SETTINGS];
static int setting_count;

static void set_setting(const char *key, const char *value)
{
    int i;
    for (i = 0; i < setting_count; i++) {
        if (strcmp(setting_keys[i], key) == 0) {
            free(setting_values[i]);
            setting_values[i] = strdup(value);
            return;
        }
    }
    if (setting_count < MAX_SETTINGS) {
        setting_keys[setting_count] = strdup(key);
        setting_values[setting_count] = strdup(value);
        setting_count++;
    }
}

static const char *get_setting(const char *key)
{
    int i;
    for (i = 0; i < setting_count; i++) {
        if (strcmp(setting_keys[i], key) == 0)
            return setting_values[i];
    }
    return NULL;
}

static int get_int_setting(const char *key)
{
    const char *value = get_setting(key);
    return value ? (int) atof(value) : 0;
}

static void reset_settings(void)
{
    size_t i;
    for (i = 0; i < (size_t) setting_count; i++) {
        free(setting_keys[i]);
        free(setting_values[i]);
    }
    setting_count = 0;
    for (i = 0; i < sizeof(default_settings) / sizeof(default_settings[0]); i++)
        set_setting(default_settings[i][0], default_settings[i][1]);
}

/* The defaults hold from the start. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    reset_settings();
    return JNI_VERSION_1_6;
}

/* A copy of a Java string, "" for null; free it. */
static char *string_copy(JNIEnv *env, jstring text)
{
    const char *chars;
    char *copy;
    if (text == NULL)
        return strdup("");
    chars = (*env)->GetStringUTFChars(env, text, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return copy;
}

static jstring new_string(JNIEnv *env, const char *text)
{
    return text ? (*env)->NewStringUTF(env, text) : NULL;
}

/* ---------------------------------- events */

static jclass bus_class;
static jmethodID bus_handle_event;
static int subscriptions[MAX_SUBSCRIPTIONS];
static int subscription_count;

typedef struct {
    int code;
    int count;
    const char *keys[3];
    char *values[3];
} event_t;

typedef struct {
    int count;
    event_t events[MAX_EVENTS];
} event_queue_t;

static event_t *queue_event(event_queue_t *queue, int code)
{
    event_t *event = &queue->events[queue->count++];
    event->code = code;
    event->count = 0;
    return event;
}

static void add_param(event_t *event, const char *key, const char *value)
{
    event->keys[event->count] = key;
    event->values[event->count] = strdup(value);
    event->count++;
}

static void add_int_param(event_t *event, const char *key, int value)
{
    char text[16];
    snprintf(text, sizeof(text), "%d", value);
    add_param(event, key, text);
}

static int is_subscribed(int code)
{
    int i, found = 0;
    pthread_mutex_lock(&lock);
    for (i = 0; i < subscription_count && !found; i++)
        found = subscriptions[i] == code;
    pthread_mutex_unlock(&lock);
    return found;
}

static void call_bus(JNIEnv *env, int code, jobjectArray params)
{
    jclass cls;
    if (!is_subscribed(code))
        return;
    pthread_mutex_lock(&lock);
    cls = bus_class != NULL ? (*env)->NewLocalRef(env, bus_class) : NULL;
    pthread_mutex_unlock(&lock);
    if (cls == NULL)
        return;
    (*env)->CallStaticVoidMethod(env, cls, bus_handle_event, code, params);
    (*env)->DeleteLocalRef(env, cls);
}

/* A {key, value} row of the String[][] that the Java side reads. */
static jobjectArray make_pair(JNIEnv *env, jclass string_class, const char *key, const char *value)
{
    jobjectArray pair = (*env)->NewObjectArray(env, 2, string_class, NULL);
    jstring k = new_string(env, key), v = new_string(env, value);
    (*env)->SetObjectArrayElement(env, pair, 0, k);
    (*env)->SetObjectArrayElement(env, pair, 1, v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
    return pair;
}

/* Publishes the queued events, outside the lock, since the Java side may call back in. */
static void publish_events(JNIEnv *env, event_queue_t *queue)
{
    int i, j;
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jclass array_class = (*env)->FindClass(env, "[Ljava/lang/String;");
    for (i = 0; i < queue->count; i++) {
        event_t *event = &queue->events[i];
        jobjectArray params = (*env)->NewObjectArray(env, event->count, array_class, NULL);
        for (j = 0; j < event->count; j++) {
            jobjectArray pair = make_pair(env, string_class, event->keys[j], event->values[j]);
            (*env)->SetObjectArrayElement(env, params, j, pair);
            (*env)->DeleteLocalRef(env, pair);
            free(event->values[j]);
        }
        call_bus(env, event->code, params);
        (*env)->DeleteLocalRef(env, params);
    }
    queue->count = 0;
}

/* ---------------------------------- runs and users */

static char data_directory[4096];

static struct {
    int mode;
    int paused;
    int began;
    int frames;
    int attempts;
    double sums[SIGNATURE_SIZE];
    char user[MAX_USER_NAME + 1];
    unsigned char *key;
    int key_length;
} run;

static volatile int busy;

static void end_run(void)
{
    free(run.key);
    memset(&run, 0, sizeof(run));
}

static int is_user_name_valid(const char *name)
{
    size_t i, length = strlen(name);
    if (length < 1 || length > MAX_USER_NAME)
        return 0;
    for (i = 0; i < length; i++) {
        if (!isalnum((unsigned char) name[i]) && !strchr("._-@", name[i]))
            return 0;
    }
    return 1;
}

static void enrollment_path(char *path, size_t size, const char *user)
{
    snprintf(path, size, "%s/%s/%s", data_directory, ENROLLMENTS, user);
}

static int is_enrolled(const char *user)
{
    char path[4200];
    struct stat info;
    if (!is_user_name_valid(user))
        return 0;
    enrollment_path(path, sizeof(path), user);
    return stat(path, &info) == 0 && S_ISREG(info.st_mode);
}

/* The file holds the template, then the key's length and the key. */
static int save_enrollment(const double *template)
{
    char path[4200];
    FILE *file;
    int ok;
    snprintf(path, sizeof(path), "%s/%s", data_directory, ENROLLMENTS);
    mkdir(path, 0700);
    enrollment_path(path, sizeof(path), run.user);
    file = fopen(path, "wb");
    if (file == NULL)
        return 0;
    ok = fwrite(template, sizeof(double), SIGNATURE_SIZE, file) == SIGNATURE_SIZE
        && fwrite(&run.key_length, sizeof(int), 1, file) == 1
        && (run.key_length == 0 || fwrite(run.key, 1, run.key_length, file) == (size_t) run.key_length);
    ok = fclose(file) == 0 && ok;
    return ok;
}

/* Reads the template and the key, which is returned as hex text to free, or NULL. */
static char *load_enrollment(const char *user, double *template)
{
    char path[4200];
    FILE *file;
    int length = 0, i;
    unsigned char *key = NULL;
    char *text = NULL;
    enrollment_path(path, sizeof(path), user);
    file = fopen(path, "rb");
    if (file == NULL)
        return NULL;
    if (fread(template, sizeof(double), SIGNATURE_SIZE, file) == SIGNATURE_SIZE
            && fread(&length, sizeof(int), 1, file) == 1 && length >= 0
            && (key = malloc(length + 1)) != NULL
            && fread(key, 1, length, file) == (size_t) length
            && (text = malloc(2 * length + 1)) != NULL) {
        for (i = 0; i < length; i++)
            sprintf(text + 2 * i, "%02x", key[i]);
        text[2 * length] = '\0';
    }
    free(key);
    fclose(file);
    return text;
}

/* The mean brightness of each grid cell, over the first width*height bytes that exist. */
static void signature(const unsigned char *pixels, long length, int width, int height, double *result)
{
    double sums[SIGNATURE_SIZE] = {0};
    long counts[SIGNATURE_SIZE] = {0};
    long i, count = (long) width * height < length ? (long) width * height : length;
    int cell;
    for (i = 0; i < count; i++) {
        cell = (int) ((i / width) * GRID / height) * GRID + (int) ((i % width) * GRID / width);
        sums[cell] += pixels[i];
        counts[cell]++;
    }
    for (cell = 0; cell < SIGNATURE_SIZE; cell++)
        result[cell] = counts[cell] ? sums[cell] / counts[cell] : 0;
}

static void complete(event_t *event, int result, int abort_reason)
{
    add_int_param(event, "result", result);
    add_int_param(event, "abort_reason", abort_reason);
}

/* Called with the lock held, once a run has its frames. */
static void run_captured(event_queue_t *queue)
{
    double template[SIGNATURE_SIZE], stored[SIGNATURE_SIZE], difference = 0;
    char *key;
    event_t *event;
    int i;

    for (i = 0; i < SIGNATURE_SIZE; i++)
        template[i] = run.sums[i] / run.frames;
    queue_event(queue, EVENT_CAPTURE_COMPLETED);

    if (run.mode == RUN_ENROLL) {
        complete(queue_event(queue, EVENT_ENROLLMENT_COMPLETED), save_enrollment(template) ? ENROLL_SUCCESS : ENROLL_ERROR, ABORT_NONE);
        end_run();
        return;
    }

    key = load_enrollment(run.user, stored);
    if (key == NULL) {
        complete(queue_event(queue, EVENT_VERIFICATION_COMPLETED), VERIFY_NO_ENROLLMENTS, ABORT_NONE);
        end_run();
        return;
    }
    for (i = 0; i < SIGNATURE_SIZE; i++)
        difference += fabs(template[i] - stored[i]);
    difference /= SIGNATURE_SIZE;

    if (difference <= MATCH_THRESHOLD) {
        event = queue_event(queue, EVENT_VERIFICATION_COMPLETED);
        complete(event, VERIFY_SUCCESS, ABORT_NONE);
        add_param(event, "user_key", key);
        end_run();
    } else if (++run.attempts >= get_int_setting("max_verification_attempts")) {
        complete(queue_event(queue, EVENT_VERIFICATION_COMPLETED), VERIFY_FAILED, ABORT_NONE);
        end_run();
    } else {
        /* A miss: another attempt on the next frames. */
        run.frames = 0;
        memset(run.sums, 0, sizeof(run.sums));
    }
    free(key);
}

static void add_frame(const unsigned char *pixels, long length, int width, int height, event_queue_t *queue)
{
    double frame[SIGNATURE_SIZE];
    int i, target;

    if (run.mode == RUN_NONE || run.paused || width <= 0 || height <= 0)
        return;

    if (!run.began) {
        run.began = 1;
        queue_event(queue, EVENT_CAPTURE_BEGAN);
    }
    signature(pixels, length, width, height, frame);
    for (i = 0; i < SIGNATURE_SIZE; i++)
        run.sums[i] += frame[i];
    run.frames++;

    target = get_int_setting("target_enrollment_count");
    if (run.frames >= (target > 0 ? target : 1))
        run_captured(queue);
}

/* Ends the active run with an abort; app_background only pauses it. */
static void stop_run(int abort_reason, event_queue_t *queue)
{
    if (run.mode == RUN_NONE || (run.paused && abort_reason == ABORT_APP_BACKGROUND))
        return;

    if (run.mode == RUN_ENROLL)
        complete(queue_event(queue, EVENT_ENROLLMENT_COMPLETED), ENROLL_ABORTED, abort_reason);
    else
        complete(queue_event(queue, EVENT_VERIFICATION_COMPLETED), VERIFY_ABORTED, abort_reason);

    if (abort_reason == ABORT_APP_BACKGROUND)
        run.paused = 1;
    else
        end_run();
}

/* A run can start when none is active, or in place of a paused one. */
static jboolean start_run(JNIEnv *env, int mode, jstring user, jbyteArray key)
{
    char *name = string_copy(env, user);
    jboolean started = JNI_FALSE;

    pthread_mutex_lock(&lock);
    if ((run.mode == RUN_NONE || run.paused) && is_user_name_valid(name)
            && (mode == RUN_ENROLL || is_enrolled(name))) {
        end_run();
        run.mode = mode;
        strcpy(run.user, name);
        if (key != NULL) {
            run.key_length = (*env)->GetArrayLength(env, key);
            run.key = malloc(run.key_length + 1);
            (*env)->GetByteArrayRegion(env, key, 0, run.key_length, (jbyte *) run.key);
        }
        started = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);

    free(name);
    return started;
}

static int compare_names(const void *a, const void *b)
{
    return strcmp(*(char *const *) a, *(char *const *) b);
}

/* ---------------------------------- EVSettings */

JNIEXPORT void JNICALL Java_com_midator_core_EVSettings__1setSetting(JNIEnv *env, jclass cls, jstring key, jstring value)
{
    char *k = string_copy(env, key), *v = string_copy(env, value);
    pthread_mutex_lock(&lock);
    set_setting(k, v);
    pthread_mutex_unlock(&lock);
    free(k);
    free(v);
}

JNIEXPORT jstring JNICALL Java_com_midator_core_EVSettings__1getSetting(JNIEnv *env, jclass cls, jstring key)
{
    char *k = string_copy(env, key);
    jstring value;
    pthread_mutex_lock(&lock);
    value = new_string(env, get_setting(k));
    pthread_mutex_unlock(&lock);
    free(k);
    return value;
}

JNIEXPORT jstring JNICALL Java_com_midator_core_EVSettings__1getVersion(JNIEnv *env, jclass cls)
{
    return new_string(env, VERSION);
}

JNIEXPORT jstring JNICALL Java_com_midator_core_EVSettings__1getLicenseCertificate(JNIEnv *env, jclass cls)
{
    jstring value;
    pthread_mutex_lock(&lock);
    value = new_string(env, get_setting("LICENSE_CERTIFICATE"));
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT void JNICALL Java_com_midator_core_EVSettings__1setLicenseCertificate(JNIEnv *env, jclass cls, jstring certificate)
{
    char *c = string_copy(env, certificate);
    pthread_mutex_lock(&lock);
    set_setting("LICENSE_CERTIFICATE", c);
    pthread_mutex_unlock(&lock);
    free(c);
}

JNIEXPORT jobjectArray JNICALL Java_com_midator_core_EVSettings__1getSettings(JNIEnv *env, jclass cls)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jclass array_class = (*env)->FindClass(env, "[Ljava/lang/String;");
    jobjectArray settings;
    int i;
    pthread_mutex_lock(&lock);
    settings = (*env)->NewObjectArray(env, setting_count, array_class, NULL);
    for (i = 0; i < setting_count; i++) {
        jobjectArray pair = make_pair(env, string_class, setting_keys[i], setting_values[i]);
        (*env)->SetObjectArrayElement(env, settings, i, pair);
        (*env)->DeleteLocalRef(env, pair);
    }
    pthread_mutex_unlock(&lock);
    return settings;
}

/* ---------------------------------- EVPublisherSubscriber */

/* Keeps the class that calls in: under a test host, FindClass would look in another class loader. */
JNIEXPORT jint JNICALL Java_com_midator_core_EVPublisherSubscriber__1initializePublisherSubscriber(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (bus_class != NULL)
        (*env)->DeleteGlobalRef(env, bus_class);
    bus_class = (*env)->NewGlobalRef(env, cls);
    bus_handle_event = (*env)->GetStaticMethodID(env, cls, "handleEvent", "(I[[Ljava/lang/String;)V");
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Unbinds the bus: no event reaches Java until the next initialize. */
JNIEXPORT jint JNICALL Java_com_midator_core_EVPublisherSubscriber__1uninitializePublisherSubscriber(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (bus_class != NULL)
        (*env)->DeleteGlobalRef(env, bus_class);
    bus_class = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_midator_core_EVPublisherSubscriber__1updateSubscriptions(JNIEnv *env, jclass cls, jintArray codes)
{
    jsize count = (*env)->GetArrayLength(env, codes);
    pthread_mutex_lock(&lock);
    subscription_count = count < MAX_SUBSCRIPTIONS ? count : MAX_SUBSCRIPTIONS;
    (*env)->GetIntArrayRegion(env, codes, 0, subscription_count, subscriptions);
    pthread_mutex_unlock(&lock);
}

/* An enrollment or verification result published from Java (a compliance abort) ends the run. */
JNIEXPORT void JNICALL Java_com_midator_core_EVPublisherSubscriber__1publishEvent(JNIEnv *env, jclass cls, jint code, jobjectArray params)
{
    if (code == EVENT_ENROLLMENT_COMPLETED || code == EVENT_VERIFICATION_COMPLETED) {
        pthread_mutex_lock(&lock);
        end_run();
        pthread_mutex_unlock(&lock);
    }
    call_bus(env, code, params);
}

/* ---------------------------------- EVCamera */

static struct {
    int initialized;
    int front_facing;
    int rotation;
    float quaternion[4];
} camera;

JNIEXPORT void JNICALL Java_com_midator_core_EVCamera__1initializeCamera(JNIEnv *env, jclass cls, jboolean is_front_facing,
        jboolean is_video, jint frame_rotation, jboolean has_exposure, jboolean has_auto_focus)
{
    pthread_mutex_lock(&lock);
    camera.initialized = 1;
    camera.front_facing = is_front_facing;
    camera.rotation = frame_rotation;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_midator_core_EVCamera__1addFrame(JNIEnv *env, jclass cls, jbyteArray bytes, jint width,
        jint height, jint format, jboolean is_capture, jboolean is_burst, jdouble exposure_value)
{
    event_queue_t queue = {0};
    jsize length;
    jbyte *pixels;

    if (bytes == NULL)
        return;
    length = (*env)->GetArrayLength(env, bytes);
    pixels = (*env)->GetByteArrayElements(env, bytes, NULL);

    pthread_mutex_lock(&lock);
    busy = 1;
    add_frame((const unsigned char *) pixels, length, width, height, &queue);
    busy = 0;
    pthread_mutex_unlock(&lock);

    (*env)->ReleaseByteArrayElements(env, bytes, pixels, JNI_ABORT);
    publish_events(env, &queue);
}

JNIEXPORT void JNICALL Java_com_midator_core_EVCamera__1updateQuaternion(JNIEnv *env, jclass cls, jfloat q0, jfloat q1, jfloat q2, jfloat q3)
{
    pthread_mutex_lock(&lock);
    camera.quaternion[0] = q0;
    camera.quaternion[1] = q1;
    camera.quaternion[2] = q2;
    camera.quaternion[3] = q3;
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------- EVAuthenticator */

/* Starts again from the default settings, with these pairs set, and with no run. */
JNIEXPORT void JNICALL Java_com_midator_core_EVAuthenticator__1initialize(JNIEnv *env, jclass cls, jobjectArray settings,
        jstring directory, jobject assets)
{
    jsize i, count = settings ? (*env)->GetArrayLength(env, settings) : 0;
    char *dir = string_copy(env, directory);

    pthread_mutex_lock(&lock);
    reset_settings();
    for (i = 0; i < count; i++) {
        jobjectArray pair = (*env)->GetObjectArrayElement(env, settings, i);
        char *key = string_copy(env, (*env)->GetObjectArrayElement(env, pair, 0));
        char *value = string_copy(env, (*env)->GetObjectArrayElement(env, pair, 1));
        set_setting(key, value);
        free(key);
        free(value);
    }
    snprintf(data_directory, sizeof(data_directory), "%s", dir);
    end_run();
    pthread_mutex_unlock(&lock);
    free(dir);
}

JNIEXPORT jboolean JNICALL Java_com_midator_core_EVAuthenticator__1startEnrollment(JNIEnv *env, jclass cls, jstring user, jbyteArray key)
{
    return start_run(env, RUN_ENROLL, user, key);
}

JNIEXPORT jboolean JNICALL Java_com_midator_core_EVAuthenticator__1startVerification(JNIEnv *env, jclass cls, jstring user)
{
    return start_run(env, RUN_VERIFY, user, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_midator_core_EVAuthenticator__1continueAuth(JNIEnv *env, jclass cls)
{
    jboolean resumed;
    pthread_mutex_lock(&lock);
    resumed = run.mode != RUN_NONE && run.paused;
    run.paused = 0;
    pthread_mutex_unlock(&lock);
    return resumed;
}

JNIEXPORT void JNICALL Java_com_midator_core_EVAuthenticator__1stop(JNIEnv *env, jclass cls, jint abort_reason)
{
    event_queue_t queue = {0};
    pthread_mutex_lock(&lock);
    stop_run(abort_reason, &queue);
    pthread_mutex_unlock(&lock);
    publish_events(env, &queue);
}

JNIEXPORT jbyteArray JNICALL Java_com_midator_core_EVAuthenticator__1generateUserKey(JNIEnv *env, jclass cls)
{
    unsigned char key[USER_KEY_SIZE];
    jbyteArray result;
    FILE *random = fopen("/dev/urandom", "rb");
    if (random == NULL || fread(key, 1, sizeof(key), random) != sizeof(key)) {
        if (random)
            fclose(random);
        return NULL;
    }
    fclose(random);
    result = (*env)->NewByteArray(env, sizeof(key));
    (*env)->SetByteArrayRegion(env, result, 0, sizeof(key), (jbyte *) key);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_midator_core_EVAuthenticator__1isUsernameValid(JNIEnv *env, jclass cls, jstring user)
{
    char *name = string_copy(env, user);
    jboolean valid = is_user_name_valid(name);
    free(name);
    return valid;
}

JNIEXPORT jboolean JNICALL Java_com_midator_core_EVAuthenticator__1isUserEnrolled(JNIEnv *env, jclass cls, jstring user)
{
    char *name = string_copy(env, user);
    jboolean enrolled;
    pthread_mutex_lock(&lock);
    enrolled = is_enrolled(name);
    pthread_mutex_unlock(&lock);
    free(name);
    return enrolled;
}

JNIEXPORT void JNICALL Java_com_midator_core_EVAuthenticator__1deleteEnrollments(JNIEnv *env, jclass cls, jstring user)
{
    char *name = string_copy(env, user);
    char path[4200];
    pthread_mutex_lock(&lock);
    if (is_enrolled(name)) {
        enrollment_path(path, sizeof(path), name);
        unlink(path);
    }
    pthread_mutex_unlock(&lock);
    free(name);
}

JNIEXPORT jobjectArray JNICALL Java_com_midator_core_EVAuthenticator__1getEnrolledUsers(JNIEnv *env, jclass cls)
{
    char path[4200];
    char **names = NULL;
    int count = 0, i;
    DIR *dir;
    struct dirent *entry;
    jobjectArray users;

    pthread_mutex_lock(&lock);
    snprintf(path, sizeof(path), "%s/%s", data_directory, ENROLLMENTS);
    dir = opendir(path);
    while (dir != NULL && (entry = readdir(dir)) != NULL) {
        if (is_enrolled(entry->d_name)) {
            names = realloc(names, (count + 1) * sizeof(char *));
            names[count++] = strdup(entry->d_name);
        }
    }
    if (dir != NULL)
        closedir(dir);
    pthread_mutex_unlock(&lock);

    qsort(names, count, sizeof(char *), compare_names);
    users = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, users, i, new_string(env, names[i]));
        free(names[i]);
    }
    free(names);
    return users;
}

JNIEXPORT jboolean JNICALL Java_com_midator_core_EVAuthenticator__1isAuthenticationBusy(JNIEnv *env, jclass cls)
{
    return busy;
}

/* There is no web settings service to reach. */
JNIEXPORT jboolean JNICALL Java_com_midator_core_EVAuthenticator__1updateWebSettings(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

/* Stands in for the license server, and refuses every certificate. */
JNIEXPORT jint JNICALL Java_com_midator_core_EVAuthenticator__1validateLicense(JNIEnv *env, jclass cls, jstring user)
{
    return LICENSE_CERTIFICATE_INVALID;
}
