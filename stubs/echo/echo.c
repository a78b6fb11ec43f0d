/*
 * Stand-in for libecho, the app's native audio engine, which drives the phone's audio devices.
 * This host has none, so here the devices are files:
 * - the microphone is the 16-bit PCM WAV named by ECHO_MIC (unset or unreadable: silence at
 *   48000 Hz mono), heard from its start each time echo or a recording starts, silent after its end;
 * - the speaker is the file named by ECHO_SPEAKER, to which every frame played is appended as
 *   16-bit PCM (unset: discarded).
 * Sound moves in real time, in blocks of 10 ms, on a thread of this file's own. Recording writes
 * a WAV, playback reads one, and convert writes a FLAC through libFLAC.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <FLAC/stream_encoder.h>

typedef struct {
    FILE *file;
    int rate, channels, bits;
    long start, frames;
} wav_in;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t worker;
static int running;

static int16_t *mic;
static long mic_frames, mic_pos;
static int mic_rate = 48000, mic_channels = 1;
static int echo_on, play_paused;

static FILE *rec_file;
static int rec_bits = 24, rec_paused;
static long rec_bytes;

static wav_in player;
static long play_pos;
static int playing;

static unsigned read_le(const unsigned char *p, int n) {
    unsigned v = 0;
    for (int i = n - 1; i >= 0; i--) v = (v << 8) | p[i];
    return v;
}

static void write_le(FILE *f, unsigned v, int n) {
    for (int i = 0; i < n; i++) fputc((v >> (8 * i)) & 0xff, f);
}

/* Opens a 16- or 24-bit PCM WAV and leaves the file at its first sample. */
static int wav_open(const char *path, wav_in *w) {
    unsigned char h[16];
    long size = 0;
    memset(w, 0, sizeof *w);
    if (!(w->file = fopen(path, "rb"))) return -1;
    fseek(w->file, 0, SEEK_END);
    size = ftell(w->file);
    fseek(w->file, 0, SEEK_SET);
    if (fread(h, 1, 12, w->file) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) goto bad;
    while (fread(h, 1, 8, w->file) == 8) {
        long len = read_le(h + 4, 4);
        if (!memcmp(h, "fmt ", 4) && len >= 16) {
            if (fread(h, 1, 16, w->file) != 16) goto bad;
            unsigned format = read_le(h, 2);
            w->channels = read_le(h + 2, 2);
            w->rate = read_le(h + 4, 4);
            w->bits = read_le(h + 14, 2);
            if ((format != 1 && format != 0xFFFE) || (w->bits != 16 && w->bits != 24)
                    || w->channels < 1 || w->rate < 100) goto bad;
            fseek(w->file, len - 16 + (len & 1), SEEK_CUR);
        } else if (!memcmp(h, "data", 4) && w->bits) {
            long left = size - ftell(w->file);
            if (len > left) len = left;
            w->start = ftell(w->file);
            w->frames = len / (w->channels * w->bits / 8);
            return 0;
        } else {
            fseek(w->file, len + (len & 1), SEEK_CUR);
        }
    }
bad:
    fclose(w->file);
    w->file = NULL;
    return -1;
}

/* Reads up to n frames as samples at the file's own depth; returns the frames read. */
static long wav_read(wav_in *w, int32_t *out, long n) {
    int bytes = w->bits / 8;
    unsigned char b[3];
    long got;
    for (got = 0; got < n; got++) {
        for (int c = 0; c < w->channels; c++) {
            if (fread(b, 1, bytes, w->file) != (size_t) bytes) return got;
            uint32_t v = read_le(b, bytes) << (32 - w->bits);
            *out++ = (int32_t) v >> (32 - w->bits);
        }
    }
    return got;
}

