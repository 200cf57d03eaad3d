/*
 * native-lib.c: a plain stand-in for the absent native engine libnative-lib. It is NOT the real
 * engine: it has no card-reader protocol, no acquirer link and no POS socket. It approves no card.
 * Every transaction gets a refusal record built from its request, and nothing switches approval on.
 * It reaches the app only through the app's own static Java methods (FindClass /
 * GetStaticMethodID, byte[] in and out). It also asks android.os.Environment and java.io.File for
 * the external storage folder.
 *
 * Build: gcc -shared -fPIC -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libnative-lib.so native-lib.c      (add -ldl for dladdr on glibc < 2.34)
 *
 * Answer record (ASCII fields, then the message):
 *   code(6) terminal id(8) reply code(4) amount(12) approval-number field(12) message
 * The approval-number field of a refusal holds the reply code. The message is EUC-KR, except in a
 * POS reply that starts with K, A or 0, which PopupActivity decodes as UTF-8.
 * Hash file lines: "YYYY-MM-DD HH:MM:SS CRC32=XXXXXXXX <result>". The first CRC32= value in the
 * file is the recorded one.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define ENGINE_NAME "native-lib stand-in 1.0 (approves no card)"
#define VERSION_HW  "STAND-IN HW 1.0"
#define VERSION_SW  "STAND-IN SW 1.0"
#define MAIN   "com/belmerel/module/daouvp/MainActivity"
#define POPUP  "com/belmerel/module/daouvp/PopupActivity"
#define DRIVER "com/belmerel/module/daouvp/DeviceDriver"
#define PAYRO  "com/e/payrolib/PayroEntry"
#define READER_BAUD 115200
#define SIGN_FROM   50000LL          /* from this amount on, a signature is asked first */
#define REQ_MAX     1024
#define PROMPT      "서명 후 확인을 눌러 주세요"
#define HASH_DIR    "/DaouVP"
#define HASH_FILE   "/DaouVP_HashResult.txt"

enum { R_REFUSED, R_BADREQ, R_CANCEL, R_TIMEOUT };
static const struct { const char *code, *utf8, *euckr; } RC[] = {
    { "K998", "승인 거절(대체 엔진)",
      "\xBD\xC2\xC0\xCE \xB0\xC5\xC0\xFD(\xB4\xEB\xC3\xBC \xBF\xA3\xC1\xF8)" },
    { "K999", "전문 오류", "\xC0\xFC\xB9\xAE \xBF\xC0\xB7\xF9" },
    { "K990", "사용자 취소", "\xBB\xE7\xBF\xEB\xC0\xDA \xC3\xEB\xBC\xD2" },
    { "K991", "입력 시간 초과", "\xC0\xD4\xB7\xC2 \xBD\xC3\xB0\xA3 \xC3\xCA\xB0\xFA" },
};

/* The request that waits for a dialog outcome, read by TransationProc. */
enum { K_NONE, K_TAB, K_POS };
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int kept = K_NONE, klen;
static char kreq[REQ_MAX];
static char pin[64];                 /* SaveTempBuffer's copy: never logged */
static int pinlen;

/* ---- JNI helpers ---------------------------------------------------------------------------- */

static int jfail(JNIEnv *e)
{
    if (!(*e)->ExceptionCheck(e)) return 0;
    (*e)->ExceptionDescribe(e);
    (*e)->ExceptionClear(e);
    return 1;
}

static jmethodID smid(JNIEnv *e, const char *cn, const char *m, const char *sig, jclass *c)
{
    jmethodID id = NULL;
    *c = (*e)->FindClass(e, cn);
    if (*c) id = (*e)->GetStaticMethodID(e, *c, m, sig);
    if (!id) {
        jfail(e);
        if (*c) (*e)->DeleteLocalRef(e, *c);
        *c = NULL;
    }
    return id;
}

/* Calls a static method returning void, int or boolean (by the signature's last letter). A
 * missing method or a thrown exception (printed, then cleared) gives def. */
