/*
 * Stand-in for the maker's own GDAL natives (libagdl, libagdlwarp, libprojutil_gdal), which no
 * registry serves. Built by the pom into target/native under those names (plus empty libc++_shared,
 * libproj and libgdal), so AGDL, AGDLWarpFactory and ProjUtilGDAL load and their Kotlin code runs
 * as it is. No PROJ and one raster driver: an OziExplorer .map whose image is an uncompressed BMP
 * (north up, WGS 84, calibrated by its Point lines). Its info gives size, bands and lat/lon
 * corners, and a warp draws a PNG tile of the image for the asked lat/lon box (spherical Mercator
 * rows). Any other file: info answers a JSON "error" saying why (missing file, no driver, a .map
 * without two calibration points or without its BMP) and a warp fails
 * (CE_Failure = 3). Environment settings are applied, a .prj answers its WKT text without
 * "proj4", and a transform between two proj4 definitions (longlat or tmerc; datum from +datum,
 * +ellps, +towgs84) goes geodetic -> geocentric -> Helmert to WGS 84 and back into the other datum
 * (NAD27 by its mean 3-parameter shift, no NADCON grids); other projections give null.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <math.h>

/* An OZI map read into memory: BGR pixels top row first, lon = a + b*x, lat = c + d*y. */
typedef struct { int w, h; unsigned char *px; double a, b, c, d; } ozi_t;

static int fit(int n, const double *p, const double *v, double *o, double *k) {
    double mp = 0, mv = 0, spp = 0, spv = 0;
    for (int i = 0; i < n; i++) { mp += p[i] / n; mv += v[i] / n; }
    for (int i = 0; i < n; i++) { spp += (p[i] - mp) * (p[i] - mp); spv += (p[i] - mp) * (v[i] - mv); }
    if (spp == 0) return -1;
    *k = spv / spp; *o = mv - *k * mp;
    return 0;
}

/* Reads the .map at path and its BMP (named on line 3, looked for beside the .map); why (1200
 * bytes) says what failed. */
static int ozi_read(const char *path, ozi_t *m, char *why) {
    size_t pl = strlen(path);
    struct stat st;
    snprintf(why, 1200, "%s: %s", stat(path, &st) != 0 ? "file not found" : "no raster driver in this GDAL stand-in for", path);
    if (pl < 4 || strcasecmp(path + pl - 4, ".map") != 0) return -1;
    FILE *f = fopen(path, "r");
    if (f == NULL) return -1;
    char line[512], img[1024] = "";
    double xs[30], ys[30], lons[30], lats[30];
    int n = 0, ln = 0;
    while (fgets(line, sizeof line, f)) {
        if (++ln == 3) {
            line[strcspn(line, "\r\n")] = 0;
            const char *base = line;
            for (const char *c = line; *c; c++) if (*c == '/' || *c == '\\') base = c + 1;
            const char *slash = strrchr(path, '/');
            snprintf(img, sizeof img, "%.*s%s", slash ? (int) (slash - path + 1) : 0, path, base);
        } else if (strncmp(line, "Point", 5) == 0 && n < 30) {
            char *t[16]; int k = 0;
            for (char *tok = strtok(line, ","); tok && k < 16; tok = strtok(NULL, ",")) t[k++] = tok;
            if (k < 12 || strspn(t[2], " ") == strlen(t[2])) continue;
            xs[n] = atof(t[2]); ys[n] = atof(t[3]);
            lats[n] = (atof(t[6]) + atof(t[7]) / 60) * (strchr(t[8], 'S') ? -1 : 1);
            lons[n] = (atof(t[9]) + atof(t[10]) / 60) * (strchr(t[11], 'W') ? -1 : 1);
            n++;
        }
    }
    fclose(f);
    snprintf(why, 1200, "no two calibration points (Point lines with x, y and lat/lon) in the OziExplorer map: %s", path);
    if (n < 2 || fit(n, xs, lons, &m->a, &m->b) || fit(n, ys, lats, &m->c, &m->d)) return -1;
    snprintf(why, 1200, "the OziExplorer map's image (line 3) is not beside it: %s", img);
    f = fopen(img, "rb");
    if (f == NULL) return -1;
    snprintf(why, 1200, "the OziExplorer map's image is no uncompressed 24- or 32-bit BMP: %s", img);
    unsigned char hd[54];
    int ok = fread(hd, 1, 54, f) == 54 && hd[0] == 'B' && hd[1] == 'M' && (hd[28] == 24 || hd[28] == 32) && hd[30] == 0;
    int32_t off, w, h;
    memcpy(&off, hd + 10, 4); memcpy(&w, hd + 18, 4); memcpy(&h, hd + 22, 4);
    int bpp = hd[28] / 8, rows = h < 0 ? -h : h, stride = (w * bpp + 3) & ~3;
    unsigned char *row = malloc(stride);
    m->w = w; m->h = rows; m->px = ok && w > 0 ? malloc((size_t) w * rows * 3) : NULL;
    if (m->px) fseek(f, off, SEEK_SET);
    for (int r = 0; m->px && r < rows; r++) {
        if (fread(row, 1, stride, f) != (size_t) stride) { free(m->px); m->px = NULL; break; }
        int y = h < 0 ? r : rows - 1 - r;
        for (int x = 0; x < w; x++) memcpy(m->px + ((size_t) y * w + x) * 3, row + x * bpp, 3);
    }
    free(row);
    fclose(f);
    return m->px ? 0 : -1;
}

