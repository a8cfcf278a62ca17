/*
 * Stand-in for the game engine's native library libPhoenixUnity (the engine's C++ code is not
 * available). It implements every native method of the plug-in and does nothing but record the
 * call: each function builds one text line, "Class.method(arg, ...)", and hands it to the Java
 * recorder com.elritia.engine.NativeCalls, which tests and the example read. It answers nothing
 * on its own. The build compiles it with the headers that javac -h writes for the project's
 * classes, so a changed native signature breaks its build.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct
{
    JNIEnv *env;
    char *text;
    size_t length;
    size_t capacity;
    int args;
} Line;

static void put(Line *line, const char *text, size_t length)
{
    if (line->length + length + 1 > line->capacity)
    {
        line->capacity = (line->length + length + 1) * 2;
        line->text = realloc(line->text, line->capacity);
    }
    memcpy(line->text + line->length, text, length);
    line->length += length;
    line->text[line->length] = '\0';
}

static void putf(Line *line, const char *format, ...)
{
    char buffer[64];
    va_list args;
    va_start(args, format);
    int length = vsnprintf(buffer, sizeof buffer, format, args);
    va_end(args);
    put(line, buffer, (size_t)length);
}

static void next(Line *line)
{
    if (line->args++ > 0)
    {
        put(line, ", ", 2);
    }
}

static Line begin(JNIEnv *env, const char *call)
{
    Line line = { env, NULL, 0, 0, 0 };
    put(&line, call, strlen(call));
    put(&line, "(", 1);
    return line;
}

static void string(Line *line, jstring value)
{
    next(line);
    if (value == NULL)
    {
        put(line, "null", 4);
        return;
    }
    const char *chars = (*line->env)->GetStringUTFChars(line->env, value, NULL);
    put(line, chars, strlen(chars));
    (*line->env)->ReleaseStringUTFChars(line->env, value, chars);
}

static void object(Line *line, jobject value)
{
    if (value == NULL)
    {
        string(line, NULL);
        return;
    }
    jclass objectClass = (*line->env)->FindClass(line->env, "java/lang/Object");
    jmethodID toString = (*line->env)->GetMethodID(line->env, objectClass, "toString", "()Ljava/lang/String;");
    string(line, (jstring)(*line->env)->CallObjectMethod(line->env, value, toString));
}

static void integer(Line *line, jlong value)
{
    next(line);
    putf(line, "%lld", (long long)value);
}

static void boolean(Line *line, jboolean value)
{
    next(line);
    putf(line, "%s", value ? "true" : "false");
}

static void real(Line *line, jdouble value, int digits)
{
    next(line);
    putf(line, "%.*g", digits, value);
}

static void floats(Line *line, jfloatArray values)
{
    next(line);
    if (values == NULL)
    {
        put(line, "null", 4);
        return;
    }
    jsize count = (*line->env)->GetArrayLength(line->env, values);
    jfloat *items = (*line->env)->GetFloatArrayElements(line->env, values, NULL);
    put(line, "[", 1);
    for (jsize i = 0; i < count; i++)
    {
        putf(line, i > 0 ? ", %.9g" : "%.9g", (double)items[i]);
    }
    put(line, "]", 1);
    (*line->env)->ReleaseFloatArrayElements(line->env, values, items, JNI_ABORT);
}

static void longs(Line *line, jlongArray values)
{
    next(line);
    if (values == NULL)
    {
        put(line, "null", 4);
        return;
    }
    jsize count = (*line->env)->GetArrayLength(line->env, values);
    jlong *items = (*line->env)->GetLongArrayElements(line->env, values, NULL);
    put(line, "[", 1);
    for (jsize i = 0; i < count; i++)
    {
        putf(line, i > 0 ? ", %lld" : "%lld", (long long)items[i]);
    }
    put(line, "]", 1);
    (*line->env)->ReleaseLongArrayElements(line->env, values, items, JNI_ABORT);
}

static void strings(Line *line, jobjectArray values)
{
    next(line);
    if (values == NULL)
    {
        put(line, "null", 4);
        return;
    }
    Line items = { line->env, NULL, 0, 0, 0 };
    jsize count = (*line->env)->GetArrayLength(line->env, values);
    for (jsize i = 0; i < count; i++)
    {
        string(&items, (jstring)(*line->env)->GetObjectArrayElement(line->env, values, i));
    }
    put(line, "[", 1);
    put(line, items.text, items.length);
    put(line, "]", 1);
    free(items.text);
}

static void bytes(Line *line, jbyteArray values)
{
    next(line);
    if (values == NULL)
    {
        put(line, "null", 4);
        return;
    }
    jsize count = (*line->env)->GetArrayLength(line->env, values);
    jbyte *items = (*line->env)->GetByteArrayElements(line->env, values, NULL);
    put(line, (const char *)items, (size_t)count);
    (*line->env)->ReleaseByteArrayElements(line->env, values, items, JNI_ABORT);
}

static void end(Line *line)
{
    JNIEnv *env = line->env;
    put(line, ")", 1);
    jclass recorder = (*env)->FindClass(env, "com/elritia/engine/NativeCalls");
    if (recorder != NULL)
    {
        jmethodID record = (*env)->GetStaticMethodID(env, recorder, "record", "(Ljava/lang/String;)V");
        jstring text = (*env)->NewStringUTF(env, line->text);
        (*env)->CallStaticVoidMethod(env, recorder, record, text);
    }
    free(line->text);
}

#define NATIVE(cls, method) JNIEXPORT void JNICALL Java_com_elritia_phoenix_##cls##_##method
#define NO_ARGS(cls, method) NATIVE(cls, method)(JNIEnv *env, jobject self) \
    { Line line = begin(env, #cls "." #method); end(&line); }

/* DCCore */
NO_ARGS(DCCore, nativeStart)
NO_ARGS(DCCore, nativeResetTimer)
NO_ARGS(DCCore, nativePause)
NO_ARGS(DCCore, nativeResume)