static jint jcall(JNIEnv *e, jint def, const char *cn, const char *m, const char *sig, ...)
{
    jclass c;
    jmethodID id = smid(e, cn, m, sig, &c);
    jint r = def;
    va_list ap;
    if (!id) return def;
    va_start(ap, sig);
    switch (sig[strlen(sig) - 1]) {
    case 'I': r = (*e)->CallStaticIntMethodV(e, c, id, ap); break;
    case 'Z': r = (*e)->CallStaticBooleanMethodV(e, c, id, ap); break;
    default: (*e)->CallStaticVoidMethodV(e, c, id, ap); break;
    }
    va_end(ap);
    if (jfail(e)) r = def;
    (*e)->DeleteLocalRef(e, c);
    return r;
}

static jbyteArray jbytes(JNIEnv *e, const char *p, int n)
{
    jbyteArray a = (*e)->NewByteArray(e, n);
    if (a && n > 0) (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)p);
    return a;
}

/* Hands n bytes to a static ([B)V callback. */
static void jsend(JNIEnv *e, const char *cn, const char *m, const char *p, int n)
{
    jbyteArray a = jbytes(e, p, n);
    if (!a) { jfail(e); return; }
    jcall(e, 0, cn, m, "([B)V", a);
    (*e)->DeleteLocalRef(e, a);
}

/* Java string from UTF-8 bytes; a malformed byte becomes U+FFFD. */
static jstring jstr(JNIEnv *e, const char *s, int n)
{
    jchar *u = malloc(((size_t)n + 1) * sizeof(jchar));
    int i = 0, k = 0;
    jstring r;
    if (!u) return NULL;
    while (i < n) {
        unsigned c = (unsigned char)s[i], cp;
        int len = c < 0x80 ? 1 : c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : c >= 0xC0 ? 2 : 0, j, bad = 0;
        if (len == 0 || i + len > n) { u[k++] = 0xFFFD; i++; continue; }
        cp = len == 1 ? c : c & (0x7Fu >> len);
        for (j = 1; j < len; j++) {
            if (((unsigned char)s[i + j] & 0xC0) != 0x80) bad = 1;
            cp = cp << 6 | ((unsigned char)s[i + j] & 0x3F);
        }
        if (bad || cp > 0x10FFFF) { u[k++] = 0xFFFD; i++; continue; }
        i += len;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u[k++] = (jchar)(0xD800 | cp >> 10);
            u[k++] = (jchar)(0xDC00 | (cp & 0x3FF));
        } else {
            u[k++] = (jchar)cp;
        }
    }
    r = (*e)->NewString(e, u, k);
    free(u);
    return r;
}

/* Copies up to cap bytes of the array; returns its full length. */
static int rd(JNIEnv *e, jbyteArray a, char *buf, int cap)
{
    int n = a ? (*e)->GetArrayLength(e, a) : 0;
    if (n > 0) (*e)->GetByteArrayRegion(e, a, 0, n < cap ? n : cap, (jbyte *)buf);
    return n;
}

/* ---- records -------------------------------------------------------------------------------- */

/* Field off..off+w of the request: spaces past its end, '?' for anything but printable ASCII. */
static char *fld(char *out, const char *req, int len, int off, int w)
{
    int i;
    for (i = 0; i < w; i++) {
        unsigned char c = off + i < len ? (unsigned char)req[off + i] : ' ';
        out[i] = c >= 0x20 && c < 0x7F ? (char)c : '?';
    }
    out[w] = 0;
    return out;
}

static char *trim(char *s)
{
    char *end;
    while (*s == ' ') s++;
    end = s + strlen(s);
    while (end > s && end[-1] == ' ') *--end = 0;
    return s;
}

/* The refusal record for a request; euc: 1 EUC-KR message, 0 UTF-8, -1 as PopupActivity reads it. */
static int answer(char *out, const char *req, int len, int rc, int euc)
{
    char code[7], tid[9], amt[13];
    fld(code, req, len, 0, 6);
    fld(tid, req, len, 6, 8);
    fld(amt, req, len, 34, 12);
    if (euc < 0) euc = !strchr("KA0", code[0]);
    return sprintf(out, "%s%s%s%s%-12s%s", code, tid, RC[rc].code, amt, RC[rc].code,
                   euc ? RC[rc].euckr : RC[rc].utf8);
}

