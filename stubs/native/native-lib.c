/*
 * Stand-in for the app's native-lib (not in the tree), which EyesUpBuild loads for its build values.
 * Each getter hands back, Base64-encoded as EyesUpBuild expects, a value made from one setting that
 * names the server on this machine: the Java system property "eyesup.server", else the environment
 * variable EYESUP_SERVER, else http://127.0.0.1:8080/ (the backend stand-in in stubs/server).
 * "eyesup.appId" / EYESUP_APP_ID and "eyesup.routerToken" / EYESUP_ROUTER_TOKEN may set those two.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int setting(JNIEnv *env, const char *prop, const char *var, const char *fallback, char *out, size_t n) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, prop));
    if (value != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, n, "%s", s);
        (*env)->ReleaseStringUTFChars(env, value, s);
    } else {
        snprintf(out, n, "%s", getenv(var) ? getenv(var) : fallback);
    }
    return 0;
}

/* the server URL, always ending in '/' */
static void server(JNIEnv *env, char *out, size_t n) {
    setting(env, "eyesup.server", "EYESUP_SERVER", "http://127.0.0.1:8080/", out, n);
    size_t len = strlen(out);
    if (len > 0 && len + 1 < n && out[len - 1] != '/') strcat(out, "/");
}

/* host part of the server URL, for the STUN/TURN values */
static void host(JNIEnv *env, char *out, size_t n) {
    char url[512];
    server(env, url, sizeof url);
    const char *start = strstr(url, "://") ? strstr(url, "://") + 3 : url;
    size_t len = strcspn(start, ":/");
    snprintf(out, n, "%.*s", (int) len, start);
}

static jstring base64(JNIEnv *env, const char *text) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t len = strlen(text), o = 0;
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    for (size_t i = 0; i < len; i += 3) {
        unsigned v = (unsigned char) text[i] << 16;
        if (i + 1 < len) v |= (unsigned char) text[i + 1] << 8;
        if (i + 2 < len) v |= (unsigned char) text[i + 2];
        out[o++] = table[(v >> 18) & 63];
        out[o++] = table[(v >> 12) & 63];
        out[o++] = i + 1 < len ? table[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? table[v & 63] : '=';
    }
    out[o] = 0;
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

#define GETTER(name) JNIEXPORT jstring JNICALL Java_com_ixmevo_eyesup_EyesUpBuild_##name(JNIEnv *env, jclass cls)

GETTER(getReleaseBaseUrl) { char s[512]; server(env, s, sizeof s); return base64(env, s); }
GETTER(getRouterEndpoint) { char s[512]; server(env, s, sizeof s); return base64(env, s); }
GETTER(getS3BaseUrl) { char s[512]; server(env, s, sizeof s); strncat(s, "files/", sizeof s - strlen(s) - 1); return base64(env, s); }
GETTER(getReleaseStunServer) { char h[256], s[300]; host(env, h, sizeof h); snprintf(s, sizeof s, "stun:%s:3478", h); return base64(env, s); }
GETTER(getReleaseTurnServer) { char h[256], s[300]; host(env, h, sizeof h); snprintf(s, sizeof s, "turn:%s:3478", h); return base64(env, s); }
GETTER(getServerUser) { return base64(env, "eyesup"); }
GETTER(getServerPassword) { return base64(env, "eyesup"); }
GETTER(getReleaseAppId) { char s[256]; setting(env, "eyesup.appId", "EYESUP_APP_ID", "eyesup-android", s, sizeof s); return base64(env, s); }
GETTER(getRouterToken) { char s[256]; setting(env, "eyesup.routerToken", "EYESUP_ROUTER_TOKEN", "local-router", s, sizeof s); return base64(env, s); }
