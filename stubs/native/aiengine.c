/*
 * Stand-in for the speech SDK's native engine libaiengine-arm-and.so, for which no registry
 * serves a build. The Maven build compiles this file into target/native/libaiengine-arm-and.so,
 * and com.quavador.AIEngine loads it.
 *
 * Every answer is computed from the input:
 * - aiengine_new reads the engine config. The files it names (the local config's dir with
 *   resBinFile/netBinFile, and "vadRes") must exist. Their key=value lines set the thresholds
 *   (assets vad.0.6, wakeup.res, wakeup.net).
 * - aiengine_feed takes 16-bit little-endian mono PCM at 16 kHz in 20 ms frames. A frame at or
 *   above speech_db dB is speech. A run of speech is a stretch, and silence_ms of silence ends
 *   it. Each call sends {"volume"} when the config enables VAD (the level meter is part of the
 *   VAD; a file or resource engine switches it off). With VAD on in the request too, status
 *   changes go out as {"vad_status"}. Wakeup
 *   requests get {"result":{"wakeupValue"}} for each stretch.
 * - aiengine_stop sends the final answer. Recognition sends {"result":{"rec"}}, with one word
 *   per stretch (ASR) or one "ebnf" alternative (gram.decode). A resource request gets JSON, or
 *   BIN PCM chunks for a synthesis coreType. Errors: 70907 no audio, 70906 no speech stretch,
 *   70908 synthesis without refText.
 */
#define _DEFAULT_SOURCE /* M_PI */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif
#define FRAME 320 /* samples in 20 ms at 16 kHz */
#define FRAME_MS 20
#define MAX_SEGS 64
#define MSG_JSON 1
#define MSG_BIN 2
#define CHUNK 4096
#define SPACES " \t\r\n"

typedef struct { int ms; double db; } seg_t;

typedef struct {
    /* engine: thresholds (defaults in aiengine_new, then the data files), log lock */
    double speech_db, weight, bias;
    int silence_ms, min_speech_ms, max_value, min_word_ms, max_word_ms, cfg_vad;
    char dir[512];
    pthread_mutex_t log_lock;
    /* session: everything from here on is cleared by aiengine_start */
    int active, cbtype, vad;
    jobject cb;
    jmethodID run;
    char rid[64], core[64], provider[16];
    char *ebnf, *reftext;
    int16_t frame[FRAME];      /* frame state carried over between feed calls */
    int fill, has_odd;
    unsigned char odd;
    long samples;
    int vad_state;             /* -1 nothing sent yet, 0 idle, 1 speech, 2 end */
    int in_seg, confirmed, seg_frames, gap, speech_frames;
    double seg_db_sum;
    seg_t segs[MAX_SEGS];
    int nseg, wake_seg;        /* wake_seg: the stretch that woke cn.wakeupasr, or -1 */
} engine_t;

static int rid_counter;

/* Returns the position after the ':' of the first "key": at or after s, or NULL. It also
 * finds keys inside escaped nested JSON strings (\"key\":). */
static const char *find_key(const char *s, const char *key) {
    size_t n = strlen(key);
    const char *p, *q;
    for (p = s; p && (p = strstr(p, key)) != NULL; p += n) {
        if (p == s || p[-1] != '"')
            continue;
        q = p + n + strspn(p + n, "\\");
        if (*q != '"')
            continue;
        q += 1 + strspn(q + 1, SPACES);
        if (*q == ':')
            return q + 1;
    }
    return NULL;
}

/* Copies the value of "key" into out: a string, or the raw text of a number/true/false.
 * Inside strings backslashes are dropped, with \n \t \r \b \f turned into a space. A string
 * opened by a quote after k backslashes (nested escaped JSON) ends at the next quote that has
 * at most k backslashes before it. */
static int json_get(const char *s, const char *key, char *out, size_t cap) {
    const char *p = find_key(s, key);
    size_t o = 0;
    int k, r;
    if (!p || cap == 0)
        return 0;
    p += strspn(p, SPACES);
    k = (int) strspn(p, "\\");
    if (p[k] == '"') {
        for (p += k + 1; *p; p++) {
            r = (int) strspn(p, "\\");
            if (p[r] == '"' && r <= k)
                break;
            if (r && !*(p += r))
                break;
            if (o + 1 < cap)
                out[o++] = r && strchr("ntrbf", *p) ? ' ' : *p;
        }
    } else {
        for (p += k; *p && !strchr(",}]\\\"" SPACES, *p) && o + 1 < cap; p++)
            out[o++] = *p;
    }
    out[o] = 0;
    return 1;
}

