/*
 * Stand-in for the result parsers of the native library BarcodeScannerLib, which is not in the
 * tree: the two JNI functions that com.lormebex.MWParser declares. It rebuilds none of the real
 * parsers (GS1, AAMVA, ...). Its answer is computed from the parser code and the bytes it gets:
 *   MWPgetFormattedText: "Parser <code>:\n" and the bytes as text (ISO-8859-1), each GS1 FNC1
 *                        separator (0x1D) shown as a line break;
 *   MWPgetJSON:          {"parser":<code>,"data":"<the bytes as an escaped JSON string>"}.
 * A null byte array gives null.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_com_lormebex_MWParser_MWPgetFormattedText(JNIEnv *env, jclass cls,
        jint parser, jbyteArray data)
{
    if (data == NULL)
        return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    char head[32];
    int headLen = snprintf(head, sizeof head, "Parser %d:\n", (int) parser);
    jchar *text = malloc(sizeof(jchar) * (headLen + len + 1));
    for (int i = 0; i < headLen; i++)
        text[i] = (unsigned char) head[i];
    for (jsize i = 0; i < len; i++) {
        unsigned char c = (unsigned char) bytes[i];
        text[headLen + i] = c == 0x1D ? '\n' : c;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    jstring result = (*env)->NewString(env, text, headLen + len);
    free(text);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_lormebex_MWParser_MWPgetJSON(JNIEnv *env, jclass cls,
        jint parser, jbyteArray data)
{
    if (data == NULL)
        return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    /* Every byte takes at most 6 characters (\u00XX); the output stays ASCII. */
    char *json = malloc(64 + 6 * (size_t) len);
    int n = sprintf(json, "{\"parser\":%d,\"data\":\"", (int) parser);
    for (jsize i = 0; i < len; i++) {
        unsigned char c = (unsigned char) bytes[i];
        if (c == '"' || c == '\\')
            n += sprintf(json + n, "\\%c", c);
        else if (c < 0x20 || c >= 0x7F)
            n += sprintf(json + n, "\\u%04x", c);
        else
            json[n++] = (char) c;
    }
    strcpy(json + n, "\"}");
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    jstring result = (*env)->NewStringUTF(env, json);
    free(json);
    return result;
}
