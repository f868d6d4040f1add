/*
 * STAND-IN, not a real driver: a stand-in V4L2 camera for machines without a webcam.
 * BridJ loads this library in place of the C library "c" (BRIDJ_C_LIBRARY=.../libv4l2-standin.so,
 * or BridJ.setNativeLibraryFile("c", ...)), so the program's own V4L2 code runs through it.
 *
 * /dev/videoN exists while $V4L2_STANDIN_DIR/videoN.ppm (binary P6, maxval 255) does. It answers
 * open/close/ioctl/mmap like a V4L2 capture driver: YUYV at any even size up to 1920x1080,
 * mmap streaming, each frame being that picture (read at STREAMON) scaled to the negotiated size.
 * The camera's fd is a memfd holding the buffers, so fcntl and munmap need no code here.
 * Other paths and fds, and every other function, go to the real C library.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/mman.h>
#include <time.h>
#include <unistd.h>
#include <linux/videodev2.h>

#define MAXCAMS 16
#define MAXBUFS 8
#define LUMA(p) (unsigned char)(16.5 + (65.738 * (p)[0] + 129.057 * (p)[1] + 25.064 * (p)[2]) / 256)

struct cam {
    int used, fd, n, w, h, count, streaming;
    size_t bufsize;           /* page-aligned stride of the buffers in the memfd */
    unsigned char *map;       /* our own mapping of all buffers */
    unsigned char *frame;     /* the picture as YUYV at w x h, made at STREAMON */
    unsigned queued[MAXBUFS]; /* 0 = not queued, else queue order */
    unsigned ticket, sequence;
};