static uint32_t crc(uint32_t c, const unsigned char *b, size_t n) {
    c = ~c;
    while (n--) { c ^= *b++; for (int k = 0; k < 8; k++) c = (c >> 1) ^ (0xEDB88320u & -(c & 1)); }
    return ~c;
}

static void put32(unsigned char *b, uint32_t v) { b[0] = v >> 24; b[1] = v >> 16; b[2] = v >> 8; b[3] = v; }

static void chunk(FILE *f, const char *type, const unsigned char *data, uint32_t n) {
    unsigned char b[4];
    put32(b, n); fwrite(b, 1, 4, f);
    uint32_t c = crc(crc(0, (const unsigned char *) type, 4), data, n);
    fwrite(type, 1, 4, f); fwrite(data, 1, n, f);
    put32(b, c); fwrite(b, 1, 4, f);
}

/* Writes size x size RGBA pixels as a PNG with stored (uncompressed) deflate blocks. */
static int write_png(const char *path, const unsigned char *rgba, int size) {
    size_t raw = (size_t) size * (size * 4 + 1), blocks = raw / 65535 + 1;
    unsigned char *z = malloc(raw + blocks * 5 + 6), *q = z;
    *q++ = 0x78; *q++ = 0x01;
    uint32_t s1 = 1, s2 = 0;
    size_t done = 0, col = 0;
    for (size_t i = 0; i < raw; i++) {
        if (done == 0) {
            size_t len = raw - i < 65535 ? raw - i : 65535;
            *q++ = raw - i <= 65535; *q++ = len; *q++ = len >> 8; *q++ = ~len; *q++ = ~len >> 8;
            done = len;
        }
        size_t r = i / (size * 4 + 1); col = i % (size * 4 + 1);
        unsigned char v = col == 0 ? 0 : rgba[r * size * 4 + col - 1];
        *q++ = v; done--;
        s1 = (s1 + v) % 65521; s2 = (s2 + s1) % 65521;
    }
    put32(q, (s2 << 16) | s1); q += 4;
    FILE *f = fopen(path, "wb");
    if (f == NULL) { free(z); return 3; }
    unsigned char ihdr[13] = {0};
    put32(ihdr, size); put32(ihdr + 4, size); ihdr[8] = 8; ihdr[9] = 6;
    fwrite("\x89PNG\r\n\x1a\n", 1, 8, f);
    chunk(f, "IHDR", ihdr, 13);
    chunk(f, "IDAT", z, q - z);
    chunk(f, "IEND", NULL, 0);
    free(z);
    return fclose(f) == 0 ? 0 : 3;
}

