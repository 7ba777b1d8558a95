/*
 * Stand-in for the maker's own GDAL natives (libagdl, libagdlwarp, libprojutil_gdal), which no
 * registry serves. Built by the pom into target/native under those names (plus empty libc++_shared,
 * libproj and libgdal), so AGDL, AGDLWarpFactory and ProjUtilGDAL load and their Kotlin code runs
 * as it is. It has no raster drivers and no PROJ: environment settings are applied, an info call
 * answers a JSON "error" (a missing file, or no driver for it), a .prj answers its WKT text
 * without "proj4", a warp fails (CE_Failure = 3) and writes nothing, and a transform between
 * different definitions gives null.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static jint set_env(JNIEnv *env, jstring name, jstring value) {
    if (name == NULL || value == NULL) return -1;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int rc = setenv(n, v, 1);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
    return rc;
}

/* Appends s to the JSON string being built in out, escaped. */
static void json_escape(char *out, size_t cap, const char *s) {
    size_t len = strlen(out);
    for (; *s && len + 7 < cap; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { out[len++] = '\\'; out[len++] = c; }
        else if (c == '\n') { out[len++] = '\\'; out[len++] = 'n'; }
        else if (c == '\r' || c == '\t') { out[len++] = ' '; }
        else if (c < 0x20) { len += snprintf(out + len, cap - len, "\\u%04x", c); }
        else out[len++] = c;
    }
    out[len] = 0;
}

static jstring source_info(JNIEnv *env, jstring path) {
    char out[4096] = "{\"error\":\"";
    const char *p = path == NULL ? "" : (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    json_escape(out, sizeof(out), stat(p, &st) != 0 ? "file not found: " : "no raster driver in this GDAL stand-in for: ");
    json_escape(out, sizeof(out), p);
    strncat(out, "\"}", sizeof(out) - strlen(out) - 1);
    if (path != NULL) (*env)->ReleaseStringUTFChars(env, path, p);
    return (*env)->NewStringUTF(env, out);
}

static jstring srs_info(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return (*env)->NewStringUTF(env, "{\"error\":\"no .prj file\"}");
    char wkt[2048];
    size_t n = fread(wkt, 1, sizeof(wkt) - 1, f);
    fclose(f);
    wkt[n] = 0;
    char out[4608] = "{\"wkt\":\"";
    json_escape(out, sizeof(out), wkt);
    strncat(out, "\"}", sizeof(out) - strlen(out) - 1);
    return (*env)->NewStringUTF(env, out);
}

/* AGDL */
JNIEXPORT jstring JNICALL Java_com_miberen_mapapp_AGDL_getInfo(JNIEnv *env, jobject self, jstring path) {
    return source_info(env, path);
}

JNIEXPORT jstring JNICALL Java_com_miberen_mapapp_AGDL_getSRSInfo(JNIEnv *env, jobject self, jstring path) {
    return srs_info(env, path);
}

JNIEXPORT jint JNICALL Java_com_miberen_mapapp_AGDL_nativeWarp(JNIEnv *env, jobject self, jstring src, jstring dst,
        jdouble minX, jdouble minY, jdouble maxX, jdouble maxY, jint tileSize, jstring srs) {
    return 3;
}

JNIEXPORT jint JNICALL Java_com_miberen_mapapp_AGDL_setEnv(JNIEnv *env, jobject self, jstring name, jstring value) {
    return set_env(env, name, value);
}

/* AGDLWarpFactory */
JNIEXPORT void JNICALL Java_com_miberen_mapapp_AGDLWarpFactory_initGDAL(JNIEnv *env, jobject self,
        jstring gdalData, jstring projLib, jstring wmsCache) {
    set_env(env, (*env)->NewStringUTF(env, "GDAL_DATA"), gdalData);
    set_env(env, (*env)->NewStringUTF(env, "PROJ_LIB"), projLib);
    set_env(env, (*env)->NewStringUTF(env, "GDAL_DEFAULT_WMS_CACHE_PATH"), wmsCache);
}

JNIEXPORT jlong JNICALL Java_com_miberen_mapapp_AGDLWarpFactory_newWarpInstance(JNIEnv *env, jobject self,
        jstring src, jstring dst, jint tileSize) {
    return (jlong) (intptr_t) malloc(16);
}

JNIEXPORT void JNICALL Java_com_miberen_mapapp_AGDLWarpFactory_releaseWarpInstance(JNIEnv *env, jobject self, jlong ptr) {
    free((void *) (intptr_t) ptr);
}

JNIEXPORT jstring JNICALL Java_com_miberen_mapapp_AGDLWarpFactory_getSourceInfo(JNIEnv *env, jobject self, jstring path) {
    return source_info(env, path);
}

JNIEXPORT jint JNICALL Java_com_miberen_mapapp_AGDLWarpFactory_warp(JNIEnv *env, jobject self, jlong ptr, jstring dst,
        jdouble minX, jdouble minY, jdouble maxX, jdouble maxY) {
    return 3;
}

/* ProjUtilGDAL */
JNIEXPORT jdoubleArray JNICALL Java_com_miberen_mapapp_ProjUtilGDAL_transform(JNIEnv *env, jobject self,
        jstring srcDef, jstring dstDef, jdouble x, jdouble y) {
    const char *s = (*env)->GetStringUTFChars(env, srcDef, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dstDef, NULL);
    int same = strcmp(s, d) == 0;
    (*env)->ReleaseStringUTFChars(env, srcDef, s);
    (*env)->ReleaseStringUTFChars(env, dstDef, d);
    if (!same) return NULL;
    jdoubleArray result = (*env)->NewDoubleArray(env, 2);
    jdouble xy[2] = {x, y};
    (*env)->SetDoubleArrayRegion(env, result, 0, 2, xy);
    return result;
}

JNIEXPORT jint JNICALL Java_com_miberen_mapapp_ProjUtilGDAL_setEnv(JNIEnv *env, jobject self, jstring name, jstring value) {
    return set_env(env, name, value);
}
