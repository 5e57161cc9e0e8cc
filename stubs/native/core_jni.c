/*
 * Stand-in for the torrent engine: the native library core_jni behind
 * com.brinodex.btlib.session.NativeAPI. It has no network. It keeps its torrents in memory: a
 * magnet link gives hash, name and trackers (never metadata); a .torrent file gives name, files
 * and pieces (bencode; the hash is the SHA-1 of the info dictionary). Data already under the save
 * path is checked piece by piece and counts as downloaded. It pauses and resumes, moves, removes
 * (with the data), includes or excludes files, keeps the limits, reads pieces from the files on
 * disk, and reports to the Session through its callbacks while the Session handles alerts. As
 * its final data it saves each torrent's folder and included files in the session's data folder
 * (<hash>.resume), which a later add without a save path reads back.
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

/* TorrentStatus ordinals */
enum { ST_CHECKING, ST_METADATA, ST_DOWNLOADING, ST_FINISHED, ST_SEEDING };

enum { EV_ADDED, EV_ADD_ERROR, EV_METADATA, EV_CHECKED, EV_UPDATE, EV_MOVED, EV_MOVE_ERROR,
       EV_REMOVED, EV_TORRENT_ERROR, EV_SESSION_ERROR, EV_TERMINATED, EV_COUNT };

typedef const unsigned char *bp;

typedef struct {
    char *path; /* inside the torrent, '/' separated */
    long long offset, size;
    int included, pad, streaming;
} tfile;

typedef struct tor {
    struct tor *next;
    unsigned char hash[20];
    char *name, *folder;
    char **trackers;
    int ntrackers, meta, paused, dirty, checking;
    long long added;
    int nfiles, plen, npieces;
    tfile *files;
    unsigned char *phash, *have;
} tor;

typedef struct ev {
    struct ev *next;
    int type, flag;
    unsigned char hash[20];
    jlong token;
    char *text;
} ev;

typedef struct {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    jobject cb;
    jclass tcls, fcls, pcls;
    jmethodID tctor, fctor, pctor, m[EV_COUNT];
    char *dir, *listen;
    tor *list;
    ev *head, *tail;
    int paused, dl_limit, ul_limit, am_limit;
} sess;

#define S ((sess *) (intptr_t) h)
#define FN(name) JNICALL Java_com_brinodex_btlib_session_NativeAPI_##name

/* ---- SHA-1 ---- */
typedef struct { uint32_t h[5]; uint64_t n; unsigned char buf[64]; int len; } sha1;

static uint32_t rol(uint32_t x, int n) { return (x << n) | (x >> (32 - n)); }

static void sha1_block(uint32_t *h, const unsigned char *p) {
    uint32_t w[80], a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f, k, t;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (; i < 80; i++) w[i] = rol(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    for (i = 0; i < 80; i++) {
        if (i < 20) { f = (b & c) | (~b & d); k = 0x5A827999; }
        else if (i < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1; }
        else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDC; }
        else { f = b ^ c ^ d; k = 0xCA62C1D6; }
        t = rol(a, 5) + f + e + k + w[i];
        e = d; d = c; c = rol(b, 30); b = a; a = t;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e;
}

static void sha1_init(sha1 *s) {
    static const uint32_t init[5] = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };
    memcpy(s->h, init, sizeof init);
    s->n = 0; s->len = 0;
}

static void sha1_update(sha1 *s, const unsigned char *p, size_t n) {
    s->n += n;
    while (n--) {
        s->buf[s->len++] = *p++;
        if (s->len == 64) { sha1_block(s->h, s->buf); s->len = 0; }
    }
}

static void sha1_final(sha1 *s, unsigned char out[20]) {
    uint64_t bits = s->n * 8;
    unsigned char pad = 0x80, zero = 0, len[8];
    int i;
    sha1_update(s, &pad, 1);
    while (s->len != 56) sha1_update(s, &zero, 1);
    for (i = 0; i < 8; i++) len[i] = (unsigned char) (bits >> (56 - 8 * i));
    sha1_update(s, len, 8);
    for (i = 0; i < 20; i++) out[i] = (unsigned char) (s->h[i / 4] >> (24 - 8 * (i % 4)));
}

/* ---- bencode: p points at a value, e past the buffer, which ends with a 0 byte ---- */
static bp ben_str(bp p, bp e, long long *len) {
    long long n = 0;
    if (p >= e || !isdigit(*p)) return NULL;
    while (p < e && isdigit(*p)) n = n * 10 + (*p++ - '0');
    if (p >= e || *p != ':' || n > e - p - 1) return NULL;
    *len = n;
    return p + 1;
}

static bp ben_skip(bp p, bp e) {
    long long n;
    bp s;
    if (!p || p >= e) return NULL;
    if (*p == 'i') {
        while (p < e && *p != 'e') p++;
        return p < e ? p + 1 : NULL;
    }
    if (*p == 'l' || *p == 'd') {
        p++;
        while (p && p < e && *p != 'e') p = ben_skip(p, e);
        return p && p < e ? p + 1 : NULL;
    }
    s = ben_str(p, e, &n);
    return s ? s + n : NULL;
}

static int ben_int(bp p, bp e, long long *v) {
    char *end;
    if (!p || p >= e || *p != 'i') return 0;
    *v = strtoll((const char *) p + 1, &end, 10);
    return (bp) end < e && *end == 'e';
}

static bp ben_get(bp d, bp e, const char *key) {
    size_t kl = strlen(key);
    bp p;
    if (!d || d >= e || *d != 'd') return NULL;
    for (p = d + 1; p && p < e && *p != 'e';) {
        long long n;
        bp k = ben_str(p, e, &n);
        if (!k) return NULL;
        if (n == (long long) kl && memcmp(k, key, kl) == 0) return k + n;
        p = ben_skip(k + n, e);
    }
    return NULL;
}