/* Draws the lat/lon box of a Mercator tile from the OZI map at src into a PNG at dst. */
static jint ozi_warp(JNIEnv *env, jstring src, jstring dst, double minX, double minY, double maxX, double maxY, int size) {
    if (src == NULL || dst == NULL) return 3;
    const char *s = (*env)->GetStringUTFChars(env, src, NULL);
    ozi_t m;
    char why[1200];
    int rc = ozi_read(s, &m, why);
    (*env)->ReleaseStringUTFChars(env, src, s);
    if (rc != 0) return 3;
    if (size <= 0) size = 256;
    unsigned char *rgba = calloc((size_t) size * size, 4);
    double top = log(tan(M_PI / 4 + maxY * M_PI / 360)), bottom = log(tan(M_PI / 4 + minY * M_PI / 360));
    for (int j = 0; j < size; j++) {
        double lat = (2 * atan(exp(top + (bottom - top) * (j + 0.5) / size)) - M_PI / 2) * 180 / M_PI;
        int y = (int) floor((lat - m.c) / m.d);
        for (int i = 0; i < size && y >= 0 && y < m.h; i++) {
            int x = (int) floor((minX + (maxX - minX) * (i + 0.5) / size - m.a) / m.b);
            if (x < 0 || x >= m.w) continue;
            const unsigned char *p = m.px + ((size_t) y * m.w + x) * 3;
            unsigned char *o = rgba + ((size_t) j * size + i) * 4;
            o[0] = p[2]; o[1] = p[1]; o[2] = p[0]; o[3] = 255;
        }
    }
    free(m.px);
    const char *d = (*env)->GetStringUTFChars(env, dst, NULL);
    rc = write_png(d, rgba, size);
    (*env)->ReleaseStringUTFChars(env, dst, d);
    free(rgba);
    return rc;
}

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
    ozi_t m;
    char why[1200];
    if (ozi_read(p, &m, why) == 0) {
        double w = m.a, e = m.a + m.b * m.w, n = m.c, s = m.c + m.d * m.h;
        snprintf(out, sizeof out, "{\"driverShortName\":\"OZI\",\"size\":[%d,%d],\"bands\":[\"Red\",\"Green\",\"Blue\"],"
                 "\"cornersLatLon\":{\"ul\":[%.8f,%.8f],\"ur\":[%.8f,%.8f],\"ll\":[%.8f,%.8f],\"lr\":[%.8f,%.8f]}}",
                 m.w, m.h, w, n, e, n, w, s, e, s);
        free(m.px);
        (*env)->ReleaseStringUTFChars(env, path, p);
        return (*env)->NewStringUTF(env, out);
    }
    json_escape(out, sizeof(out), why);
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
    return ozi_warp(env, src, dst, minX, minY, maxX, maxY, tileSize);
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
/* A proj4 definition: projection (tmerc or geographic), ellipsoid, Helmert to WGS 84, tmerc parameters. */
typedef struct { int tm; double a, es, h[7], lat0, lon0, k0, x0, y0; } crs_t;

/* Copies the value of +key= in def into buf; NULL when def has no such parameter. */
static const char *proj_param(const char *def, const char *key, char *buf, size_t n) {
    size_t kl = strlen(key);
    for (const char *p = strchr(def, '+'); p; p = strchr(p + 1, '+'))
        if (strncmp(p + 1, key, kl) == 0 && p[1 + kl] == '=') {
            snprintf(buf, n, "%.*s", (int) strcspn(p + 2 + kl, " "), p + 2 + kl);
            return buf;
        }
    return NULL;
}

static double proj_num(const char *def, const char *key, double dflt) {
    char b[64];
    return proj_param(def, key, b, sizeof b) ? atof(b) : dflt;
}

