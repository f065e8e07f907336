/*
 * Stand-in for libvit-uvc.so, the app's native USB video (UVC) driver that UvcNative binds to.
 * The capture card and its driver can't be had here, so this library plays a picture as the card's
 * video: the JPEG file named by the Java system property "vit.uvc.image" (read at start), sent at
 * the asked size and rate as YUY2 or NV12 (decoded with libjpeg, scaled, BT.709 limited range, as
 * UvcPixels reads it) or as MJPEG (the file's bytes). A new picture in the file (another mtime)
 * shows from the next frame on; while the file is missing or unreadable no frame comes, like a card
 * with no HDMI signal. The file descriptor handed to open stands for the card's device node: once
 * it is closed or unlinked (the host unplugged the card) open fails and frames stop.
 * Error codes are libuvc's.
 */
#include <jni.h>
#include <jpeglib.h>
#include <pthread.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

enum { MJPEG = 1, YUY2 = 2, NV12 = 3 };
enum { ERR_NO_DEVICE = -4, ERR_NO_MEM = -11, ERR_INVALID_MODE = -51 };

typedef struct {
    int fd;
    pthread_t thread;
    int running;
    volatile int quit;
    JavaVM *vm;
    jobject sink;
    int format, width, height, fps;
    char path[4096];
    struct timespec mtime;    /* of the picture in use; zero before the first */
    unsigned char *frame;     /* the picture in the asked format and size (MJPEG: the file's bytes) */
    long frame_len;
} Card;

static int gone(int fd) {
    struct stat st;
    return fstat(fd, &st) != 0 || st.st_nlink == 0;
}

struct jerr { struct jpeg_error_mgr pub; jmp_buf back; };
static void jpeg_fail(j_common_ptr c) { longjmp(((struct jerr *) c->err)->back, 1); }

/* Decodes a whole JPEG into RGB; NULL for a broken or cut-off one. */
static unsigned char *decode(const unsigned char *data, long len, int *w, int *h) {
    struct jpeg_decompress_struct d;
    struct jerr err;
    unsigned char *volatile rgb = NULL;
    d.err = jpeg_std_error(&err.pub);
    err.pub.error_exit = jpeg_fail;
    if (setjmp(err.back)) { jpeg_destroy_decompress(&d); free(rgb); return NULL; }
    jpeg_create_decompress(&d);
    jpeg_mem_src(&d, data, len);
    jpeg_read_header(&d, TRUE);
    d.out_color_space = JCS_RGB;
    jpeg_start_decompress(&d);
    *w = d.output_width;
    *h = d.output_height;
    rgb = malloc((size_t) *w * *h * 3);
    if (!rgb) longjmp(err.back, 1);
    while (d.output_scanline < d.output_height) {
        JSAMPROW row = rgb + (size_t) d.output_scanline * *w * 3;
        jpeg_read_scanlines(&d, &row, 1);
    }
    jpeg_finish_decompress(&d);
    if (err.pub.num_warnings) longjmp(err.back, 1);  /* a file still being written */
    jpeg_destroy_decompress(&d);
    return rgb;
}

/* YUV of picture pixel (x, y) of the card's size, scaled from an sw x sh RGB picture. */
static void yuv(const unsigned char *rgb, int sw, int sh, int w, int h, int x, int y, int *py, int *pu, int *pv) {
    const unsigned char *p = rgb + ((size_t) (y * sh / h) * sw + (size_t) x * sw / w) * 3;
    int r = p[0], g = p[1], b = p[2];
    *py = ((47 * r + 157 * g + 16 * b + 128) >> 8) + 16;
    *pu = ((-26 * r - 87 * g + 112 * b + 128) >> 8) + 128;
    *pv = ((112 * r - 102 * g - 10 * b + 128) >> 8) + 128;
}

/* Reads the picture again when its file changed; keeps the last good one otherwise. */
static void load(Card *c) {
    struct stat st;
    if (stat(c->path, &st) != 0 || (st.st_mtim.tv_sec == c->mtime.tv_sec && st.st_mtim.tv_nsec == c->mtime.tv_nsec)) return;
    FILE *f = fopen(c->path, "rb");
    if (!f) return;
    unsigned char *data = malloc(st.st_size > 0 ? st.st_size : 1);
    long len = data ? (long) fread(data, 1, st.st_size, f) : 0;
    fclose(f);
    int sw, sh, w = c->width, h = c->height;
    unsigned char *rgb = len > 0 ? decode(data, len, &sw, &sh) : NULL;
    if (!rgb) { free(data); return; }
    unsigned char *out = data;
    long out_len = len;
    if (c->format != MJPEG) {
        out_len = c->format == YUY2 ? (long) w * h * 2 : (long) w * h * 3 / 2;
        out = malloc(out_len);
        if (!out) { free(rgb); free(data); return; }
        int y0, u0, v0, y1, u1, v1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x += 2) {
                yuv(rgb, sw, sh, w, h, x, y, &y0, &u0, &v0);
                yuv(rgb, sw, sh, w, h, x + 1 < w ? x + 1 : x, y, &y1, &u1, &v1);
                if (c->format == YUY2) {
                    unsigned char *q = out + ((size_t) y * w + x) * 2;
                    q[0] = y0; q[1] = (u0 + u1) / 2; q[2] = y1; q[3] = (v0 + v1) / 2;
                } else {
                    out[(size_t) y * w + x] = y0;
                    if (x + 1 < w) out[(size_t) y * w + x + 1] = y1;
                    if (!(y & 1)) {
                        unsigned char *q = out + (size_t) w * h + (size_t) (y >> 1) * w + x;
                        q[0] = u0; q[1] = v0;
                    }
                }
            }
        free(data);
    }
    free(rgb);
    free(c->frame);
    c->frame = out;
    c->frame_len = out_len;
    c->mtime = st.st_mtim;
}

