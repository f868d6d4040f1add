/*
 * Lists capture sources and keeps track of them over time. The static getWebcams call builds a
 * one-off list from varargs options: a desktop region source, then one source per screen, then
 * every device of a capture system chosen from the options and the platform. An instance builds
 * that capture system once and derives a driver id from its property id. After start, it polls the
 * system on a scheduler, compares device ids with the previous snapshot held in the volatile
 * webcams field, and reports first the whole list, then arrivals and removals. Options are matched
 * by type or by string prefix, and each wrapped device gets the license key current when it is
 * wrapped.
 */
package com.quanoria.uv.na;

import com.quanoria.uv.media.java.swing.DesktopRegionSelection;
import com.quanoria.uv.na.lib.Lib;
import com.quanoria.uv.na.webcam.IWebcam;

import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import capture.CaptureOptions;
import capture.CaptureSystem;
import capture.MultiScreenSource;
import capture.Platform;
import capture.ScreenSource;
import capture.WebcamDevice;
import capture.WebcamDriver;

public final class WebcamFactory
{
  /**
   * Callbacks are made from the polling thread, and each receives the driver id and a read-only
   * view of the complete current list.
   */
  public interface IListener
  {
    void onWebcams( String driverId, List<IWebcam> webcams );

    void onWebcamArrival( String driverId, List<IWebcam> webcams, IWebcam arrived );

    void onWebcamRemoval( String driverId, List<IWebcam> webcams, IWebcam removed );
  }

  /**
   * A no-op implementation to subclass when only some callbacks matter; it is also the default
   * listener.
   */
  public static class ListenerAdapter
      implements IListener
  {
    @Override
    public void onWebcams( final String driverId, final List<IWebcam> webcams )
    {
    }

    @Override
    public void onWebcamArrival( final String driverId, final List<IWebcam> webcams, final IWebcam arrived )
    {
    }

    @Override
    public void onWebcamRemoval( final String driverId, final List<IWebcam> webcams, final IWebcam removed )
    {
    }
  }

  public static final String AVFOUNDATION = "avfoundation";

  public static final String AVICAP = "avicap";

  public static final String JITSI = "jitsi";

  public static final String MEDIAFOUNDATION = "mediafoundation";

  public static final String QTKIT = "qtkit";

  public static final String SCREEN = "screen";

  /**
   * Option string that turns on YCbCr 4:2:0 conversion for screen and region sources. Because
   * options match by prefix, passing it also satisfies the SCREEN check.
   */
  public static final String CONVERT_SCREEN_CAPTURE_TO_YCBCR420 = "screen.convertToYCbCr420";

  /**
   * Built from the JVM data model property, so a 64-bit JVM yields "jitsib64.dll". The name is
   * used both as the bundled resource name and as the default file name.
   */
  private static final String jitsiLibraryName = "jitsib" + System.getProperty( "sun.arch.data.model" ) + ".dll";

  /**
   * Shared by all instances and read when each device is wrapped, so changing it affects only
   * wrappers created later.
   */
  private static String licenseKey = "";

