package capture;

/**
 * Request codes of the V4L1 interface (magic 'v') used by the window device.
 */
public final class FormatIoctl
{
    /**
     * 'v' (0x76) fills bits 8 to 15 of each code below; each code's last argument is its struct
     * size in bytes, e.g. 48 for video_channel.
     */
    private static final int MAGIC = 'v';

    /** VIDIOCGCAP */
    public static final int GET_CAPABILITY  = Ioctl.encodeRead (MAGIC, 1, 60);
    /** VIDIOCGCHAN */
    public static final int GET_CHANNEL     = Ioctl.encodeReadWrite (MAGIC, 2, 48);
    /** VIDIOCGPICT */
    public static final int GET_PICTURE     = Ioctl.encodeRead (MAGIC, 6, 14);
    /** VIDIOCGWIN */
    public static final int GET_WINDOW      = Ioctl.encodeRead (MAGIC, 9, 40);
    /** VIDIOCSWIN */
    public static final int SET_WINDOW      = Ioctl.encodeWrite (MAGIC, 10, 40);
    /** VIDIOCSYNC */
    public static final int SYNC            = Ioctl.encodeWrite (MAGIC, 18, 4);
    /** VIDIOCMCAPTURE */
    public static final int MMAP_CAPTURE    = Ioctl.encodeWrite (MAGIC, 19, 16);
    /** VIDIOCGMBUF */
    public static final int GET_MMAP_BUFFERS = Ioctl.encodeRead (MAGIC, 20, 136);

    private FormatIoctl ()
    {}
}
