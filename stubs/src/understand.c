/*
 * Stand-in for the Understand analysis engine's native library (not the real engine): the natives of
 * com.cyleto.understand and of com.cyleto.understand.plugin.nativeutils.EclipseUtil over the text
 * database of udb.c. Every Java object holds ptr = (serial of its open database << 32) | index, so a
 * call on an object of a closed database throws IllegalStateException.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#include "udb.h"

#define PKG "com/cyleto/understand/"
#define IB "com/cyleto/understand/plugin/nativeutils/InfoBrowserField"

typedef struct { jlong serial; Udb *db; } Open;
static Open *opens;
static int nopens;
static jlong serials;

static void throw(JNIEnv *env, const char *cls, const char *msg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static jlong ptr_of(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, "ptr", "J"));
}

/* The database of a binding object and its index there; NULL (with IllegalStateException) once closed. */
static Udb *db_of(JNIEnv *env, jobject obj, int *index) {
    jlong ptr = ptr_of(env, obj);
    if (index) *index = (int)(ptr & 0xffffffff);
    for (int i = 0; i < nopens; i++)
        if (opens[i].serial == ptr >> 32) return opens[i].db;
    throw(env, "java/lang/IllegalStateException", "The database is closed");
    return NULL;
}

static jlong serial_of(Udb *db) {
    for (int i = 0; i < nopens; i++)
        if (opens[i].db == db) return opens[i].serial;
    return 0;
}

static jobject make(JNIEnv *env, const char *cls, Udb *db, int index) {
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"),
                             serial_of(db) << 32 | (jlong)index);
}

static jobject entity(JNIEnv *env, Udb *db, int index) {
    return index < 0 ? NULL : make(env, PKG "Entity", db, index);
}

