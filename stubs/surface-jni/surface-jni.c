/*
 * Stand-in for the native 2D overland-flow and sediment solver library "surface-jni".
 * The real solver can't be had here; this is no 2D hydraulics solver. It routes each subbasin as
 * one level pool: the internal cells share one water surface z, the pool's volume is the sum of
 * the cells' elevation-volume tables at z. Boundaries bring in or take out flow at the level at
 * the start of each step (flow, rating curve, Manning's normal depth, held stage), and one
 * well-mixed suspended mass per grain class settles at Stokes' fall velocity and leaves with the
 * outflow. Calls naming unknown subbasins or boundaries throw IllegalArgumentException, nulls
 * NullPointerException. Built by the Maven build into target/native.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name, ...) JNIEXPORT void JNICALL Java_hec_surface_Native2DSolver_##name(JNIEnv *e, jobject self, __VA_ARGS__)
#define MAXG 32
#define IAE "java/lang/IllegalArgumentException"
#define ISE "java/lang/IllegalStateException"
#define NPE "java/lang/NullPointerException"

enum { FLOW, NORMAL_DEPTH, RATING_CURVE, STAGE };

typedef struct Bnd {
    char *name;
    int type, nf, init, nrc;
    int *face;
    double *frac, *rc, slope, val, load, q, lo[MAXG], cum;
    struct Bnd *next;
} Bnd;

typedef struct Sub {
    char *name;
    int n, nf, sed, ncfv, ncv, nfv, frr, frc, threads, maxStageViscosity;
    double *area, *cfi, *cfv, *ci, *cv, *fi, *fv, *fr, *dep;
    double vol, z, M[MAXG], D[MAXG], implicit, ctl[4], mobility;
    Bnd *b;
    struct Sub *next;
} Sub;

static Sub *subs;
static FILE *logFile;
static int ng;
static double kManning = 1.486, grav = 32.174, nu = 1.1e-5, grain[MAXG], sg, shape, porosity, repose;

static void logLine(const char *fmt, ...) {
    if (!logFile)
        return;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(logFile, fmt, ap);
    va_end(ap);
    fputc('\n', logFile);
    fflush(logFile);
}

static void *thr(JNIEnv *e, const char *cls, const char *msg) {
    (*e)->ThrowNew(e, (*e)->FindClass(e, cls), msg);
    return NULL;
}

static int bad(JNIEnv *e) {
    return (*e)->ExceptionCheck(e);
}

/* a Java string as a malloc'd C string; NULL (with NullPointerException) for null */
static char *cstr(JNIEnv *e, jstring s) {
    if (!s)
        return thr(e, NPE, "null name");
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    if (!c)
        return NULL;
    char *r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

static Sub *sub(JNIEnv *e, jstring name) {
    char *c = cstr(e, name);
    if (!c)
        return NULL;
    Sub *s = subs;
    while (s && strcmp(s->name, c))
        s = s->next;
    if (!s) {
        char msg[300];
        snprintf(msg, sizeof msg, "unknown subbasin: %.200s", c);
        thr(e, IAE, msg);
    }
    free(c);
    return s;
}

static Bnd *bnd(JNIEnv *e, jstring subName, jstring name, Sub **owner) {
    Sub *s = *owner = sub(e, subName);
    char *c = s ? cstr(e, name) : NULL;
    if (!c)
        return NULL;
    Bnd *b = s->b;
    while (b && strcmp(b->name, c))
        b = b->next;
    if (!b) {
        char msg[300];
        snprintf(msg, sizeof msg, "unknown boundary: %.200s", c);
        thr(e, IAE, msg);
    }
    free(c);
    return b;
}

/* the first n values of a double[] (or int[] when isInt) as doubles */
static double *arr(JNIEnv *e, jarray a, int n, int isInt) {
    if (!a)
        return thr(e, NPE, "null array");
    if (n < 0)
        return thr(e, IAE, "negative count");
    double *r = calloc(n + 1, sizeof(double));
    if (isInt) {
        jint *t = calloc(n + 1, sizeof(jint));
        (*e)->GetIntArrayRegion(e, a, 0, n, t);
        for (int i = 0; i < n; i++)
            r[i] = t[i];
        free(t);
    } else
        (*e)->GetDoubleArrayRegion(e, a, 0, n, r);
    if (bad(e)) {
        free(r);
        return NULL;
    }
    return r;
}

/* the first w columns of each row of a double[][] (or int[][]) as one flat array */
static double *rows(JNIEnv *e, jobjectArray a, int w, int isInt, int *n) {
    if (!a)
        return thr(e, NPE, "null table");
    *n = (*e)->GetArrayLength(e, a);
    double *r = malloc(sizeof(double) * (*n * w + 1));
    for (int i = 0; i < *n; i++) {
        jarray row = (*e)->GetObjectArrayElement(e, a, i);
        double *v = arr(e, row, w, isInt);
        (*e)->DeleteLocalRef(e, row);
        if (!v) {
            free(r);
            return NULL;
        }
        memcpy(r + i * w, v, sizeof(double) * w);
        free(v);
    }
    return r;
}

static jobject get(JNIEnv *e, jobject o, const char *m, const char *sig) {
    jmethodID id = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), m, sig);
    return id ? (*e)->CallObjectMethod(e, o, id) : NULL;
}