static int json_bool(const char *s, const char *key) {
    char v[16];
    return json_get(s, key, v, sizeof v) && strcmp(v, "true") == 0;
}

static char *json_dup(const char *s, const char *key) {
    char *v = malloc(strlen(s) + 1);
    if (v && json_get(s, key, v, strlen(s) + 1))
        return v;
    free(v);
    return NULL;
}

/* Appends src to dst as JSON string content. */
static void json_esc(char *dst, size_t cap, const char *src) {
    size_t o = strlen(dst);
    for (; src && *src && o + 7 < cap; src++) {
        unsigned char c = (unsigned char) *src;
        if (c == '"' || c == '\\')
            o += (size_t) snprintf(dst + o, cap - o, "\\%c", c);
        else if (c < 0x20)
            o += (size_t) snprintf(dst + o, cap - o, "\\u%04x", c);
        else
            dst[o++] = (char) c;
    }
    dst[o] = 0;
}

static size_t utf8_chars(const char *s) {
    size_t n = 0;
    for (; s && *s; s++)
        n += (*s & 0xC0) != 0x80;
    return n;
}

/* Reads key=value lines ('#' starts a comment) into the thresholds. Returns 0 if the file is missing. */
static int read_kv(engine_t *e, const char *path) {
    char line[256], key[64];
    double v;
    FILE *f = fopen(path, "r");
    if (!f)
        return 0;
    while (fgets(line, sizeof line, f)) {
        if (line[0] == '#' || sscanf(line, " %63[^= \t] = %lf", key, &v) != 2)
            continue;
        if (!strcmp(key, "speech_db")) e->speech_db = v;
        else if (!strcmp(key, "silence_ms")) e->silence_ms = (int) v;
        else if (!strcmp(key, "min_speech_ms")) e->min_speech_ms = (int) v;
        else if (!strcmp(key, "weight")) e->weight = v;
        else if (!strcmp(key, "bias")) e->bias = v;
        else if (!strcmp(key, "max_value")) e->max_value = (int) v;
        else if (!strcmp(key, "min_word_ms")) e->min_word_ms = (int) v;
        else if (!strcmp(key, "max_word_ms")) e->max_word_ms = (int) v;
    }
    fclose(f);
    return 1;
}

/* Reads the file that "key" names after position from, relative to the config's dir. Returns 0
 * if the file is named but missing. */
static int read_named(engine_t *e, const char *from, const char *key) {
    char name[512], path[1100];
    if (!json_get(from, key, name, sizeof name) || !name[0])
        return 1;
    snprintf(path, sizeof path, "%s%s%s", name[0] == '/' ? "" : e->dir,
             name[0] == '/' || !e->dir[0] ? "" : "/", name);
    return read_kv(e, path);
}

