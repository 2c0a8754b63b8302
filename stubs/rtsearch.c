/*
 * Stand-in for the native engine librtsearch, which no registry serves.
 * It is not the real image-recognition engine: a feature is the mean luminance
 * of each cell of a 16x16 grid over the image's first width*height bytes
 * (256 bytes), and a dictionary (.dic) is such features one after another;
 * entry k is result index k. The similarity of two features is
 * 1 - mean absolute difference / 255. No geometry is estimated.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GRID 16
#define FEATURE_SIZE (GRID * GRID)
#define FE(name) Java_jp_co_zenlabex_gazirur_rtsearch_lib_clientapi_FeatureExtraction_##name
#define SE(name) Java_jp_co_zenlabex_gazirur_rtsearch_lib_clientapi_Search_##name

static double score_threshold;
static char dic_path[4096];
static unsigned char *dic;
static int dic_count;
static int hit_ids[1024];
static double hit_scores[1024];
static int hit_count;

/* feature extraction */

JNIEXPORT jint JNICALL FE(JNIcreateInstance)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL FE(JNIsetParameter)(JNIEnv *env, jobject self, jboolean doubleSize, jint mode) { return 0; }

JNIEXPORT jint JNICALL FE(JNIinit)(JNIEnv *env, jobject self, jint width, jint height) {
    return width > 0 && height > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL FE(JNIterminate)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jbyteArray JNICALL FE(JNIextract)(JNIEnv *env, jobject self, jbyteArray data, jint width, jint height) {
    if (data == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, data) < (jsize) width * height)
        return NULL;
    jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
    long sum[FEATURE_SIZE] = {0}, count[FEATURE_SIZE] = {0};
    for (long y = 0; y < height; y++)
        for (long x = 0; x < width; x++) {
            int cell = (int) (y * GRID / height) * GRID + (int) (x * GRID / width);
            sum[cell] += (unsigned char) pixels[y * width + x];
            count[cell]++;
        }
    (*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);
    jbyte feature[FEATURE_SIZE];
    for (int i = 0; i < FEATURE_SIZE; i++)
        feature[i] = (jbyte) (count[i] ? sum[i] / count[i] : 0);
    jbyteArray ret = (*env)->NewByteArray(env, FEATURE_SIZE);
    (*env)->SetByteArrayRegion(env, ret, 0, FEATURE_SIZE, feature);
    return ret;
}

/* search */

JNIEXPORT jint JNICALL SE(JNIcreateInstance)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL SE(JNIsetParameter)(JNIEnv *env, jobject self, jint searchMode, jint matchMode,
        jint distanceMode, jint checkMode, jdouble ratioThreshold, jdouble scoreThreshold) {
    score_threshold = scoreThreshold;
    return 0;
}

/* keeps the ini file's line that ends in ".dic" */
JNIEXPORT jint JNICALL SE(JNIsetInifile)(JNIEnv *env, jobject self, jstring fileName) {
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *ini = fopen(name, "r");
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    if (ini == NULL)
        return -1;
    char line[sizeof dic_path];
    dic_path[0] = '\0';
    while (fgets(line, sizeof line, ini) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        size_t len = strlen(line);
        if (len > 4 && strcmp(line + len - 4, ".dic") == 0) {
            strcpy(dic_path, line);
            break;
        }
    }
    fclose(ini);
    return dic_path[0] ? 0 : -1;
}

/* loads the dictionary */
JNIEXPORT jint JNICALL SE(JNIinit)(JNIEnv *env, jobject self, jint mode) {
    FILE *file = fopen(dic_path, "rb");
    if (file == NULL)
        return -1;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    rewind(file);
    free(dic);
    dic = malloc(size + 1);
    dic_count = (int) (fread(dic, 1, size, file) / FEATURE_SIZE);
    fclose(file);
    return 0;
}

JNIEXPORT jint JNICALL SE(JNIsearch)(JNIEnv *env, jobject self, jbyteArray features, jint length) {
    if (dic == NULL || (*env)->GetArrayLength(env, features) < FEATURE_SIZE)
        return -1;
    jbyte *query = (*env)->GetByteArrayElements(env, features, NULL);
    hit_count = 0;
    for (int k = 0; k < dic_count && hit_count < 1024; k++) {
        long diff = 0;
        for (int i = 0; i < FEATURE_SIZE; i++)
            diff += labs((long) (unsigned char) query[i] - dic[k * FEATURE_SIZE + i]);
        double score = 1.0 - (double) diff / FEATURE_SIZE / 255.0;
        if (score < score_threshold)
            continue;
        /* insert, best first */
        int at = hit_count++;
        for (; at > 0 && hit_scores[at - 1] < score; at--) {
            hit_scores[at] = hit_scores[at - 1];
            hit_ids[at] = hit_ids[at - 1];
        }
        hit_scores[at] = score;
        hit_ids[at] = k;
    }
    (*env)->ReleaseByteArrayElements(env, features, query, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL SE(JNIsearchResultsNum)(JNIEnv *env, jobject self) { return hit_count; }

JNIEXPORT jint JNICALL SE(JNIsearchResultsID)(JNIEnv *env, jobject self, jint index) { return hit_ids[index]; }

JNIEXPORT jdouble JNICALL SE(JNIsearchResultsScore)(JNIEnv *env, jobject self, jint index) { return hit_scores[index]; }

/* the point (x, y) of result index in the query image: without geometry, the same point */
JNIEXPORT jdoubleArray JNICALL SE(JNIsearchResultsCoodnate)(JNIEnv *env, jobject self, jint index, jint x, jint y) {
    jdouble point[2] = {x, y};
    jdoubleArray ret = (*env)->NewDoubleArray(env, 2);
    (*env)->SetDoubleArrayRegion(env, ret, 0, 2, point);
    return ret;
}

JNIEXPORT void JNICALL SE(JNIsearchResultsClear)(JNIEnv *env, jobject self) { hit_count = 0; }

JNIEXPORT jint JNICALL SE(JNIterminate)(JNIEnv *env, jobject self) {
    free(dic);
    dic = NULL;
    dic_count = 0;
    hit_count = 0;
    return 0;
}
