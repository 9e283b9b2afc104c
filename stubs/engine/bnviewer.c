/*
 * Stand-in for libBNViewer, the native engine behind the viewer, which is not part of this project.
 * It keeps one plain engine state behind the JNI methods that the Java classes declare: a model is
 * "loaded" when its file can be read, markups are kept as points, and a snapshot is drawn in the
 * mode's background colour with the shown markups' points. There is no real model, renderer or
 * network. Built by the Maven build with gcc and the JDK's JNI headers.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

enum { TOOL_NONE, TOOL_TEXT, TOOL_FREE, TOOL_ARROW, TOOL_RECTANGLE, TOOL_CLOUD };
static const char *TOOL_NAMES[] = {"none", "text", "free", "arrow", "rectangle", "cloud"};

#define DAY_BACKGROUND 0xFFF2F2F2
#define NIGHT_BACKGROUND 0xFF1E2228

typedef struct {
    int tool, colour, texture, saved, count;
    float width;
    float *points; /* x, y pairs in viewport pixels */
    char *text;
} Markup;

typedef struct {
    int requested;
    float x, y;
    char *text; /* waiting for the GL thread */
    int textWidth, textHeight;
} TextRequest;

static struct {
    pthread_mutex_t lock;
    jobject appContext, deviceConfig, renderCaps, textureLoader, listener;
    char deviceType[16];
    char *workspace, *filesDir;
    int width, height, dirty, night, hidden, suspended, moved;
    int tool, penColour, background;
    float penWidth;
    Markup *markups;
    int markupCount;
    Markup *stroke;
    TextRequest textRequest;
    jint *pixels;
    int pixelsWidth, pixelsHeight;
    int nextTexture;
} E = {PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP};

/* Handles that the Java extensions are given. */
static char markupHandle, snapshotHandle, dayNightHandle;

#define LOCK() pthread_mutex_lock(&E.lock)
#define UNLOCK() pthread_mutex_unlock(&E.lock)