static void *stream(void *arg) {
    Card *c = arg;
    JNIEnv *env;
    if ((*c->vm)->AttachCurrentThreadAsDaemon(c->vm, (void **) &env, NULL) != JNI_OK) return NULL;
    jmethodID on_frame = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->sink), "onFrame", "(Ljava/nio/ByteBuffer;III)V");
    long step = 1000000000L / (c->fps > 0 ? c->fps : 30);
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (!c->quit && !gone(c->fd)) {
        load(c);
        if (c->frame) {
            jobject buf = (*env)->NewDirectByteBuffer(env, c->frame, c->frame_len);
            (*env)->CallVoidMethod(env, c->sink, on_frame, buf, c->format, c->width, c->height);
            if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
            (*env)->DeleteLocalRef(env, buf);
        }
        next.tv_nsec += step;
        while (next.tv_nsec >= 1000000000L) { next.tv_nsec -= 1000000000L; next.tv_sec++; }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    (*c->vm)->DetachCurrentThread(c->vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_app_fendavel_phone_card_UvcNative_open(JNIEnv *env, jclass cls, jint fd) {
    if (gone(fd)) return ERR_NO_DEVICE;
    Card *c = calloc(1, sizeof(Card));
    if (!c) return ERR_NO_MEM;
    c->fd = fd;
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_app_fendavel_phone_card_UvcNative_stop(JNIEnv *env, jclass cls, jlong handle) {
    Card *c = (Card *) (intptr_t) handle;
    if (!c->running) return;
    c->quit = 1;
    pthread_join(c->thread, NULL);
    c->running = 0;
    (*env)->DeleteGlobalRef(env, c->sink);
    free(c->frame);
    c->frame = NULL;
}

JNIEXPORT jint JNICALL Java_app_fendavel_phone_card_UvcNative_start(JNIEnv *env, jclass cls, jlong handle, jint format,
                                                                     jint width, jint height, jint fps, jobject sink) {
    Card *c = (Card *) (intptr_t) handle;
    Java_app_fendavel_phone_card_UvcNative_stop(env, cls, handle);
    if (gone(c->fd)) return ERR_NO_DEVICE;
    if (format < MJPEG || format > NV12 || width <= 0 || height <= 0 || fps < 0) return ERR_INVALID_MODE;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jstring key = (*env)->NewStringUTF(env, "vit.uvc.image");
    jstring value = (*env)->CallStaticObjectMethod(env, system,
        (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), key);
    c->path[0] = 0;
    if (value) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(c->path, sizeof c->path, "%s", s);
        (*env)->ReleaseStringUTFChars(env, value, s);
    }
    c->format = format; c->width = width; c->height = height; c->fps = fps;
    memset(&c->mtime, 0, sizeof c->mtime);
    (*env)->GetJavaVM(env, &c->vm);
    c->sink = (*env)->NewGlobalRef(env, sink);
    c->quit = 0;
    if (pthread_create(&c->thread, NULL, stream, c) != 0) { (*env)->DeleteGlobalRef(env, c->sink); return ERR_NO_MEM; }
    c->running = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_app_fendavel_phone_card_UvcNative_close(JNIEnv *env, jclass cls, jlong handle) {
    Java_app_fendavel_phone_card_UvcNative_stop(env, cls, handle);
    free((Card *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL Java_app_fendavel_phone_card_UvcNative_errorName(JNIEnv *env, jclass cls, jint code) {
    char s[32];
    switch (code) {
        case 0: return (*env)->NewStringUTF(env, "success");
        case ERR_NO_DEVICE: return (*env)->NewStringUTF(env, "no such device");
        case ERR_NO_MEM: return (*env)->NewStringUTF(env, "out of memory");
        case ERR_INVALID_MODE: return (*env)->NewStringUTF(env, "invalid mode");
    }
    snprintf(s, sizeof s, "error %d", code);
    return (*env)->NewStringUTF(env, s);
}
