/*
 * SuperpoweredEngine.c - plain C stand-in for the app's native audio engine
 * libSuperpoweredEngine (built on the proprietary Superpowered audio SDK, which
 * this project cannot have). It implements the JNI methods of
 * com.synetra.audiofix.presentation.base.BasePlayerFragment, keeps the player
 * state (initialised, samplerate/buffersize, file, playing, position, effect,
 * volume gain, 6 EQ bands) in statics and does NO real playback or DSP.
 *
 * Decoding: a stand-in cannot decode AAC. An input file that is a RIFF/WAVE
 * 16-bit PCM file is read as such (any channel count); any other file (e.g.
 * the ADTS .aac the app extracts) is taken as raw signed 16-bit little-endian
 * mono PCM at 44100 Hz.
 *   analyzeData:    peak dB + overview/average waves from those samples.
 *   saveFinalAudio: writes a 16-bit PCM RIFF WAV with the volume gain applied;
 *                   effect and EQ arguments are stored but NOT applied.
 * EngineState_* natives are a test-only probe of the state
 * (com.synetra.audiofix.presentation.base.EngineState).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_synetra_audiofix_presentation_base_BasePlayerFragment_##name
#define PROBE(name) Java_com_synetra_audiofix_presentation_base_EngineState_##name
#define WAVE_POINTS 1024

typedef struct { int on[6]; float level[6], freq[6], q[6]; } Eq;
typedef struct { int16_t *s; long frames; int channels, rate; } Pcm;

static int initialized, samplerate, buffersize, playing, fxOn, selectedEffect = -1;
static int fileOffset, fileLength, saveEffect = -1;
static char fileName[1024];
static double position;
static float volumeGain = 1.0f, saveGain = 1.0f;
static Eq eq, saveEq;

/* ---- helpers (no JNI) ---- */
static unsigned rd16(const unsigned char *p) { return p[0] | (p[1] << 8); }
static uint32_t rd32(const unsigned char *p) { return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t)p[3] << 24); }
static void wr16(unsigned char *p, unsigned v) { p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; }
static void wr32(unsigned char *p, uint32_t v) { wr16(p, v & 0xffff); wr16(p + 2, v >> 16); }

/* Reads the whole file; returns 0 on success, -1 if it cannot be read. */
static int load_pcm(const char *path, Pcm *out) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    unsigned char *buf = NULL;
    size_t len = 0, cap = 0, n;
    do {
        if (len == cap) {
            unsigned char *nb = realloc(buf, cap = cap ? cap * 2 : 65536);
            if (!nb) { free(buf); fclose(f); return -1; }
            buf = nb;
        }
        n = fread(buf + len, 1, cap - len, f);
        len += n;
    } while (n > 0);
    if (ferror(f)) { free(buf); fclose(f); return -1; }
    fclose(f);
    const unsigned char *data = buf;
    size_t dataLen = len;
    int channels = 1, rate = 44100, fmtOk = 0, dataOk = 0;
    if (len >= 12 && !memcmp(buf, "RIFF", 4) && !memcmp(buf + 8, "WAVE", 4)) {
        size_t p = 12;
        while (p + 8 <= len && !(fmtOk && dataOk)) {
            size_t sz = rd32(buf + p + 4), body = p + 8;
            if (sz > len - body) sz = len - body;
            if (!memcmp(buf + p, "fmt ", 4) && sz >= 16) {
                unsigned tag = rd16(buf + body);
                channels = rd16(buf + body + 2);
                rate = (int)rd32(buf + body + 4);
                fmtOk = (tag == 1 || tag == 0xFFFE) && rd16(buf + body + 14) == 16 && channels > 0;
            } else if (!memcmp(buf + p, "data", 4)) {
                data = buf + body; dataLen = sz; dataOk = 1;
            }
            p = body + sz + (sz & 1);
        }
        if (!(fmtOk && dataOk)) { data = buf; dataLen = len; channels = 1; rate = 44100; }
    }
    size_t count = dataLen / 2 / channels * channels;
    out->s = malloc((count ? count : 1) * sizeof(int16_t));
    if (!out->s) { free(buf); return -1; }
    for (size_t i = 0; i < count; i++) out->s[i] = (int16_t)rd16(data + 2 * i);
    out->frames = (long)(count / channels);
    out->channels = channels;
    out->rate = rate;
    free(buf);
    return 0;
}

