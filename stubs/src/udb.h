/*
 * Stand-in for the Understand analysis engine (not the real engine): the database core that the
 * stand-in's JNI library (understand.c) and its `und` tool (und.c) share. A database is a UTF-8 text
 * file, one tab-separated record a line (see README.md):
 *   language <name>
 *   entity   <id> <kind> <name> <longname>
 *   ref      <id> <kind> <other id> <file id> <line> <column>
 *   metric   <id> <name> <number>
 */
#ifndef UDB_H
#define UDB_H

#include <stddef.h>

typedef struct { int id; char *kind, *name, *longname; } UdbEnt;
/* ent, other and file are indexes into Udb.ents */
typedef struct { int ent, other, file, line, column; char *kind; } UdbRef;
typedef struct { int ent; char *name, *value; } UdbMetric;

typedef struct {
    char *path;
    char **langs;       int nlangs;
    UdbEnt *ents;       int nents;
    UdbRef *refs;       int nrefs;
    UdbMetric *metrics; int nmetrics;
} Udb;

/* Reads a database; on failure returns NULL with a message naming the file and line in err. */
Udb *udb_read(const char *path, char *err, size_t errlen);
void udb_free(Udb *db);

/* Kind and reference filters: null or empty matches all, a comma separates alternatives, the
   space-separated words of one must all be whole words of the name (any case), ~word must not be. */
int udb_matches(const char *name, const char *filter);

/* Counts the lines and the blank lines of a file; -1 when it can't be read. */
int udb_count_lines(const char *path, int *lines, int *blank);

#endif