NATIVE(DCCore, nativeLoadTimeSynchronicity)(JNIEnv *env, jobject self, jdouble receivedTime, jdouble receivedStartupTime, jdouble sync)
{
    Line line = begin(env, "DCCore.nativeLoadTimeSynchronicity");
    real(&line, receivedTime, 17);
    real(&line, receivedStartupTime, 17);
    real(&line, sync, 17);
    end(&line);
}

/* DCApp, DCFile, DCPlatform */
NATIVE(DCApp, nativeInit)(JNIEnv *env, jobject self, jstring firstVersion)
{
    Line line = begin(env, "DCApp.nativeInit");
    string(&line, firstVersion);
    end(&line);
}

NATIVE(DCFile, nativeInit)(JNIEnv *env, jobject self, jobject assetManager)
{
    Line line = begin(env, "DCFile.nativeInit");
    object(&line, assetManager);
    end(&line);
}

NATIVE(DCPlatform, nativeEnableAdvertisingID)(JNIEnv *env, jobject self, jstring advertisingID)
{
    Line line = begin(env, "DCPlatform.nativeEnableAdvertisingID");
    string(&line, advertisingID);
    end(&line);
}

NO_ARGS(DCPlatform, nativeDisableAdvertisingID)

/* DCHttpManager */
NATIVE(DCHttpManager, nativeRequestComplete)(JNIEnv *env, jobject self, jstring userData, jboolean success, jint responseCode, jbyteArray responseBody)
{
    Line line = begin(env, "DCHttpManager.nativeRequestComplete");
    string(&line, userData);
    boolean(&line, success);
    integer(&line, responseCode);
    bytes(&line, responseBody);
    end(&line);
}

/* DDStore */
NO_ARGS(DDStore, nativeInit)

