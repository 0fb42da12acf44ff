/*
 * Stand-in for the game's native engine library (libglujni), which is not part of this project.
 * It is not the game: it accepts every call that the Java shell makes, runs no game, draws nothing
 * and makes no callbacks into Java. initJNILink and initNativeLibrary answer 0 (success) and
 * setFBAppIDs leaves its buffers empty.
 *
 * Two calls compute real values, so the Java code that checks them works:
 *  - nativeChecksum(file, len, fileSize, blockSize, nextBlockSize): the sum of the unsigned bytes
 *    of blocks of blockSize bytes that start every nextBlockSize bytes (at 0, nextBlockSize,
 *    2 * nextBlockSize, ...) below fileSize, a block ending early at fileSize. -1 when the file
 *    cannot be read.
 *  - systemEvent(7, length, bytes): h = h * 31 + byte (unsigned, 32-bit wrap-around, h starting at
 *    0) over the first length bytes.
 *
 * When the environment variable GLUJNI_TRACE names a file, every call is appended to it as one
 * line, "name arg1 arg2 ..." (the int arguments only), so a test can see what reached the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void trace(const char *name, int count, ...)
{
    const char *path = getenv("GLUJNI_TRACE");
    if (path == NULL || path[0] == '\0')
        return;
    FILE *f = fopen(path, "a");
    if (f == NULL)
        return;
    va_list args;
    va_start(args, count);
    fputs(name, f);
    for (int i = 0; i < count; i++)
        fprintf(f, " %d", va_arg(args, int));
    va_end(args);
    fputc('\n', f);
    fclose(f);
}

#define FN(name) Java_com_nordanix_android_GluJNI_##name

JNIEXPORT jint JNICALL FN(initJNILink)(JNIEnv *env, jclass c, jbyteArray path, jint length, jint language)
{
    trace("initJNILink", 2, length, language);
    return 0;
}

JNIEXPORT jint JNICALL FN(initNativeLibrary)(JNIEnv *env, jclass c, jint width, jint height, jint memory,
        jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6,
        jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11)
{
    trace("initNativeLibrary", 3, width, height, memory);
    return 0;
}

JNIEXPORT void JNICALL FN(initGLAttributes)(JNIEnv *env, jclass c, jint colorDepth, jint b, jint d, jint depth, jint stencil)
{
    trace("initGLAttributes", 5, colorDepth, b, d, depth, stencil);
}

JNIEXPORT void JNICALL FN(initResPaths)(JNIEnv *env, jclass c, jbyteArray sdPath, jint sdLength, jbyteArray storePath, jint storeLength)
{
    trace("initResPaths", 2, sdLength, storeLength);
}

JNIEXPORT void JNICALL FN(setJavaGeneratedConstants)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e,
        jint f, jint g, jint h, jint i, jint j)
{
    trace("setJavaGeneratedConstants", 9, a, b, d, e, f, g, h, i, j);
}

JNIEXPORT jint JNICALL FN(systemEvent)(JNIEnv *env, jclass c, jint event, jint iParam, jbyteArray bytes)
{
    trace("systemEvent", 2, event, iParam);
    if (event != 7 || bytes == NULL)
        return 0;
    jsize length = (*env)->GetArrayLength(env, bytes);
    if (iParam < length)
        length = iParam;
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    unsigned int h = 0;
    for (jsize i = 0; i < length; i++)
        h = h * 31u + (unsigned char) data[i];
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return (jint) h;
}

JNIEXPORT jlong JNICALL FN(nativeChecksum)(JNIEnv *env, jclass c, jbyteArray name, jint nameLength,
        jint fileSize, jint blockSize, jint nextBlockSize)
{
    trace("nativeChecksum", 3, fileSize, blockSize, nextBlockSize);
    char *path = malloc(nameLength + 1);
    (*env)->GetByteArrayRegion(env, name, 0, nameLength, (jbyte *) path);
    path[nameLength] = '\0';
    FILE *f = fopen(path, "rb");
    free(path);
    if (f == NULL || blockSize <= 0 || nextBlockSize <= 0)
    {
        if (f != NULL)
            fclose(f);
        return -1;
    }
    long long sum = 0;
    for (long long start = 0; start < fileSize; start += nextBlockSize)
    {
        long long end = start + blockSize < fileSize ? start + blockSize : fileSize;
        if (fseek(f, (long) start, SEEK_SET) != 0)
            break;
        for (long long pos = start; pos < end; pos++)
        {
            int b = fgetc(f);
            if (b == EOF)
                break;
            sum += b;
        }
    }
    fclose(f);
    return (jlong) sum;
}

JNIEXPORT jint JNICALL FN(tapjoyConsumeEvent)(JNIEnv *env, jclass c, jint event, jint iParam, jbyteArray s)
{
    trace("tapjoyConsumeEvent", 2, event, iParam);
    return 0;
}

JNIEXPORT void JNICALL FN(setFBAppIDs)(JNIEnv *env, jclass c, jbyteArray appId, jbyteArray secret, jbyteArray ns)
{
    trace("setFBAppIDs", 0);
}

JNIEXPORT void JNICALL FN(requestAudioData)(JNIEnv *env, jclass c) { trace("requestAudioData", 0); }
JNIEXPORT void JNICALL FN(updateTime)(JNIEnv *env, jclass c, jint ms) { trace("updateTime", 1, ms); }
JNIEXPORT void JNICALL FN(tickAndDraw)(JNIEnv *env, jclass c, jint ms, jint paint) { trace("tickAndDraw", 2, ms, paint); }
JNIEXPORT void JNICALL FN(keyPressed)(JNIEnv *env, jclass c, jint key) { trace("keyPressed", 1, key); }
JNIEXPORT void JNICALL FN(keyReleased)(JNIEnv *env, jclass c, jint key) { trace("keyReleased", 1, key); }
JNIEXPORT void JNICALL FN(pointerPressed)(JNIEnv *env, jclass c, jint a, jint b, jint d) { trace("pointerPressed", 3, a, b, d); }
JNIEXPORT void JNICALL FN(pointerReleased)(JNIEnv *env, jclass c, jint a, jint b, jint d) { trace("pointerReleased", 3, a, b, d); }
JNIEXPORT void JNICALL FN(pointerDragged)(JNIEnv *env, jclass c, jint a, jint b, jint d) { trace("pointerDragged", 3, a, b, d); }
JNIEXPORT void JNICALL FN(reportAccelerometerPosition)(JNIEnv *env, jclass c, jint x, jint y, jint z) { trace("reportAccelerometerPosition", 3, x, y, z); }
JNIEXPORT void JNICALL FN(gnsCallbackEvent)(JNIEnv *env, jclass c, jint a, jint b, jbyteArray s) { trace("gnsCallbackEvent", 2, a, b); }
JNIEXPORT void JNICALL FN(javaToNativeFacebook)(JNIEnv *env, jclass c, jint a, jint b, jbyteArray s) { trace("javaToNativeFacebook", 2, a, b); }