/* Writes 16-bit PCM WAV, samples multiplied by gain and clamped. 0 ok, -1 error. */
static int save_wav(const char *path, const Pcm *in, float gain) {
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    uint32_t n = (uint32_t)(in->frames * in->channels), bytes = n * 2;
    unsigned char h[44];
    memcpy(h, "RIFF", 4); wr32(h + 4, 36 + bytes); memcpy(h + 8, "WAVEfmt ", 8);
    wr32(h + 16, 16); wr16(h + 20, 1); wr16(h + 22, in->channels); wr32(h + 24, in->rate);
    wr32(h + 28, in->rate * in->channels * 2); wr16(h + 32, in->channels * 2); wr16(h + 34, 16);
    memcpy(h + 36, "data", 4); wr32(h + 40, bytes);
    int ok = fwrite(h, 1, 44, f) == 44;
    unsigned char b[8192];
    for (uint32_t i = 0; ok && i < n;) {
        uint32_t k = 0;
        for (; k < sizeof b / 2 && i < n; k++, i++) {
            float v = in->s[i] * gain;
            wr16(b + 2 * k, (unsigned)(int16_t)(v > 32767.f ? 32767 : v < -32768.f ? -32768 : (int)lrintf(v)));
        }
        ok = fwrite(b, 1, 2 * k, f) == 2 * k;
    }
    if (fclose(f) != 0) ok = 0;
    return ok ? 0 : -1;
}

/* Mono amplitude of frame i (channels averaged), 0..32768. */
static int frame_amp(const Pcm *p, long i) {
    long sum = 0;
    for (int c = 0; c < p->channels; c++) sum += p->s[i * p->channels + c];
    return abs((int)(sum / p->channels));
}

static float peak_db(const Pcm *p) {
    int peak = 0;
    for (long i = 0; i < p->frames * p->channels; i++) { int a = abs(p->s[i]); if (a > peak) peak = a; }
    if (peak > 32767) peak = 32767;
    return peak ? (float)(20.0 * log10(peak / 32767.0)) : -96.0f;
}

/* Chunk i of npoints: max and mean mono amplitude scaled to 0..127. */
static void wave_point(const Pcm *p, long i, long npoints, signed char *mx, signed char *avg) {
    long a = i * p->frames / npoints, b = (i + 1) * p->frames / npoints, m = 0;
    double sum = 0;
    for (long j = a; j < b; j++) { int v = frame_amp(p, j); sum += v; if (v > m) m = v; }
    long mv = m * 127 / 32767, av = b > a ? lrint(sum / (b - a) * 127 / 32767) : 0;
    *mx = (signed char)(mv > 127 ? 127 : mv);
    *avg = (signed char)(av > 127 ? 127 : av);
}

static void set_eq(Eq *e, const jboolean *on, const jfloat *f) {
    for (int i = 0; i < 6; i++) { e->on[i] = on[i]; e->level[i] = f[i]; e->freq[i] = f[6 + i]; e->q[i] = f[12 + i]; }
}

static void throw_io(JNIEnv *env, const char *what, const char *path) {
    char msg[1200];
    snprintf(msg, sizeof msg, "%s %s", what, path);
    jclass c = (*env)->FindClass(env, "java/io/IOException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

static void set_progress_field(JNIEnv *env, jobject thiz, double value) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "audioPlayerProgress", "D");
    if (id) (*env)->SetDoubleField(env, thiz, id, value);
    else (*env)->ExceptionClear(env);
}

/* ---- BasePlayerFragment natives ---- */
#define EQ_PARAMS jboolean o1, jboolean o2, jboolean o3, jboolean o4, jboolean o5, jboolean o6, \
    jfloat l1, jfloat l2, jfloat l3, jfloat l4, jfloat l5, jfloat l6, jfloat f1, jfloat f2, jfloat f3, \
    jfloat f4, jfloat f5, jfloat f6, jfloat q1, jfloat q2, jfloat q3, jfloat q4, jfloat q5, jfloat q6
#define EQ_ARGS (jboolean[]){o1, o2, o3, o4, o5, o6}, \
    (jfloat[]){l1, l2, l3, l4, l5, l6, f1, f2, f3, f4, f5, f6, q1, q2, q3, q4, q5, q6}

JNIEXPORT void JNICALL FN(eqSettings)(JNIEnv *env, jobject thiz, EQ_PARAMS) { set_eq(&eq, EQ_ARGS); }
JNIEXPORT void JNICALL FN(onFxSelect)(JNIEnv *env, jobject thiz, jint value) { selectedEffect = value; fxOn = 1; }
JNIEXPORT void JNICALL FN(onFxOff)(JNIEnv *env, jobject thiz) { selectedEffect = -1; fxOn = 0; }
JNIEXPORT void JNICALL FN(onChangeVolumeGain)(JNIEnv *env, jobject thiz, jfloat gain) { volumeGain = gain; }

JNIEXPORT void JNICALL FN(saveFinalAudio)(JNIEnv *env, jobject thiz, jstring input, jstring output,
                                          jint effect, jfloat gain, EQ_PARAMS) {
    saveEffect = effect; saveGain = gain;          /* stored, not applied (stand-in) */
    set_eq(&saveEq, EQ_ARGS);
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    const char *out = (*env)->GetStringUTFChars(env, output, NULL);
    Pcm p;
    if (load_pcm(in, &p) != 0) throw_io(env, "Cannot open", in);
    else {
        if (save_wav(out, &p, gain) != 0) throw_io(env, "Cannot write", out);
        free(p.s);
    }
    (*env)->ReleaseStringUTFChars(env, input, in);
    (*env)->ReleaseStringUTFChars(env, output, out);
}

