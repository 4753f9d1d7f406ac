/*
 * Stand-in for the Understand analysis engine's command-line tool `und` (not the real engine):
 *   und create -db <db> -languages <languages> add @<list file> analyze -all
 *   und -db <db> analyze -all|-changed
 * It writes the text database of udb.h: a File entity for each source file, with the metrics
 * CountLine and CountLineBlank.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#include "udb.h"

static int usage(void) {
    fprintf(stderr, "usage: und create -db <db> -languages <languages> add @<list file> analyze -all\n"
                    "       und -db <db> analyze -all|-changed\n");
    return 1;
}

static const char *language(const char *path) {
    static const char *c[] = {"c", "h", "cpp", "cc", "cxx", "hpp", "hh", "hxx", "inl", NULL};
    const char *ext = strrchr(path, '.');
    for (int i = 0; ext && c[i]; i++)
        if (!strcasecmp(ext + 1, c[i])) return "C++";
    return ext && !strcasecmp(ext, ".java") ? "Java" : NULL;
}

static int metrics(FILE *out, int id, const char *path) {
    int lines, blank;
    if (udb_count_lines(path, &lines, &blank) < 0) {
        fprintf(stderr, "Error: %s: cannot read the file\n", path);
        return -1;
    }
    fprintf(out, "metric\t%d\tCountLine\t%d\nmetric\t%d\tCountLineBlank\t%d\n", id, lines, id, blank);
    return 0;
}

static int create(const char *db, const char *add) {
    FILE *list = add[0] == '@' ? fopen(add + 1, "r") : NULL;
    if (!list) {
        fprintf(stderr, "Error: %s: cannot read the list of files\n", add);
        return 1;
    }
    char line[4096], **files = NULL;
    int n = 0, cxx = 0, java = 0;
    while (fgets(line, sizeof line, list)) {
        line[strcspn(line, "\r\n")] = '\0';
        if (!*line) continue;
        files = realloc(files, (n + 1) * sizeof *files);
        char *absolute = realpath(line, NULL);
        files[n++] = absolute ? absolute : strdup(line);
        const char *lang = language(line);
        cxx |= lang && !strcmp(lang, "C++");
        java |= lang && !strcmp(lang, "Java");
    }
    fclose(list);
    char *text = NULL;
    size_t size = 0;
    FILE *out = open_memstream(&text, &size);
    fprintf(out, "# written by und\n%s%s", cxx ? "language\tC++\n" : "", java ? "language\tJava\n" : "");
    for (int i = 0; i < n; i++) {
        const char *lang = language(files[i]), *name = strrchr(files[i], '/');
        fprintf(out, "entity\t%d\t%s\t%s\t%s\n", i + 1, !lang ? "File" : !strcmp(lang, "Java") ? "Java File" : "C File",
                name ? name + 1 : files[i], files[i]);
    }
    for (int i = 0; i < n; i++)
        if (metrics(out, i + 1, files[i]) < 0) return 1;
    fclose(out);
    FILE *f = fopen(db, "w");
    if (!f) {
        fprintf(stderr, "Error: %s: cannot write the database\n", db);
        return 1;
    }
    fputs(text, f);
    fclose(f);
    printf("Files added: %d\nAnalyze complete: %d files\n", n, n);
    return 0;
}

/* Recomputes the metrics of the files (with changed, of those changed since the database was
   written) and keeps every other record. */
static int analyze(const char *path, int changed) {
    char err[4200];
    Udb *db = udb_read(path, err, sizeof err);
    if (!db) {
        fprintf(stderr, "Error: %s\n", err);
        return 1;
    }
    struct stat dbstat, st;
    stat(path, &dbstat);
    int *redo = calloc(db->nents + 1, sizeof *redo), n = 0;
    char *fresh = NULL;
    size_t size = 0;
    FILE *out = open_memstream(&fresh, &size);
    for (int i = 0; i < db->nents; i++) {
        UdbEnt *e = &db->ents[i];
        if (!udb_matches(e->kind, "file ~unknown ~unresolved")) continue;
        if (changed && stat(e->longname, &st) == 0 && st.st_mtime < dbstat.st_mtime) continue;
        if (metrics(out, e->id, e->longname) < 0) return 1;
        redo[i] = 1;
        n++;
    }
    fclose(out);
    FILE *f = fopen(path, "r");
    char line[8192], *kept = NULL;
    size_t keptsize = 0;
    FILE *keep = open_memstream(&kept, &keptsize);
    while (fgets(line, sizeof line, f)) {
        int id, skip = 0;
        char name[64];
        if (sscanf(line, "metric\t%d\t%63[^\t]", &id, name) == 2
            && (!strcmp(name, "CountLine") || !strcmp(name, "CountLineBlank")))
            for (int i = 0; i < db->nents; i++) skip |= redo[i] && db->ents[i].id == id;
        if (!skip) fputs(line, keep);
    }
    fclose(f);
    fclose(keep);
    f = fopen(path, "w");
    fprintf(f, "%s%s%s", kept, keptsize && kept[keptsize - 1] != '\n' ? "\n" : "", fresh);
    fclose(f);
    printf("Analyze complete: %d files\n", n);
    return 0;
}

int main(int argc, char **argv) {
    if (argc == 5 && !strcmp(argv[1], "-db") && !strcmp(argv[3], "analyze")
        && (!strcmp(argv[4], "-all") || !strcmp(argv[4], "-changed")))
        return analyze(argv[2], !strcmp(argv[4], "-changed"));
    if (argc < 2 || strcmp(argv[1], "create")) return usage();
    const char *db = NULL, *add = NULL;
    for (int i = 2; i + 1 < argc; i += 2) {
        if (!strcmp(argv[i], "-db")) db = argv[i + 1];
        else if (!strcmp(argv[i], "add")) add = argv[i + 1];
        else if (strcmp(argv[i], "-languages") && strcmp(argv[i], "analyze")) return usage();
    }
    return db && add ? create(db, add) : usage();
}