static void emit(JNIEnv *env, engine_t *e, int type, const void *data, int len) {
    int klen = (int) strlen(e->rid);
    jbyteArray key, arr;
    if (!e->cb || !(key = (*env)->NewByteArray(env, klen)))
        return;
    if ((arr = (*env)->NewByteArray(env, len)) != NULL) {
        (*env)->SetByteArrayRegion(env, key, 0, klen, (const jbyte *) e->rid);
        (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
        (*env)->CallIntMethod(env, e->cb, e->run, key, type, arr, len);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionDescribe(env); /* prints and clears it */
        (*env)->DeleteLocalRef(env, arr);
    }
    (*env)->DeleteLocalRef(env, key);
}

static void emit_json(JNIEnv *env, engine_t *e, const char *json) {
    emit(env, e, MSG_JSON, json, (int) strlen(json));
}

static void emit_error(JNIEnv *env, engine_t *e, int id, const char *text) {
    char buf[128];
    snprintf(buf, sizeof buf, "{\"errId\":%d,\"error\":\"%s\"}", id, text);
    emit_json(env, e, buf);
}

static void set_vad(JNIEnv *env, engine_t *e, int status) {
    char buf[32];
    if (!e->vad || e->vad_state == status)
        return;
    e->vad_state = status;
    snprintf(buf, sizeof buf, "{\"vad_status\":%d}", status);
    emit_json(env, e, buf);
}

/* 20*log10(rms) of 16-bit samples, 0..100. */
static double level_db(double sumsq, long n) {
    double rms = n > 0 ? sqrt(sumsq / (double) n) : 0;
    return rms < 1 ? 0 : fmin(100, 20 * log10(rms));
}

static int is_wakeup(const engine_t *e) { return e->cbtype == 5 || !strcmp(e->core, "cn.wakeup"); }
static int is_wakeupasr(const engine_t *e) { return e->cbtype == 11 || !strcmp(e->core, "cn.wakeupasr"); }

/* bias + weight * seconds * (mean dB above speech_db) / 10, clamped to 0..max_value. Stretches
 * shorter than min_word_ms score 0, and longer ones count as at most max_word_ms. */
static int wakeup_value(const engine_t *e, const seg_t *s) {
    int ms = s->ms > e->max_word_ms ? e->max_word_ms : s->ms;
    double v = e->bias + e->weight * ms / 1000.0 * (s->db - e->speech_db) / 10.0;
    if (ms < e->min_word_ms || v < 0)
        return 0;
    return v > e->max_value ? e->max_value : (int) v;
}

/* Ends the current stretch. A confirmed one is kept, and wakeup requests get its score. */
static void end_seg(JNIEnv *env, engine_t *e, int in_feed) {
    seg_t s;
    char buf[64];
    int v;
    e->in_seg = 0;
    if (!e->confirmed)
        return;
    s.ms = e->seg_frames * FRAME_MS;
    s.db = e->seg_db_sum / e->speech_frames;
    if (e->nseg < MAX_SEGS)
        e->segs[e->nseg] = s;
    e->nseg++;
    if (in_feed)
        set_vad(env, e, 2);
    if (is_wakeup(e) || (is_wakeupasr(e) && e->wake_seg < 0)) {
        v = wakeup_value(e, &s);
        snprintf(buf, sizeof buf, "{\"result\":{\"wakeupValue\":%d}}", v);
        emit_json(env, e, buf);
        if (is_wakeupasr(e) && v > 3)
            e->wake_seg = e->nseg - 1; /* later stretches are the command */
    }
}

/* Analyses the buffered (full or, at stop, partial) frame. */
static void frame_done(JNIEnv *env, engine_t *e) {
    double sumsq = 0, db;
    int i;
    for (i = 0; i < e->fill; i++)
        sumsq += (double) e->frame[i] * e->frame[i];
    db = level_db(sumsq, e->fill);
    e->fill = 0;
    if (e->vad_state < 0)
        set_vad(env, e, 0);
    if (db >= e->speech_db) {
        if (!e->in_seg) {
            e->in_seg = 1;
            e->confirmed = e->seg_frames = e->speech_frames = e->gap = 0;
            e->seg_db_sum = 0;
        }
        e->seg_frames += e->gap + 1;
        e->gap = 0;
        e->speech_frames++;
        e->seg_db_sum += db;
        if (!e->confirmed && e->seg_frames * FRAME_MS >= e->min_speech_ms) {
            e->confirmed = 1;
            set_vad(env, e, 1);
        }
    } else if (e->in_seg && ++e->gap * FRAME_MS >= e->silence_ms) {
        end_seg(env, e, 1);
    }
}

/* One word per stretch, chosen by its length and loudness. */
static void asr_text(const engine_t *e, int from, char *out, size_t cap) {
    static const char *words[3][3] = {
        {"嗯", "啊", "好"}, {"你好", "打开", "播放"}, {"今天天气", "打个电话", "播放音乐"},
    };
    int i;
    out[0] = 0;
    for (i = from; i < e->nseg && i < MAX_SEGS; i++) {
        double above = e->segs[i].db - e->speech_db;
        int len = e->segs[i].ms < 400 ? 0 : e->segs[i].ms < 900 ? 1 : 2;
        const char *w = words[len][above < 15 ? 0 : above < 30 ? 1 : 2];
        if (strlen(out) + strlen(w) < cap)
            strcat(out, w);
    }
}

/* Takes the first grammar rule with alternatives (its body after '=' up to ';', split on '|').
 * The pick is (stretches - 1 + whole 0.5 s of speech) modulo the number of alternatives. */
static int grammar_text(const engine_t *e, int from, char *out, size_t cap) {
    const char *rule = e->ebnf, *body = NULL, *end = NULL, *p;
    int n = 1, total = 0, idx, i;
    while (rule && *rule) {
        const char *eq = strchr(rule, '='), *semi = strchr(rule, ';');
        const char *b = eq && (!semi || eq < semi) ? eq + 1 : rule;
        const char *t = semi ? semi : rule + strlen(rule);
        int alts = memchr(b, '|', (size_t) (t - b)) != NULL;
        if (!body || alts) {
            body = b;
            end = t;
        }
        if (alts)
            break;
        rule = semi ? semi + 1 : NULL;
    }
    if (!body)
        return 0;
    for (p = body; p < end; p++)
        n += *p == '|';
    for (i = from; i < e->nseg && i < MAX_SEGS; i++)
        total += e->segs[i].ms;
    idx = (e->nseg - from - 1 + total / 500) % n;
    for (p = body; idx > 0; p++)
        idx -= *p == '|';
    while (p < end && strchr(SPACES "()[]<>", *p))
        p++;
    for (i = 0; p < end && *p != '|' && i + 1 < (int) cap; p++)
        out[i++] = *p;
    while (i > 0 && strchr(SPACES "()[]<>", out[i - 1]))
        i--;
    out[i] = 0;
    return 1;
}

/* PCM with a 120 ms tone (pitch from the code point) and 30 ms of silence per character,
 * sent in BIN chunks of at most CHUNK bytes, followed by an empty chunk. */
static void synthesize(JNIEnv *env, engine_t *e) {
    const unsigned char *t = (const unsigned char *) e->reftext;
    size_t nchars = utf8_chars(e->reftext), off = 0, i;
    int16_t *pcm;
    if (nchars == 0) {
        emit_error(env, e, 70908, "no refText");
        return;
    }
    if (!(pcm = calloc(nchars * 2400, sizeof *pcm)))
        return;
    while (*t) {
        unsigned cp = *t++;
        int extra = cp >= 0xF0 ? 3 : cp >= 0xE0 ? 2 : cp >= 0xC0 ? 1 : 0, s;
        if ((cp & 0xC0) == 0x80)
            continue; /* stray continuation byte */
        cp &= extra ? 0x3Fu >> extra : 0x7Fu;
        for (; extra > 0 && (*t & 0xC0) == 0x80; extra--)
            cp = cp << 6 | (*t++ & 0x3Fu);
        for (s = 0; s < 1920 && cp > ' '; s++) {
            double fade = s < 160 ? s / 160.0 : s > 1760 ? (1920 - s) / 160.0 : 1;
            pcm[off + (size_t) s] = (int16_t) (6000 * fade * sin(2 * M_PI * (180 + cp % 48 * 10) * s / 16000.0));
        }
        off += 2400;
    }
    for (i = 0; i < off * 2; i += CHUNK)
        emit(env, e, MSG_BIN, (const char *) pcm + i, (int) (off * 2 - i < CHUNK ? off * 2 - i : CHUNK));
    emit(env, e, MSG_BIN, "", 0);
    free(pcm);
}

/* A resource request's answer: synthesized PCM, or JSON about the request; either is followed
 * by an empty BIN chunk, which ResEngine takes as the end of the session. */
static void resource_answer(JNIEnv *env, engine_t *e) {
    char buf[4096] = "{\"result\":{\"coreType\":\"";
    if (strstr(e->core, "syn")) {
        synthesize(env, e);
        return;
    }
    json_esc(buf, sizeof buf - 100, e->core);
    strcat(buf, "\",\"provider\":\"");
    json_esc(buf, sizeof buf - 100, e->provider);
    strcat(buf, "\",\"refText\":\"");
    json_esc(buf, sizeof buf - 100, e->reftext ? e->reftext : "");
    snprintf(buf + strlen(buf), 64, "\",\"chars\":%lu}}", (unsigned long) utf8_chars(e->reftext));
    emit_json(env, e, buf);
    emit(env, e, MSG_BIN, "", 0); /* an answer stream always ends with an empty chunk */
}

static void recognition_answer(JNIEnv *env, engine_t *e) {
    char text[2048], buf[4200] = "{\"result\":{\"rec\":\"";
    int from = is_wakeupasr(e) ? e->wake_seg + 1 : 0;
    if (e->samples == 0) {
        emit_error(env, e, 70907, "no audio");
        return;
    }
    if ((is_wakeupasr(e) && e->wake_seg < 0) || e->nseg <= from) {
        emit_error(env, e, 70906, "no speech");
        return;
    }
    if (!(e->ebnf && !strcmp(e->core, "gram.decode") && grammar_text(e, from, text, sizeof text)))
        asr_text(e, from, text, sizeof text);
    json_esc(buf, sizeof buf - 8, text);
    strcat(buf, "\"}}");
    emit_json(env, e, buf);
}

static void end_session(JNIEnv *env, engine_t *e) {
    if (e->cb)
        (*env)->DeleteGlobalRef(env, e->cb);
    free(e->ebnf), free(e->reftext);
    e->cb = NULL, e->ebnf = e->reftext = NULL, e->active = 0;
}

/* Copies s into arr as NUL-terminated text, cut to fit max bytes and the array. */
static void put_text(JNIEnv *env, jbyteArray arr, jsize max, const char *s) {
    jsize n = (*env)->GetArrayLength(env, arr), len = (jsize) strlen(s);
    if (max < n)
        n = max;
    if (n <= 0)
        return;
    if (len >= n)
        len = n - 1;
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) s);
    (*env)->SetByteArrayRegion(env, arr, len, 1, (const jbyte *) "");
}