static int geti(JNIEnv *e, jobject o, const char *m) {
    jmethodID id = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), m, "()I");
    return id ? (*e)->CallIntMethod(e, o, id) : 0;
}

static double *getRows(JNIEnv *e, jobject o, const char *m, int w, int isInt, int *n) {
    jobject a = get(e, o, m, isInt ? "()[[I" : "()[[D");
    return bad(e) ? NULL : rows(e, a, w, isInt, n);
}

/* [offset, count] rows 0..n-1 of info must lie in a table of nv rows */
static int spans(JNIEnv *e, double *info, int n, int nv, int minCount) {
    for (int i = 0; i < n; i++)
        if (info[2 * i] < 0 || info[2 * i + 1] < minCount || info[2 * i] + info[2 * i + 1] > nv) {
            thr(e, IAE, "table offset or count out of range");
            return 0;
        }
    return 1;
}

/* column col of a table of rows of width w, by column 0 = x: linear between rows; below the first
 * row 0 (or the first value when clamp), past the last on the last slope (or the last value) */
static double lin(const double *t, int w, int n, int col, double x, int clamp, double *slope) {
    double s = 0, y;
    if (n < 1 || (x < t[0] && !clamp))
        y = 0;
    else if (n == 1 || x <= t[0])
        y = t[col];
    else {
        int j = 0;
        while (j < n - 2 && x >= t[(j + 1) * w])
            j++;
        const double *a = t + j * w, *b = a + w;
        s = b[0] > a[0] ? (b[col] - a[col]) / (b[0] - a[0]) : 0;
        if (clamp && x > b[0]) {
            s = 0;
            y = t[(n - 1) * w + col];
        } else
            y = a[col] + (x - a[0]) * s;
    }
    if (slope)
        *slope = s;
    return y;
}

static double cellVol(Sub *s, int i, double z, double *slope) {
    return lin(s->cv + 2 * (int)s->ci[2 * i], 2, (int)s->ci[2 * i + 1], 1, z, 0, slope);
}

static double faceVal(Sub *s, int f, int col, double z) {
    return lin(s->fv + 4 * (int)s->fi[2 * f], 4, (int)s->fi[2 * f + 1], col, z, col == 3, NULL);
}

static double poolVol(Sub *s, double z) {
    double v = 0;
    for (int i = 0; i < s->n; i++)
        v += cellVol(s, i, z, NULL);
    return v;
}

/* the water surface holding volume v, by bisection */
static double zOf(Sub *s, double v) {
    if (!s->cv || s->n < 1)
        return 0;
    double lo = s->cv[2 * (int)s->ci[0]], hi = lo;
    for (int i = 0; i < s->n; i++) {
        double *t = s->cv + 2 * (int)s->ci[2 * i];
        int c = (int)s->ci[2 * i + 1];
        lo = fmin(lo, t[0]);
        hi = fmax(hi, t[2 * (c - 1)]);
    }
    if (v <= 0)
        return lo;
    for (int k = 0; k < 200 && poolVol(s, hi) < v; k++)
        hi += hi - lo + 1;
    for (int k = 0; k < 200 && hi - lo > 1e-13 * (1 + fabs(hi)); k++) {
        double m = 0.5 * (lo + hi);
        if (poolVol(s, m) < v)
            lo = m;
        else
            hi = m;
    }
    return 0.5 * (lo + hi);
}

static void setVol(Sub *s, double v) {
    s->vol = v;
    s->z = zOf(s, v);
}

/* grain class g's concentration in the pool: its suspended mass over the pool's volume */
static double conc(Sub *s, int g) {
    return s->vol > 0 ? s->M[g] / s->vol : 0;
}

/* the mean of grain class g's column of the fractions: its share of a boundary's load */
static double classShare(Sub *s, int g) {
    double mean = 0;
    for (int r = 0; r < s->frr && s->frc == ng; r++)
        mean += s->fr[r * ng + g] / s->frr;
    return mean;
}

/* the tables are loaded and every boundary's faces are in the geometry */
static int ready(JNIEnv *e, Sub *s) {
    int ok = s->cv != NULL;
    for (Bnd *b = s->b; b && ok; b = b->next)
        for (int f = 0; f < b->nf; f++)
            ok = ok && b->face[f] < s->nf;
    return ok || thr(e, ISE, "geometry, bathymetry and boundaries do not match");
}