JNIEXPORT void JNICALL FN(destroyAudioPlayer)(JNIEnv *env, jobject thiz) {
    initialized = samplerate = buffersize = playing = fxOn = fileOffset = fileLength = 0;
    selectedEffect = saveEffect = -1;
    fileName[0] = 0; position = 0; volumeGain = saveGain = 1.0f;
    memset(&eq, 0, sizeof eq); memset(&saveEq, 0, sizeof saveEq);
}

JNIEXPORT void JNICALL FN(initAudioPlayer)(JNIEnv *env, jobject thiz, jint rate, jint bufsize,
                                           jstring file, jint offset, jint length) {
    const char *s = (*env)->GetStringUTFChars(env, file, NULL);
    snprintf(fileName, sizeof fileName, "%s", s);
    (*env)->ReleaseStringUTFChars(env, file, s);
    samplerate = rate; buffersize = bufsize; fileOffset = offset; fileLength = length;
    playing = 0; position = 0; initialized = 1;
}

JNIEXPORT void JNICALL FN(onStopPlaying)(JNIEnv *env, jobject thiz) {
    playing = 0; position = 0;
    set_progress_field(env, thiz, 0);
}
JNIEXPORT void JNICALL FN(onPlayPause)(JNIEnv *env, jobject thiz, jboolean play) { playing = play != 0; }
JNIEXPORT void JNICALL FN(onPositionChanged)(JNIEnv *env, jobject thiz, jdouble pos) {
    position = pos;
    set_progress_field(env, thiz, pos);
}

JNIEXPORT jobject JNICALL FN(analyzeData)(JNIEnv *env, jobject thiz, jstring input, jobject callback) {
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    Pcm p;
    int rc = load_pcm(in, &p);
    if (rc != 0) throw_io(env, "Cannot open", in);
    (*env)->ReleaseStringUTFChars(env, input, in);
    if (rc != 0) return NULL;
    jmethodID onProgress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onProgress", "(F)V");
    long n = p.frames < WAVE_POINTS ? p.frames : WAVE_POINTS;
    signed char *mx = malloc(n + 1), *avg = malloc(n + 1);
    jobject result = NULL;
    if (!onProgress || !mx || !avg) goto done;
    for (int step = 0; step <= 4; step++) {
        for (long i = (step - 1) * n / 4; step > 0 && i < step * n / 4; i++) wave_point(&p, i, n, mx + i, avg + i);
        (*env)->CallVoidMethod(env, callback, onProgress, step / 4.0f);
        if ((*env)->ExceptionCheck(env)) goto done;
    }
    jclass cls = (*env)->FindClass(env, "com/synetra/audiofix/domain/model/WaveAnalyzeData");
    if (!cls) goto done;
    jbyteArray over = (*env)->NewByteArray(env, (jsize)n), av = (*env)->NewByteArray(env, (jsize)n);
    if (!over || !av) goto done;
    (*env)->SetByteArrayRegion(env, over, 0, (jsize)n, (const jbyte *)mx);
    (*env)->SetByteArrayRegion(env, av, 0, (jsize)n, (const jbyte *)avg);
    result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([B)V"), over);
    if (!result) goto done;
    (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, cls, "setAverageWave", "([B)V"), av);
    if (!(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, cls, "setPeakVolumeDb", "(F)V"), peak_db(&p));
    if ((*env)->ExceptionCheck(env)) result = NULL;
done:
    free(mx); free(avg); free(p.s);
    return result;
}

/* ---- test probe: com.synetra.audiofix.presentation.base.EngineState ---- */
static int band(jint b) { return b >= 1 && b <= 6 ? b - 1 : -1; }
JNIEXPORT jint JNICALL PROBE(selectedEffect)(JNIEnv *e, jobject o) { return fxOn ? selectedEffect : -1; }
JNIEXPORT jboolean JNICALL PROBE(isFxOn)(JNIEnv *e, jobject o) { return fxOn ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jfloat JNICALL PROBE(volumeGain)(JNIEnv *e, jobject o) { return volumeGain; }
JNIEXPORT jboolean JNICALL PROBE(isPlaying)(JNIEnv *e, jobject o) { return playing ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jboolean JNICALL PROBE(isInitialized)(JNIEnv *e, jobject o) { return initialized ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jfloat JNICALL PROBE(bandLevel)(JNIEnv *e, jobject o, jint b) { return band(b) < 0 ? 0 : eq.level[band(b)]; }
JNIEXPORT jfloat JNICALL PROBE(bandFreq)(JNIEnv *e, jobject o, jint b) { return band(b) < 0 ? 0 : eq.freq[band(b)]; }
JNIEXPORT jfloat JNICALL PROBE(bandQ)(JNIEnv *e, jobject o, jint b) { return band(b) < 0 ? 0 : eq.q[band(b)]; }
JNIEXPORT jboolean JNICALL PROBE(bandOn)(JNIEnv *e, jobject o, jint b) { return band(b) >= 0 && eq.on[band(b)] ? JNI_TRUE : JNI_FALSE; }
