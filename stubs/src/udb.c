/* Stand-in for the Understand analysis engine (not the real engine): reading the text database. */
#include "udb.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define GROW(arr, n) ((arr) = realloc((arr), ((n) + 1) * sizeof *(arr)))

static int split(char *line, char **fields, int max) {
    int n = 0;
    fields[n++] = line;
    for (char *p = line; *p; p++) {
        if (*p == '\t') {
            *p = '\0';
            if (n == max) return max + 1;
            fields[n++] = p + 1;
        }
    }
    return n;
}

static int number(const char *s, int *out) {
    char *end;
    long v = strtol(s, &end, 10);
    *out = (int)v;
    return *s && !*end;
}

static int find_id(const Udb *db, int id) {
    for (int i = 0; i < db->nents; i++)
        if (db->ents[i].id == id) return i;
    return -1;
}

Udb *udb_read(const char *path, char *err, size_t errlen) {
    FILE *f = fopen(path, "rb");
    if (!f) {
        snprintf(err, errlen, "%s: cannot read the database", path);
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    rewind(f);
    char *text = malloc(size + 1);
    text[fread(text, 1, size, f)] = '\0';
    fclose(f);

    Udb *db = calloc(1, sizeof *db);
    db->path = strdup(path);
    /* pass 0 reads languages and entities and checks every line; pass 1 resolves refs and metrics */
    for (int pass = 0; pass < 2; pass++) {
        char *copy = strdup(text), *next = copy;
        for (int lineno = 1; next; lineno++) {
            char *line = next;
            next = strchr(line, '\n');
            if (next) *next++ = '\0';
            line[strcspn(line, "\r")] = '\0';
            if (!*line || *line == '#') continue;
            char *fld[8];
            int n = split(line, fld, 7), a, b, c, d, e;
            const char *bad = NULL;
            if (!strcmp(fld[0], "language") && n == 2) {
                if (pass == 0) {
                    GROW(db->langs, db->nlangs);
                    db->langs[db->nlangs++] = strdup(fld[1]);
                }
            } else if (!strcmp(fld[0], "entity") && n == 5 && number(fld[1], &a)) {
                if (pass == 0) {
                    if (find_id(db, a) >= 0) bad = "duplicate entity id";
                    GROW(db->ents, db->nents);
                    db->ents[db->nents++] = (UdbEnt){a, strdup(fld[2]), strdup(fld[3]), strdup(fld[4])};
                }
            } else if (!strcmp(fld[0], "ref") && n == 7 && number(fld[1], &a) && number(fld[3], &b)
                       && number(fld[4], &c) && number(fld[5], &d) && number(fld[6], &e)) {
                if (pass == 1) {
                    int ent = find_id(db, a), other = find_id(db, b), file = find_id(db, c);
                    if (ent < 0 || other < 0 || file < 0) bad = "unknown entity id";
                    GROW(db->refs, db->nrefs);
                    db->refs[db->nrefs++] = (UdbRef){ent, other, file, d, e, strdup(fld[2])};
                }
            } else if (!strcmp(fld[0], "metric") && n == 4 && number(fld[1], &a)) {
                char *end;
                strtod(fld[3], &end);
                if (!*fld[3] || *end) bad = "malformed metric value";
                else if (pass == 1) {
                    int ent = find_id(db, a);
                    if (ent < 0) bad = "unknown entity id";
                    GROW(db->metrics, db->nmetrics);
                    db->metrics[db->nmetrics++] = (UdbMetric){ent, strdup(fld[2]), strdup(fld[3])};
                }
            } else {
                bad = "malformed record";
            }
            if (bad) {
                snprintf(err, errlen, "%s:%d: %s", path, lineno, bad);
                free(copy);
                free(text);
                udb_free(db);
                return NULL;
            }
        }
        free(copy);
    }
    free(text);
    return db;
}

void udb_free(Udb *db) {
    for (int i = 0; i < db->nlangs; i++) free(db->langs[i]);
    for (int i = 0; i < db->nents; i++) {
        free(db->ents[i].kind);
        free(db->ents[i].name);
        free(db->ents[i].longname);
    }
    for (int i = 0; i < db->nrefs; i++) free(db->refs[i].kind);
    for (int i = 0; i < db->nmetrics; i++) {
        free(db->metrics[i].name);
        free(db->metrics[i].value);
    }
    free(db->langs);
    free(db->ents);
    free(db->refs);
    free(db->metrics);
    free(db->path);
    free(db);
}

static int has_word(const char *name, const char *word, size_t len) {
    for (const char *p = name; *p;) {
        while (*p == ' ') p++;
        const char *start = p;
        while (*p && *p != ' ') p++;
        if ((size_t)(p - start) == len && len && !strncasecmp(start, word, len)) return 1;
    }
    return 0;
}

int udb_matches(const char *name, const char *filter) {
    if (!filter) return 1;
    for (const char *alt = filter;; alt++) {
        const char *end = alt + strcspn(alt, ",");
        int ok = 1;
        for (const char *p = alt; ok && p < end;) {
            while (p < end && *p == ' ') p++;
            const char *word = p;
            while (p < end && *p != ' ') p++;
            int negated = word < p && *word == '~';
            if (word + negated < p && has_word(name, word + negated, p - word - negated) == negated) ok = 0;
        }
        if (ok) return 1;
        if (!*end) return 0;
        alt = end;
    }
}

int udb_count_lines(const char *path, int *lines, int *blank) {
    FILE *f = fopen(path, "r");
    if (!f) return -1;
    int c, open = 0, text = 0;
    *lines = *blank = 0;
    while ((c = fgetc(f)) != EOF) {
        if (c == '\n') {
            ++*lines;
            *blank += !text;
            open = text = 0;
        } else {
            open = 1;
            text |= !isspace(c);
        }
    }
    if (open) {
        ++*lines;
        *blank += !text;
    }
    fclose(f);
    return 0;
}