/* grain classes set, one fraction row per internal cell and one column per class, rows summing to 1 */
static int sedimentSetupOk(Sub *s) {
    int ok = ng > 0 && s->fr && s->frr == s->n && s->frc == ng;
    for (int r = 0; ok && r < s->frr; r++) {
        double sum = 0;
        for (int g = 0; g < ng; g++)
            sum += s->fr[r * ng + g];
        ok = fabs(sum - 1) <= 1e-6;
    }
    return ok;
}

/* one step of dt at the level at its start; returns the total outflow; with sediment, adds the
 * sediment outflow rate to *sedOut */
static double step(Sub *s, double dt, int sediment, double *sedOut) {
    double z = s->z, in = 0, out = 0;
    if (dt <= 0)
        return 0;
    Bnd *stage = NULL;
    for (Bnd *b = s->b; b; b = b->next) {
        b->q = 0;
        if (b->type == FLOW)
            in += b->val, b->q = -b->val;
        else if (b->type == RATING_CURVE)
            b->q = lin(b->rc, 2, b->nrc, 1, z, 1, NULL);
        else if (b->type == NORMAL_DEPTH)
            for (int f = 0; f < b->nf; f++) {
                double a = faceVal(s, b->face[f], 1, z), p = faceVal(s, b->face[f], 2, z);
                double n = faceVal(s, b->face[f], 3, z);
                if (a > 0 && p > 0 && n > 0)
                    b->q += b->frac[f] * kManning / n * a * pow(a / p, 2.0 / 3.0) * sqrt(b->slope);
            }
        else if (!stage)
            stage = b;
        if (b->type == RATING_CURVE || b->type == NORMAL_DEPTH)
            out += b->q;
    }
    double avail = s->vol + in * dt;
    if (out * dt > avail && out > 0) {
        double scale = fmax(avail, 0) / (out * dt);
        for (Bnd *b = s->b; b; b = b->next)
            if (b->type == RATING_CURVE || b->type == NORMAL_DEPTH)
                b->q *= scale;
        out *= scale;
    }
    double v = s->vol + (in - out) * dt;
    if (stage) {
        double held = poolVol(s, stage->val);
        stage->q = (v - held) / dt;
        out += stage->q;
        v = held;
    }
    setVol(s, v);
    if (!sediment)
        return out;
    /* loads in, split over the classes by the mean of each class's column of the fractions */
    double qOut = 0, wet = 0, *wa = malloc(sizeof(double) * (s->n + 1));
    for (Bnd *b = s->b; b; b = b->next) {
        qOut += fmax(b->q, 0);
        for (int g = 0; g < ng; g++) {
            double mass = b->load * classShare(s, g) * dt;
            s->M[g] += mass;
            b->cum -= mass;
        }
    }
    for (int i = 0; i < s->n; i++) {
        cellVol(s, i, s->z, &wa[i]);
        wet += wa[i];
    }
    for (int g = 0; g < ng; g++) {
        double c = conc(s, g);
        double w = (sg - 1) * grav * grain[g] * grain[g] / (18 * nu);
        double dep = fmin(s->M[g], c * w * wet * dt), gone = fmin(s->M[g] - dep, c * qOut * dt);
        for (int i = 0; i < s->n && wet > 0; i++)
            s->dep[i * MAXG + g] += dep * wa[i] / wet;
        for (Bnd *b = s->b; b; b = b->next) {
            b->lo[g] = b->q > 0 ? gone * b->q / qOut / dt : 0;
            b->cum += b->lo[g] * dt;
        }
        s->M[g] -= dep + gone;
        s->D[g] += dep;
        *sedOut += gone / dt;
    }
    free(wa);
    return out;
}

static void solve(JNIEnv *e, jstring name, double start, double end, jdoubleArray a, jdoubleArray b,
        jdoubleArray c, int maxSize, int sediment) {
    Sub *s = sub(e, name);
    if (!s || !ready(e, s))
        return;
    if (!a || (sediment && (!b || !c))) {
        thr(e, NPE, "null output array");
        return;
    }
    if (maxSize < 1 || (*e)->GetArrayLength(e, a) < maxSize
            || (sediment && ((*e)->GetArrayLength(e, b) < maxSize || (*e)->GetArrayLength(e, c) < maxSize))) {
        thr(e, IAE, "maxSize must be at least 1 and no longer than the output arrays");
        return;
    }
    if (sediment && (!s->sed || !sedimentSetupOk(s))) {
        thr(e, ISE, "subbasin not set up for sediment");
        return;
    }
    logLine("subbasinSolvePeriod%s %s %g %g %d", sediment ? "Sediment" : "Flow", s->name, start, end, maxSize);
    double dt = (end - start) / maxSize, *out = calloc(3 * maxSize, sizeof(double));
    double *sed = out + maxSize, *total = sed + maxSize;
    for (int k = 0; k < maxSize; k++) {
        out[k] = step(s, dt, sediment, &sed[k]);
        for (int g = 0; g < ng; g++)
            total[k] += conc(s, g);
    }
    (*e)->SetDoubleArrayRegion(e, a, 0, maxSize, out);
    if (sediment) {
        (*e)->SetDoubleArrayRegion(e, b, 0, maxSize, sed);
        (*e)->SetDoubleArrayRegion(e, c, 0, maxSize, total);
    }
    free(out);
}

