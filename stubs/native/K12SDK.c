/*
 * A stand-in for the vendor's native library K12SDK (libK12SDK.so), written for this project.
 * It computes the frame state (moving/steady) and a grayscale crop from the NV21 frames it is
 * given, and the recognize request index from the states it is given. No canned answers.
 *
 * VTStateDetector: one global detector (the Java class has no handle).
 *   - Only the luma plane (first w*h bytes of the NV21 frame) is used; rotation is ignored.
 *   - Region = ROI from nStateDetectorInit clamped to the frame; whole frame if that is empty.
 *   - Every pixel of the region is sampled (no subsampling).
 *   - State 0 (moving): no previous region of the same frame size, or mean absolute difference
 *     against the previous region > thresh. State 1 (steady): mean absolute difference <= thresh.
 *     The comparison is exact: sum|cur-prev| > thresh * pixelCount.
 *   - Returns -1 (and sets retVal = -1) for a null frame, w/h <= 0 or a frame shorter than w*h.
 * VTAlgorithmContext: one global context; see algorithm_update() for the rules.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------- state detector */

static struct {
    int roiX, roiY, roiW, roiH;
    int params[14];                 /* t0..t4, w0,h0, w1,h1, w2,h2, roiW, w3, w4: stored, unused */
    int uniWeight, thresh, delay, confirmDelay;
    double meanLuma;                /* mean luma of the last region (kept, not reported) */
    unsigned char *prev;            /* previous region luma, prevRw * prevRh bytes */
    int prevFrameW, prevFrameH, prevRw, prevRh;
} det = { .thresh = 4 };

typedef struct { int x, y, w, h; } Rect;

/* ROI clamped to a w x h frame; the whole frame when the clamped ROI is empty. */
static Rect region_for(int w, int h)
{
    long long x0 = det.roiX, y0 = det.roiY;
    long long x1 = x0 + det.roiW, y1 = y0 + det.roiH;
    if (x0 < 0) x0 = 0;
    if (y0 < 0) y0 = 0;
    if (x1 > w) x1 = w;
    if (y1 > h) y1 = h;
    Rect r;
    if (x1 <= x0 || y1 <= y0) {
        r.x = 0; r.y = 0; r.w = w; r.h = h;
    } else {
        r.x = (int)x0; r.y = (int)y0; r.w = (int)(x1 - x0); r.h = (int)(y1 - y0);
    }
    return r;
}

static void set_static_int(JNIEnv *env, jclass cls, const char *name, jint value)
{
    if (cls == NULL) return;
    jfieldID f = (*env)->GetStaticFieldID(env, cls, name, "I");
    if (f == NULL) { (*env)->ExceptionClear(env); return; }
    (*env)->SetStaticIntField(env, cls, f, value);
}

/* Copies the luma of region r out of the frame into a new malloc'd buffer (row by row). */
static unsigned char *copy_region(JNIEnv *env, jbyteArray frame, int w, Rect r)
{
    unsigned char *buf = malloc((size_t)r.w * (size_t)r.h);
    if (buf == NULL) return NULL;
    for (int row = 0; row < r.h; row++) {
        jsize off = (jsize)((long long)(r.y + row) * w + r.x);
        (*env)->GetByteArrayRegion(env, frame, off, r.w, (jbyte *)(buf + (size_t)row * r.w));
    }
    return buf;
}

/* True when frame holds at least w*h bytes and w, h > 0. */
static int frame_ok(JNIEnv *env, jbyteArray frame, int w, int h)
{
    if (frame == NULL || w <= 0 || h <= 0) return 0;
    return (long long)(*env)->GetArrayLength(env, frame) >= (long long)w * h;
}

JNIEXPORT void JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTStateDetector_nStateDetectorInit(
    JNIEnv *env, jobject self, jint x, jint y, jint w, jint h,
    jint t0, jint t1, jint t2, jint t3, jint t4, jint w0, jint h0, jint w1, jint h1,
    jint w2, jint h2, jint roiW, jint w3, jint w4)
{
    (void)env; (void)self;
    det.roiX = x; det.roiY = y; det.roiW = w; det.roiH = h;
    int p[14] = { t0, t1, t2, t3, t4, w0, h0, w1, h1, w2, h2, roiW, w3, w4 };
    memcpy(det.params, p, sizeof p);
    free(det.prev);                 /* a new detector starts without a previous frame */
    det.prev = NULL;
    det.prevFrameW = det.prevFrameH = det.prevRw = det.prevRh = 0;
}

JNIEXPORT jint JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTStateDetector_nStateDetectSetUseUniWeight(JNIEnv *env, jclass cls, jint v)
{ (void)env; (void)cls; det.uniWeight = v; return 0; }