static int crs_parse(const char *def, crs_t *c) {
    static const struct { const char *name, *ellps, *towgs84; } datums[] = {
        {"WGS84", "WGS84", "0,0,0"}, {"NAD83", "GRS80", "0,0,0"}, {"NAD27", "clrk66", "-8,160,176"},
        {"OSGB36", "airy", "446.448,-125.157,542.06,0.15,0.247,0.842,-20.489"}};
    static const struct { const char *name; double a, rf; } ellipsoids[] = {
        {"WGS84", 6378137, 298.257223563}, {"GRS80", 6378137, 298.257222101}, {"clrk66", 6378206.4, 294.9786982},
        {"airy", 6377563.396, 299.3249646}, {"bessel", 6377397.155, 299.1528128}};
    char proj[32], datum[32], ellps[32] = "WGS84", towgs[160] = "0,0,0";
    if (!proj_param(def, "proj", proj, sizeof proj)) return -1;
    c->tm = strcmp(proj, "tmerc") == 0;
    if (!c->tm && strcmp(proj, "longlat") && strcmp(proj, "latlong") && strcmp(proj, "lonlat") && strcmp(proj, "latlon")) return -1;
    if (proj_param(def, "datum", datum, sizeof datum)) {
        int i = 0;
        while (i < 4 && strcasecmp(datum, datums[i].name)) i++;
        if (i == 4) return -1;
        strcpy(ellps, datums[i].ellps);
        strcpy(towgs, datums[i].towgs84);
    }
    proj_param(def, "ellps", ellps, sizeof ellps);
    proj_param(def, "towgs84", towgs, sizeof towgs);
    int e = 0;
    while (e < 5 && strcmp(ellps, ellipsoids[e].name)) e++;
    if (e == 5) return -1;
    double f = 1 / ellipsoids[e].rf;
    c->a = ellipsoids[e].a; c->es = 2 * f - f * f;
    memset(c->h, 0, sizeof c->h);
    sscanf(towgs, "%lf,%lf,%lf,%lf,%lf,%lf,%lf", c->h, c->h + 1, c->h + 2, c->h + 3, c->h + 4, c->h + 5, c->h + 6);
    c->lat0 = proj_num(def, "lat_0", 0) * M_PI / 180; c->lon0 = proj_num(def, "lon_0", 0) * M_PI / 180;
    c->k0 = proj_num(def, "k", proj_num(def, "k_0", 1)); c->x0 = proj_num(def, "x_0", 0); c->y0 = proj_num(def, "y_0", 0);
    return 0;
}

/* Geocentric X in place to WGS 84 (sign 1) or from it (-1): position-vector Helmert, seconds and ppm. */
static void helmert(const double *h, double sign, double *X) {
    double r = sign * M_PI / 180 / 3600, rx = h[3] * r, ry = h[4] * r, rz = h[5] * r, k = 1 + sign * h[6] * 1e-6;
    double x = X[0], y = X[1], z = X[2];
    X[0] = sign * h[0] + k * (x - rz * y + ry * z);
    X[1] = sign * h[1] + k * (rz * x + y - rx * z);
    X[2] = sign * h[2] + k * (-ry * x + rx * y + z);
}

static void to_xyz(const crs_t *c, double lon, double lat, double *X) {
    double n = c->a / sqrt(1 - c->es * sin(lat) * sin(lat));
    X[0] = n * cos(lat) * cos(lon); X[1] = n * cos(lat) * sin(lon); X[2] = n * (1 - c->es) * sin(lat);
}

static void from_xyz(const crs_t *c, const double *X, double *lon, double *lat) {
    double p = hypot(X[0], X[1]);
    *lon = atan2(X[1], X[0]);
    *lat = atan2(X[2], p * (1 - c->es));
    for (int i = 0; i < 10; i++) *lat = atan2(X[2] + c->es * c->a / sqrt(1 - c->es * sin(*lat) * sin(*lat)) * sin(*lat), p);
}

/* Transverse Mercator: the meridian arc from lat_0 (scaled by k), then the series in the longitude difference. */
static double tm_arc(const crs_t *c, double lat) {
    double b = c->a * sqrt(1 - c->es), n = (c->a - b) / (c->a + b), n2 = n * n, n3 = n2 * n, d = lat - c->lat0, s = lat + c->lat0;
    return b * c->k0 * ((1 + n + 1.25 * n2 + 1.25 * n3) * d - (3 * n + 3 * n2 + 2.625 * n3) * sin(d) * cos(s)
            + 1.875 * (n2 + n3) * sin(2 * d) * cos(2 * s) - 35.0 / 24 * n3 * sin(3 * d) * cos(3 * s));
}

static void tm_radii(const crs_t *c, double lat, double *nu, double *rho) {
    double w = 1 - c->es * sin(lat) * sin(lat);
    *nu = c->a * c->k0 / sqrt(w); *rho = c->a * c->k0 * (1 - c->es) / (w * sqrt(w));
}