static void freeBnd(Bnd *b) {
    free(b->name), free(b->face), free(b->frac), free(b->rc), free(b);
}

JNIEXPORT void JNICALL Java_hec_surface_Native2DSolver_releaseSubbasins(JNIEnv *e, jobject self) {
    logLine("releaseSubbasins");
    while (subs) {
        Sub *s = subs;
        subs = s->next;
        while (s->b) {
            Bnd *b = s->b;
            s->b = b->next;
            freeBnd(b);
        }
        free(s->name), free(s->area), free(s->cfi), free(s->cfv), free(s->ci), free(s->cv);
        free(s->fi), free(s->fv), free(s->fr), free(s->dep), free(s);
    }
}

FN(setFortranLogFile, jstring file) {
    char *c = cstr(e, file);
    if (!c)
        return;
    FILE *f = fopen(c, "a");
    if (!f)
        thr(e, IAE, "cannot open log file");
    else {
        if (logFile)
            fclose(logFile);
        logFile = f;
        logLine("setFortranLogFile %s", c);
    }
    free(c);
}

FN(setUnitSystem, jint unitSystem) {
    if (unitSystem != 0 && unitSystem != 1) {
        thr(e, IAE, "unit system must be 0 (British) or 1 (SI)");
        return;
    }
    kManning = unitSystem ? 1.0 : 1.486;
    grav = unitSystem ? 9.81 : 32.174;
    nu = unitSystem ? 1.0e-6 : 1.1e-5;
    logLine("setUnitSystem %d", unitSystem);
}

static void setup(JNIEnv *e, jint count, jobjectArray names, int sediment) {
    if (!names) {
        thr(e, NPE, "null names");
        return;
    }
    if (count < 0 || count > (*e)->GetArrayLength(e, names)) {
        thr(e, IAE, "count out of range");
        return;
    }
    if (logFile)
        fprintf(logFile, "%s %d", sediment ? "setupBasinSediment" : "setupBasinFlow", count);
    for (int i = 0; i < count && !bad(e); i++) {
        jstring name = (*e)->GetObjectArrayElement(e, names, i);
        Sub *s = sediment ? sub(e, name) : NULL;
        char *c = sediment ? NULL : cstr(e, name);
        if (s)
            s->sed = 1;
        if (c) {
            s = calloc(1, sizeof(Sub));
            s->name = c;
            s->next = subs;
            subs = s;
        }
        if (s && logFile)
            fprintf(logFile, " %s", s->name);
        (*e)->DeleteLocalRef(e, name);
    }
    logLine("%s", "");
}

FN(setupBasinFlow, jint count, jobjectArray names) {
    setup(e, count, names, 0);
}

FN(setupBasinSediment, jint count, jobjectArray names) {
    setup(e, count, names, 1);
}

FN(initializeSubbasinGeometry, jstring name, jobject geometry) {
    Sub *s = sub(e, name);
    if (!s)
        return;
    if (!geometry) {
        thr(e, NPE, "null geometry");
        return;
    }
    int n = geti(e, geometry, "getNumberInternalCells"), nf, ni, nv;
    nf = bad(e) ? 0 : geti(e, geometry, "getNumberFaces");
    jobject areas = bad(e) ? NULL : get(e, geometry, "getCellAreas", "()[D");
    double *area = bad(e) ? NULL : arr(e, areas, n, 0);
    double *info = area ? getRows(e, geometry, "getCellFaceOrientationInfo", 2, 1, &ni) : NULL;
    double *vals = info ? getRows(e, geometry, "getCellFaceOrientationValues", 2, 1, &nv) : NULL;
    int ok = vals && (ni >= n || thr(e, IAE, "fewer face orientation rows than cells")) && spans(e, info, n, nv, 0);
    for (int i = 0; ok && i < nv; i++)
        ok = (vals[2 * i] >= 0 && vals[2 * i] < nf) || thr(e, IAE, "face index out of range");
    if (!ok) {
        free(area), free(info), free(vals);
        return;
    }
    free(s->area), free(s->cfi), free(s->cfv), free(s->dep), free(s->ci), free(s->cv), free(s->fi), free(s->fv);
    s->ci = s->cv = s->fi = s->fv = NULL;
    s->n = n, s->nf = nf, s->area = area, s->cfi = info, s->cfv = vals, s->ncfv = nv;
    s->dep = calloc((size_t)n * MAXG + 1, sizeof(double));
    setVol(s, 0);
    logLine("initializeSubbasinGeometry %s cells=%d faces=%d", s->name, n, nf);
}