static jobjectArray objects(JNIEnv *env, const char *cls, Udb *db, const int *indexes, int n) {
    jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, cls), NULL);
    for (int i = 0; i < n; i++) {
        jobject o = make(env, cls, db, indexes[i]);
        (*env)->SetObjectArrayElement(env, arr, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return arr;
}

static int by_text(const void *a, const void *b) {
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* A Java String[] of the list; with sort, sorted and without repeats. */
static jobjectArray strings(JNIEnv *env, const char **list, int n, int sort) {
    if (sort) qsort(list, n, sizeof *list, by_text);
    int kept = 0;
    for (int i = 0; i < n; i++)
        if (!sort || !kept || strcmp(list[kept - 1], list[i])) list[kept++] = list[i];
    jobjectArray arr = (*env)->NewObjectArray(env, kept, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < kept; i++) {
        jstring s = (*env)->NewStringUTF(env, list[i]);
        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return arr;
}

/* A Java string as C text (freed with release), NULL for null. */
static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

static const char *metric_value(Udb *db, int ent, const char *name) {
    for (int i = 0; i < db->nmetrics; i++)
        if (db->metrics[i].ent == ent && !strcmp(db->metrics[i].name, name)) return db->metrics[i].value;
    return NULL;
}

/* The references of an entity whose kind matches relations and whose other entity's kind matches
   entities; unique keeps the first one to each other entity. */
static int refs_of(Udb *db, int ent, const char *entities, const char *relations, int unique, int *out) {
    int n = 0;
    for (int i = 0; i < db->nrefs; i++) {
        UdbRef *r = &db->refs[i];
        if (r->ent != ent || !udb_matches(r->kind, relations) || !udb_matches(db->ents[r->other].kind, entities))
            continue;
        int seen = 0;
        for (int j = 0; unique && j < n; j++) seen |= db->refs[out[j]].other == r->other;
        if (!seen) out[n++] = i;
    }
    return n;
}

/* ---- the list of recent databases, newest first, in the user's home ---- */

static char *recent_path(void) {
    static char path[4096];
    snprintf(path, sizeof path, "%s/.understand_recent", getenv("HOME") ? getenv("HOME") : ".");
    return path;
}

static int recent_read(char ***list) {
    FILE *f = fopen(recent_path(), "r");
    char line[4096];
    int n = 0;
    *list = NULL;
    while (f && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = '\0';
        if (!*line) continue;
        *list = realloc(*list, (n + 1) * sizeof **list);
        (*list)[n++] = strdup(line);
    }
    if (f) fclose(f);
    return n;
}

static void recent_add(const char *path) {
    char **list;
    int n = recent_read(&list);
    FILE *f = fopen(recent_path(), "w");
    if (f) {
        fprintf(f, "%s\n", path);
        for (int i = 0; i < n; i++)
            if (strcmp(list[i], path)) fprintf(f, "%s\n", list[i]);
        fclose(f);
    }
    for (int i = 0; i < n; i++) free(list[i]);
    free(list);
}

/* ---- com.cyleto.understand.Understand ---- */

JNIEXPORT jobject JNICALL Java_com_cyleto_understand_Understand_open(JNIEnv *env, jclass cls, jstring jpath) {
    const char *path = chars(env, jpath);
    char err[4200];
    Udb *db = path ? udb_read(path, err, sizeof err) : NULL;
    if (!db) {
        throw(env, PKG "UnderstandException", path ? err : "No database path");
        release(env, jpath, path);
        return NULL;
    }
    recent_add(path);
    release(env, jpath, path);
    opens = realloc(opens, (nopens + 1) * sizeof *opens);
    opens[nopens++] = (Open){++serials, db};
    return make(env, PKG "Database", db, 0);
}

JNIEXPORT jobjectArray JNICALL Java_com_cyleto_understand_Understand_metriclist(JNIEnv *env, jclass cls, jstring jkinds) {
    const char *kinds = chars(env, jkinds), **names = NULL;
    int n = 0;
    for (int o = 0; o < nopens; o++) {
        Udb *db = opens[o].db;
        for (int i = 0; i < db->nmetrics; i++) {
            if (!udb_matches(db->ents[db->metrics[i].ent].kind, kinds)) continue;
            names = realloc(names, (n + 1) * sizeof *names);
            names[n++] = db->metrics[i].name;
        }
    }
    jobjectArray arr = strings(env, names, n, 1);
    free(names);
    release(env, jkinds, kinds);
    return arr;
}

/* ---- com.cyleto.understand.Database ---- */

JNIEXPORT jstring JNICALL Java_com_cyleto_understand_Database_name(JNIEnv *env, jobject self) {
    Udb *db = db_of(env, self, NULL);
    return db ? (*env)->NewStringUTF(env, db->path) : NULL;
}

/* Closing a closed database does nothing. */
JNIEXPORT void JNICALL Java_com_cyleto_understand_Database_close(JNIEnv *env, jobject self) {
    jlong ptr = ptr_of(env, self);
    for (int i = 0; i < nopens; i++) {
        if (opens[i].serial != ptr >> 32) continue;
        udb_free(opens[i].db);
        opens[i] = opens[--nopens];
        return;
    }
}

static jobjectArray ents_matching(JNIEnv *env, Udb *db, jstring jkinds, int with_metrics) {
    const char *kinds = chars(env, jkinds);
    int *found = calloc(db->nents + 1, sizeof *found), n = 0;
    for (int i = 0; i < db->nents; i++) {
        int has = 0;
        for (int m = 0; with_metrics && m < db->nmetrics; m++) has |= db->metrics[m].ent == i;
        if (udb_matches(db->ents[i].kind, kinds) && (has || !with_metrics)) found[n++] = i;
    }
    jobjectArray arr = objects(env, PKG "Entity", db, found, n);
    free(found);
    release(env, jkinds, kinds);
    return arr;
}

JNIEXPORT jobjectArray JNICALL Java_com_cyleto_understand_Database_ents(JNIEnv *env, jobject self, jstring kinds) {
    Udb *db = db_of(env, self, NULL);
    return db ? ents_matching(env, db, kinds, 0) : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_cyleto_understand_Database_language(JNIEnv *env, jobject self) {
    Udb *db = db_of(env, self, NULL);
    return db ? strings(env, (const char **)db->langs, db->nlangs, 0) : NULL;
}

static void uniquename(Udb *db, int i, char *out, size_t len) {
    snprintf(out, len, "%s@%d", db->ents[i].longname, db->ents[i].id);
}

JNIEXPORT jobject JNICALL Java_com_cyleto_understand_Database_lookup_1uniquename(JNIEnv *env, jobject self, jstring jname) {
    Udb *db = db_of(env, self, NULL);
    const char *name = chars(env, jname);
    int found = -1;
    char unique[4200];
    for (int i = 0; db && name && found < 0 && i < db->nents; i++) {
        uniquename(db, i, unique, sizeof unique);
        if (!strcmp(unique, name)) found = i;
    }
    release(env, jname, name);
    return db ? entity(env, db, found) : NULL;
}

/* The treemap: a rectangle for each entity, split by halves of the total size along the longer side. */
typedef struct { double size, color; } Cell;
enum { TW = 640, TH = 480 };

static void fill(unsigned char *px, int x, int y, int w, int h, const unsigned char rgb[3]) {
    for (int j = y; j < y + h; j++)
        for (int i = x; i < x + w; i++) {
            int edge = i == x || j == y || i == x + w - 1 || j == y + h - 1;
            for (int k = 0; k < 3; k++) px[(j * TW + i) * 3 + k] = edge ? 64 : rgb[k];
        }
}

static void treemap(unsigned char *px, Cell *cells, int n, double lo, double hi, int x, int y, int w, int h) {
    if (n == 1) {
        double t = hi > lo ? (cells[0].color - lo) / (hi - lo) : 0;
        unsigned char rgb[3] = {(unsigned char)(60 + 195 * t), (unsigned char)(200 - 140 * t), 60};
        if (w > 0 && h > 0) fill(px, x, y, w, h, rgb);
        return;
    }
    double total = 0, first = 0;
    for (int i = 0; i < n; i++) total += cells[i].size;
    int k = 0;
    while (k < n - 1 && (k == 0 || first < total / 2)) first += cells[k++].size;
    if (w >= h) {
        int w1 = (int)(w * first / total);
        treemap(px, cells, k, lo, hi, x, y, w1, h);
        treemap(px, cells + k, n - k, lo, hi, x + w1, y, w - w1, h);
    } else {
        int h1 = (int)(h * first / total);
        treemap(px, cells, k, lo, hi, x, y, w, h1);
        treemap(px, cells + k, n - k, lo, hi, x, y + h1, w, h - h1);
    }
}

static int by_size(const void *a, const void *b) {
    double d = ((const Cell *)b)->size - ((const Cell *)a)->size;
    return (d > 0) - (d < 0);
}

static void le(unsigned char *p, unsigned v, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (unsigned char)(v >> (8 * i));
}

JNIEXPORT jbyteArray JNICALL Java_com_cyleto_understand_Database_metrics_1treemap(JNIEnv *env, jobject self,
        jstring jsize, jstring jcolor, jstring jkinds) {
    Udb *db = db_of(env, self, NULL);
    if (!db) return NULL;
    const char *size = chars(env, jsize), *color = chars(env, jcolor), *kinds = chars(env, jkinds);
    Cell *cells = malloc((db->nents + 1) * sizeof *cells);
    int n = 0;
    double lo = 0, hi = 0;
    for (int i = 0; i < db->nents; i++) {
        const char *s = size ? metric_value(db, i, size) : NULL, *c = color ? metric_value(db, i, color) : NULL;
        if (!s || atof(s) <= 0 || !udb_matches(db->ents[i].kind, kinds)) continue;
        cells[n] = (Cell){atof(s), c ? atof(c) : 0};
        lo = n && lo < cells[n].color ? lo : cells[n].color;
        hi = n && hi > cells[n].color ? hi : cells[n].color;
        n++;
    }
    qsort(cells, n, sizeof *cells, by_size);
    enum { HEADER = 54, DATA = TW * TH * 3 };
    unsigned char *bmp = calloc(1, HEADER + DATA), *rgb = malloc(DATA);
    memset(rgb, 255, DATA);
    if (n) treemap(rgb, cells, n, lo, hi, 0, 0, TW, TH);
    bmp[0] = 'B';
    bmp[1] = 'M';
    le(bmp + 2, HEADER + DATA, 4);
    le(bmp + 10, HEADER, 4);
    le(bmp + 14, 40, 4);
    le(bmp + 18, TW, 4);
    le(bmp + 22, TH, 4);
    le(bmp + 26, 1, 2);
    le(bmp + 28, 24, 2);
    le(bmp + 34, DATA, 4);
    for (int j = 0; j < TH; j++) /* rows bottom-up, pixels as blue, green, red */
        for (int i = 0; i < TW; i++)
            for (int k = 0; k < 3; k++)
                bmp[HEADER + ((TH - 1 - j) * TW + i) * 3 + k] = rgb[(j * TW + i) * 3 + 2 - k];
    jbyteArray arr = (*env)->NewByteArray(env, HEADER + DATA);
    (*env)->SetByteArrayRegion(env, arr, 0, HEADER + DATA, (jbyte *)bmp);
    free(bmp);
    free(rgb);
    free(cells);
    release(env, jsize, size);
    release(env, jcolor, color);
    release(env, jkinds, kinds);
    return arr;
}

/* ---- com.cyleto.understand.Entity ---- */

#define ENTITY(fail) \
    int index; \
    Udb *db = db_of(env, self, &index); \
    if (!db) return fail; \
    UdbEnt *e __attribute__((unused)) = &db->ents[index];

JNIEXPORT jint JNICALL Java_com_cyleto_understand_Entity_id(JNIEnv *env, jobject self) {
    ENTITY(0)
    return e->id;
}

JNIEXPORT jstring JNICALL Java_com_cyleto_understand_Entity_name(JNIEnv *env, jobject self) {
    ENTITY(NULL)
    return (*env)->NewStringUTF(env, e->name);
}

JNIEXPORT jstring JNICALL Java_com_cyleto_understand_Entity_uniquename(JNIEnv *env, jobject self) {
    ENTITY(NULL)
    char unique[4200];
    uniquename(db, index, unique, sizeof unique);
    return (*env)->NewStringUTF(env, unique);
}

JNIEXPORT jstring JNICALL Java_com_cyleto_understand_Entity_longname(JNIEnv *env, jobject self, jboolean end) {
    ENTITY(NULL)
    return (*env)->NewStringUTF(env, e->longname);
}

JNIEXPORT jobjectArray JNICALL Java_com_cyleto_understand_Entity_refs(JNIEnv *env, jobject self,
        jstring jentities, jstring jrelations, jboolean unique) {
    ENTITY(NULL)
    const char *entities = chars(env, jentities), *relations = chars(env, jrelations);
    int *found = malloc((db->nrefs + 1) * sizeof *found);
    int n = refs_of(db, index, entities, relations, unique, found);
    jobjectArray arr = objects(env, PKG "Reference", db, found, n);
    free(found);
    release(env, jentities, entities);
    release(env, jrelations, relations);
    return arr;
}

/* A Kind's index is that of an entity of the kind. */
JNIEXPORT jobject JNICALL Java_com_cyleto_understand_Entity_kind(JNIEnv *env, jobject self) {
    ENTITY(NULL)
    return make(env, PKG "Kind", db, index);
}

static jobject boxed(JNIEnv *env, const char *cls, const char *sig, jvalue v) {
    jclass c = (*env)->FindClass(env, cls);
    char desc[64];
    snprintf(desc, sizeof desc, "(%s)L%s;", sig, cls);
    return (*env)->CallStaticObjectMethodA(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", desc), &v);
}

JNIEXPORT jobject JNICALL Java_com_cyleto_understand_Entity_metric__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring jname) {
    ENTITY(NULL)
    const char *name = chars(env, jname), *value = name ? metric_value(db, index, name) : NULL;
    int known = value != NULL;
    for (int i = 0; name && i < db->nmetrics; i++) known |= !strcmp(db->metrics[i].name, name);
    release(env, jname, name);
    if (!known) return NULL;
    if (value && strpbrk(value, ".eE")) return boxed(env, "java/lang/Double", "D", (jvalue){.d = atof(value)});
    return boxed(env, "java/lang/Integer", "I", (jvalue){.i = value ? atoi(value) : 0});
}

/* ---- com.cyleto.understand.Reference and Kind ---- */

#define REFERENCE(fail) \
    int index; \
    Udb *db = db_of(env, self, &index); \
    if (!db) return fail; \
    UdbRef *r = &db->refs[index];

JNIEXPORT jobject JNICALL Java_com_cyleto_understand_Reference_file(JNIEnv *env, jobject self) {
    REFERENCE(NULL)
    return entity(env, db, r->file);
}

JNIEXPORT jint JNICALL Java_com_cyleto_understand_Reference_line(JNIEnv *env, jobject self) {
    REFERENCE(0)
    return r->line;
}

JNIEXPORT jint JNICALL Java_com_cyleto_understand_Reference_column(JNIEnv *env, jobject self) {
    REFERENCE(0)
    return r->column;
}

JNIEXPORT jboolean JNICALL Java_com_cyleto_understand_Kind_check(JNIEnv *env, jobject self, jstring jfilter) {
    ENTITY(JNI_FALSE)
    const char *filter = chars(env, jfilter);
    jboolean match = udb_matches(e->kind, filter) ? JNI_TRUE : JNI_FALSE;
    release(env, jfilter, filter);
    return match;
}

JNIEXPORT jstring JNICALL Java_com_cyleto_understand_Kind_name(JNIEnv *env, jobject self) {
    ENTITY(NULL)
    return (*env)->NewStringUTF(env, e->kind);
}

/* ---- com.cyleto.understand.plugin.nativeutils.EclipseUtil ---- */

#define EU(name) Java_com_cyleto_understand_plugin_nativeutils_EclipseUtil_##name

JNIEXPORT jobjectArray JNICALL EU(filters)(JNIEnv *env, jclass cls, jobject jdb) {
    Udb *db = db_of(env, jdb, NULL);
    if (!db) return NULL;
    const char **kinds = malloc((db->nents + 1) * sizeof *kinds);
    for (int i = 0; i < db->nents; i++) kinds[i] = db->ents[i].kind;
    jobjectArray arr = strings(env, kinds, db->nents, 1);
    free(kinds);
    return arr;
}

/* The engine's licence check: the stand-in has no licence, so it always refuses. */
JNIEXPORT jboolean JNICALL EU(validateLicense)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL EU(getEntity)(JNIEnv *env, jclass cls, jobject jdb, jstring jname, jstring jfile,
        jint line, jint column) {
    Udb *db = db_of(env, jdb, NULL);
    if (!db) return NULL;
    const char *name = chars(env, jname), *file = chars(env, jfile);
    int found = -1;
    for (int i = 0; name && file && found < 0 && i < db->nrefs; i++) {
        UdbRef *r = &db->refs[i];
        if (r->line == line && !strcmp(db->ents[r->file].longname, file) && !strcmp(db->ents[r->ent].name, name))
            found = r->ent;
    }
    for (int i = 0; name && found < 0 && i < db->nents; i++)
        if (!strcmp(db->ents[i].name, name)) found = i;
    release(env, jname, name);
    release(env, jfile, file);
    return entity(env, db, found);
}

JNIEXPORT jobjectArray JNICALL EU(filteredEnts)(JNIEnv *env, jclass cls, jobject jdb, jstring kinds) {
    Udb *db = db_of(env, jdb, NULL);
    return db ? ents_matching(env, db, kinds, 0) : NULL;
}

JNIEXPORT jobjectArray JNICALL EU(metricEnts)(JNIEnv *env, jclass cls, jobject jdb) {
    Udb *db = db_of(env, jdb, NULL);
    return db ? ents_matching(env, db, NULL, 1) : NULL;
}

/* An InfoBrowserField made through its private constructor, with its tokens: texts[i] linked to
   ents[i] (-1 for none), the first one bold when bold is set. */
static jobject ib_field(JNIEnv *env, Udb *db, jobject parent, const UdbRef *at, const char *hl,
                        int n, const char **texts, const int *ents, int bold) {
    jclass fc = (*env)->FindClass(env, IB), tc = (*env)->FindClass(env, IB "$Token");
    jstring file = at ? (*env)->NewStringUTF(env, db->ents[at->file].longname) : NULL;
    jstring jhl = hl ? (*env)->NewStringUTF(env, hl) : NULL;
    jobject field = (*env)->NewObject(env, fc,
        (*env)->GetMethodID(env, fc, "<init>", "(L" IB ";Ljava/lang/String;IILjava/lang/String;)V"),
        parent, file, at ? at->line : 0, at ? at->column : 0, jhl);
    jmethodID token = (*env)->GetMethodID(env, tc, "<init>", "(L" IB ";Ljava/lang/String;L" PKG "Entity;ZZZ)V");
    jobjectArray tokens = (*env)->NewObjectArray(env, n, tc, NULL);
    for (int i = 0; i < n; i++) {
        jstring text = (*env)->NewStringUTF(env, texts[i]);
        jobject ent = entity(env, db, ents[i]);
        jobject t = (*env)->NewObject(env, tc, token, field, text, ent, (jboolean)(bold && i == 0), JNI_FALSE, JNI_FALSE);
        (*env)->SetObjectArrayElement(env, tokens, i, t);
    }
    (*env)->SetObjectField(env, field, (*env)->GetFieldID(env, fc, "tokens", "[L" IB "$Token;"), tokens);
    return field;
}

static void ib_children(JNIEnv *env, jobject field, jobject *children, int n) {
    jclass fc = (*env)->FindClass(env, IB);
    jobjectArray arr = (*env)->NewObjectArray(env, n, fc, NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, arr, i, children[i]);
    (*env)->SetObjectField(env, field, (*env)->GetFieldID(env, fc, "children", "[L" IB ";"), arr);
}

/* The entity's name; its kind; where it is defined; its metrics; a line for each kind of reference. */
JNIEXPORT jobject JNICALL EU(detailedIb)(JNIEnv *env, jclass cls, jobject self, jstring fields) {
    ENTITY(NULL)
    int none[3] = {-1, -1, -1}, *refs = malloc((db->nrefs + 1) * sizeof *refs);
    int nrefs = refs_of(db, index, NULL, NULL, 0, refs), nlines = 0;
    jobject root = ib_field(env, db, NULL, NULL, NULL, 1, (const char *[]){e->name}, &index, 1);
    jobject *lines = malloc((nrefs + 3) * sizeof *lines);
    char text[4200];

    snprintf(text, sizeof text, "Kind: %s", e->kind);
    lines[nlines++] = ib_field(env, db, root, NULL, NULL, 1, (const char *[]){text}, none, 0);
    int def[1];
    if (refs_of(db, index, NULL, "definein", 0, def)) {
        UdbRef *r = &db->refs[def[0]];
        snprintf(text, sizeof text, ", line %d", r->line);
        lines[nlines++] = ib_field(env, db, root, r, e->name, 3,
            (const char *[]){"Defined in ", db->ents[r->file].name, text}, (int[]){-1, r->file, -1}, 0);
    }
    int nmetrics = 0;
    for (int m = 0; m < db->nmetrics; m++) nmetrics += db->metrics[m].ent == index;
    if (nmetrics) {
        jobject metrics = lines[nlines++] = ib_field(env, db, root, NULL, NULL, 1, (const char *[]){"Metrics"}, none, 0);
        jobject *values = malloc(nmetrics * sizeof *values);
        for (int m = 0, k = 0; m < db->nmetrics; m++) {
            if (db->metrics[m].ent != index) continue;
            snprintf(text, sizeof text, "%s: %s", db->metrics[m].name, db->metrics[m].value);
            values[k++] = ib_field(env, db, metrics, NULL, NULL, 1, (const char *[]){text}, none, 0);
        }
        ib_children(env, metrics, values, nmetrics);
        free(values);
    }
    for (int i = 0; i < nrefs; i++) {
        const char *kind = db->refs[refs[i]].kind;
        int first = 1, n = 0;
        for (int j = 0; j < i; j++) first &= strcmp(db->refs[refs[j]].kind, kind) != 0;
        if (!first) continue;
        jobject group = lines[nlines++] = ib_field(env, db, root, NULL, NULL, 1, &kind, none, 0);
        jobject *items = malloc(nrefs * sizeof *items);
        for (int j = i; j < nrefs; j++) {
            UdbRef *r = &db->refs[refs[j]];
            if (strcmp(r->kind, kind)) continue;
            snprintf(text, sizeof text, "   %s, line %d", db->ents[r->file].name, r->line);
            /* the name written at a reference is the other entity's, or for a by or in kind this one's */
            size_t len = strlen(kind);
            const char *written = len > 2 && (!strcasecmp(kind + len - 2, "by") || !strcasecmp(kind + len - 2, "in"))
                                  ? e->name : db->ents[r->other].name;
            items[n++] = ib_field(env, db, group, r, written, 2,
                (const char *[]){db->ents[r->other].name, text}, (int[]){r->other, -1}, 0);
        }
        ib_children(env, group, items, n);
        free(items);
    }
    ib_children(env, root, lines, nlines);
    free(lines);
    free(refs);
    return root;
}

/* ---- graphs, drawn through the GraphView.EclipseDevice that the view hands in ---- */

static jobject call(JNIEnv *env, jobject target, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, sig);
    char returns = strchr(sig, ')')[1];
    jobject result = NULL;
    if (returns == 'V') (*env)->CallVoidMethodV(env, target, m, args);
    else if (returns == 'Z') (*env)->CallBooleanMethodV(env, target, m, args);
    else result = (*env)->CallObjectMethodV(env, target, m, args);
    va_end(args);
    return result;
}

static jobject point(JNIEnv *env, int x, int y) {
    jclass c = (*env)->FindClass(env, "org/eclipse/draw2d/geometry/Point");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(II)V"), x, y);
}

static jobject java_new(JNIEnv *env, const char *cls) {
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static void put(JNIEnv *env, jobject map, const char *key, jobject value) {
    call(env, map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", (*env)->NewStringUTF(env, key), value);
}

#define COLOR "Lorg/eclipse/swt/graphics/Color;"
#define PT "Lorg/eclipse/draw2d/geometry/Point;"
enum { BOX_H = 24, GAP = 16, MARGIN = 20, SPREAD = 100 };
#define BOX_W(name) (20 + 10 * (int)strlen(name))

static void box(JNIEnv *env, jobject dev, Udb *db, int ent, int x, int y, jobject font, jobject black) {
    int w = BOX_W(db->ents[ent].name);
    jobject sync = entity(env, db, ent);
    call(env, dev, "DoDrawRectangle", "(" PT PT "III" COLOR COLOR "Ljava/lang/Object;)V", point(env, x, y),
         point(env, x + w, y + BOX_H), 6, 1, 1, black, call(env, dev, "getColor", "(III)" COLOR, 255, 255, 200), sync);
    call(env, dev, "DoDrawText", "(Ljava/lang/String;" PT "IILorg/eclipse/swt/graphics/Font;" COLOR COLOR "Ljava/lang/Object;)V",
         (*env)->NewStringUTF(env, db->ents[ent].name), point(env, x + 6, y + 4), w - 12, BOX_H - 8, font, black, NULL, sync);
}

JNIEXPORT void JNICALL EU(graph)(JNIEnv *env, jclass cls, jobject dev, jobject self, jstring jname, jstring jopts) {
    ENTITY()
    const char *name = chars(env, jname), *opts = chars(env, jopts), *relation = NULL;
    if (name && !strcmp(name, "Calls")) relation = "call";
    if (name && !strcmp(name, "Called By")) relation = "callby";
    int vertical = opts && strstr(opts, "Layout=Vertical");
    char msg[256];
    snprintf(msg, sizeof msg, "Unknown graph: %s", name ? name : "");
    release(env, jname, name);
    release(env, jopts, opts);
    if (!relation) {
        throw(env, PKG "UnderstandException", msg);
        return;
    }
    int *refs = malloc((db->nrefs + 1) * sizeof *refs), n = refs_of(db, index, NULL, relation, 1, refs);
    int widest = BOX_W(e->name), across = 0;
    for (int i = 0; i < n; i++) {
        int w = BOX_W(db->ents[db->refs[refs[i]].other].name);
        widest = w > widest ? w : widest;
        across += (vertical ? w : BOX_H) + GAP;
    }
    int width = vertical ? 2 * MARGIN + (across > widest ? across : widest) : 2 * MARGIN + 2 * widest + SPREAD;
    int height = vertical ? 2 * MARGIN + 2 * BOX_H + SPREAD : 2 * MARGIN + (across > BOX_H ? across : BOX_H);
    int rx = vertical ? MARGIN + (width - 2 * MARGIN - widest) / 2 : MARGIN;
    int ry = vertical ? MARGIN : MARGIN + (height - 2 * MARGIN - BOX_H) / 2;
    jobject black = call(env, dev, "getColor", "(III)" COLOR, 0, 0, 0);
    jobject font = call(env, dev, "getFont", "(Ljava/lang/String;II)Lorg/eclipse/swt/graphics/Font;",
                        (*env)->NewStringUTF(env, "Sans"), 10, 0);
    call(env, dev, "DoBegin", "(II" COLOR ")V", width, height, call(env, dev, "getColor", "(III)" COLOR, 255, 255, 255));
    box(env, dev, db, index, rx, ry, font, black);
    for (int i = 0, at = MARGIN; i < n; i++) {
        UdbRef *r = &db->refs[refs[i]];
        int w = BOX_W(db->ents[r->other].name);
        int x = vertical ? at : MARGIN + widest + SPREAD, y = vertical ? MARGIN + BOX_H + SPREAD : at;
        box(env, dev, db, r->other, x, y, font, black);
        at += (vertical ? w : BOX_H) + GAP;
        jintArray line = (*env)->NewIntArray(env, 4);
        jint xy[4] = {vertical ? rx + widest / 2 : rx + BOX_W(e->name), vertical ? ry + BOX_H : ry + BOX_H / 2,
                      vertical ? x + w / 2 : x, vertical ? y : y + BOX_H / 2};
        (*env)->SetIntArrayRegion(env, line, 0, 4, xy);
        jobject sync = call(env, dev, "getSyncData", "(Ljava/lang/String;II)L" "com/cyleto/understand/plugin/views/GraphView$EclipseDevice$SyncInfo;",
                            (*env)->NewStringUTF(env, db->ents[r->file].longname), r->line, r->column);
        call(env, dev, "DoDrawLine", "([III" COLOR "Ljava/lang/Object;)V", line, 1, 1, black, sync);
    }
    jobject options = java_new(env, "java/util/TreeMap"), selected = java_new(env, "java/util/TreeMap");
    jobject layouts = java_new(env, "java/util/ArrayList");
    call(env, layouts, "add", "(Ljava/lang/Object;)Z", (*env)->NewStringUTF(env, "Horizontal"));
    call(env, layouts, "add", "(Ljava/lang/Object;)Z", (*env)->NewStringUTF(env, "Vertical"));
    put(env, options, "Layout", layouts);
    put(env, selected, "Layout", (*env)->NewStringUTF(env, vertical ? "Vertical" : "Horizontal"));
    call(env, dev, "setOptions", "(Ljava/util/Map;Ljava/util/Map;)V", options, selected);
    call(env, dev, "DoEnd", "()V");
    free(refs);
}

JNIEXPORT jobject JNICALL EU(graphList)(JNIEnv *env, jclass cls, jobject self) {
    ENTITY(NULL)
    jobject map = java_new(env, "java/util/HashMap");
    int *refs = malloc((db->nrefs + 1) * sizeof *refs);
    put(env, map, "Calls", boxed(env, "java/lang/Boolean", "Z", (jvalue){.z = refs_of(db, index, NULL, "call", 1, refs) > 0}));
    put(env, map, "Called By", boxed(env, "java/lang/Boolean", "Z", (jvalue){.z = refs_of(db, index, NULL, "callby", 1, refs) > 0}));
    free(refs);
    return map;
}

JNIEXPORT jobjectArray JNICALL EU(recentDBs)(JNIEnv *env, jclass cls) {
    char **list;
    int n = recent_read(&list);
    jobjectArray arr = strings(env, (const char **)list, n, 0);
    for (int i = 0; i < n; i++) free(list[i]);
    free(list);
    return arr;
}