static char *ben_dup(bp p, bp e) {
    long long n;
    bp s = ben_str(p, e, &n);
    char *r;
    if (!s) return NULL;
    r = malloc(n + 1);
    memcpy(r, s, n);
    r[n] = 0;
    return r;
}

/* ---- small helpers ---- */
static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static char *join(const char *a, const char *b) {
    char *r = malloc(strlen(a) + strlen(b) + 2);
    sprintf(r, "%s/%s", a, b);
    return r;
}

static void add_tracker(tor *t, char *url) {
    t->trackers = realloc(t->trackers, sizeof(char *) * (t->ntrackers + 1));
    t->trackers[t->ntrackers++] = url;
}

static char *url_decode(const char *s, size_t n) {
    char *r = malloc(n + 1), *o = r;
    size_t i;
    for (i = 0; i < n; i++) {
        if (s[i] == '%' && i + 2 < n && isxdigit((unsigned char) s[i + 1]) && isxdigit((unsigned char) s[i + 2])) {
            char hex[3] = { s[i + 1], s[i + 2], 0 };
            *o++ = (char) strtol(hex, NULL, 16);
            i += 2;
        } else {
            *o++ = s[i] == '+' ? ' ' : s[i];
        }
    }
    *o = 0;
    return r;
}

static void url_encode(char *out, const char *s) {
    static const char hex[] = "0123456789ABCDEF";
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (isalnum(c) || strchr("-._~", c)) *out++ = (char) c;
        else { *out++ = '%'; *out++ = hex[c >> 4]; *out++ = hex[c & 15]; }
    }
    *out = 0;
}

static void to_hex(char *out, const unsigned char *b, int n) {
    static const char hex[] = "0123456789abcdef";
    int i;
    for (i = 0; i < n; i++) { out[2 * i] = hex[b[i] >> 4]; out[2 * i + 1] = hex[b[i] & 15]; }
    out[2 * n] = 0;
}

static jstring jstr(JNIEnv *env, const char *s) {
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
    jsize n = (jsize) strlen(s);
    jbyteArray b = (*env)->NewByteArray(env, n);
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring r;
    (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *) s);
    r = (jstring) (*env)->NewObject(env, sc, ctor, b, charset);
    (*env)->DeleteLocalRef(env, b);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, sc);
    return r;
}

static char *cstr(JNIEnv *env, jstring s) {
    jclass sc;
    jbyteArray b;
    jsize n;
    char *r;
    if (!s) return NULL;
    sc = (*env)->FindClass(env, "java/lang/String");
    b = (jbyteArray) (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B"),
                                              (*env)->NewStringUTF(env, "UTF-8"));
    n = (*env)->GetArrayLength(env, b);
    r = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *) r);
    r[n] = 0;
    return r;
}

static jbyteArray jbytes(JNIEnv *env, const unsigned char *p, int n) {
    jbyteArray b = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *) p);
    return b;
}

/* ---- torrents ---- */
static void tor_free(tor *t) {
    int i;
    for (i = 0; i < t->nfiles; i++) free(t->files[i].path);
    for (i = 0; i < t->ntrackers; i++) free(t->trackers[i]);
    free(t->files); free(t->trackers); free(t->name); free(t->folder); free(t->phash); free(t->have);
    free(t);
}

/* A torrent with more than one file lives in a folder named after it (as Torrent.mPath says). */
static char *tor_root(tor *t) {
    return t->nfiles > 1 ? join(t->folder, t->name) : strdup(t->folder);
}

static tor *find(sess *s, JNIEnv *env, jbyteArray hash) {
    unsigned char h[20];
    tor *t;
    if (!hash || (*env)->GetArrayLength(env, hash) != 20) return NULL;
    (*env)->GetByteArrayRegion(env, hash, 0, 20, (jbyte *) h);
    for (t = s->list; t; t = t->next)
        if (memcmp(t->hash, h, 20) == 0) return t;
    return NULL;
}

static int has_piece(tor *t, int i) { return (t->have[i >> 3] >> (7 - (i & 7))) & 1; }

static int piece_size(tor *t, int i) {
    long long total = t->nfiles ? t->files[t->nfiles - 1].offset + t->files[t->nfiles - 1].size : 0;
    long long end = (long long) (i + 1) * t->plen;
    return (int) ((end > total ? total : end) - (long long) i * t->plen);
}

/* Reads len bytes at off in the torrent from its files (pad files read as zeros); -1 when any is short. */
static int read_range(tor *t, long long off, unsigned char *buf, int len) {
    char *root = tor_root(t);
    int i, ok = 1;
    for (i = 0; i < t->nfiles && ok; i++) {
        tfile *f = &t->files[i];
        long long a = off > f->offset ? off : f->offset;
        long long b = off + len < f->offset + f->size ? off + len : f->offset + f->size;
        if (a >= b) continue;
        if (f->pad) {
            memset(buf + (a - off), 0, b - a);
        } else {
            char *p = join(root, f->path);
            int fd = open(p, O_RDONLY);
            free(p);
            ok = fd >= 0 && pread(fd, buf + (a - off), b - a, a - f->offset) == b - a;
            if (fd >= 0) close(fd);
        }
    }
    free(root);
    return ok ? len : -1;
}

/* Checks every piece against its hash: what is already on disk counts as downloaded. */
static void check(tor *t) {
    unsigned char *buf = malloc(t->plen), digest[20];
    int i;
    memset(t->have, 0, (t->npieces + 7) / 8);
    for (i = 0; i < t->npieces; i++) {
        int n = piece_size(t, i);
        sha1 c;
        if (read_range(t, (long long) i * t->plen, buf, n) < 0) continue;
        sha1_init(&c);
        sha1_update(&c, buf, n);
        sha1_final(&c, digest);
        if (memcmp(digest, t->phash + 20 * i, 20) == 0) t->have[i >> 3] |= 0x80 >> (i & 7);
    }
    free(buf);
}