FN(initializeSubbasinBathymetry, jstring name, jobject bathymetry) {
    Sub *s = sub(e, name);
    if (!s)
        return;
    if (!bathymetry) {
        thr(e, NPE, "null bathymetry");
        return;
    }
    int nci, ncv, nfi, nfv;
    double *ci = getRows(e, bathymetry, "getCellVolumeElevationInfo", 2, 1, &nci);
    double *cv = ci ? getRows(e, bathymetry, "getCellVolumeElevationValues", 2, 0, &ncv) : NULL;
    double *fi = cv ? getRows(e, bathymetry, "getFaceAreaElevationInfo", 2, 1, &nfi) : NULL;
    double *fv = fi ? getRows(e, bathymetry, "getFaceAreaElevationValues", 4, 0, &nfv) : NULL;
    if (!fv || (nci < s->n && !thr(e, IAE, "fewer cell tables than cells"))
            || (nfi < s->nf && !thr(e, IAE, "fewer face tables than faces"))
            || !spans(e, ci, s->n, ncv, 1) || !spans(e, fi, s->nf, nfv, 1)) {
        free(ci), free(cv), free(fi), free(fv);
        return;
    }
    free(s->ci), free(s->cv), free(s->fi), free(s->fv);
    s->ci = ci, s->cv = cv, s->fi = fi, s->fv = fv, s->ncv = ncv, s->nfv = nfv;
    setVol(s, s->vol);
    logLine("initializeSubbasinBathymetry %s cellRows=%d faceRows=%d", s->name, ncv, nfv);
}

static Bnd *addBoundary(JNIEnv *e, jstring subName, jstring name, jobject boundary, int type) {
    Sub *s = sub(e, subName);
    if (!s)
        return NULL;
    if (!boundary)
        return thr(e, NPE, "null boundary");
    jobject faces = get(e, boundary, "getFaceIndexes", "()[I");
    int nf = faces && !bad(e) ? (*e)->GetArrayLength(e, faces) : 0;
    double *face = bad(e) ? NULL : arr(e, faces, nf, 1);
    jobject fracs = face ? get(e, boundary, "getFaceFractions", "()[D") : NULL;
    double *frac = bad(e) || !face ? NULL : arr(e, fracs, nf, 0);
    char *c = frac ? cstr(e, name) : NULL;
    for (int f = 0; c && f < nf; f++)
        if (face[f] < 0 || face[f] >= s->nf) {
            free(c);
            c = thr(e, IAE, "boundary face index out of range");
        }
    if (!c) {
        free(face), free(frac);
        return NULL;
    }
    Bnd *b = calloc(1, sizeof(Bnd));
    b->name = c, b->type = type, b->nf = nf, b->frac = frac, b->face = malloc(sizeof(int) * (nf + 1));
    for (int f = 0; f < nf; f++)
        b->face[f] = (int)face[f];
    free(face);
    /* a boundary registered again under its name replaces the old one */
    for (Bnd **p = &s->b; *p; p = &(*p)->next)
        if (!strcmp((*p)->name, c)) {
            Bnd *old = *p;
            *p = old->next;
            freeBnd(old);
            break;
        }
    Bnd **p = &s->b;
    while (*p)
        p = &(*p)->next;
    *p = b;
    return b;
}

FN(setBoundaryFlow, jstring subName, jstring name, jobject boundary, jdouble unused0, jdouble unused1) {
    Bnd *b = addBoundary(e, subName, name, boundary, FLOW);
    if (b)
        logLine("setBoundaryFlow %s faces=%d %g %g", b->name, b->nf, unused0, unused1);
}

FN(setBoundaryStage, jstring subName, jstring name, jobject boundary, jdouble unused0, jdouble unused1) {
    Bnd *b = addBoundary(e, subName, name, boundary, STAGE);
    if (!b)
        return;
    jobject flag = get(e, boundary, "isUseInitialStage", "()Ljava/lang/Boolean;");
    if (!bad(e) && !flag)
        thr(e, NPE, "null initial-stage flag");
    if (bad(e))
        return;
    jmethodID id = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, flag), "booleanValue", "()Z");
    b->init = (*e)->CallBooleanMethod(e, flag, id);
    logLine("setBoundaryStage %s faces=%d useInitialStage=%d %g %g", b->name, b->nf, b->init, unused0, unused1);
}

FN(setBoundaryNormalDepth, jstring subName, jstring name, jobject boundary, jdouble slope) {
    Bnd *b = addBoundary(e, subName, name, boundary, NORMAL_DEPTH);
    if (b) {
        b->slope = slope;
        logLine("setBoundaryNormalDepth %s faces=%d slope=%g", b->name, b->nf, slope);
    }
}