/* Loads the microphone from its start. Called with the lock held. */
static void mic_reset(void) {
    const char *path = getenv("ECHO_MIC");
    wav_in w;
    free(mic);
    mic = NULL;
    mic_frames = mic_pos = 0;
    mic_rate = 48000;
    mic_channels = 1;
    if (!path) return;
    if (wav_open(path, &w)) {
        fprintf(stderr, "echo: microphone %s is not a 16-bit PCM WAV, silence instead\n", path);
        return;
    }
    int32_t *all = malloc(sizeof(int32_t) * w.channels * (w.frames + 1));
    mic = malloc(sizeof(int16_t) * w.channels * (w.frames + 1));
    mic_frames = wav_read(&w, all, w.frames);
    for (long i = 0; i < mic_frames * w.channels; i++) mic[i] = all[i] >> (w.bits - 16);
    free(all);
    fclose(w.file);
    mic_rate = w.rate;
    mic_channels = w.channels;
}

static void speaker_write(const int16_t *samples, long count) {
    const char *path = getenv("ECHO_SPEAKER");
    FILE *f;
    if (!path || !(f = fopen(path, "ab"))) return;
    for (long i = 0; i < count; i++) write_le(f, (uint16_t) samples[i], 2);
    fclose(f);
}

static void record_finish(void) {
    if (!rec_file) return;
    fseek(rec_file, 4, SEEK_SET);
    write_le(rec_file, 36 + rec_bytes, 4);
    fseek(rec_file, 40, SEEK_SET);
    write_le(rec_file, rec_bytes, 4);
    fclose(rec_file);
    rec_file = NULL;
}

static void player_close(void) {
    if (player.file) fclose(player.file);
    memset(&player, 0, sizeof player);
    playing = 0;
    play_pos = 0;
}

/* One 10 ms block of every stream that runs. Called with the lock held. */
static void tick(void) {
    if (echo_on || rec_file) {
        long n = mic_rate / 100, count = n * mic_channels;
        int16_t block[count];
        for (long i = 0; i < count; i++) {
            long at = mic_pos * mic_channels + i;
            block[i] = at < mic_frames * mic_channels ? mic[at] : 0;
        }
        mic_pos += n;
        if (echo_on && !play_paused) speaker_write(block, count);
        if (rec_file && !rec_paused) {
            for (long i = 0; i < count; i++) {
                if (rec_bits == 24) write_le(rec_file, (uint32_t) block[i] << 8, 3);
                else write_le(rec_file, (uint16_t) block[i], 2);
            }
            rec_bytes += count * rec_bits / 8;
        }
    }
    if (playing && !play_paused) {
        long n = player.rate / 100;
        int32_t in[n * player.channels];
        int16_t out[n * player.channels];
        long got = wav_read(&player, in, n);
        for (long i = 0; i < got * player.channels; i++) out[i] = in[i] >> (player.bits - 16);
        speaker_write(out, got * player.channels);
        play_pos += got;
        if (got < n) {
            playing = 0;
            play_pos = player.frames;
        }
    }
}

static void *run(void *unused) {
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    for (;;) {
        next.tv_nsec += 10000000;
        if (next.tv_nsec >= 1000000000) {
            next.tv_nsec -= 1000000000;
            next.tv_sec++;
        }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        pthread_mutex_lock(&lock);
        if (!running) {
            pthread_mutex_unlock(&lock);
            return NULL;
        }
        tick();
        pthread_mutex_unlock(&lock);
    }
}