static long long file_done(tor *t, tfile *f) {
    long long done = 0;
    int i;
    if (f->size == 0) return 0;
    for (i = (int) (f->offset / t->plen); i <= (f->offset + f->size - 1) / t->plen; i++) {
        long long a = (long long) i * t->plen, b = a + t->plen;
        if (!has_piece(t, i)) continue;
        if (a < f->offset) a = f->offset;
        if (b > f->offset + f->size) b = f->offset + f->size;
        done += b - a;
    }
    return done;
}

static int tor_state(tor *t) {
    int i, all = 1, wanted = 1;
    if (!t->meta) return ST_METADATA;
    if (t->checking) return ST_CHECKING;
    for (i = 0; i < t->nfiles; i++) {
        if (file_done(t, &t->files[i]) == t->files[i].size) continue;
        all = 0;
        if (t->files[i].included) wanted = 0;
    }
    return all ? ST_SEEDING : wanted ? ST_FINISHED : ST_DOWNLOADING;
}

static int parse_magnet(tor *t, const char *spec) {
    const char *p = strchr(spec, '?');
    int found = 0;
    while (p && *p) {
        const char *kv = p + 1, *end = strchr(kv, '&'), *eq;
        size_t n = end ? (size_t) (end - kv) : strlen(kv);
        eq = memchr(kv, '=', n);
        p = end;
        if (!eq) continue;
        if (eq - kv == 2 && !strncmp(kv, "xt", 2) && n > 12 && !strncmp(eq + 1, "urn:btih:", 9)) {
            const char *v = eq + 10;
            size_t vl = n - (v - kv), i;
            if (vl == 40) {
                for (i = 0; i < 20; i++) {
                    char hex[3] = { v[2 * i], v[2 * i + 1], 0 };
                    if (!isxdigit((unsigned char) hex[0]) || !isxdigit((unsigned char) hex[1])) return 0;
                    t->hash[i] = (unsigned char) strtol(hex, NULL, 16);
                }
                found = 1;
            } else if (vl == 32) { /* base32 */
                unsigned long long acc = 0;
                int bits = 0, o = 0;
                for (i = 0; i < 32; i++) {
                    int c = toupper((unsigned char) v[i]);
                    int d = c >= 'A' && c <= 'Z' ? c - 'A' : c >= '2' && c <= '7' ? c - '2' + 26 : -1;
                    if (d < 0) return 0;
                    acc = acc << 5 | d;
                    bits += 5;
                    if (bits >= 8) { t->hash[o++] = (unsigned char) (acc >> (bits - 8)); bits -= 8; }
                }
                found = 1;
            } else {
                return 0;
            }
        } else if (eq - kv == 2 && !strncmp(kv, "dn", 2)) {
            free(t->name);
            t->name = url_decode(eq + 1, n - 3);
        } else if (eq - kv == 2 && !strncmp(kv, "tr", 2)) {
            add_tracker(t, url_decode(eq + 1, n - 3));
        }
    }
    if (found && !t->name) {
        t->name = malloc(41);
        to_hex(t->name, t->hash, 20);
    }
    return found;
}

static char *read_file(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    char *buf;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    fseek(f, 0, SEEK_SET);
    buf = malloc(*len + 1);
    if (fread(buf, 1, *len, f) != (size_t) *len) { free(buf); buf = NULL; }
    else buf[*len] = 0;
    fclose(f);
    return buf;
}

static int add_file(tor *t, bp d, bp e, long long offset, long long *size) {
    bp path = ben_get(d, e, "path"), attr = ben_get(d, e, "attr"), p;
    tfile *f;
    char *full = NULL;
    if (!ben_int(ben_get(d, e, "length"), e, size) || *size < 0 || !path || *path != 'l') return 0;
    for (p = path + 1; p && p < e && *p != 'e'; p = ben_skip(p, e)) {
        char *part = ben_dup(p, e), *next;
        if (!part) { free(full); return 0; }
        if (!*part || !strcmp(part, ".") || !strcmp(part, "..")) { free(part); continue; }
        next = full ? join(full, part) : strdup(part);
        free(full); free(part);
        full = next;
    }
    if (!full) return 0;
    t->files = realloc(t->files, sizeof(tfile) * (t->nfiles + 1));
    f = &t->files[t->nfiles++];
    memset(f, 0, sizeof *f);
    f->path = full;
    f->offset = offset;
    f->size = *size;
    f->included = 1;
    if (attr) {
        long long n;
        bp a = ben_str(attr, e, &n);
        f->pad = a && memchr(a, 'p', n) != NULL;
    }
    return 1;
}

