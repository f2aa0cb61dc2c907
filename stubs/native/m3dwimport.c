/*
 * Stand-in for libm3dwimport, the native disc-image extractor behind
 * org.lanvania.wwhd.GameImportNative. It reads no disc formats and no keys: its
 * "image" is a plain POSIX tar of a game tree (code/, meta/meta.xml, content/),
 * read from the path it is given. Answer codes: 0 ok, 4 not a tar, 8 entry cut
 * short or mismatch, 9 cannot write, 10 no title id, 11 cancelled.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static volatile int cancelled;

typedef struct {
    char name[512];
    long long size;
    char type;
} Entry;

static jobjectArray answer(JNIEnv *env, int n, const char **v) {
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, v[i]));
    return a;
}

static jobjectArray code(JNIEnv *env, const char *c, const char *text) {
    const char *v[] = {c, text};
    return answer(env, 2, v);
}

static int readFull(int fd, char *buf, size_t n) {
    size_t got = 0;
    while (got < n) {
        ssize_t r = read(fd, buf + got, n - got);
        if (r <= 0) break;
        got += r;
    }
    return got == n;
}

/* Next header: 1 entry, 0 end of archive, -1 not a tar header, -2 cut short. */
static int next(int fd, Entry *e) {
    char h[512];
    if (!readFull(fd, h, 512)) return -2;
    if (h[0] == 0) return 0;
    if (memcmp(h + 257, "ustar", 5) != 0) return -1;
    char prefix[156] = {0}, name[101] = {0};
    memcpy(prefix, h + 345, 155);
    memcpy(name, h + 0, 100);
    snprintf(e->name, sizeof e->name, "%s%s%s", prefix, prefix[0] ? "/" : "", name);
    char size[13] = {0};
    memcpy(size, h + 124, 12);
    e->size = strtoll(size, NULL, 8);
    e->type = h[156];
    return 1;
}

/* Skips n bytes; false when that goes past the end of the image. */
static int skip(int fd, long long n) {
    struct stat st;
    return fstat(fd, &st) == 0 && lseek(fd, n, SEEK_CUR) <= st.st_size;
}

static long long padded(long long n) { return (n + 511) / 512 * 512; }

static int isFile(const Entry *e) { return e->type == '0' || e->type == 0; }

// No names means all; a name ending in "*" is a folder prefix; otherwise an exact name.
static int wanted(JNIEnv *env, jobjectArray names, const char *name) {
    jsize n = names ? (*env)->GetArrayLength(env, names) : 0;
    if (n == 0) return 1;
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, names, i);
        const char *p = (*env)->GetStringUTFChars(env, s, NULL);
        size_t len = strlen(p);
        int hit = len > 0 && p[len - 1] == '*' ? strncmp(name, p, len - 1) == 0 : strcmp(name, p) == 0;
        (*env)->ReleaseStringUTFChars(env, s, p);
        (*env)->DeleteLocalRef(env, s);
        if (hit) return 1;
    }
    return 0;
}

static void mkdirs(char *path) {
    for (char *p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        mkdir(path, 0777);
        *p = '/';
    }
    mkdir(path, 0777);
}

JNIEXPORT jobjectArray JNICALL Java_org_lanvania_wwhd_GameImportNative_inspect(
        JNIEnv *env, jclass cls, jstring source, jobjectArray keys, jstring titleId) {
    const char *path = (*env)->GetStringUTFChars(env, source, NULL);
    int fd = open(path, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, source, path);
    if (fd < 0) return code(env, "4", "cannot open");
    Entry e;
    int r, entries = 0, files = 0;
    long long total = 0;
    char title[64] = "";
    while ((r = next(fd, &e)) == 1) {
        entries++;
        long long data = 0;
        if (strcmp(e.name, "meta/meta.xml") == 0 && e.size < 65536) {
            char *xml = calloc(1, e.size + 1);
            data = readFull(fd, xml, e.size) ? e.size : -1;
            char *t = strstr(xml, "<title_id");
            t = t ? strchr(t, '>') : NULL;
            if (t) sscanf(t + 1, "%63[^<]", title);
            free(xml);
        }
        if (data < 0 || !skip(fd, padded(e.size) - data)) {
            r = -2;
            break;
        }
        if (isFile(&e)) {
            files++;
            total += e.size;
        }
    }
    close(fd);
    if (r == -1 || entries == 0) return code(env, "4", "not a tar image");
    if (r == -2) return code(env, "8", "entry cut short");
    if (!title[0]) return code(env, "10", "no title id in meta/meta.xml");
    char count[24], bytes[24];
    snprintf(count, sizeof count, "%d", files);
    snprintf(bytes, sizeof bytes, "%lld", total);
    const char *v[] = {"0", "ok", "wua", title, count, bytes};
    return answer(env, 6, v);
}