static char *copyString(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void dropRef(JNIEnv *env, jobject *ref) {
    if (*ref != NULL) (*env)->DeleteGlobalRef(env, *ref);
    *ref = NULL;
}

static void callListener(JNIEnv *env, const char *name, const char *sig, ...) {
    if (E.listener == NULL) return;
    jclass cls = (*env)->FindClass(env, "com/brarevio/nativeinterface/OnJNIEventListener");
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    va_list args;
    va_start(args, sig);
    if (sig[strlen(sig) - 1] == 'Z')
        (*env)->CallBooleanMethodV(env, E.listener, m, args);
    else
        (*env)->CallVoidMethodV(env, E.listener, m, args);
    va_end(args);
}

static void releaseTexture(JNIEnv *env, int texture) {
    if (texture == 0 || E.textureLoader == NULL) return;
    jclass cls = (*env)->FindClass(env, "com/brarevio/nativeinterface/IBNTextureLoader");
    (*env)->CallBooleanMethod(env, E.textureLoader, (*env)->GetMethodID(env, cls, "releaseByID", "(I)Z"), texture);
}

static int textureId(JNIEnv *env, jobject info) {
    if (info == NULL) return 0;
    jclass cls = (*env)->FindClass(env, "com/brarevio/nativeinterface/BNTextureInfo");
    return (*env)->GetIntField(env, info, (*env)->GetFieldID(env, cls, "textureID", "I"));
}

static void freeMarkup(JNIEnv *env, Markup *m) {
    releaseTexture(env, m->texture);
    free(m->points);
    free(m->text);
}

static Markup *addMarkup(int tool) {
    E.markups = realloc(E.markups, sizeof(Markup) * (E.markupCount + 1));
    Markup *m = &E.markups[E.markupCount++];
    memset(m, 0, sizeof(Markup));
    m->tool = tool;
    m->colour = E.penColour;
    m->width = E.penWidth;
    return m;
}

static void addPoint(Markup *m, float x, float y) {
    m->points = realloc(m->points, sizeof(float) * 2 * (m->count + 1));
    m->points[2 * m->count] = x;
    m->points[2 * m->count + 1] = y;
    m->count++;
}

/* Releases what the engine holds: markups, textures, pixels and the Java objects it keeps. */
static void release(JNIEnv *env) {
    for (int i = 0; i < E.markupCount; i++) freeMarkup(env, &E.markups[i]);
    free(E.markups);
    E.markups = NULL;
    E.markupCount = 0;
    E.stroke = NULL;
    releaseTexture(env, E.background);
    E.background = 0;
    free(E.textRequest.text);
    memset(&E.textRequest, 0, sizeof(E.textRequest));
    free(E.pixels);
    E.pixels = NULL;
    dropRef(env, &E.listener);
    dropRef(env, &E.textureLoader);
    dropRef(env, &E.renderCaps);
    dropRef(env, &E.deviceConfig);
    dropRef(env, &E.appContext);
}

/* ---- BNViewer ---------------------------------------------------------------------------------- */

JNIEXPORT jobject JNICALL Java_com_brarevio_viewer_BNViewer_nativeInit(JNIEnv *env, jobject thiz, jobject context,
        jstring externalStoragePath, jstring filesDirPath, jboolean flag) {
    LOCK();
    release(env);
    free(E.workspace);
    free(E.filesDir);
    E.workspace = copyString(env, externalStoragePath);
    E.filesDir = copyString(env, filesDirPath);
    E.night = E.hidden = E.suspended = 0;
    E.tool = TOOL_NONE;
    E.dirty = 1;

    jclass appCls = (*env)->FindClass(env, "com/brarevio/viewer/BNAppContext");
    jobject app = (*env)->NewObject(env, appCls, (*env)->GetMethodID(env, appCls, "<init>", "(J)V"), (jlong) (intptr_t) &E);
    E.appContext = (*env)->NewGlobalRef(env, app);

    jclass devCls = (*env)->FindClass(env, "com/brarevio/nativeinterface/IBNDeviceConfig");
    jobject dev = (*env)->CallStaticObjectMethod(env, devCls, (*env)->GetStaticMethodID(env, devCls, "create",
            "(Landroid/content/Context;J)Lcom/brarevio/nativeinterface/BNNativeProxy;"), context, (jlong) (intptr_t) &E);
    E.deviceConfig = (*env)->NewGlobalRef(env, dev);
    jstring type = (*env)->CallObjectMethod(env, dev, (*env)->GetMethodID(env, devCls, "getDeviceType", "()Ljava/lang/String;"));
    char *typeChars = copyString(env, type);
    snprintf(E.deviceType, sizeof(E.deviceType), "%s", typeChars);
    free(typeChars);

    jclass capsCls = (*env)->FindClass(env, "com/brarevio/nativeinterface/IBNRenderCapabilities");
    jobject caps = (*env)->CallStaticObjectMethod(env, capsCls, (*env)->GetStaticMethodID(env, capsCls, "create",
            "(J)Lcom/brarevio/nativeinterface/BNNativeProxy;"), (jlong) (intptr_t) &E);
    E.renderCaps = (*env)->NewGlobalRef(env, caps);

    jobject resources = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env,
            (*env)->FindClass(env, "android/content/Context"), "getResources", "()Landroid/content/res/Resources;"));
    jclass loaderCls = (*env)->FindClass(env, "com/brarevio/nativeinterface/IBNTextureLoader");
    jobject loader = (*env)->CallStaticObjectMethod(env, loaderCls, (*env)->GetStaticMethodID(env, loaderCls, "create",
            "(Landroid/content/res/Resources;Lcom/brarevio/nativeinterface/BNNativeProxy;)Lcom/brarevio/nativeinterface/BNNativeProxy;"),
            resources, app);
    E.textureLoader = (*env)->NewGlobalRef(env, loader);
    UNLOCK();
    return app;
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNViewer_nativeSetWorkspace(JNIEnv *env, jobject thiz, jstring path) {
    LOCK();
    free(E.workspace);
    E.workspace = copyString(env, path);
    UNLOCK();
}

