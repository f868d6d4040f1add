/*
 * Builds request codes once, at class initialization, by passing the magic 'V', a command number
 * and a payload size to the Ioctl encode helpers. The sizes come either from BridJ.sizeOf on this
 * package's structs or from literals, so changing a struct's fields changes every code sized from
 * it. These are method calls, not compile-time constants, so reading any of them initializes the
 * whole class in declaration order. If any call throws, the class fails to initialize and stays
 * unusable.
 */
package capture;

public final class VideoRequests
{
    /**
     * The char 'V' widens to its int code and is passed as the magic to every encode call below.
     */
    public final static int MAGIC              = 'V';

    public final static int VIDIOC_QUERYCAP    = Ioctl.encodeRead (MAGIC, 0, org.bridj.BridJ.sizeOf (DriverInfo.class));
    /**
     * Uses the two-argument encodeRead, which passes no payload size.
     */
    public final static int CODE_GET_FMT       = Ioctl.encodeRead (MAGIC, 1);
    public final static int VIDIOC_ENUM_FMT    = Ioctl.encodeReadWrite (MAGIC, 2, org.bridj.BridJ.sizeOf (Input.class));

    /**
     * G_FMT, S_FMT and the later TRY_FMT all take Format2's size, so the three move together if
     * Format2 changes.
     */
    public final static int VIDIOC_G_FMT       = Ioctl.encodeReadWrite (MAGIC, 4, org.bridj.BridJ.sizeOf (Format2.class));
    public final static int VIDIOC_S_FMT       = Ioctl.encodeReadWrite (MAGIC, 5, org.bridj.BridJ.sizeOf (Format2.class));

    public final static int CODE_QBUF          = Ioctl.encodeRead (MAGIC, 6, org.bridj.BridJ.sizeOf (Control.class));
    public final static int CODE_DQBUF         = Ioctl.encodeWrite (MAGIC, 7, org.bridj.BridJ.sizeOf (Control.class));

    public final static int VIDIOC_REQBUFS     = Ioctl.encodeReadWrite (MAGIC, 8, org.bridj.BridJ.sizeOf (BufferRequest.class));
    public final static int VIDIOC_QUERYBUF    = Ioctl.encodeReadWrite (MAGIC, 9, org.bridj.BridJ.sizeOf (Buffer.class));

    public final static int CODE_G_PARM        = Ioctl.encodeRead (MAGIC, 10, org.bridj.BridJ.sizeOf (Request.class));
    public final static int CODE_S_PARM        = Ioctl.encodeWrite (MAGIC, 11, org.bridj.BridJ.sizeOf (Request.class));

    /**
     * A fixed 60-byte size is used here and for CODE_ENUMINPUT instead of a struct size, so these
     * two codes follow no struct's layout.
     */
    public final static int CODE_G_CTRL        = Ioctl.encodeRead (MAGIC, 12, 60L);
    public final static int CODE_S_CTRL        = Ioctl.encodeWrite (MAGIC, 13, org.bridj.BridJ.sizeOf (Request.class));

    public final static int CODE_G_INPUT       = Ioctl.encodeReadWrite (MAGIC, 14, 4);
    public final static int VIDIOC_QBUF        = Ioctl.encodeReadWrite (MAGIC, 15, org.bridj.BridJ.sizeOf (Buffer.class));

    /**
     * QUERYBUF, QBUF and DQBUF all take Buffer's size, so a layout change in Buffer changes all
     * three together.
     */
    public final static int VIDIOC_DQBUF       = Ioctl.encodeReadWrite (MAGIC, 17, org.bridj.BridJ.sizeOf (Buffer.class));

    /**
     * STREAMON and STREAMOFF carry a 4-byte payload rather than a struct.
     */
    public final static int VIDIOC_STREAMON    = Ioctl.encodeWrite (MAGIC, 18, 4);
    public final static int VIDIOC_STREAMOFF   = Ioctl.encodeWrite (MAGIC, 19, 4);
    public final static int CODE_ENUMINPUT     = Ioctl.encodeRead (MAGIC, 20, 60L);
    public final static int CODE_QUERYMENU     = Ioctl.encodeReadWrite (MAGIC, 21, org.bridj.BridJ.sizeOf (Input.class));

