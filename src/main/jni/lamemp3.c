/*
 * The native library "lamemp3" that LameUtil loads: its three methods over LAME.
 * PCM in is 16-bit little-endian, interleaved when there are two channels; a WAVE file's 44-byte
 * header is skipped.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define PCM_FRAMES 8192
#define WAVE_HEADER 44

static void encode(const char *pcmPath, jboolean isWave, const char *mp3Path,
                   int sampleRate, int channels, int bitrate, int quality) {
    FILE *pcm = fopen(pcmPath, "rb");
    FILE *mp3 = fopen(mp3Path, "wb");
    if (pcm == NULL || mp3 == NULL) {
        if (pcm) fclose(pcm);
        if (mp3) fclose(mp3);
        return;
    }
    if (isWave) {
        fseek(pcm, WAVE_HEADER, SEEK_SET);
    }
    lame_t lame = lame_init();
    lame_set_in_samplerate(lame, sampleRate);
    lame_set_out_samplerate(lame, sampleRate);
    lame_set_num_channels(lame, channels);
    lame_set_mode(lame, channels == 1 ? MONO : JOINT_STEREO);
    lame_set_brate(lame, bitrate);
    lame_set_quality(lame, quality);
    lame_set_bWriteVbrTag(lame, 0);
    lame_init_params(lame);

    static short samples[PCM_FRAMES * 2];
    static unsigned char out[PCM_FRAMES * 2 + 7200];
    size_t frames;
    while ((frames = fread(samples, sizeof(short) * channels, PCM_FRAMES, pcm)) > 0) {
        int written = channels == 1
                ? lame_encode_buffer(lame, samples, samples, (int) frames, out, sizeof(out))
                : lame_encode_buffer_interleaved(lame, samples, (int) frames, out, sizeof(out));
        if (written > 0) {
            fwrite(out, 1, (size_t) written, mp3);
        }
    }
    int written = lame_encode_flush(lame, out, sizeof(out));
    if (written > 0) {
        fwrite(out, 1, (size_t) written, mp3);
    }
    lame_close(lame);
    fclose(pcm);
    fclose(mp3);
}

JNIEXPORT jstring JNICALL Java_com_obmemex_circle_LameUtil_getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, get_lame_version());
}

/* 44.1 kHz stereo at 128 kbit/s, middle quality. */
JNIEXPORT void JNICALL Java_com_obmemex_circle_LameUtil_pcm2mp3(JNIEnv *env, jclass cls,
        jstring pcmPath, jboolean isWave, jstring mp3Path) {
    const char *pcm = (*env)->GetStringUTFChars(env, pcmPath, NULL);
    const char *mp3 = (*env)->GetStringUTFChars(env, mp3Path, NULL);
    encode(pcm, isWave, mp3, 44100, 2, 128, 5);
    (*env)->ReleaseStringUTFChars(env, pcmPath, pcm);
    (*env)->ReleaseStringUTFChars(env, mp3Path, mp3);
}

/* mode is LAME's quality level, as LameUtil's QUALITY_ constants give it. */
JNIEXPORT void JNICALL Java_com_obmemex_circle_LameUtil_pcm2mp3withParm(JNIEnv *env, jclass cls,
        jstring pcmPath, jboolean isWave, jstring mp3Path, jint sampleRate, jint channels,
        jint bitrate, jint mode) {
    const char *pcm = (*env)->GetStringUTFChars(env, pcmPath, NULL);
    const char *mp3 = (*env)->GetStringUTFChars(env, mp3Path, NULL);
    encode(pcm, isWave, mp3, sampleRate, channels, bitrate, mode);
    (*env)->ReleaseStringUTFChars(env, pcmPath, pcm);
    (*env)->ReleaseStringUTFChars(env, mp3Path, mp3);
}