JNIEXPORT jboolean JNICALL Java_com_brarevio_viewer_BNViewer_nativeLoadBmv(JNIEnv *env, jobject thiz, jstring server,
        jstring companyId, jstring projectId, jstring documentId, jstring versionId, jstring viewId, jstring apiKey,
        jstring propertiesAPI, jstring token, jstring working, jboolean restoreMode, jobject listener) {
    LOCK();
    char *parts[3] = {strdup(E.workspace ? E.workspace : ""), copyString(env, working), copyString(env, documentId)};
    char path[4096] = "";
    for (int i = 0; i < 3; i++) {
        if (parts[i][0] != '\0') {
            if (path[0] != '\0') strncat(path, "/", sizeof(path) - strlen(path) - 1);
            strncat(path, parts[i], sizeof(path) - strlen(path) - 1);
        }
        free(parts[i]);
    }
    struct stat st;
    FILE *file = (path[0] != '\0' && stat(path, &st) == 0 && S_ISREG(st.st_mode)) ? fopen(path, "rb") : NULL;
    if (file == NULL) {
        UNLOCK();
        return JNI_FALSE;
    }
    fclose(file);
    dropRef(env, &E.listener);
    E.listener = (*env)->NewGlobalRef(env, listener);
    E.dirty = 1;
    callListener(env, "onFileLoadComplete", "()V");
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNViewer_nativeSetBackground(JNIEnv *env, jobject thiz, jstring filePath) {
    LOCK();
    if (E.textureLoader != NULL) {
        char *relative = copyString(env, filePath);
        char path[4096];
        snprintf(path, sizeof(path), "%s/%s", E.filesDir, relative);
        free(relative);
        jclass cls = (*env)->FindClass(env, "com/brarevio/nativeinterface/IBNTextureLoader");
        jobject info = (*env)->CallObjectMethod(env, E.textureLoader, (*env)->GetMethodID(env, cls, "createFromAsset",
                "(ZLjava/lang/String;ZFI)Lcom/brarevio/nativeinterface/BNTextureInfo;"),
                JNI_FALSE, (*env)->NewStringUTF(env, path), JNI_FALSE, 0.0f, 0);
        if (info != NULL) {
            releaseTexture(env, E.background);
            E.background = textureId(env, info);
            E.dirty = 1;
        }
    }
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNViewer_nativeShutdown(JNIEnv *env, jobject thiz) {
    LOCK();
    release(env);
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNViewer_nativeMarkAsDirty(JNIEnv *env, jobject thiz) {
    LOCK();
    E.dirty = 1;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNViewer_nativeDoEvents(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNViewer_nativeMemoryWarning(JNIEnv *env, jobject thiz, jint level) {
}

JNIEXPORT jlong JNICALL Java_com_brarevio_viewer_BNViewer_nativeGetMarkup(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) &markupHandle;
}

JNIEXPORT jlong JNICALL Java_com_brarevio_viewer_BNViewer_nativeGetNativeSnapshot(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) &snapshotHandle;
}

JNIEXPORT jlong JNICALL Java_com_brarevio_viewer_BNViewer_nativeGetNativeDayNightMode(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) &dayNightHandle;
}

/* ---- BNGLView ---------------------------------------------------------------------------------- */

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNGLView_nativeInit(JNIEnv *env, jobject thiz) {
    LOCK();
    E.dirty = 1;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNGLView_nativeResize(JNIEnv *env, jobject thiz, jint width, jint height) {
    LOCK();
    E.width = width;
    E.height = height;
    E.dirty = 1;
    UNLOCK();
}

JNIEXPORT jboolean JNICALL Java_com_brarevio_viewer_BNGLView_nativeUpdate(JNIEnv *env, jobject thiz, jfloat seconds) {
    LOCK();
    TextRequest *request = &E.textRequest;
    if (request->text != NULL && E.textureLoader != NULL) {
        /* Text typed for the text tool becomes a text markup, drawn here on the GL thread. */
        jclass cls = (*env)->FindClass(env, "com/brarevio/nativeinterface/IBNTextureLoader");
        jobject info = (*env)->CallObjectMethod(env, E.textureLoader, (*env)->GetMethodID(env, cls, "createWithText",
                "(Ljava/lang/String;IILjava/lang/String;I)Lcom/brarevio/nativeinterface/BNTextureInfo;"),
                (*env)->NewStringUTF(env, "sans-serif"), (jint) E.penWidth, E.penColour,
                (*env)->NewStringUTF(env, request->text), 0);
        Markup *m = addMarkup(TOOL_TEXT);
        m->texture = textureId(env, info);
        m->text = request->text;
        addPoint(m, request->x, request->y);
        addPoint(m, request->x + request->textWidth, request->y + request->textHeight);
        request->text = NULL;
        E.dirty = 1;
        callListener(env, "onKeyboardInputEnd", "(Z)Z", JNI_TRUE);
    }
    jboolean changed = E.dirty && !E.suspended;
    if (changed) E.dirty = 0;
    UNLOCK();
    return changed;
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNGLView_nativeRender(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNGLView_nativeBroadcastPreRenderEvent(JNIEnv *env, jobject thiz, jfloat seconds) {
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNGLView_nativeSuspend(JNIEnv *env, jobject thiz) {
    LOCK();
    E.suspended = 1;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNGLView_nativeResume(JNIEnv *env, jobject thiz) {
    LOCK();
    E.suspended = 0;
    E.dirty = 1;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNGLView_nativeTouchBegin(JNIEnv *env, jobject thiz, jint pointerCount,
        jfloatArray points, jint numClick) {
    LOCK();
    float xy[2] = {0, 0};
    (*env)->GetFloatArrayRegion(env, points, 0, 2, xy);
    E.moved = 0;
    E.dirty = 1;
    if (E.tool == TOOL_TEXT) {
        E.textRequest.x = xy[0];
        E.textRequest.y = xy[1];
    } else if (E.tool != TOOL_NONE && pointerCount == 1) {
        /* The pen's marker, as the engine would upload it as a texture. */
        jclass cls = (*env)->FindClass(env, "com/brarevio/nativeinterface/IBNTextureCreator");
        int c = E.penColour, size = E.penWidth < 1 ? 2 : (int) (E.penWidth * 2);
        if (E.tool == TOOL_CLOUD)
            (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "createArc", "(IFIIII)[B"),
                    size, 0.2f, (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, (c >> 24) & 0xFF);
        else
            (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "createCycle", "(IIIIIZ)[B"),
                    size, (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, (c >> 24) & 0xFF, JNI_TRUE);
        E.hidden = 0;
        E.stroke = addMarkup(E.tool);
        addPoint(E.stroke, xy[0], xy[1]);
    }
    /* A double tap fits the model to the view. */
    if (numClick == 2) callListener(env, "onViewChanged", "()V");
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNGLView_nativeTouchMove(JNIEnv *env, jobject thiz, jint pointerCount,
        jfloatArray points) {
    LOCK();
    float xy[2] = {0, 0};
    (*env)->GetFloatArrayRegion(env, points, 0, 2, xy);
    E.moved = 1;
    E.dirty = 1;
    if (E.stroke != NULL) addPoint(E.stroke, xy[0], xy[1]);
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNGLView_nativeTouchEnd(JNIEnv *env, jobject thiz, jint pointerCount) {
    LOCK();
    E.stroke = NULL;
    callListener(env, "onTouchEnd", "()V");
    if (!E.moved) callListener(env, "onClick", "()V");
    if (E.tool == TOOL_TEXT && !E.moved && E.listener != NULL) {
        /* A tap with the text tool asks for the text, in the pen's colour and size. */
        E.textRequest.requested = 1;
        int c = E.penColour;
        jfloat rgba[4] = {((c >> 16) & 0xFF) / 255.0f, ((c >> 8) & 0xFF) / 255.0f, (c & 0xFF) / 255.0f, ((c >> 24) & 0xFF) / 255.0f};
        jfloatArray colour = (*env)->NewFloatArray(env, 4);
        (*env)->SetFloatArrayRegion(env, colour, 0, 4, rgba);
        callListener(env, "onKeyboardInputStart", "([FFJ)Z", colour, E.penWidth, (jlong) (intptr_t) &E.textRequest);
    }
    UNLOCK();
}

/* ---- BNUtilities ------------------------------------------------------------------------------- */

JNIEXPORT void JNICALL Java_com_brarevio_viewer_BNUtilities_nativeCallWithString(JNIEnv *env, jclass cls, jlong reference,
        jstring string) {
    LOCK();
    TextRequest *request = &E.textRequest;
    if ((intptr_t) reference == (intptr_t) request && request->requested) {
        request->requested = 0;
        char *text = copyString(env, string);
        if (text[0] == '\0') {
            free(text);
            callListener(env, "onKeyboardInputEnd", "(Z)Z", JNI_FALSE);
        } else {
            jclass loaderCls = (*env)->FindClass(env, "com/brarevio/nativeinterface/IBNTextureLoader");
            jobject size = (*env)->CallStaticObjectMethod(env, loaderCls, (*env)->GetStaticMethodID(env, loaderCls, "getTextSize",
                    "(Ljava/lang/String;ILjava/lang/String;I)Lcom/brarevio/nativeinterface/BNTextureInfo;"),
                    (*env)->NewStringUTF(env, "sans-serif"), (jint) E.penWidth, string, 0);
            jclass infoCls = (*env)->FindClass(env, "com/brarevio/nativeinterface/BNTextureInfo");
            request->textWidth = (*env)->GetIntField(env, size, (*env)->GetFieldID(env, infoCls, "textWidth", "I"));
            request->textHeight = (*env)->GetIntField(env, size, (*env)->GetFieldID(env, infoCls, "textHeight", "I"));
            free(request->text);
            request->text = text;
            E.dirty = 1;
        }
    }
    UNLOCK();
}

JNIEXPORT jobject JNICALL Java_com_brarevio_viewer_BNUtilities_nativeCreateBitmap(JNIEnv *env, jclass cls, jint w, jint h,
        jlong ptr) {
    LOCK();
    if (E.pixels == NULL || (intptr_t) ptr != (intptr_t) E.pixels || w != E.pixelsWidth || h != E.pixelsHeight) {
        UNLOCK();
        return NULL;
    }
    jintArray colours = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, colours, 0, w * h, E.pixels);
    UNLOCK();
    jclass bitmapCls = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configCls = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, configCls,
            (*env)->GetStaticFieldID(env, configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    return (*env)->CallStaticObjectMethod(env, bitmapCls, (*env)->GetStaticMethodID(env, bitmapCls, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), colours, w, h, argb);
}

/* ---- BNTextureLoader --------------------------------------------------------------------------- */

static int imageSize(const unsigned char *b, int n, int *w, int *h) {
    if (n >= 24 && memcmp(b, "\x89PNG\r\n\x1a\n", 8) == 0 && memcmp(b + 12, "IHDR", 4) == 0) {
        *w = (b[16] << 24) | (b[17] << 16) | (b[18] << 8) | b[19];
        *h = (b[20] << 24) | (b[21] << 16) | (b[22] << 8) | b[23];
        return 1;
    }
    if (n >= 4 && b[0] == 0xFF && b[1] == 0xD8) {
        /* JPEG: the frame header (SOFn, not DHT, JPG or DAC) holds the size. */
        for (int i = 2; i + 9 < n && b[i] == 0xFF;) {
            int marker = b[i + 1], length = (b[i + 2] << 8) | b[i + 3];
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                *h = (b[i + 5] << 8) | b[i + 6];
                *w = (b[i + 7] << 8) | b[i + 8];
                return 1;
            }
            i += 2 + length;
        }
    }
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_brarevio_viewer_BNTextureLoader_nativeCreateTexture(JNIEnv *env, jobject thiz,
        jbyteArray bytes, jboolean isMipped, jfloat anisotropy, jint isPackedBump) {
    int n = (*env)->GetArrayLength(env, bytes), w, h;
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    int ok = imageSize((const unsigned char *) data, n, &w, &h);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    if (!ok) return NULL;
    jclass cls = (*env)->FindClass(env, "com/brarevio/nativeinterface/BNTextureInfo");
    jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    LOCK();
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "textureID", "I"), ++E.nextTexture + 100000);
    UNLOCK();
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "width", "I"), w);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "height", "I"), h);
    (*env)->SetFloatField(env, info, (*env)->GetFieldID(env, cls, "uScale", "F"), 1.0f);
    (*env)->SetFloatField(env, info, (*env)->GetFieldID(env, cls, "vScale", "F"), 1.0f);
    return info;
}

/* ---- Markup ------------------------------------------------------------------------------------ */

static void startTool(int tool, float penWidth, int penColor) {
    LOCK();
    E.tool = tool;
    E.penWidth = penWidth;
    E.penColour = penColor;
    E.hidden = 0;
    E.dirty = 1;
    UNLOCK();
}

JNIEXPORT jboolean JNICALL Java_com_brarevio_viewer_extensions_BNExtensionMarkupImpl_nativeIsSupport(JNIEnv *env, jobject thiz) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_extensions_BNExtensionMarkupImpl_nativeStartText(JNIEnv *env, jobject thiz, jfloat w, jint c) {
    startTool(TOOL_TEXT, w, c);
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_extensions_BNExtensionMarkupImpl_nativeStartFree(JNIEnv *env, jobject thiz, jfloat w, jint c) {
    startTool(TOOL_FREE, w, c);
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_extensions_BNExtensionMarkupImpl_nativeStartLineWithArrow(JNIEnv *env, jobject thiz, jfloat w, jint c) {
    startTool(TOOL_ARROW, w, c);
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_extensions_BNExtensionMarkupImpl_nativeStartRectangle(JNIEnv *env, jobject thiz, jfloat w, jint c) {
    startTool(TOOL_RECTANGLE, w, c);
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_extensions_BNExtensionMarkupImpl_nativeStartCloud(JNIEnv *env, jobject thiz, jfloat w, jint c) {
    startTool(TOOL_CLOUD, w, c);
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_extensions_BNExtensionMarkupImpl_nativeCancel(JNIEnv *env, jobject thiz) {
    LOCK();
    int kept = 0;
    for (int i = 0; i < E.markupCount; i++) {
        if (E.markups[i].saved)
            E.markups[kept++] = E.markups[i];
        else
            freeMarkup(env, &E.markups[i]);
    }
    E.markupCount = kept;
    E.stroke = NULL;
    E.tool = TOOL_NONE;
    E.dirty = 1;
    UNLOCK();
}

JNIEXPORT jstring JNICALL Java_com_brarevio_viewer_extensions_BNExtensionMarkupImpl_nativeSave(JNIEnv *env, jobject thiz) {
    LOCK();
    size_t size = 64, used = 0;
    char *out = malloc(size);
    used += snprintf(out, size, "[");
    for (int i = 0; i < E.markupCount; i++) {
        Markup *m = &E.markups[i];
        m->saved = 1;
        size_t need = used + 128 + (size_t) m->count * 32 + (m->text ? strlen(m->text) : 0);
        if (need > size) out = realloc(out, size = need * 2);
        used += snprintf(out + used, size - used, "%s{\"tool\":\"%s\",\"colour\":%d,\"width\":%g,\"points\":[",
                i ? "," : "", TOOL_NAMES[m->tool], m->colour, m->width);
        for (int p = 0; p < m->count * 2; p++)
            used += snprintf(out + used, size - used, "%s%g", p ? "," : "", m->points[p]);
        used += snprintf(out + used, size - used, "]%s%s%s}", m->text ? ",\"text\":\"" : "", m->text ? m->text : "",
                m->text ? "\"" : "");
    }
    snprintf(out + used, size - used, "]");
    E.stroke = NULL;
    E.tool = TOOL_NONE;
    UNLOCK();
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_extensions_BNExtensionMarkupImpl_nativeHideAll(JNIEnv *env, jobject thiz) {
    LOCK();
    E.hidden = 1;
    E.dirty = 1;
    UNLOCK();
}

JNIEXPORT jintArray JNICALL Java_com_brarevio_viewer_extensions_BNExtensionMarkupImpl_nativeGetThumbnailSize(JNIEnv *env, jobject thiz) {
    LOCK();
    jint size[2] = {E.width / 4, E.height / 4};
    UNLOCK();
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

/* ---- Snapshot ---------------------------------------------------------------------------------- */

JNIEXPORT void JNICALL Java_com_brarevio_viewer_extensions_BNExtensionSnapshotImpl_nativeCapture(JNIEnv *env, jobject thiz,
        jint w, jint h) {
    LOCK();
    free(E.pixels);
    E.pixels = malloc(sizeof(jint) * (w * h > 0 ? w * h : 1));
    E.pixelsWidth = w;
    E.pixelsHeight = h;
    for (int i = 0; i < w * h; i++) E.pixels[i] = (jint) (E.night ? NIGHT_BACKGROUND : DAY_BACKGROUND);
    float sx = E.width > 0 ? (float) w / E.width : 1, sy = E.height > 0 ? (float) h / E.height : 1;
    for (int i = 0; !E.hidden && i < E.markupCount; i++) {
        Markup *m = &E.markups[i];
        for (int p = 0; p < m->count; p++) {
            int x = (int) (m->points[2 * p] * sx), y = (int) (m->points[2 * p + 1] * sy);
            if (x >= 0 && x < w && y >= 0 && y < h) E.pixels[y * w + x] = m->colour;
        }
    }
    callListener(env, "onScreenshotGenerated", "(J)V", (jlong) (intptr_t) E.pixels);
    UNLOCK();
}

JNIEXPORT jstring JNICALL Java_com_brarevio_viewer_extensions_BNExtensionSnapshotImpl_nativeGetCachePath(JNIEnv *env,
        jobject thiz, jint type) {
    char path[4096];
    LOCK();
    snprintf(path, sizeof(path), "%s/snapshot_%d.jpg", E.filesDir ? E.filesDir : ".", type);
    UNLOCK();
    return (*env)->NewStringUTF(env, path);
}

/* ---- Day and night ----------------------------------------------------------------------------- */

JNIEXPORT jboolean JNICALL Java_com_brarevio_viewer_extensions_BNExtensionDayNightModeImpl_nativeIsSupport(JNIEnv *env, jobject thiz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_brarevio_viewer_extensions_BNExtensionDayNightModeImpl_nativeIsNightMode(JNIEnv *env, jobject thiz) {
    LOCK();
    jboolean night = E.night ? JNI_TRUE : JNI_FALSE;
    UNLOCK();
    return night;
}

JNIEXPORT void JNICALL Java_com_brarevio_viewer_extensions_BNExtensionDayNightModeImpl_nativeTurnDayNightMode(JNIEnv *env, jobject thiz) {
    LOCK();
    E.night = !E.night;
    E.dirty = 1;
    UNLOCK();
}
