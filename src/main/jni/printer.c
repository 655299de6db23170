/*
 * libjniEmptPrinterGT158: Printer's natives. Every byte goes to the printer through Printer's
 * own callbacks (binit, bclose, bwrite), called on the class that each native receives.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>

#define DOTS 384 /* width of the 58 mm head */

static int textLeft, textRight, barLeft, barRight;

static const char *MODES[] = {"UPC-A", "UPC-E", "EAN13", "EAN8", "CODE39", "ITF", "CODABAR",
                              "CODE93", "CODE128"};

static jint bwrite(JNIEnv *env, jclass cls, jbyteArray data) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "bwrite", "([B)I");
    return (*env)->CallStaticIntMethod(env, cls, m, data);
}

static jint send(JNIEnv *env, jclass cls, const char *b, jsize n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    jint r = bwrite(env, cls, a);
    (*env)->DeleteLocalRef(env, a);
    return r;
}

/* The text in GBK, the printer's code page. */
static jbyteArray gbk(JNIEnv *env, jstring text) {
    jclass s = (*env)->GetObjectClass(env, text);
    jmethodID m = (*env)->GetMethodID(env, s, "getBytes", "(Ljava/lang/String;)[B");
    return (*env)->CallObjectMethod(env, text, m, (*env)->NewStringUTF(env, "GBK"));
}

/* GS L: left margin, GS W: print width. */
static void margins(JNIEnv *env, jclass cls, int left, int right) {
    int w = DOTS - left - right;
    char b[] = {0x1D, 0x4C, left & 0xFF, left >> 8, 0x1D, 0x57, w & 0xFF, w >> 8};
    send(env, cls, b, sizeof b);
}

JNIEXPORT jboolean JNICALL Java_com_zalnono_Printer_init(JNIEnv *env, jclass cls, jstring mac) {
    jmethodID binit = (*env)->GetStaticMethodID(env, cls, "binit", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, binit, mac);
    /* Bluetooth connects on its pool thread; bwrite answers -1 until then. */
    for (int i = 0; i < 30; i++) {
        if (send(env, cls, "\x1B\x40", 2) != -1) return JNI_TRUE;
        usleep(100000);
    }
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_zalnono_Printer_uninit(JNIEnv *env, jclass cls) {
    jmethodID bclose = (*env)->GetStaticMethodID(env, cls, "bclose", "()V");
    (*env)->CallStaticVoidMethod(env, cls, bclose);
}

JNIEXPORT void JNICALL Java_com_zalnono_Printer_sendText(JNIEnv *env, jclass cls, jstring text) {
    bwrite(env, cls, gbk(env, text));
}

JNIEXPORT void JNICALL Java_com_zalnono_Printer_pLF(JNIEnv *env, jclass cls) {
    send(env, cls, "\n", 1);
}

JNIEXPORT void JNICALL Java_com_zalnono_Printer_pText(JNIEnv *env, jclass cls, jstring text) {
    margins(env, cls, textLeft, textRight);
    bwrite(env, cls, gbk(env, text));
    send(env, cls, "\n", 1);
}

JNIEXPORT void JNICALL Java_com_zalnono_Printer_xCenter(JNIEnv *env, jclass cls) {
    send(env, cls, "\x1B\x61\x01", 3);
}

JNIEXPORT void JNICALL Java_com_zalnono_Printer_xNormal(JNIEnv *env, jclass cls) {
    send(env, cls, "\x1B\x61\x00", 3);
}

JNIEXPORT void JNICALL Java_com_zalnono_Printer_setRowSpacing(JNIEnv *env, jclass cls, jint n) {
    char b[] = {0x1B, 0x33, n};
    send(env, cls, b, 3);
}

JNIEXPORT void JNICALL Java_com_zalnono_Printer_setTextMargin(JNIEnv *env, jclass cls, jint left, jint right) {
    textLeft = left;
    textRight = right;
}

JNIEXPORT void JNICALL Java_com_zalnono_Printer_setBarCodeMargin(JNIEnv *env, jclass cls, jint left, jint right) {
    barLeft = left;
    barRight = right;
}

JNIEXPORT void JNICALL Java_com_zalnono_Printer_pBarCode(JNIEnv *env, jclass cls, jstring text, jstring mode) {
    const char *name = (*env)->GetStringUTFChars(env, mode, NULL);
    int m = 0;
    while (m < 9 && strcmp(name, MODES[m]) != 0) m++;
    (*env)->ReleaseStringUTFChars(env, mode, name);
    if (m == 9) return;
    jbyteArray data = gbk(env, text);
    int code128 = m == 8, n = (*env)->GetArrayLength(env, data) + (code128 ? 2 : 0);
    /* GS H 2 prints the digits below the bars; GS k m n, then the data. */
    char b[] = {0x1D, 0x48, 0x02, 0x1D, 0x6B, 65 + m, n, '{', 'B'};
    margins(env, cls, barLeft, barRight);
    send(env, cls, b, code128 ? 9 : 7);
    bwrite(env, cls, data);
    send(env, cls, "\n", 1);
}

JNIEXPORT void JNICALL Java_com_zalnono_Printer_pQRCode(JNIEnv *env, jclass cls, jstring text, jint cellWidth,
                                                       jint scaling, jint errorCorrectionLevel) {
    jbyteArray data = gbk(env, text);
    int n = (*env)->GetArrayLength(env, data) + 3;
    /* GS ( k: model 2, module size, error correction, store the data; then print it. */
    char b[] = {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, cellWidth * scaling,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 48 + errorCorrectionLevel,
                0x1D, 0x28, 0x6B, n & 0xFF, n >> 8, 0x31, 0x50, 0x30};
    send(env, cls, b, sizeof b);
    bwrite(env, cls, data);
    send(env, cls, "\x1D\x28\x6B\x03\x00\x31\x51\x30", 8);
}