JNIEXPORT jint JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTStateDetector_nStateDetectSetThresh(JNIEnv *env, jclass cls, jint v)
{ (void)env; (void)cls; det.thresh = v; return 0; }

JNIEXPORT jint JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTStateDetector_nStateDetectSetDelay(JNIEnv *env, jclass cls, jint v)
{ (void)env; (void)cls; det.delay = v; return 0; }

JNIEXPORT jint JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTStateDetector_nStateDetectSetConfirmDelay(JNIEnv *env, jclass cls, jint v)
{ (void)env; (void)cls; det.confirmDelay = v; return 0; }

JNIEXPORT jint JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTStateDetector_nStateDetect(
    JNIEnv *env, jobject self, jbyteArray yuv, jint w, jint h, jint rotation)
{
    (void)rotation;
    jclass cls = (*env)->GetObjectClass(env, self);
    if (!frame_ok(env, yuv, w, h)) {
        set_static_int(env, cls, "retVal", -1);
        return -1;
    }
    Rect r = region_for(w, h);
    unsigned char *cur = copy_region(env, yuv, w, r);
    if (cur == NULL) {
        set_static_int(env, cls, "retVal", -1);
        return -1;
    }

    long long n = (long long)r.w * r.h, sum = 0, diff = 0;
    int samePrev = det.prev != NULL && det.prevFrameW == w && det.prevFrameH == h
                   && det.prevRw == r.w && det.prevRh == r.h;
    for (long long i = 0; i < n; i++) {
        sum += cur[i];
        if (samePrev) diff += abs((int)cur[i] - (int)det.prev[i]);
    }
    det.meanLuma = (double)sum / (double)n;

    int state = (samePrev && diff <= (long long)det.thresh * n) ? 1 : 0;

    free(det.prev);
    det.prev = cur;
    det.prevFrameW = w; det.prevFrameH = h; det.prevRw = r.w; det.prevRh = r.h;

    set_static_int(env, cls, "retVal", state);
    return state;
}

JNIEXPORT jbyteArray JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTStateDetector_nStateDetectGetImage(
    JNIEnv *env, jobject self, jbyteArray data, jint w, jint h)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jbyteArray out = NULL;
    Rect r = { 0, 0, 0, 0 };
    if (frame_ok(env, data, w, h)) {
        r = region_for(w, h);
        unsigned char *crop = copy_region(env, data, w, r);
        if (crop != NULL) {
            out = (*env)->NewByteArray(env, (jsize)((long long)r.w * r.h));
            if (out != NULL)
                (*env)->SetByteArrayRegion(env, out, 0, r.w * r.h, (const jbyte *)crop);
            free(crop);
        }
    }
    if (out == NULL) { r.w = 0; r.h = 0; }
    /* Clear a possible OutOfMemoryError so the static field writes still work; Java gets null. */
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    set_static_int(env, cls, "retWidth", r.w);
    set_static_int(env, cls, "retHeight", r.h);
    return out;
}

/* ---------------------------------------------------------------- algorithm context */

static struct {
    int minCount, maxCount;
    int counter;        /* consecutive steady frames since the last reset */
    int recognized;     /* a page is recognized */
    int moved;          /* the camera moved since the last location request */
    int force;          /* request at the next steady frame */
} ctx = { 3, 20, 0, 0, 1, 0 };

/* Returns 0 none, 1 recognize, 2 location on the recognized page, 3 recognize new page + location. */
static int algorithm_update(int vsState, int ajState, int qrState)
{
    if (qrState == 4) { ctx.recognized = 1; ctx.counter = 0; }
    if (qrState == 2) { ctx.counter = 0; }
    if (ajState == 2) { ctx.recognized = 0; ctx.force = 1; }

    if (vsState != 1) { ctx.counter = 0; ctx.moved = 1; return 0; }

    ctx.counter++;
    if (ctx.force) { ctx.force = 0; ctx.counter = 0; return 1; }
    if (ctx.counter == ctx.minCount) {
        if (ctx.recognized && ctx.moved) { ctx.moved = 0; return 3; }
        return ctx.recognized ? 2 : 1;
    }
    if (ctx.counter >= ctx.maxCount) { ctx.counter = 0; return ctx.recognized ? 2 : 1; }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTAlgorithmContext_nAlgorithmContextInit(
    JNIEnv *env, jobject self, jint minCount, jint maxCount)
{
    (void)env; (void)self;
    ctx.minCount = minCount; ctx.maxCount = maxCount;
    ctx.counter = 0; ctx.recognized = 0; ctx.moved = 1; ctx.force = 0;
}

JNIEXPORT jint JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTAlgorithmContext_nAlgorithmContextUpdate(
    JNIEnv *env, jobject self, jint vsState, jint ajState, jint qrState)
{
    (void)env; (void)self;
    return algorithm_update(vsState, ajState, qrState);
}