#define ENGINE(h) ((engine_t *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_com_quavador_AIEngine_aiengine_1new(JNIEnv *env, jclass cls,
        jstring cfgstr, jobject ctx) {
    const char *cfg, *from;
    char vadres[512];
    engine_t *e;
    int ok;
    if (!cfgstr || !(cfg = (*env)->GetStringUTFChars(env, cfgstr, NULL)))
        return 0;
    e = calloc(1, sizeof *e);
    if ((ok = e && strchr(cfg, '{'))) {
        e->speech_db = 40, e->silence_ms = 400, e->min_speech_ms = 60;  /* vad.0.6 */
        e->weight = 2.0, e->bias = 0, e->max_value = 10;                /* wakeup.res */
        e->min_word_ms = 150, e->max_word_ms = 1500;                    /* wakeup.net */
        e->cfg_vad = json_bool(cfg, "vadEnable");
        if (json_get(cfg, "vadRes", vadres, sizeof vadres) && vadres[0])
            ok = read_kv(e, vadres);
        /* a WakeupASRConfig names the wakeup files in its "wakeupJson" string */
        if (!(from = find_key(cfg, "wakeupJson")))
            from = find_key(cfg, "localConfig");
        if (ok && from) {
            json_get(from, "dir", e->dir, sizeof e->dir);
            ok = read_named(e, from, "resBinFile") && read_named(e, from, "netBinFile");
        }
    }
    (*env)->ReleaseStringUTFChars(env, cfgstr, cfg);
    if (!ok) {
        free(e);
        return 0;
    }
    pthread_mutex_init(&e->log_lock, NULL);
    return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1start(JNIEnv *env, jclass cls,
        jlong handle, jstring cfgstr, jbyteArray sessionbuf, jobject callback) {
    engine_t *e = ENGINE(handle);
    const char *p;
    char v[32];
    struct timeval tv;
    jclass cbcls;
    if (!e || e->active || !cfgstr || !(p = (*env)->GetStringUTFChars(env, cfgstr, NULL)))
        return -1;
    memset(&e->active, 0, sizeof *e - offsetof(engine_t, active));
    json_get(p, "coreType", e->core, sizeof e->core);
    json_get(p, "coreProvideType", e->provider, sizeof e->provider);
    e->cbtype = json_get(p, "callback_type", v, sizeof v) ? atoi(v) : 0;
    e->vad = e->cfg_vad && json_bool(p, "vadEnable");
    e->ebnf = json_dup(p, "ebnf");
    e->reftext = json_dup(p, "refText");
    (*env)->ReleaseStringUTFChars(env, cfgstr, p);
    e->vad_state = e->wake_seg = -1;
    if (callback) {
        e->cb = (*env)->NewGlobalRef(env, callback);
        cbcls = (*env)->GetObjectClass(env, callback);
        e->run = (*env)->GetMethodID(env, cbcls, "run", "([BI[BI)I");
        (*env)->DeleteLocalRef(env, cbcls);
        if (!e->run) {
            (*env)->ExceptionClear(env);
            end_session(env, e);
            return -1;
        }
    }
    /* record id: hex of the time in ms, the process id and a counter */
    gettimeofday(&tv, NULL);
    snprintf(e->rid, sizeof e->rid, "%011llx%04x%06x",
             (unsigned long long) tv.tv_sec * 1000 + (unsigned long long) (tv.tv_usec / 1000),
             (unsigned) getpid() & 0xffff, (unsigned) __sync_add_and_fetch(&rid_counter, 1) & 0xffffff);
    if (sessionbuf)
        put_text(env, sessionbuf, (jsize) sizeof e->rid, e->rid);
    e->active = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1feed(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray audio, jint size) {
    engine_t *e = ENGINE(handle);
    unsigned char *buf;
    double sumsq = 0;
    long nsamples = 0;
    jint i;
    char msg[48];
    if (!e || !e->active || !audio || size < 0)
        return -1;
    if (size > (*env)->GetArrayLength(env, audio))
        size = (*env)->GetArrayLength(env, audio);
    if (!(buf = malloc((size_t) size + 1)))
        return -1;
    (*env)->GetByteArrayRegion(env, audio, 0, size, (jbyte *) buf);
    /* the level of this call's samples (a byte left over from the last call pairs with the first) */
    for (i = e->has_odd ? 1 : 0; i + 1 < size; i += 2) {
        int16_t s = (int16_t) (buf[i] | buf[i + 1] << 8);
        sumsq += (double) s * s;
        nsamples++;
    }
    snprintf(msg, sizeof msg, "{\"volume\":%.2f}", level_db(sumsq, nsamples));
    if (e->cfg_vad)
        emit_json(env, e, msg);
    for (i = 0; i < size; i++) {
        if ((e->has_odd = !e->has_odd)) {
            e->odd = buf[i];
            continue;
        }
        e->frame[e->fill++] = (int16_t) (e->odd | buf[i] << 8);
        e->samples++;
        if (e->fill == FRAME)
            frame_done(env, e);
    }
    free(buf);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1stop(JNIEnv *env, jclass cls, jlong handle) {
    engine_t *e = ENGINE(handle);
    if (!e || !e->active)
        return -1;
    if (e->fill > 0)
        frame_done(env, e);
    if (e->in_seg)
        end_seg(env, e, 0);
    if (e->cbtype == 0)
        resource_answer(env, e);
    else if (!is_wakeup(e))
        recognition_answer(env, e);
    end_session(env, e);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1cancel(JNIEnv *env, jclass cls, jlong handle) {
    engine_t *e = ENGINE(handle);
    if (!e || !e->active)
        return -1;
    end_session(env, e);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1delete(JNIEnv *env, jclass cls, jlong handle) {
    engine_t *e = ENGINE(handle);
    if (!e)
        return -1;
    end_session(env, e);
    pthread_mutex_destroy(&e->log_lock);
    free(e);
    return 0;
}

/* key 1: engine version. */
JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1opt(JNIEnv *env, jclass cls,
        jlong handle, jint key, jbyteArray value, jint size) {
    if (!value || size <= 0 || key != 1)
        return -1;
    put_text(env, value, size, "stub-1.0");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1log(JNIEnv *env, jclass cls,
        jlong handle, jstring log) {
    engine_t *e = ENGINE(handle);
    const char *line;
    char path[600];
    FILE *f;
    if (!e || !log || !(line = (*env)->GetStringUTFChars(env, log, NULL)))
        return -1;
    pthread_mutex_lock(&e->log_lock);
    snprintf(path, sizeof path, "%s/aiengine.log", e->dir);
    if (e->dir[0] && (f = fopen(path, "a")) != NULL) {
        fprintf(f, "%s\n", line);
        fclose(f);
    }
    pthread_mutex_unlock(&e->log_lock);
    (*env)->ReleaseStringUTFChars(env, log, line);
    return 0;
}