/* One pass over the wanted entries: stage 0 writes them, stage 1 compares them. */
static jobjectArray pass(JNIEnv *env, int fd, const char *out, jobjectArray names, int stage,
                         jobject progress, jmethodID update, long long total) {
    static char buf[65536], back[65536];
    char file[1024];
    long long done = 0;
    Entry e;
    int r;
    lseek(fd, 0, SEEK_SET);
    while ((r = next(fd, &e)) == 1) {
        if (!wanted(env, names, e.name) || !(isFile(&e) || e.type == '5')) {
            if (!skip(fd, padded(e.size))) return code(env, "8", "entry cut short");
            continue;
        }
        snprintf(file, sizeof file, "%s/%s", out, e.name);
        if (e.type == '5') {
            if (stage == 0) mkdirs(file);
            continue;
        }
        char *slash = strrchr(file, '/');
        *slash = 0;
        if (stage == 0) mkdirs(file);
        *slash = '/';
        int o = stage == 0 ? open(file, O_WRONLY | O_CREAT | O_TRUNC, 0666) : open(file, O_RDONLY);
        if (o < 0) return stage == 0 ? code(env, "9", "cannot write") : code(env, "8", "missing after write");
        for (long long left = e.size; left > 0;) {
            if (cancelled) { close(o); return code(env, "11", "cancelled"); }
            size_t n = left < (long long) sizeof buf ? (size_t) left : sizeof buf;
            if (!readFull(fd, buf, n)) { close(o); return code(env, "8", "entry cut short"); }
            if (stage == 0 && write(o, buf, n) != (ssize_t) n) { close(o); return code(env, "9", "cannot write"); }
            if (stage == 1 && (!readFull(o, back, n) || memcmp(buf, back, n) != 0)) {
                close(o);
                return code(env, "8", "mismatch");
            }
            left -= n;
            done += n;
            (*env)->CallVoidMethod(env, progress, update, stage, (jlong) done, (jlong) total);
        }
        close(o);
        skip(fd, padded(e.size) - e.size);
    }
    if (r != 0) return code(env, "8", "entry cut short");
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_org_lanvania_wwhd_GameImportNative_extract(
        JNIEnv *env, jclass cls, jstring source, jobjectArray keys, jstring titleId,
        jstring outputDir, jobjectArray expectedNames, jboolean verify, jobject progress) {
    if (cancelled) return code(env, "11", "cancelled");
    const char *path = (*env)->GetStringUTFChars(env, source, NULL);
    int fd = open(path, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, source, path);
    if (fd < 0) return code(env, "4", "cannot open");
    jmethodID update = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progress), "update", "(IJJ)V");
    Entry e;
    long long total = 0;
    while (next(fd, &e) == 1 && skip(fd, padded(e.size)))
        if (isFile(&e) && wanted(env, expectedNames, e.name)) total += e.size;
    const char *out = (*env)->GetStringUTFChars(env, outputDir, NULL);
    jobjectArray r = pass(env, fd, out, expectedNames, 0, progress, update, total);
    if (r == NULL && verify) r = pass(env, fd, out, expectedNames, 1, progress, update, total);
    (*env)->ReleaseStringUTFChars(env, outputDir, out);
    close(fd);
    return r != NULL ? r : code(env, "0", "ok");
}

JNIEXPORT void JNICALL Java_org_lanvania_wwhd_GameImportNative_setCancelled(
        JNIEnv *env, jclass cls, jboolean value) {
    cancelled = value;
}