static int parse_torrent(tor *t, const char *path) {
    long len;
    char *data = read_file(path, &len);
    bp b = (bp) data, e = b + len, info, info_end, pieces, files, list, p;
    long long plen, total = 0, size, n;
    int ok = 0;
    sha1 c;
    if (!data) return 0;
    info = ben_get(b, e, "info");
    info_end = ben_skip(info, e);
    if (!info_end || !(t->name = ben_dup(ben_get(info, e, "name"), e)) || !*t->name
        || !ben_int(ben_get(info, e, "piece length"), e, &plen) || plen <= 0 || plen > (1 << 30)) goto out;
    sha1_init(&c);
    sha1_update(&c, info, info_end - info);
    sha1_final(&c, t->hash);
    t->plen = (int) plen;
    files = ben_get(info, e, "files");
    if (files && *files == 'l') {
        for (p = files + 1; p && p < e && *p != 'e'; p = ben_skip(p, e)) {
            if (!add_file(t, p, e, total, &size)) goto out;
            total += size;
        }
    } else {
        if (!ben_int(ben_get(info, e, "length"), e, &total) || total < 0) goto out;
        t->files = calloc(1, sizeof(tfile));
        t->nfiles = 1;
        t->files[0].path = strdup(t->name);
        t->files[0].size = total;
        t->files[0].included = 1;
    }
    if (t->nfiles == 0) goto out;
    t->npieces = (int) ((total + plen - 1) / plen);
    pieces = ben_str(ben_get(info, e, "pieces"), e, &n);
    if (!pieces || n != 20LL * t->npieces) goto out;
    t->phash = malloc(n + 1);
    memcpy(t->phash, pieces, n);
    t->have = calloc((t->npieces + 7) / 8 + 1, 1);
    if ((p = ben_get(b, e, "announce")) != NULL && (n = 0, ben_str(p, e, &n))) add_tracker(t, ben_dup(p, e));
    list = ben_get(b, e, "announce-list");
    if (list && *list == 'l')
        for (p = list + 1; p && p < e && *p != 'e'; p = ben_skip(p, e))
            if (*p == 'l') {
                bp q;
                for (q = p + 1; q && q < e && *q != 'e'; q = ben_skip(q, e)) {
                    char *url = ben_dup(q, e);
                    int i, dup = 0;
                    if (!url) break;
                    for (i = 0; i < t->ntrackers; i++) dup |= !strcmp(t->trackers[i], url);
                    if (dup) free(url); else add_tracker(t, url);
                }
            }
    t->meta = 1;
    ok = 1;
out:
    free(data);
    return ok;
}

/* ---- resume data: "<folder>\n<1 or 0 per file>\n" in <dataDir>/<hex hash>.resume ---- */
static char *resume_path(sess *s, const unsigned char *hash) {
    char name[48];
    to_hex(name, hash, 20);
    strcat(name, ".resume");
    return join(s->dir, name);
}

static void save_resume(sess *s, tor *t) {
    char *p = resume_path(s, t->hash);
    FILE *f = fopen(p, "w");
    int i;
    if (f) {
        fprintf(f, "%s\n", t->folder);
        for (i = 0; i < t->nfiles; i++) fputc(t->files[i].included ? '1' : '0', f);
        fputc('\n', f);
        fclose(f);
    }
    free(p);
}

/* Takes back the included files, and the folder when the add named none, of a torrent saved before. */
static void load_resume(sess *s, tor *t, int take_folder) {
    char *p = resume_path(s, t->hash), *data, *nl;
    long len;
    int i;
    data = read_file(p, &len);
    free(p);
    if (data && (nl = strchr(data, '\n')) != NULL) {
        *nl = 0;
        if (take_folder) { free(t->folder); t->folder = strdup(data); }
        for (i = 0; i < t->nfiles && (nl[i + 1] == '0' || nl[i + 1] == '1'); i++) t->files[i].included = nl[i + 1] == '1';
    }
    free(data);
}

/* ---- events: queued under the lock, handed to the Session in nativeHandleAlerts ---- */
static void post(sess *s, int type, const unsigned char *hash, jlong token, int flag, const char *text) {
    ev *v = calloc(1, sizeof(ev));
    v->type = type;
    if (hash) memcpy(v->hash, hash, 20);
    v->token = token;
    v->flag = flag;
    v->text = text ? strdup(text) : NULL;
    if (s->tail) s->tail->next = v; else s->head = v;
    s->tail = v;
    pthread_cond_broadcast(&s->cv);
}

static jobject make_torrent(JNIEnv *env, sess *s, tor *t) {
    jlongArray progress = (*env)->NewLongArray(env, t->nfiles);
    int i, state = tor_state(t);
    for (i = 0; i < t->nfiles; i++) {
        jlong done = file_done(t, &t->files[i]);
        (*env)->SetLongArrayRegion(env, progress, i, 1, &done);
    }
    /* no peers: nothing moves, so a torrent that still wants data has no end time (-1) */
    return (*env)->NewObject(env, s->tcls, s->tctor, jbytes(env, t->hash, 20), jstr(env, t->name), jstr(env, t->folder),
                             (jboolean) t->meta, (jlong) t->added, (jboolean) t->paused, 0, 0, 0, 0,
                             state >= ST_FINISHED ? 0 : -1, 0, state, progress);
}

/* The lower-case extension of the file's name, without the dot; empty when it has none. */
static void file_ext(tfile *f, char ext[32]) {
    const char *name = strrchr(f->path, '/'), *dot;
    int k;
    ext[0] = 0;
    name = name ? name + 1 : f->path;
    dot = strrchr(name, '.');
    if (dot && strlen(dot + 1) < 32)
        for (k = 0; dot[k + 1]; k++) ext[k] = (char) tolower((unsigned char) dot[k + 1]), ext[k + 1] = 0;
}

static jobject make_file(JNIEnv *env, sess *s, tor *t, int i) {
    tfile *f = &t->files[i];
    char ext[32];
    int first = (int) (f->offset / t->plen);
    int last = f->size > 0 ? (int) ((f->offset + f->size - 1) / t->plen) : first;
    file_ext(f, ext);
    return (*env)->NewObject(env, s->fcls, s->fctor, (jint) i, jstr(env, f->path), jstr(env, ext), (jlong) f->offset,
                             (jlong) f->size, (jboolean) f->included, (jboolean) f->pad, first, last, t->plen);
}