static struct cam cams[MAXCAMS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void *real(const char *name)
{
    static void *libc;
    if (!libc)
        libc = dlopen("libc.so.6", RTLD_NOW);
    return dlsym(libc, name);
}

static struct cam *find(int fd)
{
    for (int i = 0; i < MAXCAMS; i++)
        if (cams[i].used && cams[i].fd == fd)
            return &cams[i];
    return NULL;
}

static int ppm_path(char *buf, size_t size, int n)
{
    const char *dir = getenv("V4L2_STANDIN_DIR");
    return dir && snprintf(buf, size, "%s/video%d.ppm", dir, n) < (int)size;
}

/* next header number of a PPM, skipping whitespace and # comments; eats one byte after it */
static int ppm_int(FILE *f)
{
    int ch, v = -1;
    while ((ch = fgetc(f)) == '#' || isspace(ch))
        if (ch == '#')
            while ((ch = fgetc(f)) != '\n' && ch != EOF)
                ;
    for (; isdigit(ch); ch = fgetc(f))
        v = (v < 0 ? 0 : v * 10) + ch - '0';
    return v;
}

/* the camera's picture, scaled (nearest neighbour) to w x h and converted to YUYV (BT.601 limited) */
static unsigned char *load(const struct cam *c)
{
    char path[4096];
    FILE *f = ppm_path(path, sizeof path, c->n) ? fopen(path, "rb") : NULL;
    unsigned char *rgb = NULL, *out = NULL;
    int pw = 0, ph = 0;
    if (f && fgetc(f) == 'P' && fgetc(f) == '6' && (pw = ppm_int(f)) > 0 && (ph = ppm_int(f)) > 0
            && ppm_int(f) == 255 && (rgb = malloc((size_t)pw * ph * 3))
            && fread(rgb, 3, (size_t)pw * ph, f) == (size_t)pw * ph && (out = malloc(2 * c->w * c->h)))
        for (int y = 0; y < c->h; y++)
            for (int x = 0; x < c->w; x += 2) {
                const unsigned char *row = rgb + (size_t)3 * pw * (y * ph / c->h);
                const unsigned char *p = row + 3 * (x * pw / c->w), *q = row + 3 * ((x + 1) * pw / c->w);
                double r = (p[0] + q[0]) / 2.0, g = (p[1] + q[1]) / 2.0, b = (p[2] + q[2]) / 2.0;
                unsigned char *o = out + 2 * (y * c->w + x);
                o[0] = LUMA(p);
                o[1] = (unsigned char)(128.5 + (-37.945 * r - 74.494 * g + 112.439 * b) / 256);
                o[2] = LUMA(q);
                o[3] = (unsigned char)(128.5 + (112.439 * r - 94.154 * g - 18.285 * b) / 256);
            }
    free(rgb);
    if (f)
        fclose(f);
    return out;
}

static void freebufs(struct cam *c)
{
    if (c->map)
        ((int (*)(void *, size_t))real("munmap"))(c->map, c->count * c->bufsize);
    free(c->frame);
    c->map = c->frame = NULL;
    c->count = c->streaming = 0;
    memset(c->queued, 0, sizeof c->queued);
}

static unsigned even(unsigned v, unsigned max)
{
    v = v > max ? max : v;
    return v < 2 ? 2 : v & ~1u;
}

/* one request on a camera; returns 0 or the errno */
static int cam_ioctl(struct cam *c, unsigned req, void *arg)
{
    switch (req) {
    case VIDIOC_QUERYCAP: {
        struct v4l2_capability *cap = arg;
        memset(cap, 0, sizeof *cap);
        strcpy((char *)cap->driver, "v4l2-standin");
        snprintf((char *)cap->card, sizeof cap->card, "Stand-in camera %d", c->n);
        snprintf((char *)cap->bus_info, sizeof cap->bus_info, "platform:v4l2-standin-%d", c->n);
        cap->version = 0x060100;
        cap->device_caps = V4L2_CAP_VIDEO_CAPTURE | V4L2_CAP_STREAMING;
        cap->capabilities = cap->device_caps | V4L2_CAP_DEVICE_CAPS;
        return 0;
    }
    case VIDIOC_ENUM_FMT: {
        struct v4l2_fmtdesc *d = arg;
        if (d->type != V4L2_BUF_TYPE_VIDEO_CAPTURE || d->index != 0)
            return EINVAL;
        d->flags = 0;
        strncpy((char *)d->description, "YUYV 4:2:2", sizeof d->description);
        d->pixelformat = V4L2_PIX_FMT_YUYV;
        return 0;
    }
    case VIDIOC_G_FMT:
    case VIDIOC_TRY_FMT:
    case VIDIOC_S_FMT: {
        struct v4l2_format *f = arg;
        struct v4l2_pix_format *p = &f->fmt.pix;
        if (f->type != V4L2_BUF_TYPE_VIDEO_CAPTURE)
            return EINVAL;
        if (req == VIDIOC_S_FMT && c->count)
            return EBUSY;
        unsigned w = req == VIDIOC_G_FMT ? (unsigned)c->w : even(p->width, 1920);
        unsigned h = req == VIDIOC_G_FMT ? (unsigned)c->h : even(p->height, 1080);
        memset(&f->fmt, 0, sizeof f->fmt);
        p->width = w;
        p->height = h;
        p->pixelformat = V4L2_PIX_FMT_YUYV;
        p->field = V4L2_FIELD_NONE;
        p->bytesperline = 2 * w;
        p->sizeimage = 2 * w * h;
        p->colorspace = V4L2_COLORSPACE_SMPTE170M;
        if (req == VIDIOC_S_FMT) {
            c->w = w;
            c->h = h;
        }
        return 0;
    }
    case VIDIOC_REQBUFS: {
        struct v4l2_requestbuffers *rb = arg;
        if (rb->type != V4L2_BUF_TYPE_VIDEO_CAPTURE || rb->memory != V4L2_MEMORY_MMAP)
            return EINVAL;
        if (c->streaming)
            return EBUSY;
        freebufs(c);
        if (rb->count) {
            size_t page = sysconf(_SC_PAGESIZE);
            c->count = rb->count > MAXBUFS ? MAXBUFS : rb->count;
            c->bufsize = (2 * c->w * c->h + page - 1) / page * page;
            c->map = ftruncate(c->fd, c->count * c->bufsize) ? MAP_FAILED
                    : ((void *(*)(void *, size_t, int, int, int, off_t))real("mmap"))(NULL,
                            c->count * c->bufsize, PROT_READ | PROT_WRITE, MAP_SHARED, c->fd, 0);
            if (c->map == MAP_FAILED) {
                c->map = NULL;
                c->count = 0;
                return ENOMEM;
            }
        }
        rb->count = c->count;
        rb->capabilities = V4L2_BUF_CAP_SUPPORTS_MMAP;
        return 0;
    }
    case VIDIOC_QUERYBUF:
    case VIDIOC_QBUF:
    case VIDIOC_DQBUF: {
        struct v4l2_buffer *b = arg;
        unsigned i = b->index;
        if (b->type != V4L2_BUF_TYPE_VIDEO_CAPTURE)
            return EINVAL;
        if (req == VIDIOC_DQBUF) {
            if (!c->streaming)
                return EINVAL;
            int first = -1;
            for (int k = 0; k < c->count; k++)
                if (c->queued[k] && (first < 0 || c->queued[k] < c->queued[first]))
                    first = k;
            if (first < 0)
                return EAGAIN; /* a driver would block; nothing else could queue one */
            i = first;
            c->queued[i] = 0;
            memcpy(c->map + i * c->bufsize, c->frame, 2 * c->w * c->h);
        } else if (i >= (unsigned)c->count || (req == VIDIOC_QBUF
                && (b->memory != V4L2_MEMORY_MMAP || c->queued[i]))) {
            return EINVAL;
        } else if (req == VIDIOC_QBUF) {
            c->queued[i] = ++c->ticket;
        }
        memset(b, 0, sizeof *b);
        b->index = i;
        b->type = V4L2_BUF_TYPE_VIDEO_CAPTURE;
        b->memory = V4L2_MEMORY_MMAP;
        b->m.offset = i * c->bufsize;
        b->length = 2 * c->w * c->h;
        b->field = V4L2_FIELD_NONE;
        b->flags = V4L2_BUF_FLAG_TIMESTAMP_MONOTONIC | (c->queued[i] ? V4L2_BUF_FLAG_QUEUED : 0);
        if (req == VIDIOC_DQBUF) {
            struct timespec now;
            clock_gettime(CLOCK_MONOTONIC, &now);
            b->timestamp.tv_sec = now.tv_sec;
            b->timestamp.tv_usec = now.tv_nsec / 1000;
            b->bytesused = b->length;
            b->sequence = c->sequence++;
        }
        return 0;
    }
    case VIDIOC_STREAMON:
    case VIDIOC_STREAMOFF:
        if (*(int *)arg != V4L2_BUF_TYPE_VIDEO_CAPTURE)
            return EINVAL;
        if (req == VIDIOC_STREAMOFF) {
            free(c->frame);
            c->frame = NULL;
            c->streaming = 0;
            memset(c->queued, 0, sizeof c->queued);
            return 0;
        }
        if (!c->count)
            return EINVAL;
        if (!c->streaming && !(c->frame = load(c)))
            return EIO;
        c->streaming = 1;
        return 0;
    default:
        return ENOTTY;
    }
}

int open(const char *path, int flags, ...)
{
    va_list ap;
    va_start(ap, flags);
    mode_t mode = (flags & O_CREAT) || (flags & O_TMPFILE) == O_TMPFILE ? va_arg(ap, mode_t) : 0;
    va_end(ap);
    char ppm[4096];
    int n, len = 0;
    if (sscanf(path, "/dev/video%d%n", &n, &len) == 1 && isdigit(path[10]) && !path[len]
            && ppm_path(ppm, sizeof ppm, n) && access(ppm, R_OK) == 0) {
        int fd = memfd_create("v4l2-standin", flags & O_CLOEXEC ? MFD_CLOEXEC : 0);
        if (fd < 0 || ((flags & O_NONBLOCK) && fcntl(fd, F_SETFL, O_NONBLOCK)))
            return -1;
        pthread_mutex_lock(&lock);
        struct cam *c = NULL;
        for (int i = 0; !c && i < MAXCAMS; i++)
            c = cams[i].used ? NULL : &cams[i];
        if (c)
            *c = (struct cam) { .used = 1, .fd = fd, .n = n, .w = 640, .h = 480 };
        pthread_mutex_unlock(&lock);
        if (!c) {
            ((int (*)(int))real("close"))(fd);
            errno = EMFILE;
            return -1;
        }
        return fd;
    }
    return ((int (*)(const char *, int, ...))real("open"))(path, flags, mode);
}

int close(int fd)
{
    pthread_mutex_lock(&lock);
    struct cam *c = find(fd);
    if (c) {
        freebufs(c);
        c->used = 0;
    }
    pthread_mutex_unlock(&lock);
    return ((int (*)(int))real("close"))(fd);
}

int ioctl(int fd, unsigned long request, ...)
{
    va_list ap;
    va_start(ap, request);
    void *arg = va_arg(ap, void *);
    va_end(ap);
    pthread_mutex_lock(&lock);
    struct cam *c = find(fd);
    int err = c ? cam_ioctl(c, (unsigned)request, arg) : 0;
    pthread_mutex_unlock(&lock);
    if (!c)
        return ((int (*)(int, unsigned long, ...))real("ioctl"))(fd, request, arg);
    if (err)
        errno = err;
    return err ? -1 : 0;
}

void *mmap(void *addr, size_t len, int prot, int flags, int fd, off_t off)
{
    pthread_mutex_lock(&lock);
    struct cam *c = find(fd);
    int bad = c && (!c->count || (size_t)off % c->bufsize || (size_t)off / c->bufsize >= (size_t)c->count
            || len > c->bufsize);
    pthread_mutex_unlock(&lock);
    if (bad) {
        errno = EINVAL;
        return MAP_FAILED;
    }
    return ((void *(*)(void *, size_t, int, int, int, off_t))real("mmap"))(addr, len, prot, flags, fd, off);
}