FN(setBoundaryRatingCurve, jstring subName, jstring name, jobject boundary, jint count, jdoubleArray stage,
        jdoubleArray flow) {
    double *st = arr(e, stage, count, 0), *fl = st ? arr(e, flow, count, 0) : NULL;
    Bnd *b = fl ? addBoundary(e, subName, name, boundary, RATING_CURVE) : NULL;
    if (b) {
        b->nrc = count, b->rc = malloc(sizeof(double) * (2 * count + 1));
        for (int i = 0; i < count; i++)
            b->rc[2 * i] = st[i], b->rc[2 * i + 1] = fl[i];
        logLine("setBoundaryRatingCurve %s faces=%d count=%d", b->name, b->nf, count);
    }
    free(st), free(fl);
}

FN(setSubbasinNumberThreads, jstring name, jint numberThreads) {
    Sub *s = sub(e, name);
    if (s) {
        s->threads = numberThreads;
        logLine("setSubbasinNumberThreads %s %d", s->name, numberThreads);
    }
}

FN(setSubbasinImplicitFactor, jstring name, jdouble factor) {
    Sub *s = sub(e, name);
    if (s) {
        s->implicit = factor;
        logLine("setSubbasinImplicitFactor %s %g", s->name, factor);
    }
}

FN(setSubbasinControlParameters, jstring name, jdouble maximumCorrection, jdouble iterations, jdouble threads,
        jdouble cflTime, jint maxStageViscosity) {
    Sub *s = sub(e, name);
    if (s) {
        s->ctl[0] = maximumCorrection, s->ctl[1] = iterations, s->ctl[2] = threads, s->ctl[3] = cflTime;
        s->maxStageViscosity = maxStageViscosity;
        logLine("setSubbasinControlParameters %s %g %g %g %g %d", s->name, maximumCorrection, iterations, threads,
                cflTime, maxStageViscosity);
    }
}

FN(initializeSubbasinFlow, jstring name) {
    Sub *s = sub(e, name);
    if (!s)
        return;
    setVol(s, 0);
    for (Bnd *b = s->b; b; b = b->next)
        b->q = 0;
    logLine("initializeSubbasinFlow %s", s->name);
}

FN(initializeSubbasinFlowState, jstring name) {
    Sub *s = sub(e, name);
    if (!s || !ready(e, s))
        return;
    for (Bnd *b = s->b; b; b = b->next)
        if (b->type == STAGE && b->init) {
            setVol(s, poolVol(s, b->val));
            break;
        }
    logLine("initializeSubbasinFlowState %s volume=%g", s->name, s->vol);
}

FN(setBoundaryValueFlow, jstring subName, jstring name, jdouble value) {
    Sub *s;
    Bnd *b = bnd(e, subName, name, &s);
    if (b) {
        b->val = value;
        logLine("setBoundaryValueFlow %s %g", b->name, value);
    }
}

FN(setBoundaryValueStage, jstring subName, jstring name, jdouble value) {
    Sub *s;
    Bnd *b = bnd(e, subName, name, &s);
    if (b) {
        b->val = value;
        logLine("setBoundaryValueStage %s %g", b->name, value);
    }
}

FN(setBoundaryValueLoad, jstring subName, jstring name, jdouble value) {
    Sub *s;
    Bnd *b = bnd(e, subName, name, &s);
    if (b) {
        b->load = value;
        logLine("setBoundaryValueLoad %s %g", b->name, value);
    }
}

FN(initializeWarmUp, jstring name, jdouble startTime, jdouble endTime) {
    Sub *s = sub(e, name);
    if (s && ready(e, s)) {
        logLine("initializeWarmUp %s %g %g", s->name, startTime, endTime);
        step(s, endTime - startTime, 0, NULL);
    }
}

FN(subbasinSolvePeriodFlow, jstring name, jdouble startTime, jdouble endTime, jdoubleArray out, jint maxSize) {
    solve(e, name, startTime, endTime, out, NULL, NULL, maxSize, 0);
}

FN(subbasinSolvePeriodSediment, jstring name, jdouble startTime, jdouble endTime, jdoubleArray out,
        jdoubleArray load, jdoubleArray conc, jint maxSize) {
    solve(e, name, startTime, endTime, out, load, conc, maxSize, 1);
}

/* ---- sediment setup ---- */

FN(setSedimentProperties, jdoubleArray grainSizes, jint count, jdouble specificGravity, jdouble shapeFactor,
        jdouble porosityValue, jdouble angleOfRepose) {
    if (count > MAXG) {
        thr(e, IAE, "too many grain classes");
        return;
    }
    double *d = arr(e, grainSizes, count, 0);
    if (!d)
        return;
    memcpy(grain, d, sizeof(double) * count);
    free(d);
    ng = count, sg = specificGravity, shape = shapeFactor, porosity = porosityValue, repose = angleOfRepose;
    logLine("setSedimentProperties count=%d %g %g %g %g", count, sg, shape, porosity, repose);
}