static void tm_fwd(const crs_t *c, double lon, double lat, double *x, double *y) {
    double nu, rho, s = sin(lat), co = cos(lat), t2 = tan(lat) * tan(lat), L = lon - c->lon0, L2 = L * L;
    tm_radii(c, lat, &nu, &rho);
    double eta2 = nu / rho - 1, co3 = co * co * co, co5 = co3 * co * co;
    *y = c->y0 + tm_arc(c, lat) + nu / 2 * s * co * L2 + nu / 24 * s * co3 * (5 - t2 + 9 * eta2) * L2 * L2
            + nu / 720 * s * co5 * (61 - 58 * t2 + t2 * t2) * L2 * L2 * L2;
    *x = c->x0 + nu * co * L + nu / 6 * co3 * (nu / rho - t2) * L * L2
            + nu / 120 * co5 * (5 - 18 * t2 + t2 * t2 + 14 * eta2 - 58 * t2 * eta2) * L * L2 * L2;
}

static void tm_inv(const crs_t *c, double x, double y, double *lon, double *lat) {
    double p = c->lat0, m = 0, nu, rho;
    for (int i = 0; i < 100 && (i == 0 || fabs(y - c->y0 - m) > 1e-5); i++) {
        p += (y - c->y0 - m) / (c->a * c->k0);
        m = tm_arc(c, p);
    }
    tm_radii(c, p, &nu, &rho);
    double t = tan(p), t2 = t * t, sec = 1 / cos(p), eta2 = nu / rho - 1, E = x - c->x0, E2 = E * E;
    *lat = p - t / (2 * rho * nu) * E2 + t / (24 * rho * pow(nu, 3)) * (5 + 3 * t2 + eta2 - 9 * t2 * eta2) * E2 * E2
            - t / (720 * rho * pow(nu, 5)) * (61 + 90 * t2 + 45 * t2 * t2) * E2 * E2 * E2;
    *lon = c->lon0 + sec / nu * E - sec / (6 * pow(nu, 3)) * (nu / rho + 2 * t2) * E * E2
            + sec / (120 * pow(nu, 5)) * (5 + 28 * t2 + 24 * t2 * t2) * E * E2 * E2
            - sec / (5040 * pow(nu, 7)) * (61 + 662 * t2 + 1320 * t2 * t2 + 720 * t2 * t2 * t2) * E * E2 * E2 * E2;
}

/* x/y (lon/lat in degrees, or easting/northing) in srcDef, answered in dstDef; null if either is not understood. */
JNIEXPORT jdoubleArray JNICALL Java_com_miberen_mapapp_ProjUtilGDAL_transform(JNIEnv *env, jobject self,
        jstring srcDef, jstring dstDef, jdouble x, jdouble y) {
    const char *s = (*env)->GetStringUTFChars(env, srcDef, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dstDef, NULL);
    crs_t cs, cd;
    int ok = crs_parse(s, &cs) == 0 && crs_parse(d, &cd) == 0;
    (*env)->ReleaseStringUTFChars(env, srcDef, s);
    (*env)->ReleaseStringUTFChars(env, dstDef, d);
    if (!ok) return NULL;
    double lon = x * M_PI / 180, lat = y * M_PI / 180, X[3], xy[2];
    if (cs.tm) tm_inv(&cs, x, y, &lon, &lat);
    to_xyz(&cs, lon, lat, X);
    helmert(cs.h, 1, X);
    helmert(cd.h, -1, X);
    from_xyz(&cd, X, &lon, &lat);
    if (cd.tm) tm_fwd(&cd, lon, lat, xy, xy + 1);
    else { xy[0] = lon * 180 / M_PI; xy[1] = lat * 180 / M_PI; }
    jdoubleArray result = (*env)->NewDoubleArray(env, 2);
    (*env)->SetDoubleArrayRegion(env, result, 0, 2, xy);
    return result;
}

JNIEXPORT jint JNICALL Java_com_miberen_mapapp_ProjUtilGDAL_setEnv(JNIEnv *env, jobject self, jstring name, jstring value) {
    return set_env(env, name, value);
}