  /**
   * An inner class, so it can read the enclosing provider, listener, driverId and webcams; one
   * instance runs on every scheduled tick.
   */
  final class PollTask
      implements Runnable
  {
    public PollTask()
    {
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void run()
    {
      final List<WebcamDriver> devices = provider.getDevices();

      // A null snapshot means no poll has completed since construction or release, so the full
      // list is reported once instead of the differences.
      if( webcams == null )
      {
        final List<IWebcam> initial = new ArrayList<IWebcam>( 4 );
        for( final WebcamDriver wd : devices )
        {
          initial.add( wrapWebcam( wd ) );
        }
        // The assignment runs before the callback, so findWebcams already returns the new list
        // while the listener runs.
        listener.onWebcams( driverId, Collections.unmodifiableList( webcams = initial ) );
      }
      else
      {
        final List<IWebcam> updated = new ArrayList<IWebcam>( 4 );
        final List<IWebcam> arrivals = new ArrayList<IWebcam>( 4 );
        final List<IWebcam> departures = new ArrayList<IWebcam>( 4 );

        // Devices are matched by id in nested loops, which costs O(n*m), and the new list follows
        // the provider's device order.
        for( final WebcamDriver wd : devices )
        {
          boolean arrived = true;

          // Keeping the old wrapper for a known id lets listeners compare instances across polls.
          for( final IWebcam webcamOld : webcams )
          {
            if( wd.getId().equals( webcamOld.getId() ) )
            {
              arrived = false;
              updated.add( webcamOld ); // re-use existing objects
              break;
            }
          }

          if( arrived )
          {
            final IWebcam webcam = wrapWebcam( wd );
            arrivals.add( webcam );
            updated.add( webcam );
          }
        }

        // The second pass finds old ids that are no longer reported. For example, a previous list
        // [A, B] and devices [B, C] give updated [B old, C new], arrivals [C] and departures [A].
        for( final IWebcam webcamOld : webcams )
        {
          boolean missing = true;

          for( final WebcamDriver wd : devices )
          {
            if( wd.getId().equals( webcamOld.getId() ) )
            {
              missing = false;
              break;
            }
          }

          if( missing )
          {
            departures.add( webcamOld );
          }
        }

        // The snapshot is replaced, never mutated, so a view handed out earlier keeps showing the
        // list of its own poll.
        webcams = updated;
        // Nothing changed, so no callbacks are made.
        if( ( arrivals.size() + departures.size() ) == 0 )
        {
          return;
        }

        final List<IWebcam> all = Collections.unmodifiableList( webcams );
        // All arrivals are reported before any removal, each with the same view. In the example
        // above, onWebcamArrival(C) comes first, then onWebcamRemoval(A), and both see [B, C].
        for( final IWebcam webcam : arrivals )
        {
          listener.onWebcamArrival( driverId, all, webcam );
        }
        for( final IWebcam webcam : departures )
        {
          listener.onWebcamRemoval( driverId, all, webcam );
        }
      }
    }
  }

  /**
   * Copies the bundled library resource to the given file and returns whatever Lib reports.
   */
  public static boolean copyJitsiLibraryToFile( final File file )
  {
    return Lib.copyLibraryToFile( jitsiLibraryName, file.getAbsolutePath() );
  }

  /**
   * Builds a fresh list and a fresh capture system on every call, independent of any instance that
   * is polling.
   */
  public static List<IWebcam> getWebcams( final Object... options )
  {
    final List<IWebcam> webcams = new ArrayList<IWebcam>( 4 );
    final boolean convertToYCbCr420 = hasOption( options, CONVERT_SCREEN_CAPTURE_TO_YCBCR420 );
    final DesktopRegionSelection drs = findRegionSelection( options );

    if( drs != null ) // selected region
    {
      // Any failure while setting up the region source is swallowed and the source is left out,
      // for example a HeadlessException from getScreenDevices when there is no display.
      try
      {
        final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        final GraphicsDevice[] gds = env.getScreenDevices();

        final MultiScreenSource regionSource = new MultiScreenSource( "region", "Region", gds, convertToYCbCr420 );

        // Each change of region in the selection is forwarded to the source.
        drs.setListener( new DesktopRegionSelection.IListener()
        {
          @SuppressWarnings("synthetic-access")
          @Override
          public void onChange( final Rectangle region )
          {
            regionSource.setRegion( region );
          }
        } );

        webcams.add( wrapWebcam( regionSource ) );
      }
      catch( final Exception ignore )
      {
      }
    }

    // Adds one source per screen device, named by its id string; failures are swallowed as in the
    // region case.
    if( hasOption( options, SCREEN ) )
    {
      try
      {
        final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        final GraphicsDevice[] gds = env.getScreenDevices();

        for( final GraphicsDevice gd : gds )
        {
          webcams.add( wrapWebcam( new ScreenSource( gd.getIDstring(), gd.getIDstring(), gd, convertToYCbCr420 ) ) );
        }
      }
      catch( final Exception ignore )
      {
      }
    }

    // Devices of the chosen capture system come last.
    final CaptureSystem provider = buildProvider( options );
    for( final WebcamDriver wd : provider.getDevices() )
    {
      webcams.add( wrapWebcam( wd ) );
    }

    return Collections.unmodifiableList( webcams );
  }

  public static boolean isMac()
  {
    return Platform.isMac();
  }

  public static boolean isWindows()
  {
    return Platform.isWindows();
  }

  /**
   * Applies to devices wrapped after this call, whether by getWebcams or by later polls.
   */
  public static void setLicenseKey( final String licenseKey )
  {
    WebcamFactory.licenseKey = licenseKey;
  }

  private static IWebcam wrapWebcam( final WebcamDriver wd )
  {
    return new WebcamDevice( wd, licenseKey );
  }

  /**
   * Translates options into the property map read by CaptureOptions.createCapture. On platforms
   * other than Windows and Mac the map stays empty.
   */
  private static CaptureSystem buildProvider( final Object... options )
  {
    final Map<String, Object> props = new HashMap<String, Object>( 4 );

    if( isWindows() ) // Windows-specific setup
    {
      // AviCap takes precedence over Jitsi. The parent component is the first Component among the
      // options, or null if there is none.
      if( hasOption( options, AVICAP ) )
      {
        final Object parentComponent = findParentComponent( options );

        props.put( "windows.useAviCap", true );
        props.put( "windows.parentComponent", parentComponent );
      }
      else
      {
        // Without a jitsi option, useJitsi is set to false but the library path is still filled
        // with the default.
        final String jitsiOption = findJitsiOption( options );
        final String libraryPath = parseJitsiLibraryPath( jitsiOption );
        // An empty parsed path means the default location: the user's home directory plus
        // jitsiLibraryName.
        final File jitsiLibrary = new File( libraryPath.length() == 0
                                                                     ? ( System.getProperty( "user.home" ) + File.separator + jitsiLibraryName )
                                                                     : libraryPath );
        props.put( "windows.useJitsi", jitsiOption != null );
        props.put( "jitsi.library", jitsiLibrary.getAbsolutePath() );

        // A missing or zero-length library gets a Runnable that copies the bundled one into place
        // when it is run; nothing is copied here.
        if( !jitsiLibrary.exists() || ( jitsiLibrary.length() == 0 ) )
        {
          props.put( "jitsi.copyDllRunnable", new Runnable()
          {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run()
            {
              copyJitsiLibraryToFile( jitsiLibrary );
            }
          } );
        }
      }
    }
    else if( isMac() ) // Mac OS X
    {
      // AVFoundation wins if both Mac options are given, and with neither, no Mac key is set.
      if( hasOption( options, AVFOUNDATION ) )
      {
        props.put( "mac.useAVFoundation", true );
      }
      else if( hasOption( options, QTKIT ) )
      {
        props.put( "mac.useQTKit", true );
      }
    }

    return CaptureOptions.createCapture( props );
  }

  /**
   * Matches by prefix, so "jitsi:/opt/j.dll" counts as the jitsi option; null entries and
   * non-strings are skipped.
   */
  private static boolean hasOption( final Object[] options, final String option )
  {
    if( option == null )
    {
      return false;
    }

    if( ( options == null ) || ( options.length == 0 ) )
    {
      return false;
    }

    for( final Object object : options )
    {
      if( object == null )
      {
        continue;
      }

      if( object instanceof String )
      {
        if( ( (String) object ).startsWith( option ) )
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns the first DesktopRegionSelection among the options, or null.
   */
  private static DesktopRegionSelection findRegionSelection( final Object[] options )
  {
    if( ( options == null ) || ( options.length == 0 ) )
    {
      return null;
    }

    for( final Object object : options )
    {
      if( object == null )
      {
        continue;
      }

      if( object instanceof DesktopRegionSelection )
      {
        return (DesktopRegionSelection) object;
      }
    }

    return null;
  }

  /**
   * Drops the five characters of "jitsi", trims, then drops one separator character. For example,
   * "jitsi = /opt/j.dll" gives "= /opt/j.dll" and then "/opt/j.dll", while plain "jitsi" gives "".
   */
  private static String parseJitsiLibraryPath( final String jitsiOption )
  {
    if( jitsiOption == null )
    {
      return "";
    }

    final String option = jitsiOption.substring( 5 ).trim();
    return ( option.length() == 0 )
                                   ? ""
                                   : option.substring( 1 ).trim();
  }

  /**
   * Returns the first string that starts with "jitsi", or null when there is none.
   */
  private static String findJitsiOption( final Object[] options )
  {
    if( ( options == null ) || ( options.length == 0 ) )
    {
      return null;
    }

    for( final Object object : options )
    {
      if( object == null )
      {
        continue;
      }

      if( object instanceof String )
      {
        final String option = (String) object;
        if( option.startsWith( JITSI ) )
        {
          return option;
        }
      }
    }

    return null;
  }

  /**
   * Returns the first Component among the options, typed as Object for the property map.
   */
  private static Object findParentComponent( final Object[] options )
  {
    if( ( options == null ) || ( options.length == 0 ) )
    {
      return null;
    }

    for( final Object object : options )
    {
      if( object == null )
      {
        continue;
      }

      if( object instanceof Component )
      {
        return object;
      }
    }

    return null;
  }

  /**
   * Maps the capture system's id to a driver constant, ignoring case. Any other id, including
   * null, maps to "video4linux2".
   */
  private static String driverForProperty( final String providerId )
  {
    if( "mac.useAVFoundation".equalsIgnoreCase( providerId ) )
    {
      return AVFOUNDATION;
    }
    else if( "mac.useQTKit".equalsIgnoreCase( providerId ) )
    {
      return QTKIT;
    }
    else if( "windows.useMediaFoundation".equalsIgnoreCase( providerId ) )
    {
      return MEDIAFOUNDATION;
    }
    else if( "windows.useJitsi".equalsIgnoreCase( providerId ) )
    {
      return JITSI;
    }
    else if( "windows.useAviCap".equalsIgnoreCase( providerId ) )
    {
      return AVICAP;
    }

    return "video4linux2";
  }

  private final String driverId;

  private final CaptureSystem provider;

  /**
   * The first poll runs immediately, then one runs every 2000 ms.
   */
  private int pollIntervalMs = 2000;

  /**
   * Stays a no-op adapter until start supplies a listener.
   */
  private IListener listener = new ListenerAdapter();

  /**
   * Non-null once start has scheduled polling; release also uses it to tell whether polling was
   * ever started.
   */
  private Future<?> scheduledTask = null;

  /**
   * Volatile because the polling thread writes it while other threads read it through findWebcams.
   */
  private volatile List<IWebcam> webcams = null;

  /**
   * The capture system is built once here and reused by every poll.
   */
  public WebcamFactory( final Object... options )
  {
    provider = buildProvider( options );
    driverId = driverForProperty( provider.getId() );
  }

  public final String id()
  {
    return driverId;
  }

  /**
   * Starts polling for webcams at a fixed rate and reports changes to the listener.
   * 
   * @param scheduler
   * @param listener
   */
  public void start( final ScheduledExecutorService scheduler, final IListener listener )
  {
    // A second start is ignored, along with its listener.
    if( scheduledTask != null )
    {
      return;
    }
    this.listener = listener;

    scheduledTask = scheduler.scheduleAtFixedRate( new PollTask(), 0, pollIntervalMs,
                                                   TimeUnit.MILLISECONDS );
  }

  /**
   * Before the first poll this is a new, empty, modifiable list; afterwards it is a read-only view
   * of the latest snapshot.
   */
  public List<IWebcam> findWebcams()
  {
    return webcams == null
                          ? new ArrayList<IWebcam>()
                          : Collections.unmodifiableList( webcams );
  }

  public void release()
  {
    // Does nothing if polling was never started.
    if( scheduledTask == null )
    {
      return;
    }

    // Cancelling interrupts a poll in progress; the snapshot is then cleared.
    scheduledTask.cancel( true );
    webcams = null;
  }
}