static void keepMethod(JNIEnv *e, jstring name, jstring method, const char *call, int count) {
    Sub *s = sub(e, name);
    char *m = s ? cstr(e, method) : NULL;
    if (m && count < 0)
        logLine("%s %s %s", call, s->name, m);
    else if (m)
        logLine("%s %s %s count=%d", call, s->name, m, count);
    free(m);
}

FN(setFallVelocityMethod, jstring name, jstring method) {
    keepMethod(e, name, method, "setFallVelocityMethod", -1);
}

FN(setTransportPotentialMethod, jstring name, jstring method) {
    keepMethod(e, name, method, "setTransportPotentialMethod", -1);
}

FN(setCohesiveTransportMethod, jstring name, jstring method, jdoubleArray a, jdoubleArray b, jdoubleArray c,
        jdoubleArray dref, jint count) {
    keepMethod(e, name, method, "setCohesiveTransportMethod", count);
}

FN(setRhemParameters, jstring name, jdoubleArray values, jdoubleArray values2, jint count, jdouble cr, jdouble dr) {
    Sub *s = sub(e, name);
    if (s)
        logLine("setRhemParameters %s count=%d %g %g", s->name, count, cr, dr);
}

FN(setSubbasinMobilityFactor, jstring name, jdouble factor) {
    Sub *s = sub(e, name);
    if (s) {
        s->mobility = factor;
        logLine("setSubbasinMobilityFactor %s %g", s->name, factor);
    }
}

FN(setGrainSizeFractions, jstring name, jdoubleArray fractions, jint rowCount, jint columns) {
    Sub *s = sub(e, name);
    double *f = s && rowCount >= 0 && columns >= 0 ? arr(e, fractions, rowCount * columns, 0) : NULL;
    if (s && !f && !bad(e))
        thr(e, IAE, "negative rows or columns");
    if (!f)
        return;
    free(s->fr);
    s->fr = f, s->frr = rowCount, s->frc = columns;
    logLine("setGrainSizeFractions %s %d %d", s->name, rowCount, columns);
}

FN(checkSedimentSetup, jstring name) {
    Sub *s = sub(e, name);
    if (!s)
        return;
    logLine("checkSedimentSetup %s", s->name);
    if (!sedimentSetupOk(s))
        thr(e, ISE, "sediment setup incomplete: grain classes, or one fraction row per cell summing to 1");
}

FN(initializeSubbasinSediment, jstring name) {
    Sub *s = sub(e, name);
    if (!s)
        return;
    memset(s->M, 0, sizeof s->M), memset(s->D, 0, sizeof s->D);
    memset(s->dep, 0, sizeof(double) * s->n * MAXG);
    for (Bnd *b = s->b; b; b = b->next)
        memset(b->lo, 0, sizeof b->lo), b->cum = 0;
    logLine("initializeSubbasinSediment %s", s->name);
}

/* ---- results ---- */

enum { VOLUME, SURFACE, WET_AREA, VELOCITY, CONC, TOTAL_CONC, BED, TOTAL_BED, ACTIVE };

static void put(JNIEnv *e, jdoubleArray a, int max, int n, double *v) {
    if (!a)
        thr(e, NPE, "null values");
    else
        (*e)->SetDoubleArrayRegion(e, a, 0, max < n ? (max < 0 ? 0 : max) : n, v);
}

static int grainOk(JNIEnv *e, int g) {
    return (g >= 0 && g < ng) || thr(e, IAE, "grain id out of range");
}

static void faceVelocities(Sub *s, double *v) {
    memset(v, 0, sizeof(double) * (s->nf + 1));
    for (Bnd *b = s->b; b; b = b->next)
        for (int f = 0; f < b->nf; f++) {
            double a = faceVal(s, b->face[f], 1, s->z);
            if (a > 0)
                v[b->face[f]] += b->frac[f] * b->q / a;
        }
}

static void cells(JNIEnv *e, jstring name, jdoubleArray values, jint max, int what, int grainId) {
    Sub *s = sub(e, name);
    if (!s || ((what == CONC || what == BED || what == ACTIVE) && !grainOk(e, grainId)) || !ready(e, s))
        return;
    double *v = malloc(sizeof(double) * (s->n + s->nf + 2)), *fvel = v + s->n + 1;
    faceVelocities(s, fvel);
    for (int i = 0; i < s->n; i++) {
        double wa, vol = cellVol(s, i, s->z, &wa), lowest = s->cv[2 * (int)s->ci[2 * i]], r = 0;
        int wet = s->z > lowest;
        switch (what) {
            case VOLUME: r = vol; break;
            case SURFACE: r = wet ? s->z : lowest; break;
            case WET_AREA: r = wet ? wa : 0; break;
            case VELOCITY:
                for (int k = 0; k < s->cfi[2 * i + 1]; k++)
                    r = fmax(r, fabs(fvel[(int)s->cfv[2 * ((int)s->cfi[2 * i] + k)]]));
                break;
            case CONC: r = wet ? conc(s, grainId) : 0; break;
            case TOTAL_CONC:
                for (int g = 0; g < ng && wet; g++)
                    r += conc(s, g);
                break;
            case ACTIVE:
                r = wet && s->M[grainId] + s->D[grainId] > 0 ? s->M[grainId] / (s->M[grainId] + s->D[grainId]) : 0;
                break;
            default:
                for (int g = 0; g < ng; g++)
                    if (what == TOTAL_BED || g == grainId)
                        r += s->area[i] > 0 ? s->dep[i * MAXG + g] / (sg * (1 - porosity) * s->area[i]) : 0;
        }
        v[i] = r;
    }
    put(e, values, max, s->n, v);
    free(v);
}