/* The amount of a valid payments-tab record (144 bytes, 010010 or 040010, a terminal id, a
 * positive whole amount at offset 34), or -1. */
static long long tab_amount(const char *req, int len)
{
    char f[13], *p;
    long long v;
    if (len != 144 || (memcmp(req, "010010", 6) && memcmp(req, "040010", 6))) return -1;
    if (!*trim(fld(f, req, len, 6, 8))) return -1;
    p = trim(fld(f, req, len, 34, 12));
    if (!*p || strspn(p, "0123456789") != strlen(p)) return -1;
    v = strtoll(p, NULL, 10);
    return v > 0 ? v : -1;
}

/* Sends a payments-tab answer to the four result callbacks (EUC-KR, as they decode it). */
static void tab_answer(JNIEnv *e, const char *req, int len, int rc)
{
    char rec[256];
    int n = answer(rec, req, len, rc, 1);
    jsend(e, MAIN, "NativePrtTransResult", rec, n);
    jsend(e, MAIN, "NativePrtTransResult_Total", rec, n);
    jsend(e, MAIN, "NativePrtTransResult_ApprvNum", rec + 30, 12);
    jsend(e, MAIN, "NativePrtTransResult_Msg", rec + 42, n - 42);
}

static void keep(int kind, const char *req, int n)
{
    pthread_mutex_lock(&mu);
    kept = kind;
    klen = n < REQ_MAX ? n : REQ_MAX;
    memcpy(kreq, req, klen);
    memset(pin, 0, sizeof pin);
    pinlen = 0;
    pthread_mutex_unlock(&mu);
}

/* ---- MainActivity ------------------------------------------------------------------------- */

JNIEXPORT jstring JNICALL Java_com_belmerel_module_daouvp_MainActivity_stringFromJNI(JNIEnv *e, jobject self)
{
    return (*e)->NewStringUTF(e, ENGINE_NAME);
}

JNIEXPORT jstring JNICALL Java_com_belmerel_module_daouvp_MainActivity_DaouVp(JNIEnv *e, jobject self)
{
    return (*e)->NewStringUTF(e, ENGINE_NAME);
}

JNIEXPORT jstring JNICALL Java_com_belmerel_module_daouvp_MainActivity_CommandTransAction(JNIEnv *e, jclass cls, jbyteArray data)
{
    char req[REQ_MAX], rec[256];
    int len = rd(e, data, req, REQ_MAX), m = len < REQ_MAX ? len : REQ_MAX;
    long long amount = tab_amount(req, len);
    if (amount >= SIGN_FROM) {
        jbyteArray a = jbytes(e, PROMPT, (int)strlen(PROMPT));
        if (a) jcall(e, 0, MAIN, "NativeInputDialogStart", "(II[B)V", (jint)1000, (jint)30000, a);
        else jfail(e);
        keep(K_TAB, req, m);
        return jstr(e, PROMPT, (int)strlen(PROMPT));
    }
    tab_answer(e, req, m, amount < 0 ? R_BADREQ : R_REFUSED);
    return jstr(e, rec, answer(rec, req, m, amount < 0 ? R_BADREQ : R_REFUSED, 0));
}

