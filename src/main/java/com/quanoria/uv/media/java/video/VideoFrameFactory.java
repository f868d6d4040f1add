/*
 * Converts between VideoFrame pixel arrays and BufferedImage, and reads or writes frames as image
 * files through ImageIO. Frames hold one int per pixel, packed as 0x00RRGGBB row by row. The
 * shared color model and band masks describe that layout, so an image is built around the frame's
 * array without copying it. toBufferedImage carries every save path, while load goes the other way
 * through toVideoFrame.
 */
package com.quanoria.uv.media.java.video;

import com.quanoria.uv.media.core.VideoFrame;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import capture.ImageLoader;

public final class VideoFrameFactory
{
  // color masks to create the buffered image raster and color model:
  private static final int BAND_MASKS[] = { 0x00FF0000, 0x0000FF00, 0x000000FF };

  /**
   * A single immutable color model shared by every image this class builds.
   */
  private static final ColorModel colorModel = new DirectColorModel( 32, BAND_MASKS[ 0 ], BAND_MASKS[ 1 ], BAND_MASKS[ 2 ] );

  private static final Point origin = new Point( 0, 0 );

  /**
   * Deep-copies the pixel array so the clone and the source can change independently; the
   * timestamp and size are kept.
   */
  public static VideoFrame clone( final VideoFrame videoFrame )
  {
    final int rgb[] = new int[ videoFrame.rgb.length ];

    System.arraycopy( videoFrame.rgb, 0, rgb, 0, rgb.length );

    return new VideoFrame( videoFrame.timestamp, videoFrame.width, videoFrame.height, rgb );
  }

  /**
   * Wraps the frame's own rgb array in the raster, so pixels are shared, not copied, and drawing
   * on the image changes the frame. The scanline stride equals the width, so the array must hold
   * at least width*height ints; a 640x480 frame needs 307200.
   */
  public static BufferedImage toBufferedImage( final VideoFrame videoFrame )
  {
    return new BufferedImage( colorModel,
                              Raster.createWritableRaster( new SinglePixelPackedSampleModel( DataBuffer.TYPE_INT, videoFrame.width, videoFrame.height, videoFrame.width, BAND_MASKS ),
                                                           new DataBufferInt( videoFrame.rgb, videoFrame.rgb.length ), origin ),
                              false, null );
  }

  /**
   * Wraps a bare array the same way, with the same sharing and the same size rule.
   */
  public static BufferedImage toBufferedImage( final int width, final int height, final int rgb[] )
  {
    return new BufferedImage( colorModel,
                              Raster.createWritableRaster( new SinglePixelPackedSampleModel( DataBuffer.TYPE_INT, width, height, width, BAND_MASKS ),
                                                           new DataBufferInt( rgb, rgb.length ), origin ),
                              false, null );
  }

  /**
   * Builds a frame with no timestamp argument, using the int pixels that ImageLoader returns for
   * the image.
   */
  public static VideoFrame toVideoFrame( final BufferedImage bi )
  {
    return new VideoFrame( bi.getWidth(), bi.getHeight(), ImageLoader.toPixels( null, bi ) );
  }

  /**
   * Flushes but never closes the stream, which stays owned by the caller.
   */
  public static void write( final OutputStream output, final String formatName, final VideoFrame videoFrame )
      throws IOException
  {
    final BufferedImage bi = toBufferedImage( videoFrame );

    try
    {
      // ImageIO.write returns false when no writer is registered for the format name, and that
      // case is turned into an IOException here.
      if( !ImageIO.write( bi, formatName, output ) )
      {
        throw new IOException( "No image writer for format " + formatName );
      }

      output.flush();
    }
    catch( final IOException ioe )
    {
      // Every IOException, including the one raised above, is rethrown as a new IOException that
      // carries only the message.
      throw new IOException( ioe.getMessage() );
    }
  }

  public static VideoFrame load( final File file )
      throws IOException
  {
    try
    {
      final BufferedImage bi = ImageIO.read( file );

      // ImageIO.read returns null, rather than throwing, when no registered reader recognizes the
      // file.
      if( bi == null )
      {
        throw new IOException( "No image reader for " + file );
      }

      return VideoFrameFactory.toVideoFrame( bi );
    }
    catch( final IOException ioe )
    {
      throw new IOException( ioe.getMessage() );
    }
  }

  public static void save( final File file, final String formatName, final VideoFrame videoFrame )
      throws IOException
  {
    OutputStream output = null;

    try
    {
      // Append is false, so an existing file is overwritten from the start.
      output = new BufferedOutputStream( new FileOutputStream( file, false ) );

      write( output, formatName, videoFrame );
    }
    catch( final IOException ioe )
    {
      throw new IOException( ioe.getMessage() );
    }
    finally
    {
      // The stream is closed whether or not writing succeeded, and a failure while closing is
      // swallowed so it cannot replace the write's exception.
      if( output != null )
      {
        try
        {
          output.close();
        }
        catch( final Exception e )
        {
          // ignore
        }
      }
    }
  }

  public static void saveAsJpg( final File file, final VideoFrame videoFrame )
      throws IOException
  {
    // Uses ImageIO's "jpeg" format name.
    save( file, "jpeg", videoFrame );
  }

  public static void saveAsPng( final File file, final VideoFrame videoFrame )
      throws IOException
  {
    save( file, "png", videoFrame );
  }

  private VideoFrameFactory()
  {
  }
}