/* ---- JNI ---- */
JNIEXPORT jlong FN(nativeOpenSession)(JNIEnv *env, jclass c, jint v0, jint v1, jint v2, jboolean flag, jstring dataDir,
                                      jobject callbacks, jclass tcls, jclass fcls, jclass pcls) {
    static const char *names[EV_COUNT][2] = {
        { "onTorrentAdded", "(J[BJZ)V" }, { "onTorrentAddError", "(JJ)V" }, { "onMetadataReceived", "(J[B)V" },
        { "onTorrentChecked", "(J[B)V" }, { "onTorrentUpdate", "(J[B)V" },
        { "onTorrentMoved", "(J[BLjava/lang/String;)V" }, { "onTorrentMoveError", "(J[BLjava/lang/String;)V" },
        { "onTorrentRemoved", "(J[B)V" }, { "onTorrentError", "(J[BLjava/lang/String;)V" },
        { "onSessionError", "(JLjava/lang/String;)V" }, { "onSessionTerminated", "(J)V" } };
    jclass cbc = (*env)->GetObjectClass(env, callbacks);
    sess *s = calloc(1, sizeof(sess));
    int i;
    /* v0..v2 (the app's version) and flag name the client to peers; there are none here */
    for (i = 0; i < EV_COUNT; i++)
        if (!(s->m[i] = (*env)->GetMethodID(env, cbc, names[i][0], names[i][1]))) { free(s); return 0; }
    s->tctor = (*env)->GetMethodID(env, tcls, "<init>", "([BLjava/lang/String;Ljava/lang/String;ZJZIIIIIII[J)V");
    s->fctor = (*env)->GetMethodID(env, fcls, "<init>", "(ILjava/lang/String;Ljava/lang/String;JJZZIII)V");
    s->pctor = (*env)->GetMethodID(env, pcls, "<init>", "(I[B)V");
    if (!s->tctor || !s->fctor || !s->pctor) { free(s); return 0; }
    pthread_mutex_init(&s->mu, NULL);
    pthread_cond_init(&s->cv, NULL);
    s->cb = (*env)->NewGlobalRef(env, callbacks);
    s->tcls = (*env)->NewGlobalRef(env, tcls);
    s->fcls = (*env)->NewGlobalRef(env, fcls);
    s->pcls = (*env)->NewGlobalRef(env, pcls);
    s->dir = cstr(env, dataDir);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void FN(nativeCloseSession)(JNIEnv *env, jclass c, jlong h) {
    sess *s = S;
    while (s->list) { tor *t = s->list; s->list = t->next; tor_free(t); }
    while (s->head) { ev *v = s->head; s->head = v->next; free(v->text); free(v); }
    (*env)->DeleteGlobalRef(env, s->cb);
    (*env)->DeleteGlobalRef(env, s->tcls);
    (*env)->DeleteGlobalRef(env, s->fcls);
    (*env)->DeleteGlobalRef(env, s->pcls);
    pthread_mutex_destroy(&s->mu);
    pthread_cond_destroy(&s->cv);
    free(s->dir); free(s->listen); free(s);
}

/* Checks the files of a torrent whose add the Session has taken: its progress comes with the checked alert. */
static void finish_check(sess *s, const unsigned char *hash) {
    tor *t;
    pthread_mutex_lock(&s->mu);
    for (t = s->list; t; t = t->next)
        if (t->checking && memcmp(t->hash, hash, 20) == 0) {
            check(t);
            t->checking = 0;
            t->dirty = 1;
            post(s, EV_CHECKED, t->hash, 0, 0, NULL);
        }
    pthread_mutex_unlock(&s->mu);
}

/* Waits up to timeout ms for alerts, then hands each to the Session. Data goes straight to
 * disk here, so flushCache has no cache to flush. */
JNIEXPORT jint FN(nativeHandleAlerts)(JNIEnv *env, jclass c, jlong h, jboolean flushCache, jint timeout) {
    sess *s = S;
    ev *v, *list;
    int count = 0;
    pthread_mutex_lock(&s->mu);
    if (!s->head && timeout > 0) {
        struct timeval tv;
        struct timespec ts;
        gettimeofday(&tv, NULL);
        ts.tv_sec = tv.tv_sec + timeout / 1000;
        ts.tv_nsec = (tv.tv_usec + (timeout % 1000) * 1000L) * 1000L;
        if (ts.tv_nsec >= 1000000000L) { ts.tv_sec++; ts.tv_nsec -= 1000000000L; }
        pthread_cond_timedwait(&s->cv, &s->mu, &ts);
    }
    list = s->head;
    s->head = s->tail = NULL;
    pthread_mutex_unlock(&s->mu);
    while ((v = list) != NULL) {
        jmethodID m = s->m[v->type];
        jbyteArray hash = jbytes(env, v->hash, 20);
        list = v->next;
        switch (v->type) {
        case EV_ADDED:
            (*env)->CallVoidMethod(env, s->cb, m, h, hash, v->token, (jboolean) v->flag);
            finish_check(s, v->hash);
            break;
        case EV_ADD_ERROR: (*env)->CallVoidMethod(env, s->cb, m, h, v->token); break;
        case EV_MOVED: case EV_MOVE_ERROR: case EV_TORRENT_ERROR:
            (*env)->CallVoidMethod(env, s->cb, m, h, hash, jstr(env, v->text)); break;
        case EV_SESSION_ERROR: (*env)->CallVoidMethod(env, s->cb, m, h, jstr(env, v->text)); break;
        case EV_TERMINATED: (*env)->CallVoidMethod(env, s->cb, m, h); break;
        default: (*env)->CallVoidMethod(env, s->cb, m, h, hash); break;
        }
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
        (*env)->DeleteLocalRef(env, hash);
        free(v->text);
        free(v);
        count++;
    }
    return count;
}

/* Queues an update for every torrent that changed since the last call. */
JNIEXPORT void FN(nativePostUpdates)(JNIEnv *env, jclass c, jlong h) {
    sess *s = S;
    tor *t;
    pthread_mutex_lock(&s->mu);
    for (t = s->list; t; t = t->next)
        if (t->dirty) { t->dirty = 0; post(s, EV_UPDATE, t->hash, 0, 0, NULL); }
    pthread_mutex_unlock(&s->mu);
}

/* Saves the resume data of the torrents with metadata, then ends the session. */
JNIEXPORT jboolean FN(nativeSaveFinalData)(JNIEnv *env, jclass c, jlong h) {
    sess *s = S;
    tor *t;
    pthread_mutex_lock(&s->mu);
    for (t = s->list; t; t = t->next)
        if (t->meta) save_resume(s, t);
    post(s, EV_TERMINATED, NULL, 0, 0, NULL);
    pthread_mutex_unlock(&s->mu);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(nativeHasFinalDataToSave)(JNIEnv *env, jclass c, jlong h) {
    sess *s = S;
    jboolean pending;
    pthread_mutex_lock(&s->mu);
    pending = s->head != NULL;
    pthread_mutex_unlock(&s->mu);
    return pending;
}

JNIEXPORT jobjectArray FN(nativeGetInitialTorrentSpecs)(JNIEnv *env, jclass c, jlong h) {
    /* no specs are kept: the app adds its torrents again, and the resume data fills in the rest */
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

/* spec is a magnet link or a .torrent file (path or file: URI); with neither, the hash alone.
 * The outcome comes as an added or add-error alert; 0 means it was taken. */
JNIEXPORT jint FN(nativeAddTorrentAsync)(JNIEnv *env, jclass c, jlong h, jlong token, jbyteArray hash, jstring spec,
                                         jstring path, jboolean sizeKnown, jboolean paused) {
    sess *s = S;
    tor *t = calloc(1, sizeof(tor));
    char *sp = cstr(env, spec);
    int ok;
    t->folder = path ? cstr(env, path) : strdup(s->dir);
    t->added = now_ms();
    t->paused = paused;
    t->dirty = 1;
    if (sp && !strncmp(sp, "magnet:", 7)) {
        ok = parse_magnet(t, sp);
    } else if (sp) {
        ok = parse_torrent(t, !strncmp(sp, "file://", 7) ? sp + 7 : !strncmp(sp, "file:", 5) ? sp + 5 : sp);
        /* sizeKnown: the app already had the files; they are checked on disk either way */
    } else {
        ok = hash && (*env)->GetArrayLength(env, hash) == 20;
        if (ok) {
            (*env)->GetByteArrayRegion(env, hash, 0, 20, (jbyte *) t->hash);
            t->name = malloc(41);
            to_hex(t->name, t->hash, 20);
        }
    }
    free(sp);
    if (ok && t->meta) {
        load_resume(s, t, !path);
        t->checking = 1; /* as an engine does, the files are checked after the add is reported */
    }
    pthread_mutex_lock(&s->mu);
    if (ok) {
        tor *o;
        for (o = s->list; o; o = o->next) ok &= memcmp(o->hash, t->hash, 20) != 0;
    }
    if (!ok) {
        post(s, EV_ADD_ERROR, NULL, token, 0, NULL);
        tor_free(t);
    } else {
        tor **end = &s->list;
        while (*end) end = &(*end)->next;
        *end = t;
        post(s, EV_ADDED, t->hash, token, t->meta, NULL);
    }
    pthread_mutex_unlock(&s->mu);
    return 0;
}

JNIEXPORT jint FN(nativeGetTorrentCount)(JNIEnv *env, jclass c, jlong h) {
    sess *s = S;
    tor *t;
    int n = 0;
    pthread_mutex_lock(&s->mu);
    for (t = s->list; t; t = t->next) n++;
    pthread_mutex_unlock(&s->mu);
    return n;
}

JNIEXPORT jobject FN(nativeGetTorrent)(JNIEnv *env, jclass c, jlong h, jint index) {
    sess *s = S;
    tor *t;
    jobject r = NULL;
    pthread_mutex_lock(&s->mu);
    for (t = s->list; t && index > 0; t = t->next) index--;
    if (t && index == 0) r = make_torrent(env, s, t);
    pthread_mutex_unlock(&s->mu);
    return r;
}

JNIEXPORT jobject FN(nativeGetTorrentByHash)(JNIEnv *env, jclass c, jlong h, jbyteArray hash) {
    sess *s = S;
    tor *t;
    jobject r = NULL;
    pthread_mutex_lock(&s->mu);
    if ((t = find(s, env, hash)) != NULL) r = make_torrent(env, s, t);
    pthread_mutex_unlock(&s->mu);
    return r;
}

JNIEXPORT jobject FN(nativeGetFileDesc)(JNIEnv *env, jclass c, jlong h, jbyteArray hash, jint index) {
    sess *s = S;
    tor *t;
    jobject r = NULL;
    pthread_mutex_lock(&s->mu);
    if ((t = find(s, env, hash)) != NULL && index >= 0 && index < t->nfiles) r = make_file(env, s, t, index);
    pthread_mutex_unlock(&s->mu);
    return r;
}

JNIEXPORT jobjectArray FN(nativeGetFiles)(JNIEnv *env, jclass c, jlong h, jbyteArray hash) {
    sess *s = S;
    tor *t;
    jobjectArray r = NULL;
    int i;
    pthread_mutex_lock(&s->mu);
    if ((t = find(s, env, hash)) != NULL) {
        r = (*env)->NewObjectArray(env, t->nfiles, s->fcls, NULL);
        for (i = 0; i < t->nfiles; i++) {
            jobject file = make_file(env, s, t, i);
            (*env)->SetObjectArrayElement(env, r, i, file);
            (*env)->DeleteLocalRef(env, file);
        }
    }
    pthread_mutex_unlock(&s->mu);
    return r;
}

JNIEXPORT jobjectArray FN(nativeGetIncludedFileExtensions)(JNIEnv *env, jclass c, jlong h, jbyteArray hash) {
    sess *s = S;
    tor *t;
    jobjectArray r = NULL;
    pthread_mutex_lock(&s->mu);
    if ((t = find(s, env, hash)) != NULL) {
        char (*exts)[32] = malloc(32 * (t->nfiles + 1));
        int i, j, n = 0;
        for (i = 0; i < t->nfiles; i++) {
            if (!t->files[i].included || t->files[i].pad) continue;
            file_ext(&t->files[i], exts[n]);
            for (j = 0; j < n && strcmp(exts[j], exts[n]); j++) {}
            if (j == n) n++;
        }
        r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (j = 0; j < n; j++) (*env)->SetObjectArrayElement(env, r, j, jstr(env, exts[j]));
        free(exts);
    }
    pthread_mutex_unlock(&s->mu);
    return r;
}

JNIEXPORT jobject FN(nativeGetPieceMap)(JNIEnv *env, jclass c, jlong h, jbyteArray hash) {
    sess *s = S;
    tor *t;
    jobject r = NULL;
    pthread_mutex_lock(&s->mu);
    if ((t = find(s, env, hash)) != NULL)
        r = (*env)->NewObject(env, s->pcls, s->pctor, t->npieces,
                              jbytes(env, t->have ? t->have : (const unsigned char *) "", (t->npieces + 7) / 8));
    pthread_mutex_unlock(&s->mu);
    return r;
}

JNIEXPORT jstring FN(nativeGetExternalAddress)(JNIEnv *env, jclass c, jlong h) {
    return NULL; /* learned from peers, and there are none */
}

JNIEXPORT jstring FN(nativeMakeMagnetLink)(JNIEnv *env, jclass c, jlong h, jbyteArray hash) {
    sess *s = S;
    tor *t;
    jstring r = NULL;
    pthread_mutex_lock(&s->mu);
    if ((t = find(s, env, hash)) != NULL) {
        size_t len = 64 + 3 * strlen(t->name);
        char *link, *o;
        int i;
        for (i = 0; i < t->ntrackers; i++) len += 4 + 3 * strlen(t->trackers[i]);
        link = malloc(len);
        strcpy(link, "magnet:?xt=urn:btih:");
        to_hex(link + strlen(link), t->hash, 20);
        strcat(link, "&dn=");
        url_encode(link + strlen(link), t->name);
        for (i = 0; i < t->ntrackers; i++) {
            o = link + strlen(link);
            strcpy(o, "&tr=");
            url_encode(o + 4, t->trackers[i]);
        }
        r = jstr(env, link);
        free(link);
    }
    pthread_mutex_unlock(&s->mu);
    return r;
}

static void set_paused(sess *s, JNIEnv *env, jbyteArray hash, int paused) {
    tor *t;
    pthread_mutex_lock(&s->mu);
    if ((t = find(s, env, hash)) != NULL && t->paused != paused) { t->paused = paused; t->dirty = 1; }
    pthread_mutex_unlock(&s->mu);
}

JNIEXPORT void FN(nativePauseTorrent)(JNIEnv *env, jclass c, jlong h, jbyteArray hash) { set_paused(S, env, hash, 1); }

JNIEXPORT void FN(nativeResumeTorrent)(JNIEnv *env, jclass c, jlong h, jbyteArray hash) { set_paused(S, env, hash, 0); }

/* A paused session moves no data; with no network here none moves anyway. */
JNIEXPORT void FN(nativePauseSession)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&S->mu);
    S->paused = 1;
    pthread_mutex_unlock(&S->mu);
}

JNIEXPORT void FN(nativeResumeSession)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&S->mu);
    S->paused = 0;
    pthread_mutex_unlock(&S->mu);
}