JNIEXPORT jboolean JNICALL Java_org_zalriren_sipua_EchoEngine_create(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (!running) running = !pthread_create(&worker, NULL, run, NULL);
    pthread_mutex_unlock(&lock);
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_delete(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int was = running;
    running = 0;
    echo_on = 0;
    record_finish();
    player_close();
    pthread_mutex_unlock(&lock);
    if (was) pthread_join(worker, NULL);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_setRecordingDeviceId(JNIEnv *env, jclass cls, jint id) {
    fprintf(stderr, "echo: recording device %d\n", id);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_setPlaybackDeviceId(JNIEnv *env, jclass cls, jint id) {
    fprintf(stderr, "echo: playback device %d\n", id);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_setPlaybackGain(JNIEnv *env, jclass cls, jint level) {
    fprintf(stderr, "echo: playback gain %d\n", level);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_setEchoOn(JNIEnv *env, jclass cls, jboolean on) {
    pthread_mutex_lock(&lock);
    if (on && !echo_on) mic_reset();
    echo_on = on;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_startRecord(JNIEnv *env, jclass cls, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&lock);
    record_finish();
    mic_reset();
    if ((rec_file = fopen(path, "wb"))) {
        int frame = mic_channels * rec_bits / 8;
        fwrite("RIFF", 1, 4, rec_file);
        write_le(rec_file, 36, 4);
        fwrite("WAVEfmt ", 1, 8, rec_file);
        write_le(rec_file, 16, 4);
        write_le(rec_file, 1, 2);
        write_le(rec_file, mic_channels, 2);
        write_le(rec_file, mic_rate, 4);
        write_le(rec_file, mic_rate * frame, 4);
        write_le(rec_file, frame, 2);
        write_le(rec_file, rec_bits, 2);
        fwrite("data", 1, 4, rec_file);
        write_le(rec_file, 0, 4);
        rec_bytes = 0;
        rec_paused = 0;
    } else {
        fprintf(stderr, "echo: cannot write %s\n", path);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_stopRecord(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    record_finish();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_setRecordPaouse(JNIEnv *env, jclass cls, jboolean pause) {
    pthread_mutex_lock(&lock);
    rec_paused = pause;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_setPlayPaouse(JNIEnv *env, jclass cls, jboolean pause) {
    pthread_mutex_lock(&lock);
    play_paused = pause;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_setRecordBit(JNIEnv *env, jclass cls, jint bit) {
    pthread_mutex_lock(&lock);
    rec_bits = bit == 1 ? 16 : 24;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_startPlayer(JNIEnv *env, jclass cls, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&lock);
    player_close();
    if (wav_open(path, &player)) fprintf(stderr, "echo: cannot play %s\n", path);
    else playing = 1;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_stopPlayer(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    player_close();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_zalriren_sipua_EchoEngine_setPlaypos(JNIEnv *env, jclass cls, jint pos) {
    pthread_mutex_lock(&lock);
    if (player.file) {
        long frame = (long) pos * player.rate;
        if (frame < 0) frame = 0;
        if (frame > player.frames) frame = player.frames;
        fseek(player.file, player.start + frame * player.channels * player.bits / 8, SEEK_SET);
        play_pos = frame;
        playing = frame < player.frames;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_org_zalriren_sipua_EchoEngine_getPlaylength(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jint length = player.file ? player.frames / player.rate : 0;
    pthread_mutex_unlock(&lock);
    return length;
}

JNIEXPORT jint JNICALL Java_org_zalriren_sipua_EchoEngine_getPlaypos(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jint pos = player.file ? play_pos / player.rate : 0;
    pthread_mutex_unlock(&lock);
    return pos;
}

/* Encodes the WAV at path to a FLAC of the same name beside it. */
JNIEXPORT jint JNICALL Java_org_zalriren_sipua_EchoEngine_convert(JNIEnv *env, jclass cls, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    char out[4096];
    const char *dot = strrchr(path, '.'), *slash = strrchr(path, '/');
    int stem = dot && (!slash || dot > slash) ? (int) (dot - path) : (int) strlen(path);
    wav_in w;
    int result = 1;
    snprintf(out, sizeof out, "%.*s.flac", stem, path);
    if (!wav_open(path, &w)) {
        FLAC__StreamEncoder *encoder = FLAC__stream_encoder_new();
        FLAC__stream_encoder_set_channels(encoder, w.channels);
        FLAC__stream_encoder_set_bits_per_sample(encoder, w.bits);
        FLAC__stream_encoder_set_sample_rate(encoder, w.rate);
        FLAC__stream_encoder_set_total_samples_estimate(encoder, w.frames);
        if (FLAC__stream_encoder_init_file(encoder, out, NULL, NULL) == FLAC__STREAM_ENCODER_INIT_STATUS_OK) {
            int32_t block[4096 * w.channels];
            long got;
            int ok = 1;
            while (ok && (got = wav_read(&w, block, 4096)) > 0)
                ok = FLAC__stream_encoder_process_interleaved(encoder, block, got);
            result = !(FLAC__stream_encoder_finish(encoder) && ok);
        }
        FLAC__stream_encoder_delete(encoder);
        fclose(w.file);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return result;
}