    public final static int CODE_ENUM_FMT      = Ioctl.encodeWrite (MAGIC, 22, org.bridj.BridJ.sizeOf (Input.class));

    public final static int CODE_ENUM_STD      = Ioctl.encodeRead (MAGIC, 23, org.bridj.BridJ.sizeOf (Frequency.class));

    public final static int CODE_G_FREQ        = Ioctl.encodeWrite (MAGIC, 24, org.bridj.BridJ.sizeOf (Frequency.class));
    public final static int CODE_S_FREQ        = Ioctl.encodeReadWrite (MAGIC, 25, org.bridj.BridJ.sizeOf (Frequency.class));

    public final static int CODE_G_TUNER       = Ioctl.encodeReadWrite (MAGIC, 26, org.bridj.BridJ.sizeOf (Channel.class));
    public final static int CODE_S_TUNER       = Ioctl.encodeReadWrite (MAGIC, 27, 4L);

    public final static int CODE_G_AUDIO       = Ioctl.encodeWrite (MAGIC, 28, 4L);
    public final static int CODE_S_AUDIO       = Ioctl.encodeReadWrite (MAGIC, 29, 4L);

    public final static int CODE_G_EXT_CTRLS   = Ioctl.encodeWrite (MAGIC, 30, 4L);
    public final static int CODE_S_EXT_CTRLS   = Ioctl.encodeRead (MAGIC, 31, 4L);

    public final static int CODE_G_JPEG        = Ioctl.encodeReadWrite (MAGIC, 32, 4L);
    public final static int CODE_S_JPEG        = Ioctl.encodeReadWrite (MAGIC, 33, 4L);

    public final static int CODE_G_MODULATOR   = Ioctl.encodeWrite (MAGIC, 34, 4L);
    /**
     * Command numbers are not contiguous: 35 is skipped here, 41 to 45 follow CODE_G_PRIORITY
     * unused, and 56 to 63 come before VIDIOC_TRY_FMT.
     */
    public final static int CODE_S_MODULATOR   = Ioctl.encodeReadWrite (MAGIC, 36, 4L);

    public final static int CODE_CROPCAP       = Ioctl.encodeReadWrite (MAGIC, 37, org.bridj.BridJ.sizeOf (Parm.class));
    public final static int CODE_G_CROP        = Ioctl.encodeRead (MAGIC, 38, 4L);
    public final static int CODE_S_CROP        = Ioctl.encodeReadWrite (MAGIC, 39, 4L);

    public final static int CODE_G_PRIORITY    = Ioctl.encodeReadWrite (MAGIC, 40, 4L);
    public final static int CODE_S_PRIORITY    = Ioctl.encodeRead (MAGIC, 46, 4L);

    public final static int CODE_LOG_STATUS    = Ioctl.encodeReadWrite (MAGIC, 47, 4L);

    public final static int CODE_ENUM_FRAMESIZES       = Ioctl.encodeReadWrite (MAGIC, 48, org.bridj.BridJ.sizeOf (Standard.class));
    public final static int CODE_ENUM_FRAMEINTERVALS   = Ioctl.encodeReadWrite (MAGIC, 49, 4L);

    public final static int CODE_R            = Ioctl.encodeWrite (MAGIC, 50, 4L);
    public final static int CODE_ENCODER_CMD   = Ioctl.encodeReadWrite (MAGIC, 51, 4L);
    public final static int CODE_TRY_ENCODER_CMD = Ioctl.encodeRead (MAGIC, 52, 4L);

    public final static int CODE_DBG_G_REGISTER = Ioctl.encodeReadWrite (MAGIC, 53, 4L);
    public final static int CODE_DBG_S_REGISTER = Ioctl.encodeReadWrite (MAGIC, 54, 4L);

    public final static int CODE_G_CHIP_IDENT   = Ioctl.encodeWrite (MAGIC, 55, 4L);

    public final static int VIDIOC_TRY_FMT     = Ioctl.encodeReadWrite (MAGIC, 64, org.bridj.BridJ.sizeOf (Format2.class));

    /**
     * Private constructor; the class only holds constants.
     */
    private VideoRequests ()
    {}
}