static void include(sess *s, JNIEnv *env, jbyteArray hash, const jint *idx, int n, int on) {
    tor *t;
    int i;
    pthread_mutex_lock(&s->mu);
    if ((t = find(s, env, hash)) != NULL)
        for (i = 0; i < n; i++)
            if (idx[i] >= 0 && idx[i] < t->nfiles && t->files[idx[i]].included != on) {
                t->files[idx[i]].included = on;
                t->dirty = 1;
            }
    pthread_mutex_unlock(&s->mu);
}

JNIEXPORT void FN(nativeIncludeFile)(JNIEnv *env, jclass c, jlong h, jbyteArray hash, jint index, jboolean on) {
    include(S, env, hash, &index, 1, on);
}

JNIEXPORT void FN(nativeIncludeFiles)(JNIEnv *env, jclass c, jlong h, jbyteArray hash, jintArray indices, jboolean on) {
    jint *idx = (*env)->GetIntArrayElements(env, indices, NULL);
    include(S, env, hash, idx, (*env)->GetArrayLength(env, indices), on);
    (*env)->ReleaseIntArrayElements(env, indices, idx, JNI_ABORT);
}

/* Marks a file the player streams; with no download running it changes no order here. */
JNIEXPORT void FN(nativeStreamFile)(JNIEnv *env, jclass c, jlong h, jbyteArray hash, jint index, jboolean on) {
    sess *s = S;
    tor *t;
    pthread_mutex_lock(&s->mu);
    if ((t = find(s, env, hash)) != NULL && index >= 0 && index < t->nfiles) t->files[index].streaming = on;
    pthread_mutex_unlock(&s->mu);
}

