/*
 * Stand-in for the FMOD sound engine behind com.zaldalix.fmod.EngineSoundController (native
 * library fmod-player). FMOD itself is not served by any registry. This reads FSB5 banks for real
 * and reports each sub-sound's length and channel count; play and stop print one line each, as no
 * audio is put out.
 *
 * FSB5 layout read here (little-endian): "FSB5", version, sample count, sample-header size,
 * name-table size, data size, mode; the header is 0x3C bytes for version 1, 0x40 for version 0.
 * Each sample header is a 64-bit word: bit 0 more chunks follow, bits 1-4 frequency index,
 * bits 5-6 channels index, bits 34-63 sample count; each chunk is a 32-bit word (bit 0 more
 * chunks follow, bits 1-24 size) and its data, skipped here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Bank {
    char *alias;
    int count;
    jint *lengthMs;
    jint *channels;
    struct Bank *next;
} Bank;

static Bank *banks;

static const int FREQUENCIES[] = {4000, 8000, 11000, 11025, 16000, 22050, 24000, 32000, 44100, 48000, 96000};
static const int CHANNELS[] = {1, 2, 6, 8};

static uint32_t u32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static uint64_t u64(const unsigned char *p) {
    return u32(p) | (uint64_t) u32(p + 4) << 32;
}

static void free_bank(Bank *bank) {
    free(bank->alias);
    free(bank->lengthMs);
    free(bank->channels);
    free(bank);
}

/* Unlinks and frees the bank under alias, or every bank when alias is NULL. */
static void drop(const char *alias) {
    Bank **link = &banks;
    while (*link) {
        Bank *bank = *link;
        if (alias == NULL || strcmp(bank->alias, alias) == 0) {
            *link = bank->next;
            free_bank(bank);
        } else {
            link = &bank->next;
        }
    }
}

static Bank *find(const char *alias) {
    for (Bank *bank = banks; bank; bank = bank->next) {
        if (strcmp(bank->alias, alias) == 0) return bank;
    }
    return NULL;
}

static unsigned char *read_file(const char *path, long *size) {
    FILE *file = fopen(path, "rb");
    if (!file) return NULL;
    unsigned char *data = NULL;
    if (fseek(file, 0, SEEK_END) == 0 && (*size = ftell(file)) >= 0 && fseek(file, 0, SEEK_SET) == 0) {
        data = malloc(*size + 1);
        if (data && fread(data, 1, *size, file) != (size_t) *size) {
            free(data);
            data = NULL;
        }
    }
    fclose(file);
    return data;
}

/* Fills bank with the sub-sounds of an FSB5 image; returns 0 when it is not a readable FSB5. */
static int parse_fsb5(const unsigned char *data, long size, Bank *bank) {
    if (size < 0x3C || memcmp(data, "FSB5", 4) != 0) return 0;
    uint32_t count = u32(data + 8);
    long pos = u32(data + 4) == 0 ? 0x40 : 0x3C;
    long end = pos + u32(data + 12);
    if (end > size || count > (uint32_t) (end - pos) / 8) return 0;
    bank->lengthMs = calloc(count + 1, sizeof(jint));
    bank->channels = calloc(count + 1, sizeof(jint));
    if (!bank->lengthMs || !bank->channels) return 0;
    for (uint32_t i = 0; i < count; i++) {
        if (pos + 8 > end) return 0;
        uint64_t mode = u64(data + pos);
        pos += 8;
        unsigned frequency = (mode >> 1) & 0xF;
        if (frequency > 10) return 0;
        for (uint32_t more = mode & 1; more;) {
            if (pos + 4 > end) return 0;
            uint32_t chunk = u32(data + pos);
            more = chunk & 1;
            pos += 4 + ((chunk >> 1) & 0xFFFFFF);
        }
        bank->lengthMs[i] = (jint) ((mode >> 34) * 1000 / FREQUENCIES[frequency]);
        bank->channels[i] = CHANNELS[(mode >> 5) & 3];
    }
    bank->count = (int) count;
    return 1;
}

JNIEXPORT void JNICALL Java_com_zaldalix_fmod_EngineSoundController_initNative(JNIEnv *env, jobject self) {
    drop(NULL);
}

JNIEXPORT jobjectArray JNICALL Java_com_zaldalix_fmod_EngineSoundController_loadSoundFileNative(
        JNIEnv *env, jobject self, jstring filePath, jstring alias) {
    jclass infoClass = (*env)->FindClass(env, "com/zaldalix/fmod/FmodSoundInfo");
    if (!infoClass) return NULL;
    jmethodID init = (*env)->GetMethodID(env, infoClass, "<init>", "(II)V");
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    const char *name = (*env)->GetStringUTFChars(env, alias, NULL);

    Bank *bank = calloc(1, sizeof(Bank));
    long size = 0;
    unsigned char *data = read_file(path, &size);
    if (bank && data) parse_fsb5(data, size, bank); /* count stays 0 unless the whole bank reads */
    free(data);

    jobjectArray result = (*env)->NewObjectArray(env, bank ? bank->count : 0, infoClass, NULL);
    for (int i = 0; result && bank && i < bank->count; i++) {
        jobject info = (*env)->NewObject(env, infoClass, init, bank->lengthMs[i], bank->channels[i]);
        (*env)->SetObjectArrayElement(env, result, i, info);
        (*env)->DeleteLocalRef(env, info);
    }
    if (bank && bank->count > 0 && (bank->alias = strdup(name))) {
        drop(name);
        bank->next = banks;
        banks = bank;
    } else if (bank) {
        free_bank(bank);
    }
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    (*env)->ReleaseStringUTFChars(env, alias, name);
    return result;
}

JNIEXPORT void JNICALL Java_com_zaldalix_fmod_EngineSoundController_playSoundNative(
        JNIEnv *env, jobject self, jstring alias, jint index, jint startMs, jfloat pitch, jint loop, jfloat volume) {
    const char *name = (*env)->GetStringUTFChars(env, alias, NULL);
    Bank *bank = find(name);
    if (bank && index >= 0 && index < bank->count) {
        printf("fmod-player: play %s[%d] (%d ms, %d ch) from %d ms, pitch %.2f, loop %d, volume %.2f\n",
               name, index, bank->lengthMs[index], bank->channels[index], startMs, pitch, loop, volume);
    } else {
        printf("fmod-player: play %s[%d]: no such sound loaded\n", name, index);
    }
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, alias, name);
}

JNIEXPORT void JNICALL Java_com_zaldalix_fmod_EngineSoundController_stopNative(
        JNIEnv *env, jobject self, jstring alias, jint index) {
    const char *name = (*env)->GetStringUTFChars(env, alias, NULL);
    printf("fmod-player: stop %s[%d]%s\n", name, index, find(name) ? "" : ": no such sound loaded");
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, alias, name);
}

JNIEXPORT void JNICALL Java_com_zaldalix_fmod_EngineSoundController_releaseAllNative(JNIEnv *env, jobject self) {
    drop(NULL);
}
