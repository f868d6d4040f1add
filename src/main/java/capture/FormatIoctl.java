package capture;

/**
 * Request codes of the V4L1 interface (magic 'v') used by the window device.
 */
public final class FormatIoctl
{
    private static final int MAGIC = 'v';

    /** VIDIOCGCAP */
    public static final int GET_FORMAT      = Ioctl.encodeRead (MAGIC, 1, 60);
    /** VIDIOCGCHAN */
    public static final int ENUM_FORMAT     = Ioctl.encodeWrite (MAGIC, 2, 48);
    /** VIDIOCGPICT */
    public static final int GET_PICTURE     = Ioctl.encodeRead (MAGIC, 6, 14);
    /** VIDIOCGWIN */
    public static final int GET_WINDOW      = Ioctl.encodeRead (MAGIC, 9, 40);
    /** VIDIOCSWIN */
    public static final int SET_WINDOW      = Ioctl.encodeWriteRead (MAGIC, 10, 40);
    /** VIDIOCSYNC */
    public static final int SWITCH_BUFFER   = Ioctl.encodeWriteRead (MAGIC, 18, 4);
    /** VIDIOCMCAPTURE */
    public static final int SET_CROP        = Ioctl.encodeWriteRead (MAGIC, 19, 16);
    /** VIDIOCGMBUF */
    public static final int SET_FRAMEBUFFER = Ioctl.encodeRead (MAGIC, 20, 136);

    private FormatIoctl ()
    {}
}