JNIEXPORT void FN(nativeListenOn)(JNIEnv *env, jclass c, jlong h, jstring address) {
    char *a = cstr(env, address);
    pthread_mutex_lock(&S->mu);
    free(S->listen);
    S->listen = a;
    pthread_mutex_unlock(&S->mu);
}

JNIEXPORT void FN(nativeSetAutomanageLimit)(JNIEnv *env, jclass c, jlong h, jint limit) { S->am_limit = limit; }

JNIEXPORT void FN(nativeSetDownloadRateLimit)(JNIEnv *env, jclass c, jlong h, jint limit) { S->dl_limit = limit; }

JNIEXPORT void FN(nativeSetUploadRateLimit)(JNIEnv *env, jclass c, jlong h, jint limit) { S->ul_limit = limit; }

/* For tests (core.EngineState): what the app set last, which the engine's API does not read back. */
JNIEXPORT jstring JNICALL Java_core_EngineState_listenAddress(JNIEnv *env, jclass c, jlong h) {
    return (*env)->NewStringUTF(env, S->listen ? S->listen : "");
}

JNIEXPORT jint JNICALL Java_core_EngineState_downloadLimit(JNIEnv *env, jclass c, jlong h) { return S->dl_limit; }

/* Reads piece bytes from offset on into buffer[0..]; -2 bad parameters, -3 read failure, -4 piece not held. */
JNIEXPORT jint FN(nativeReadPiece)(JNIEnv *env, jclass c, jlong h, jbyteArray hash, jint piece, jbyteArray buffer,
                                   jint offset, jint length) {
    sess *s = S;
    tor *t;
    int n = -2;
    pthread_mutex_lock(&s->mu);
    t = find(s, env, hash);
    if (t && !t->meta) n = -4;
    else if (t && buffer && piece >= 0 && piece < t->npieces && offset >= 0 && length >= 0) {
        int size = piece_size(t, piece);
        if (!has_piece(t, piece)) n = -4;
        else if (offset > size) n = -2;
        else {
            unsigned char *buf;
            n = size - offset;
            if (n > length) n = length;
            if (n > (*env)->GetArrayLength(env, buffer)) n = (*env)->GetArrayLength(env, buffer);
            buf = malloc(n + 1);
            if (read_range(t, (long long) piece * t->plen + offset, buf, n) < 0) n = -3;
            else (*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *) buf);
            free(buf);
        }
    }
    pthread_mutex_unlock(&s->mu);
    return n;
}

