/*
 * A stand-in for the vendor's native library loc (libloc.so), written for this project.
 * It computes point projections and the ids of points inside a box from its inputs, using the
 * 2x3 affine transform unpacked from the location data the server sends.
 *
 * Packed location: 24 bytes = 6 little-endian IEEE float32 a,b,c,d,e,f;
 *   x' = a*x + b*y + c,  y' = d*x + e*y + f.
 * The arithmetic is done in double and rounded to float once at the end, i.e. Java's
 *   (float)((double)a*x + (double)b*y + (double)c)
 * (the products are exact in double, so the result does not depend on FMA contraction).
 * Handles come from nEdgeLocInit (calloc); the Java class has no release call, so they are
 * never freed.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define PACKED_SIZE 24

typedef struct {
    int mode;
    int imageW, imageH;
    float t[6];             /* a, b, c, d, e, f */
    int hasTransform;
} Loc;

static Loc *loc_of(jlong handle) { return (Loc *)(intptr_t)handle; }

/* Projects (x, y); identity when there is no transform. */
static void project(const Loc *loc, float x, float y, float *ox, float *oy)
{
    if (loc == NULL || !loc->hasTransform) { *ox = x; *oy = y; return; }
    const float *t = loc->t;
    *ox = (float)((double)t[0] * x + (double)t[1] * y + (double)t[2]);
    *oy = (float)((double)t[3] * x + (double)t[4] * y + (double)t[5]);
}

JNIEXPORT jlong JNICALL
Java_com_dravaren_basesdk_recognize_alg_LocNativeAPI_nEdgeLocInit(
    JNIEnv *env, jobject self, jstring opn, jstring mlu, jint mode)
{
    (void)env; (void)self;
    if (opn == NULL || mlu == NULL) return 0;
    Loc *loc = calloc(1, sizeof *loc);
    if (loc == NULL) return 0;
    loc->mode = mode;
    return (jlong)(intptr_t)loc;
}

JNIEXPORT jint JNICALL
Java_com_dravaren_basesdk_recognize_alg_LocNativeAPI_nEdgeLocSetImagesize(
    JNIEnv *env, jobject self, jlong handle, jint h, jint w)
{
    (void)env; (void)self;
    Loc *loc = loc_of(handle);
    if (loc == NULL) return -1;
    loc->imageH = h;
    loc->imageW = w;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_dravaren_basesdk_recognize_alg_LocNativeAPI_nEdgeLocPackMaxsize(
    JNIEnv *env, jobject self, jlong handle)
{
    (void)env; (void)self;
    return handle == 0 ? -1 : PACKED_SIZE;
}

JNIEXPORT jint JNICALL
Java_com_dravaren_basesdk_recognize_alg_LocNativeAPI_nEdgeLocUnpack(
    JNIEnv *env, jobject self, jlong handle, jbyteArray data)
{
    (void)self;
    Loc *loc = loc_of(handle);
    if (loc == NULL || data == NULL || (*env)->GetArrayLength(env, data) < PACKED_SIZE) return -1;
    unsigned char b[PACKED_SIZE];
    (*env)->GetByteArrayRegion(env, data, 0, PACKED_SIZE, (jbyte *)b);
    for (int i = 0; i < 6; i++) {
        const unsigned char *p = b + 4 * i;
        uint32_t bits = (uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24;
        memcpy(&loc->t[i], &bits, sizeof bits);
    }
    loc->hasTransform = 1;
    return 0;
}

/* Reads the float fields x and y of a Point2f; returns 0 when the object or fields are missing. */
static int point_fields(JNIEnv *env, jobject p, jfieldID *fx, jfieldID *fy)
{
    if (p == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, p);
    *fx = (*env)->GetFieldID(env, cls, "x", "F");
    *fy = *fx ? (*env)->GetFieldID(env, cls, "y", "F") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (*fx == NULL || *fy == NULL) { (*env)->ExceptionClear(env); return 0; }
    return 1;
}

JNIEXPORT void JNICALL
Java_com_dravaren_basesdk_recognize_alg_LocNativeAPI_nEdgeLocPointsProject(
    JNIEnv *env, jobject self, jlong handle, jobjectArray src, jobjectArray dst)
{
    (void)self;
    Loc *loc = loc_of(handle);
    if (loc == NULL || !loc->hasTransform || src == NULL || dst == NULL) return;
    jsize n = (*env)->GetArrayLength(env, src);
    jsize nd = (*env)->GetArrayLength(env, dst);
    if (nd < n) n = nd;
    for (jsize i = 0; i < n; i++) {
        jobject s = (*env)->GetObjectArrayElement(env, src, i);
        jobject d = (*env)->GetObjectArrayElement(env, dst, i);
        jfieldID sx, sy, dx, dy;
        if (point_fields(env, s, &sx, &sy) && point_fields(env, d, &dx, &dy)) {
            float ox, oy;
            project(loc, (*env)->GetFloatField(env, s, sx), (*env)->GetFloatField(env, s, sy), &ox, &oy);
            (*env)->SetFloatField(env, d, dx, ox);
            (*env)->SetFloatField(env, d, dy, oy);
        }
        if (s) (*env)->DeleteLocalRef(env, s);
        if (d) (*env)->DeleteLocalRef(env, d);
    }
}

JNIEXPORT jintArray JNICALL
Java_com_dravaren_basesdk_recognize_alg_LocNativeAPI_nEdgeLocPointIdMix(
    JNIEnv *env, jobject self, jlong handle, jobjectArray poList, jintArray idList, jfloat w, jfloat h)
{
    (void)self;
    Loc *loc = loc_of(handle);
    jsize n = 0;
    if (loc != NULL && poList != NULL && idList != NULL) {
        n = (*env)->GetArrayLength(env, poList);
        jsize ni = (*env)->GetArrayLength(env, idList);
        if (ni < n) n = ni;
    }
    jint *ids = NULL, *kept = NULL;
    jsize count = 0;
    if (n > 0) {
        ids = malloc((size_t)n * sizeof *ids);
        kept = malloc((size_t)n * sizeof *kept);
        if (ids == NULL || kept == NULL) n = 0;
        else (*env)->GetIntArrayRegion(env, idList, 0, n, ids);
    }
    for (jsize i = 0; i < n; i++) {
        jfloatArray po = (jfloatArray)(*env)->GetObjectArrayElement(env, poList, i);
        if (po == NULL) continue;
        if ((*env)->GetArrayLength(env, po) >= 2) {
            jfloat xy[2];
            float px, py;
            (*env)->GetFloatArrayRegion(env, po, 0, 2, xy);
            project(loc, xy[0], xy[1], &px, &py);
            if (px >= 0 && px < w && py >= 0 && py < h) kept[count++] = ids[i];
        }
        (*env)->DeleteLocalRef(env, po);
    }
    jintArray out = (*env)->NewIntArray(env, count);
    if (out != NULL && count > 0) (*env)->SetIntArrayRegion(env, out, 0, count, kept);
    free(ids);
    free(kept);
    return out;
}