JNIEXPORT jstring JNICALL Java_com_belmerel_module_daouvp_MainActivity_CommandTransActionForIntent(JNIEnv *e, jclass cls, jbyteArray data)
{
    char req[REQ_MAX], rec[256];
    int len = rd(e, data, req, REQ_MAX), m = len < REQ_MAX ? len : REQ_MAX, n;
    if (m >= 6 && !memcmp(req, "020090", 6))        /* home screen: the popup closes itself */
        return jstr(e, "", 0);
    if (m > 103 && (!memcmp(req, "020040", 6) || !memcmp(req, "042040", 6)) && req[103] == '2') {
        jcall(e, 0, POPUP, "NativeCheckDaillogEnd_Act", "(I)I", (jint)0);   /* drop a stale outcome */
        n = sprintf(rec, "SIG%s;", PROMPT);
        jsend(e, POPUP, "NativeRecvMsgForPopup", rec, n);
        keep(K_POS, req, m);
        return jstr(e, rec, n);
    }
    n = answer(rec, req, m, R_REFUSED, -1);
    jsend(e, POPUP, "NativeRecvMsgForPopup", rec, n);
    return jstr(e, rec, answer(rec, req, m, R_REFUSED, 0));
}

JNIEXPORT void JNICALL Java_com_belmerel_module_daouvp_MainActivity_SaveTempBuffer(JNIEnv *e, jclass cls, jbyteArray data)
{
    pthread_mutex_lock(&mu);
    memset(pin, 0, sizeof pin);
    pinlen = rd(e, data, pin, (int)sizeof pin);
    if (pinlen > (int)sizeof pin) pinlen = (int)sizeof pin;
    pthread_mutex_unlock(&mu);
}