static void mkdirs(const char *path) {
    char *p = strdup(path), *q;
    for (q = p + 1; *q; q++)
        if (*q == '/') { *q = 0; mkdir(p, 0777); *q = '/'; }
    free(p);
}

/* Removes the now empty folders of the torrent's files, up to and with its own folder. */
static void remove_dirs(tor *t, const char *root) {
    int i;
    for (i = 0; i < t->nfiles; i++) {
        char *p = join(root, t->files[i].path), *slash;
        while ((slash = strrchr(p, '/')) != NULL && (size_t) (slash - p) > strlen(root)) {
            *slash = 0;
            rmdir(p);
        }
        free(p);
    }
    if (t->nfiles > 1) rmdir(root);
}

static int move_file(const char *from, const char *to) {
    char buf[65536];
    int in, out, ok = 1;
    ssize_t n;
    mkdirs(to);
    if (rename(from, to) == 0) return 0;
    if (errno != EXDEV) return errno;
    if ((in = open(from, O_RDONLY)) < 0) return errno;
    if ((out = open(to, O_WRONLY | O_CREAT | O_TRUNC, 0666)) < 0) { close(in); return errno; }
    while (ok && (n = read(in, buf, sizeof buf)) > 0) ok = write(out, buf, n) == n;
    ok = ok && n == 0;
    close(in);
    if (close(out) != 0) ok = 0;
    if (!ok) { unlink(to); return EIO; }
    unlink(from);
    return 0;
}

JNIEXPORT void FN(nativeMoveTorrentAsync)(JNIEnv *env, jclass c, jlong h, jbyteArray hash, jstring folder) {
    sess *s = S;
    tor *t;
    char *dest = cstr(env, folder);
    pthread_mutex_lock(&s->mu);
    if ((t = find(s, env, hash)) != NULL) {
        char *old_root = tor_root(t), *old_folder = t->folder, *new_root;
        int i, err = 0;
        struct stat st;
        t->folder = dest;
        new_root = tor_root(t);
        for (i = 0; i < t->nfiles && !err; i++) {
            char *from = join(old_root, t->files[i].path), *to = join(new_root, t->files[i].path);
            if (!t->files[i].pad && stat(from, &st) == 0) err = move_file(from, to);
            free(from); free(to);
        }
        if (err) {
            t->folder = old_folder;
            post(s, EV_MOVE_ERROR, t->hash, 0, 0, strerror(err));
            free(dest);
        } else {
            remove_dirs(t, old_root);
            free(old_folder);
            t->dirty = 1;
            post(s, EV_MOVED, t->hash, 0, 0, t->folder);
        }
        free(old_root); free(new_root);
    } else {
        free(dest);
    }
    pthread_mutex_unlock(&s->mu);
}

JNIEXPORT void FN(nativeRemoveTorrent)(JNIEnv *env, jclass c, jlong h, jbyteArray hash, jboolean deleteData) {
    sess *s = S;
    tor *t, **p;
    char *resume;
    pthread_mutex_lock(&s->mu);
    if ((t = find(s, env, hash)) != NULL) {
        for (p = &s->list; *p != t; p = &(*p)->next) {}
        *p = t->next;
        if (deleteData) {
            char *root = tor_root(t);
            int i;
            for (i = 0; i < t->nfiles; i++) {
                char *f = join(root, t->files[i].path);
                unlink(f);
                free(f);
            }
            remove_dirs(t, root);
            free(root);
        }
        resume = resume_path(s, t->hash);
        unlink(resume);
        free(resume);
        post(s, EV_REMOVED, t->hash, 0, 0, NULL);
        tor_free(t);
    }
    pthread_mutex_unlock(&s->mu);
}
