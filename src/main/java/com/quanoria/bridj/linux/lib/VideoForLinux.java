package com.quanoria.bridj.linux.lib;

import org.bridj.BridJ;
import org.bridj.LastError;
import org.bridj.NativeObject;
import org.bridj.Pointer;
import org.bridj.SizeT;
import org.bridj.ann.Library;
import org.bridj.ann.Name;
import org.bridj.ann.SetsLastError;

/**
 * BridJ binding to the C library calls that drive a Video4Linux device.
 */
@Library("c")
public final class VideoForLinux {

    static {
        BridJ.register();
    }

    /**
     * Kept per thread, so one thread's failure cannot overwrite another's code before it is read.
     */
    private static final ThreadLocal<Integer> lastError = ThreadLocal.withInitial(() -> 0);

    private VideoForLinux() {
    }

    public static int open(String path, int flags) {
        return open(Pointer.pointerToCString(path), flags);
    }

    public static native int open(Pointer<Byte> path, int flags);

    public static native int close(int fd);

    public static native int fcntl(int fd, int cmd, int arg);

    /**
     * The struct's Java fields are written to its native memory before the call and read back
     * after it.
     */
    public static int ioctl(int fd, int request, NativeObject arg) {
        // Without the write, the native call sees stale fields. Without the read, the driver's
        // answers never reach Java.
        BridJ.writeToNative(arg);
        final int status = ioctl(fd, request, Pointer.getPointer(arg));
        BridJ.readFromNative(arg);
        return status;
    }

    /**
     * A failed call returns -1 and keeps its errno for {@link #errno()}.
     */
    public static int ioctl(int fd, int request, Pointer<?> arg) {
        try {
            // Widens the request as unsigned, so codes with the top bit set do not sign-extend
            // into a different request.
            return ioctl0(fd, request & 0xFFFFFFFFL, arg);
        } catch (LastError e) {
            lastError.set(e.getCode());
            return -1;
        }
    }

    /**
     * BridJ reads errno right after the call and reports it as a LastError, which ioctl catches.
     */
    @Name("ioctl")
    @SetsLastError
    private static native int ioctl0(int fd, long request, Pointer<?> arg);

    /**
     * The error code of this thread's last failed ioctl.
     */
    public static int errno() {
        return lastError.get();
    }

    public static native Pointer<?> mmap(Pointer<?> addr, SizeT length, int prot, int flags, int fd, SizeT offset);

    public static native int munmap(Pointer<?> addr, SizeT length);
}