/* One step of the engine loop: answers the kept request once its dialog has an outcome. */
static jboolean proc(JNIEnv *e)
{
    char req[REQ_MAX], rec[256];
    int kind, len = 0, st = 0, rc, n;
    pthread_mutex_lock(&mu);
    kind = kept;
    if (kind == K_POS) st = jcall(e, 0, POPUP, "NativeCheckDaillogEnd_Act", "(I)I", (jint)0);
    else if (kind == K_TAB) st = jcall(e, 0, MAIN, "NativeCheckDaillogEnd", "(I)I", (jint)0);
    if (st) {
        len = klen;
        memcpy(req, kreq, len);
        kept = K_NONE;
        memset(kreq, 0, sizeof kreq);
        memset(pin, 0, sizeof pin);
        pinlen = 0;
    }
    pthread_mutex_unlock(&mu);
    if (!st) return JNI_TRUE;
    rc = st == 1 ? R_REFUSED : st == 3 ? R_TIMEOUT : R_CANCEL;
    if (kind == K_TAB) {
        tab_answer(e, req, len, rc);
        return JNI_FALSE;                         /* once: CountService closes DialogService */
    }
    if (rc == R_REFUSED) n = answer(rec, req, len, rc, -1);
    else n = sprintf(rec, "CAN%s  %s", RC[rc].code, RC[rc].euckr);
    jsend(e, POPUP, "NativeRecvMsgForPopup", rec, n);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belmerel_module_daouvp_MainActivity_TransationProc(JNIEnv *e, jobject self)
{
    return proc(e);
}

JNIEXPORT jstring JNICALL Java_com_belmerel_module_daouvp_MainActivity_CommandPopDialog(JNIEnv *e, jclass cls, jbyteArray data)
{
    jsize n = data ? (*e)->GetArrayLength(e, data) : 0;
    jbyte *p = n > 0 ? (*e)->GetByteArrayElements(e, data, NULL) : NULL;
    jstring s = jstr(e, (const char *)p, p ? n : 0);
    if (p) (*e)->ReleaseByteArrayElements(e, data, p, JNI_ABORT);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_belmerel_module_daouvp_MainActivity_ServerSocketRcv(JNIEnv *e, jobject self)
{
    return (*e)->NewStringUTF(e, "");             /* the stand-in opens no POS socket */
}

JNIEXPORT jstring JNICALL Java_com_belmerel_module_daouvp_MainActivity_CommandLaunch(JNIEnv *e, jobject self)
{
    char line[256];
    jbyteArray hw, sw;
    jint net = jcall(e, 0, MAIN, "NativeCheckInternet", "(I)Z", (jint)0);
    jint reader = jcall(e, 0, MAIN, "NativeSerialCommOpen_A", "(I)I", (jint)READER_BAUD);
    jint pad = jcall(e, 0, DRIVER, "DriverOpen", "(I)I", (jint)0);
    int n;
    hw = jbytes(e, VERSION_HW, (int)strlen(VERSION_HW));
    sw = jbytes(e, VERSION_SW, (int)strlen(VERSION_SW));
    if (hw && sw) jcall(e, 0, MAIN, "NativeCtrlReadVersion", "([B[B)V", hw, sw);
    else jfail(e);
    jcall(e, 0, MAIN, "NativeCtrlStatusBar", "(II)V", (jint)0, (jint)(net && reader ? 0 : 1));
    jcall(e, 0, MAIN, "NativeCtrlStatusBar", "(II)V", (jint)1, (jint)(net ? 0 : 1));
    n = snprintf(line, sizeof line, "개시거래 %s: 네트워크 %s, 리더기 %s, 서명패드 %s",
                 net && reader ? "완료" : "실패", net ? "연결" : "끊김",
                 reader ? "연결" : "없음", pad ? "연결" : "없음");
    jsend(e, MAIN, "NativeInputEditBox", line, n);
    return jstr(e, line, n);
}

/* CRC-32 (IEEE, reflected) of this library's own file, found by dladdr on one of its variables. */
static int self_crc(uint32_t *crc)
{
    Dl_info di;
    unsigned char b[4096];
    uint32_t c = 0xFFFFFFFFu;
    size_t n, i;
    int k;
    FILE *f;
    if (!dladdr(&mu, &di) || !di.dli_fname || !(f = fopen(di.dli_fname, "rb")))
        return 0;
    while ((n = fread(b, 1, sizeof b, f)) > 0)
        for (i = 0; i < n; i++)
            for (c ^= b[i], k = 0; k < 8; k++)
                c = (c >> 1) ^ (0xEDB88320u & (0u - (c & 1u)));
    fclose(f);
    *crc = ~c;
    return 1;
}

/* Environment.getExternalStorageDirectory().getAbsolutePath(); "/sdcard" when that fails. */
static void storage_dir(JNIEnv *e, char *out, size_t cap)
{
    jclass c, fc;
    jmethodID id = smid(e, "android/os/Environment", "getExternalStorageDirectory", "()Ljava/io/File;", &c), gp;
    jobject f = NULL;
    jstring s = NULL;
    snprintf(out, cap, "/sdcard");
    if (!id) return;
    f = (*e)->CallStaticObjectMethod(e, c, id);
    if (!jfail(e) && f && (fc = (*e)->GetObjectClass(e, f))
            && (gp = (*e)->GetMethodID(e, fc, "getAbsolutePath", "()Ljava/lang/String;")))
        s = (jstring)(*e)->CallObjectMethod(e, f, gp);
    if (!jfail(e) && s) {
        const char *u = (*e)->GetStringUTFChars(e, s, NULL);
        if (u) {
            snprintf(out, cap, "%s", u);
            (*e)->ReleaseStringUTFChars(e, s, u);
        }
    }
}

JNIEXPORT jstring JNICALL Java_com_belmerel_module_daouvp_MainActivity_CheckIntegrity(JNIEnv *e, jclass cls)
{
    char path[1024], line[512], *p;
    uint32_t crc = 0;
    unsigned int recorded = 0;
    int have = 0, ok, good, n;
    time_t now = time(NULL);
    struct tm tm;
    FILE *f;

    jint rooted = jcall(e, 0, MAIN, "checkSuperUser", "()Z");
    jcall(e, 0, MAIN, "NativeCtrlStatusBar", "(II)V", (jint)4, (jint)(rooted ? 1 : 0));

    storage_dir(e, path, sizeof path - 64);
    for (p = path + 1; (p = strchr(p, '/')) != NULL; p++) {        /* mkdir -p */
        *p = 0;
        mkdir(path, 0777);
        *p = '/';
    }
    mkdir(path, 0777);
    strcat(path, HASH_DIR);
    mkdir(path, 0777);
    strcat(path, HASH_FILE);

    if ((f = fopen(path, "r")) != NULL) {
        while (!have && fgets(line, sizeof line, f))
            if ((p = strstr(line, "CRC32=")) && sscanf(p + 6, "%8x", &recorded) == 1) have = 1;
        fclose(f);
    }
    ok = self_crc(&crc);
    good = ok && (!have || recorded == crc);
    localtime_r(&now, &tm);
    n = (int)strftime(line, 32, "%Y-%m-%d %H:%M:%S ", &tm);
    if (!ok) n += snprintf(line + n, sizeof line - n, "무결성 확인 불가(엔진 파일 읽기 실패)");
    else if (!have) n += snprintf(line + n, sizeof line - n, "CRC32=%08X 기준값 기록, 무결성 정상", (unsigned)crc);
    else if (good) n += snprintf(line + n, sizeof line - n, "CRC32=%08X 무결성 정상", (unsigned)crc);
    else n += snprintf(line + n, sizeof line - n, "CRC32=%08X 무결성 오류(기록값 %08X)", (unsigned)crc, recorded);
    if ((f = fopen(path, "a")) != NULL) {
        fprintf(f, "%s\n", line);
        fclose(f);
    }
    jsend(e, MAIN, "NativeNoticeIntegrity", line, n);
    jcall(e, 0, MAIN, "NativeCtrlStatusBar", "(II)V", (jint)2, (jint)(good ? 0 : 1));
    return jstr(e, line, n);
}

/* ---- CountService ------------------------------------------------------------------------- */

JNIEXPORT jstring JNICALL Java_com_belmerel_module_daouvp_CountService_ServerSocketRcv(JNIEnv *e, jobject self)
{
    return (*e)->NewStringUTF(e, "");
}

JNIEXPORT jboolean JNICALL Java_com_belmerel_module_daouvp_CountService_TransationProc(JNIEnv *e, jobject self)
{
    return proc(e);
}

/* ---- PayroEntry --------------------------------------------------------------------------- */

JNIEXPORT jstring JNICALL Java_com_e_payrolib_PayroEntry_stringFromJNI(JNIEnv *e, jobject self)
{
    return (*e)->NewStringUTF(e, ENGINE_NAME);
}

/* Writes data to the card reader and returns what it answers within about a second (never null). */
JNIEXPORT jbyteArray JNICALL Java_com_e_payrolib_PayroEntry_TranProcSerial(JNIEnv *e, jobject self, jint baud, jbyteArray data)
{
    struct timespec tick = { 0, 20 * 1000 * 1000 };
    jint cnt = 0, last = -1, got;
    jbyteArray a, b;
    int i;
    if (jcall(e, 0, PAYRO, "NativeSerialPortCheckOpen", "(I)I", (jint)0) == 0)
        jcall(e, 0, PAYRO, "NativeSerialPortOpen", "(I)I", baud);
    if (data)
        jcall(e, 0, PAYRO, "NativeSerialWrite", "([BI)V", data, (jint)(*e)->GetArrayLength(e, data));
    for (i = 0; i < 50; i++) {                    /* 50 x 20 ms */
        cnt = jcall(e, 0, PAYRO, "NativeSerialGetCount", "()I");
        if (cnt > 0 && cnt == last) break;        /* something came and stopped growing */
        last = cnt;
        nanosleep(&tick, NULL);
    }
    if (cnt <= 0 || !(a = (*e)->NewByteArray(e, cnt))) { jfail(e); return (*e)->NewByteArray(e, 0); }
    got = jcall(e, 0, PAYRO, "NativeSerialRead", "([BI)I", a, cnt);
    if (got == cnt) return a;
    if (got < 0) got = 0;
    b = (*e)->NewByteArray(e, got);
    if (b && got > 0) {
        jbyte *p = (*e)->GetByteArrayElements(e, a, NULL);
        if (p) {
            (*e)->SetByteArrayRegion(e, b, 0, got, p);
            (*e)->ReleaseByteArrayElements(e, a, p, JNI_ABORT);
        }
    }
    return b;
}
