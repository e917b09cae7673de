/* JNI library for com.brirario.shared.nativeLibs.NganjukSakti (plain C, own SHA-1 / HMAC-SHA1). */
#include <ctype.h>
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

typedef struct { uint32_t h[5]; uint64_t n; uint8_t b[64]; } sha1_t;

static uint32_t rol(uint32_t x, int c) { return (x << c) | (x >> (32 - c)); }

static void sha1_block(sha1_t *s, const uint8_t *p) {
    uint32_t w[80], a = s->h[0], b = s->h[1], c = s->h[2], d = s->h[3], e = s->h[4], f, k, t;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
    for (; i < 80; i++) w[i] = rol(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    for (i = 0; i < 80; i++) {
        if (i < 20) { f = (b & c) | (~b & d); k = 0x5A827999; }
        else if (i < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1; }
        else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDC; }
        else { f = b ^ c ^ d; k = 0xCA62C1D6; }
        t = rol(a, 5) + f + e + k + w[i];
        e = d; d = c; c = rol(b, 30); b = a; a = t;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d; s->h[4] += e;
}

static void sha1_init(sha1_t *s) {
    s->h[0] = 0x67452301; s->h[1] = 0xEFCDAB89; s->h[2] = 0x98BADCFE; s->h[3] = 0x10325476; s->h[4] = 0xC3D2E1F0;
    s->n = 0;
}

static void sha1_update(sha1_t *s, const void *data, size_t len) {
    const uint8_t *p = data;
    while (len--) {
        s->b[s->n++ % 64] = *p++;
        if (s->n % 64 == 0) sha1_block(s, s->b);
    }
}

static void sha1_final(sha1_t *s, uint8_t out[20]) {
    uint64_t bits = s->n * 8;
    uint8_t pad = 0x80, zero = 0, len[8];
    int i;
    sha1_update(s, &pad, 1);
    while (s->n % 64 != 56) sha1_update(s, &zero, 1);
    for (i = 0; i < 8; i++) len[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha1_update(s, len, 8);
    for (i = 0; i < 20; i++) out[i] = (uint8_t)(s->h[i / 4] >> (24 - 8 * (i % 4)));
}

static void hmac_sha1(const void *key, size_t klen, const void *msg, size_t mlen, uint8_t out[20]) {
    uint8_t k[64] = {0}, pad[64];
    sha1_t s;
    int i;
    if (klen > 64) { sha1_init(&s); sha1_update(&s, key, klen); sha1_final(&s, k); }
    else if (klen) memcpy(k, key, klen);
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x36;
    sha1_init(&s); sha1_update(&s, pad, 64); sha1_update(&s, msg, mlen); sha1_final(&s, out);
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x5c;
    sha1_init(&s); sha1_update(&s, pad, 64); sha1_update(&s, out, 20); sha1_final(&s, out);
}

static void to_hex(const uint8_t *d, int n, char *out) {
    int i;
    for (i = 0; i < n; i++) sprintf(out + 2 * i, "%02x", d[i]);
    out[2 * n] = 0;
}

typedef struct { char *p; size_t n, cap; } buf_t;

static void put(buf_t *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
        if (!b->p) abort();
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

static void puts_b(buf_t *b, const char *s) { put(b, s, strlen(s)); }

/* RFC 3986 percent-encoding: unreserved ALPHA / DIGIT / - . _ ~ stay, every other byte -> %XX (upper hex). */
static void enc(buf_t *b, const char *s) {
    char x[4];
    put(b, "", 0);
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || strchr("-._~", c)) put(b, s, 1);
        else { snprintf(x, sizeof x, "%%%02X", c); put(b, x, 3); }
    }
}

/* Percent-decodes in place, "+" as a space, as a server reads a query or form value. */
static void dec(char *s) {
    char *o = s, hex[3] = {0};
    for (; *s; s++) {
        if (*s == '+') *o++ = ' ';
        else if (*s == '%' && isxdigit((unsigned char)s[1]) && isxdigit((unsigned char)s[2])) {
            hex[0] = s[1]; hex[1] = s[2]; *o++ = (char)strtol(hex, NULL, 16); s += 2;
        } else *o++ = *s;
    }
    *o = 0;
}

static char *enc_dup(const char *s) { buf_t b = {0}; enc(&b, s); return b.p; }

static void base64(const uint8_t *d, int n, char *out) {
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    int i, o = 0;
    for (i = 0; i < n; i += 3) {
        uint32_t v = (uint32_t)d[i] << 16 | (i + 1 < n ? (uint32_t)d[i + 1] << 8 : 0) | (i + 2 < n ? d[i + 2] : 0);
        out[o++] = t[v >> 18 & 63];
        out[o++] = t[v >> 12 & 63];
        out[o++] = i + 1 < n ? t[v >> 6 & 63] : '=';
        out[o++] = i + 2 < n ? t[v & 63] : '=';
    }
    out[o] = 0;
}

typedef struct { char *k, *v; } pair_t;

static int pair_cmp(const void *a, const void *b) {
    const pair_t *x = a, *y = b;
    int r = strcmp(x->k, y->k);
    return r ? r : strcmp(x->v, y->v);
}

/*
 * OAuth 1.0 HMAC-SHA1 (RFC 5849):
 * pairs = oauth_consumer_key, oauth_nonce, oauth_signature_method=HMAC-SHA1, oauth_timestamp, oauth_token (even if ""),
 * oauth_version=1.0 + param split on '&' (empty pieces skipped) and first '=', each side percent-decoded ("+" as a space);
 * each name and value enc()'d, sorted by encoded name then value, joined "k=v&k=v";
 * base = UPPER(method) & enc(path) & enc(joined); key = enc(consumerSecret) & enc(tokenSecret);
 * oauth_signature = base64(HMAC-SHA1(key, base)); header values enc()'d.
 */
static char *oauth_header(const char *path, const char *param, const char *ck, const char *cs, const char *tok,
                          const char *ts, const char *method, const char *nonce, const char *stamp) {
    const char *fixed[12] = {"oauth_consumer_key", ck, "oauth_nonce", nonce, "oauth_signature_method", "HMAC-SHA1",
                             "oauth_timestamp", stamp, "oauth_token", tok, "oauth_version", "1.0"};
    char *copy = strdup(param), *piece, *next, *eq, sig[32];
    size_t np = 0, max = 7, i;
    pair_t *pairs;
    buf_t norm = {0}, base = {0}, key = {0}, out = {0};
    uint8_t mac[20];

    for (piece = copy; *piece; piece++) if (*piece == '&') max++;
    pairs = calloc(max, sizeof *pairs);
    for (i = 0; i < 12; i += 2, np++) { pairs[np].k = enc_dup(fixed[i]); pairs[np].v = enc_dup(fixed[i + 1]); }
    for (piece = copy; piece; piece = next) {
        next = strchr(piece, '&');
        if (next) *next++ = 0;
        if (!*piece) continue;
        eq = strchr(piece, '=');
        if (eq) *eq++ = 0;
        dec(piece);
        if (eq) dec(eq);
        pairs[np].k = enc_dup(piece);
        pairs[np++].v = enc_dup(eq ? eq : "");
    }
    qsort(pairs, np, sizeof *pairs, pair_cmp);
    put(&norm, "", 0);
    for (i = 0; i < np; i++) {
        if (i) puts_b(&norm, "&");
        puts_b(&norm, pairs[i].k); puts_b(&norm, "="); puts_b(&norm, pairs[i].v);
    }
    put(&base, "", 0);
    for (; *method; method++) {
        char c = (*method >= 'a' && *method <= 'z') ? (char)(*method - 32) : *method;
        put(&base, &c, 1);
    }
    puts_b(&base, "&"); enc(&base, path); puts_b(&base, "&"); enc(&base, norm.p);
    enc(&key, cs); puts_b(&key, "&"); enc(&key, ts);
    hmac_sha1(key.p, key.n, base.p, base.n, mac);
    base64(mac, 20, sig);

    puts_b(&out, "OAuth oauth_consumer_key=\""); enc(&out, ck);
    puts_b(&out, "\", oauth_nonce=\""); enc(&out, nonce);
    puts_b(&out, "\", oauth_signature=\""); enc(&out, sig);
    puts_b(&out, "\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\""); enc(&out, stamp);
    puts_b(&out, "\", oauth_token=\""); enc(&out, tok);
    puts_b(&out, "\", oauth_version=\"1.0\"");

    for (i = 0; i < np; i++) { free(pairs[i].k); free(pairs[i].v); }
    free(pairs); free(copy); free(norm.p); free(base.p); free(key.p);
    return out.p;
}

static void make_nonce(char out[33]) {
    uint8_t r[16];
    FILE *f = fopen("/dev/urandom", "rb");
    int i, ok = f && fread(r, 1, sizeof r, f) == sizeof r;
    if (f) fclose(f);
    if (!ok) {
        srand((unsigned)time(NULL) ^ (unsigned)clock() ^ (unsigned)(uintptr_t)out);
        for (i = 0; i < 16; i++) r[i] = (uint8_t)rand();
    }
    to_hex(r, 16, out);
}

static int clear_exc(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

/* Java String -> malloc'd standard UTF-8 bytes, NUL-terminated; null or failure -> "". */
static char *jbytes(JNIEnv *env, jstring s) {
    jclass c;
    jmethodID m;
    jstring cs;
    jbyteArray a = NULL;
    jsize n;
    char *r;
    if (s) {
        c = (*env)->GetObjectClass(env, s);
        m = (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B");
        cs = m ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
        if (cs) a = (*env)->CallObjectMethod(env, s, m, cs);
        if (clear_exc(env)) a = NULL;
        (*env)->DeleteLocalRef(env, cs);
        (*env)->DeleteLocalRef(env, c);
    }
    if (!a) return strdup("");
    n = (*env)->GetArrayLength(env, a);
    r = malloc((size_t)n + 1);
    if (!r) abort();
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)r);
    r[n] = 0;
    (*env)->DeleteLocalRef(env, a);
    return r;
}

static jobject call_obj(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    jobject r = NULL;
    jmethodID m;
    va_list ap;
    if (!o) return NULL;
    m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
    if (m) { va_start(ap, sig); r = (*env)->CallObjectMethodV(env, o, m, ap); va_end(ap); }
    return clear_exc(env) ? NULL : r;
}

#define JNI_NAME(n) Java_com_brirario_shared_nativeLibs_NganjukSakti_##n

/* Licence check: SHA-1 (lowercase hex) of the signing certificate must equal key; empty key or any failure -> false. */
JNIEXPORT jboolean JNICALL JNI_NAME(devSakti)(JNIEnv *env, jobject thiz, jobject ctx, jstring jkey) {
    char *key = jbytes(env, jkey), hex[41];
    jboolean ok = JNI_FALSE;
    jobject pm, name, info, sigs = NULL, cert = NULL;
    jfieldID f;
    uint8_t d[20];
    sha1_t s;
    if (*key && ctx) {
        pm = call_obj(env, ctx, "getPackageManager", "()Landroid/content/pm/PackageManager;");
        name = call_obj(env, ctx, "getPackageName", "()Ljava/lang/String;");
        info = name ? call_obj(env, pm, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;",
                               name, (jint)64) : NULL;
        if (info) {
            f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signatures", "[Landroid/content/pm/Signature;");
            if (f) sigs = (*env)->GetObjectField(env, info, f);
            if (clear_exc(env)) sigs = NULL;
        }
        if (sigs && (*env)->GetArrayLength(env, sigs) > 0) {
            cert = call_obj(env, (*env)->GetObjectArrayElement(env, sigs, 0), "toByteArray", "()[B");
            if (clear_exc(env)) cert = NULL;
        }
        if (cert) {
            jsize n = (*env)->GetArrayLength(env, cert);
            jbyte *b = (*env)->GetByteArrayElements(env, cert, NULL);
            if (b) {
                sha1_init(&s); sha1_update(&s, b, (size_t)n); sha1_final(&s, d);
                (*env)->ReleaseByteArrayElements(env, cert, b, JNI_ABORT);
                to_hex(d, 20, hex);
                ok = strcasecmp(hex, key) == 0 ? JNI_TRUE : JNI_FALSE;
            }
        }
    }
    clear_exc(env);
    free(key);
    return ok;
}

/* The maker's hidden values are not decoded here: the input is handed back unchanged (null -> ""). */
JNIEXPORT jstring JNICALL JNI_NAME(decrypt)(JNIEnv *env, jobject thiz, jobject ctx, jstring key, jstring s) {
    return s ? s : (*env)->NewStringUTF(env, "");
}

/* Same as decrypt(): no decoder, the ad id is returned unchanged (null -> ""). */
JNIEXPORT jstring JNICALL JNI_NAME(ads)(JNIEnv *env, jobject thiz, jobject ctx, jstring s) {
    return s ? s : (*env)->NewStringUTF(env, "");
}

/* sign(): lowercase hex HMAC-SHA1(key, unixTime). */
JNIEXPORT jstring JNICALL JNI_NAME(sign)(JNIEnv *env, jobject thiz, jobject ctx, jstring jtime, jstring jkey) {
    char *t = jbytes(env, jtime), *k = jbytes(env, jkey), hex[41];
    uint8_t mac[20];
    hmac_sha1(k, strlen(k), t, strlen(t), mac);
    to_hex(mac, 20, hex);
    free(t); free(k);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL JNI_NAME(oauth)(JNIEnv *env, jobject thiz, jobject ctx, jstring jkey, jstring jpath,
                                          jstring jparam, jstring jck, jstring jcs, jstring jtok, jstring jts,
                                          jstring jmethod) {
    char *a[7], nonce[33], stamp[24], *h;
    jstring in[7] = {jpath, jparam, jck, jcs, jtok, jts, jmethod}, r;
    int i;
    for (i = 0; i < 7; i++) a[i] = jbytes(env, in[i]);
    make_nonce(nonce);
    snprintf(stamp, sizeof stamp, "%lld", (long long)time(NULL));
    h = oauth_header(a[0], a[1], a[2], a[3], a[4], a[5], a[6], nonce, stamp);
    r = (*env)->NewStringUTF(env, h);
    for (i = 0; i < 7; i++) free(a[i]);
    free(h);
    return r;
}