FN(getSubbasinCellVolume, jstring name, jdoubleArray values, jint max) {
    cells(e, name, values, max, VOLUME, 0);
}

FN(getSubbasinCellWaterSurface, jstring name, jdoubleArray values, jint max) {
    cells(e, name, values, max, SURFACE, 0);
}

FN(getSubbasinCellWetArea, jstring name, jdoubleArray values, jint max) {
    cells(e, name, values, max, WET_AREA, 0);
}

FN(getSubbasinCellVelocity, jstring name, jdoubleArray values, jint max) {
    cells(e, name, values, max, VELOCITY, 0);
}

FN(getSubbasinCellConcentration, jstring name, jdoubleArray values, jint max, jint grainId) {
    cells(e, name, values, max, CONC, grainId);
}

FN(getSubbasinCellTotalConcentration, jstring name, jdoubleArray values, jint max) {
    cells(e, name, values, max, TOTAL_CONC, 0);
}

FN(getSubbasinCellBedChange, jstring name, jdoubleArray values, jint max, jint grainId) {
    cells(e, name, values, max, BED, grainId);
}

FN(getSubbasinCellTotalBedChange, jstring name, jdoubleArray values, jint max) {
    cells(e, name, values, max, TOTAL_BED, 0);
}

FN(getSubbasinCellActiveFraction, jstring name, jdoubleArray values, jint max, jint grainId) {
    cells(e, name, values, max, ACTIVE, grainId);
}

FN(getSubbasinFaceVelocity, jstring name, jdoubleArray values, jint max) {
    Sub *s = sub(e, name);
    if (!s || !ready(e, s))
        return;
    double *v = malloc(sizeof(double) * (s->nf + 1));
    faceVelocities(s, v);
    put(e, values, max, s->nf, v);
    free(v);
}

enum { OUTFLOW = 10, STAGE_AT, LOAD, TOTAL_LOAD };

/* per face of a boundary: what = OUTFLOW, STAGE_AT, LOAD, TOTAL_LOAD, CONC or TOTAL_CONC */
static void faces(JNIEnv *e, jstring subName, jstring name, jdoubleArray values, int what, int grainId) {
    Sub *s;
    Bnd *b = bnd(e, subName, name, &s);
    if (!b || ((what == LOAD || what == CONC) && !grainOk(e, grainId)))
        return;
    double *v = malloc(sizeof(double) * (b->nf + 1)), r = 0;
    for (int g = 0; g < ng; g++)
        if (g == grainId || what == TOTAL_CONC)
            r += conc(s, g);
    for (int f = 0; f < b->nf; f++) {
        v[f] = what == OUTFLOW ? b->frac[f] * b->q
                : what == STAGE_AT ? s->z
                : what == LOAD ? b->frac[f] * (b->lo[grainId] - b->load * classShare(s, grainId))
                : what == TOTAL_LOAD ? b->frac[f] * b->cum : r;
    }
    put(e, values, b->nf, b->nf, v);
    free(v);
}

FN(getBoundaryOutflow, jstring subName, jstring name, jdoubleArray outflow) {
    faces(e, subName, name, outflow, OUTFLOW, 0);
}

FN(getBoundaryStage, jstring subName, jstring name, jdoubleArray stage) {
    faces(e, subName, name, stage, STAGE_AT, 0);
}

FN(getBoundaryLoad, jstring subName, jstring name, jdoubleArray load, jint grainId) {
    faces(e, subName, name, load, LOAD, grainId);
}

FN(getBoundaryTotalLoad, jstring subName, jstring name, jdoubleArray load) {
    faces(e, subName, name, load, TOTAL_LOAD, 0);
}

FN(getBoundaryConcentration, jstring subName, jstring name, jdoubleArray concentrations, jint grainId) {
    faces(e, subName, name, concentrations, CONC, grainId);
}

FN(getBoundaryTotalConcentration, jstring subName, jstring name, jdoubleArray concentrations) {
    faces(e, subName, name, concentrations, TOTAL_CONC, -1);
}
