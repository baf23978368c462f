/*
 * A stand-in for the vendor's native library license (liblicense.so), written for this project.
 * It computes a "<A>|<B>" string from its inputs:
 *   A = FNV-1a 64 over UTF-8(glc) + 0x1F + UTF-8(deviceInfo), 16 lowercase hex digits;
 *   B = FNV-1a 32 over UTF-8(programInfo), 8 lowercase hex digits.
 * Null strings count as empty. UTF-8 is standard UTF-8 as Java's String.getBytes(UTF_8) gives it
 * (an unpaired surrogate becomes '?'). This is not a valid key; the licence server refuses it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct { uint64_t h64; uint32_t h32; int wide; } Fnv;

static void fnv_byte(Fnv *f, unsigned char b)
{
    if (f->wide) f->h64 = (f->h64 ^ b) * 0x100000001b3ULL;
    else         f->h32 = (f->h32 ^ b) * 0x01000193U;
}

/* Feeds the UTF-8 encoding of a Java string into the hash. */
static void fnv_string(JNIEnv *env, Fnv *f, jstring s)
{
    if (s == NULL) return;
    jsize n = (*env)->GetStringLength(env, s);
    jchar *u = malloc((size_t)(n > 0 ? n : 1) * sizeof *u);
    if (u == NULL) return;
    (*env)->GetStringRegion(env, s, 0, n, u);
    for (jsize i = 0; i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
            c = 0x10000 + ((c - 0xD800) << 10) + (u[i + 1] - 0xDC00);
            i++;
        } else if (c >= 0xD800 && c <= 0xDFFF) {
            c = '?';
        }
        if (c < 0x80) {
            fnv_byte(f, (unsigned char)c);
        } else if (c < 0x800) {
            fnv_byte(f, (unsigned char)(0xC0 | c >> 6));
            fnv_byte(f, (unsigned char)(0x80 | (c & 0x3F)));
        } else if (c < 0x10000) {
            fnv_byte(f, (unsigned char)(0xE0 | c >> 12));
            fnv_byte(f, (unsigned char)(0x80 | ((c >> 6) & 0x3F)));
            fnv_byte(f, (unsigned char)(0x80 | (c & 0x3F)));
        } else {
            fnv_byte(f, (unsigned char)(0xF0 | c >> 18));
            fnv_byte(f, (unsigned char)(0x80 | ((c >> 12) & 0x3F)));
            fnv_byte(f, (unsigned char)(0x80 | ((c >> 6) & 0x3F)));
            fnv_byte(f, (unsigned char)(0x80 | (c & 0x3F)));
        }
    }
    free(u);
}

JNIEXPORT jstring JNICALL
Java_com_dravaren_basesdk_login_LicenseGenerator_nGenerateLicense(
    JNIEnv *env, jobject self, jstring glc, jstring deviceInfo, jstring programInfo)
{
    (void)self;
    Fnv a = { 0xcbf29ce484222325ULL, 0, 1 };
    fnv_string(env, &a, glc);
    fnv_byte(&a, 0x1F);
    fnv_string(env, &a, deviceInfo);

    Fnv b = { 0, 0x811c9dc5U, 0 };
    fnv_string(env, &b, programInfo);

    char out[16 + 1 + 8 + 1];
    snprintf(out, sizeof out, "%016llx|%08lx", (unsigned long long)a.h64, (unsigned long)b.h32);
    return (*env)->NewStringUTF(env, out);
}