NATIVE(DDStore, nativeEnableIAP)(JNIEnv *env, jobject self, jboolean enable)
{
    Line line = begin(env, "DDStore.nativeEnableIAP");
    boolean(&line, enable);
    end(&line);
}

NATIVE(DDStore, nativeValidatePurchase)(JNIEnv *env, jobject self, jstring userID, jstring productID, jstring transactionID, jstring payload, jstring token, jstring currency, jint currencyMicros, jstring customData1, jstring customData2, jboolean restore)
{
    Line line = begin(env, "DDStore.nativeValidatePurchase");
    string(&line, userID);
    string(&line, productID);
    string(&line, transactionID);
    string(&line, payload);
    string(&line, token);
    string(&line, currency);
    integer(&line, currencyMicros);
    string(&line, customData1);
    string(&line, customData2);
    boolean(&line, restore);
    end(&line);
}

NATIVE(DDStore, nativePurchaseError)(JNIEnv *env, jobject self, jstring productID, jint errorCode)
{
    Line line = begin(env, "DDStore.nativePurchaseError");
    string(&line, productID);
    integer(&line, errorCode);
    end(&line);
}

/* DMNotifications, GoogleRemoteNotifications */
NO_ARGS(DMNotifications, nativeInit)

NATIVE(DMNotifications, nativeReceiveRemoteNotification)(JNIEnv *env, jobject self, jstring userData)
{
    Line line = begin(env, "DMNotifications.nativeReceiveRemoteNotification");
    string(&line, userData);
    end(&line);
}

NATIVE(DMNotifications, nativeReceiveLocalNotification)(JNIEnv *env, jobject self, jstring identifier, jstring userData)
{
    Line line = begin(env, "DMNotifications.nativeReceiveLocalNotification");
    string(&line, identifier);
    string(&line, userData);
    end(&line);
}

NATIVE(GoogleRemoteNotifications, nativeProcessRegistrationID)(JNIEnv *env, jobject self, jstring id)
{
    Line line = begin(env, "GoogleRemoteNotifications.nativeProcessRegistrationID");
    string(&line, id);
    end(&line);
}

/* DMSocialServices, DTSocialScores */
NO_ARGS(DMSocialServices, nativeInit)
NO_ARGS(DMSocialServices, nativeScoringSignedIn)
NO_ARGS(DMSocialServices, nativeScoringSignedOut)
NO_ARGS(DTSocialScores, nativeInit)

NATIVE(DTSocialScores, nativeLeaderboardTableCallback)(JNIEnv *env, jobject self, jint scope, jobjectArray names, jlongArray scores, jlongArray ranks)
{
    Line line = begin(env, "DTSocialScores.nativeLeaderboardTableCallback");
    integer(&line, scope);
    strings(&line, names);
    longs(&line, scores);
    longs(&line, ranks);
    end(&line);
}

/* TouchResponder (static natives) */
JNIEXPORT void JNICALL Java_com_elritia_distinctivetouch_TouchResponder_AddPointerEvent(JNIEnv *env, jclass cls, jint pointerId, jint phase, jfloat xPixel, jfloat yPixel, jlong eventTime)
{
    Line line = begin(env, "TouchResponder.AddPointerEvent");
    integer(&line, pointerId);
    integer(&line, phase);
    real(&line, xPixel, 9);
    real(&line, yPixel, 9);
    integer(&line, eventTime);
    end(&line);
}

JNIEXPORT void JNICALL Java_com_elritia_distinctivetouch_TouchResponder_AddPointerMovements(JNIEnv *env, jclass cls, jint pointerId, jint count, jfloatArray xPixels, jfloatArray yPixels, jlongArray eventTimes)
{
    Line line = begin(env, "TouchResponder.AddPointerMovements");
    integer(&line, pointerId);
    integer(&line, count);
    floats(&line, xPixels);
    floats(&line, yPixels);
    longs(&line, eventTimes);
    end(&line);
}
