/*
 * A JavaFX program lists the webcams that WebcamFactory reports, lets the user pick one, and opens
 * it in its own window that shows live frames. A single-thread executor created in init runs the
 * slow webcam calls: listing, opening, starting capture and changing format. Platform.runLater
 * hands results back to the JavaFX thread, which updates the choice box, the video screen and the
 * stage sizes. buildUi sets the choice box field, which both handlers read, so buildUi has to run
 * before any refresh or open. Each webcam window has a right-click menu for snapshot, mirror, flip
 * and frame format, and closing the window closes the webcam.
 */
import com.quanoria.uv.na.WebcamFactory;
import com.quanoria.uv.na.webcam.IWebcam;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public final
class ExJfxNativeAccessWebcam extends
        javafx.application.Application
{  
   /**
    * launch creates the application instance, calls init and then start, and calls stop when the
    * application exits.
    */
   public static void main(String args[]) throws Exception
   {
      javafx.application.Application.launch(args);
   }
   
   /**
    * Stays null until init runs. With one worker thread, tasks run in the order they were
    * submitted, so a format change queued after an open runs only after that open task has
    * finished.
    */
   ExecutorService executor = null;
   
   public @Override void init() throws Exception
   {
      super.init();
      
      // init runs before start, so the executor already exists when start submits the first list
      // refresh.
      this.executor 
        = java.util.concurrent.Executors
             .newSingleThreadExecutor();
   }

   public @Override void start(javafx.stage.Stage primaryStage) throws Exception
   {
      // buildUi has to come first, because the refresh task started below later writes into the
      // webcamChoice field that buildUi assigns.
      javafx.scene.Parent root = this.buildUi();
      
      javafx.scene.Scene scene = new javafx.scene.Scene(root);
      
      primaryStage.setResizable(false);
      primaryStage.setScene(scene);
      primaryStage.setTitle("Webcam capture options");
      
      // This only queues the listing task, so the choice box may be filled after the stage is
      // shown. Passing null is fine because refreshWebcams never reads its argument.
      new WebcamListHandler().refreshWebcams(null); // load webcams list
      
      primaryStage.sizeToScene();
      primaryStage.show();
   }

   public @Override void stop() throws Exception
   {
      // shutdown lets tasks already queued finish but refuses new ones, so no handler can submit
      // work after this.
      this.executor.shutdown();
      
      super.stop();
   }

   private
   javafx.scene.Parent buildUi()
   {
      final javafx.scene.layout.BorderPane bp = new javafx.scene.layout.BorderPane();
      
      // With no converter set, the choice box labels each webcam with its toString.
      this.webcamChoice = new javafx.scene.control.ChoiceBox<IWebcam>();
      this.webcamChoice.setFocusTraversable(false);
      this.webcamChoice.setPrefWidth(240);
      
      final javafx.scene.control.Button btnWebcams = new javafx.scene.control.Button("Webcams");
      final javafx.scene.control.Button btnOpen = new javafx.scene.control.Button("Open");
      
      btnWebcams.setFocusTraversable(false);
      // Each button gets its own handler instance. The handlers are inner classes, so they reach
      // executor and webcamChoice through the enclosing application.
      btnWebcams.setOnAction(new WebcamListHandler());
      
      btnOpen.setFocusTraversable(false);
      btnOpen.setOnAction(new OpenWebcamHandler());
      
      javafx.scene.layout.BorderPane.setMargin(btnWebcams, new javafx.geometry.Insets(8, 8, 8, 8));
      javafx.scene.layout.BorderPane.setMargin(btnOpen, new javafx.geometry.Insets(8, 8, 8, 8));
      
      bp.setLeft(btnWebcams);
      bp.setCenter(this.webcamChoice);
      bp.setRight(btnOpen);
      
      return bp;
   }
   
   private javafx.scene.control.ChoiceBox<IWebcam> webcamChoice;
   
   final class WebcamListHandler implements
           javafx.event.EventHandler<javafx.event.ActionEvent>
   {
      private WebcamListHandler()
      {
      }
      
      /**
       * Runs the device query on the executor and then replaces the choice box items with setAll.
       * Repeated refreshes therefore never pile up duplicates, and an empty result clears the
       * list.
       */
      public void refreshWebcams(final javafx.event.ActionEvent event)
      {
         ExJfxNativeAccessWebcam.this
            .executor.execute(new Runnable() {
                  
            public @Override void run()
            {
               final List<IWebcam> webcams = WebcamFactory.getWebcams();

               javafx.application.Platform
                .runLater(new Runnable() {

                   public @Override void run()
                   {
                      // The choice box is part of the scene graph, so its items are changed only
                      // on the JavaFX thread.
                      ExJfxNativeAccessWebcam.this
                         .webcamChoice.getItems().setAll(webcams);
                   }}
               );
            }}
         );
      }
      
      public @Override void handle(javafx.event.ActionEvent event)
      {
         refreshWebcams(event);
      }
   }
   
   final class OpenWebcamHandler implements
           javafx.event.EventHandler<javafx.event.ActionEvent>
   {
      private OpenWebcamHandler()
      {
      }
      
      /**
       * Reads the selection on the JavaFX thread and does nothing if none is chosen. The screen
       * node is made here, the webcam is opened and capture started on the executor, and the
       * window is built back on the JavaFX thread. Each click opens a separate window.
       */
      public void openWebcam(final javafx.event.ActionEvent event)
      {
         final IWebcam selectedItem
                 = ExJfxNativeAccessWebcam.this
                    .webcamChoice.getSelectionModel()
                       .getSelectedItem();
         
         if (selectedItem == null)
         {
            return;
         }
         
         // The stage is created later inside a runLater, and frames can arrive before that. Until
         // stageRef is set, frame callbacks skip the resize.
         final AtomicReference<javafx.stage.Stage> stageRef = new AtomicReference<javafx.stage.Stage>();
         
         final com.quanoria.uv.media.java.fx.JfxVideoScreen screen
            = new com.quanoria.uv.media.java.fx.JfxVideoScreen();
         
         // With auto scaling on resize turned off, the window is kept fitted by calling
         // sizeToScene whenever the frame dimensions change.
         screen.setAutoScaleOnResize(false);
         
         ExJfxNativeAccessWebcam.this
               .executor.execute(new Runnable() {

               public @Override void run()
               {
                  // A final holder lets the anonymous classes share the latest frame. The frame
                  // callback writes it on the JavaFX thread and the snapshot item reads it.
                  final AtomicReference<com.quanoria.uv.media.core.VideoFrame> currentFrameRef
                     = new AtomicReference<com.quanoria.uv.media.core.VideoFrame>();
                  
                  // Set once open succeeds, so a later failure closes the webcam again, while a
                  // failed open leaves a webcam that another window has open alone.
                  boolean opened = false;
                  
                  try
                  {
                     final IWebcam webcam = selectedItem;

                     webcam.open(
                      new IWebcam.FrameFormat(320, 240), new IWebcam.IListenerX() {
                                  
                        // Starts at 0x0, so the first real frame always differs in size. Example:
                        // first frame 320x240 against 0x0 gives a resize, a second 320x240 frame
                        // gives none, and a later 640x480 frame after a format switch resizes
                        // again.
                        private com.quanoria.uv.media.core.VideoFrame currentFrame 
                           = new com.quanoria.uv.media.core.VideoFrame(0, 0, null);
                                  
                        // Each frame is passed to the JavaFX thread, where the screen update, the
                        // size check and the currentFrame write all happen, so currentFrame is
                        // only touched on that thread.
                        public void onVideoFrame(final com.quanoria.uv.media.core.VideoFrame frame)
                        {
                           javafx.application.Platform
                              .runLater(new Runnable() {
                              
                              public @Override void run()
                              {
                                 // pass frame data to screen controller
                                 screen.setFrame(frame);
                                 
                                 if ((currentFrame.width != frame.width)
                                  || (currentFrame.height != frame.height))
                                 {
                                    final javafx.stage.Stage stage = stageRef.get();
                                    
                                    if (stage != null)
                                    {
                                       stage.sizeToScene();
                                    }
                                 }
                                 
                                 // Updated after the comparison, so the next frame is checked
                                 // against this one.
                                 currentFrame = frame;

                                 currentFrameRef.set(currentFrame);
                              }}
                           );
                        }
                  
                        // Planar YCbCr frames are ignored; this program only displays frames from
                        // onVideoFrame.
                        public void onVideoFrameYCbCr420(final int width, final int height,
                              final byte[][]planes)
                        {
                        }
                  
                        // Timeouts and video info are only logged and do not change the window.
                        public void onVideoFrameTimeout(final long ms)
                        {
                           System.out.println("onVideoFrameTimeout: " + ms + "ms");
                        }
                  
                        public void onVideoInfo(final float frameRate, final long frames)
                        {
                           System.out.println("onVideoInfo: frameRate=" + frameRate + ", frames=" + frames);
                        }}
                     );
                     
                     opened = true;
                  
                     // The formats are read after the open and kept for the context menu, which
                     // builds one resolution item per format. When the result is null, nothing is
                     // logged and the menu has no resolution items.
                     final IWebcam.FrameFormat[] formats = webcam.getFormats();
                  
                     if (formats != null)
                     {
                        System.out.println("Webcam: " + webcam.getName());
                        System.out.println("Supported formats: ");
                  
                        for (final IWebcam.FrameFormat frameFormat : formats)
                        {
                           System.out.println("=> " + frameFormat);
                        }
                     }
                  
                     // Capture starts only after open and the format listing. An exception from
                     // any of these steps reaches the catch before the window-building runLater is
                     // queued, so no window appears.
                     webcam.startCapture();
                     
                     javafx.application.Platform
                        .runLater(new Runnable() {

                        public @Override void run()
                        {
                           final javafx.stage.Stage stage = new javafx.stage.Stage();
                           
                           stage.setResizable(false);
                           
                           final javafx.scene.layout.BorderPane bp
                              = new javafx.scene.layout.BorderPane(screen);
                           
                           final javafx.scene.Scene scene = new javafx.scene.Scene(bp);
                           
                           stage.setScene(scene);
                           stage.setTitle(selectedItem.getName());
                           
                           // Set before show so that frame callbacks can resize the new stage as
                           // soon as they see it.
                           stageRef.set(stage);
                           
                           screen.setOnMouseClicked(new javafx.event.EventHandler<javafx.scene.input.MouseEvent>() {

                              public @Override void handle(final javafx.scene.input.MouseEvent event)
                              {
                                 // Only a single click of the secondary button opens the menu;
                                 // double clicks and other buttons return early.
                                 if (event.getClickCount() != 1)
                                 {
                                    return;
                                 }
                                 
                                 if (event.getButton() != javafx.scene.input.MouseButton.SECONDARY)
                                 {
                                    return;
                                 }
                                 
                                 // show context menu
                                 // =================
                                 final javafx.scene.control.ContextMenu cmenu = new javafx.scene.control.ContextMenu();
                                 
                                 // The menu is built fresh on every right-click.
                                 final javafx.scene.control.MenuItem mitTakeSnapshot = new javafx.scene.control.MenuItem("Take Snapshot");
                                 
                                 mitTakeSnapshot.setOnAction(new javafx.event.EventHandler<javafx.event.ActionEvent>() {

                                    public @Override void handle(final javafx.event.ActionEvent event)
                                    {
                                       // Saves the frame on screen; with no frame yet there is
                                       // nothing to save.
                                       final com.quanoria.uv.media.core.VideoFrame frame = currentFrameRef.get();
                                       
                                       if (frame == null)
                                       {
                                          return;
                                       }
                                       
                                       // The path is relative, so the file is written to the
                                       // process working directory; the log line prints the
                                       // absolute path.
                                       final java.io.File file = new java.io.File("snapshot-" + System.currentTimeMillis() + ".png");
                                       
                                       try
                                       {
                                          // A failed save is only printed, so the menu item still
                                          // works for later snapshots.
                                          com.quanoria.uv.media.java.video.VideoFrameFactory.saveAsPng(file, frame);
                                          System.out.println("Snapshot: " + file.getAbsolutePath());
                                       }
                                       catch (Exception exc)
                                       {
                                          exc.printStackTrace();
                                       }
                                    }});
                                 
                                 final javafx.scene.control.MenuItem mitMirror = new javafx.scene.control.MenuItem("Mirror");
                                 
                                 mitMirror.setOnAction(new javafx.event.EventHandler<javafx.event.ActionEvent>() {
                                    
                                    public @Override void handle(final javafx.event.ActionEvent event)
                                    {
                                       // Toggles the screen's current mirror state; flip below
                                       // works the same way.
                                       screen.mirror(!screen.getMirrorFlag()); 
                                    }});
                                 
                                 final javafx.scene.control.MenuItem mitFlip = new javafx.scene.control.MenuItem("Flip");
                                 
                                 mitFlip.setOnAction(new javafx.event.EventHandler<javafx.event.ActionEvent>() {
                                    
                                    public @Override void handle(final javafx.event.ActionEvent event)
                                    {
                                       screen.flip(!screen.getFlipFlag());
                                    }});
                                 
                                 final javafx.collections.ObservableList<javafx.scene.control.MenuItem> cmitems
                                    = cmenu.getItems();
                                 
                                 cmitems.add(mitTakeSnapshot);
                                 cmitems.add(new javafx.scene.control.SeparatorMenuItem());
                                 cmitems.add(mitMirror);
                                 cmitems.add(mitFlip);
                                 cmitems.add(new javafx.scene.control.SeparatorMenuItem());
                                 
                                 // Adds one item per format captured at open, labelled width x
                                 // height, for example 640x480.
                                 if (formats != null)
                                 for (final IWebcam.FrameFormat frameFormat : formats)
                                 {
                                    final javafx.scene.control.MenuItem mitRes = new javafx.scene.control.MenuItem("" + frameFormat.width + "x" + frameFormat.height);
                                    
                                    // The handler sends the change through the shared
                                    // single-thread executor, so it runs after any webcam work
                                    // already queued.
                                    mitRes.setOnAction(
                                       new FormatSelectHandler(ExJfxNativeAccessWebcam.this.executor, selectedItem,
                                                frameFormat));
                                    
                                    cmitems.add(mitRes);
                                 }
                                 
                                 cmenu.setAutoHide(true);
                                 cmenu.setHideOnEscape(true);
                                 
                                 // Shown at the click's screen coordinates; auto-hide closes it
                                 // when the user clicks elsewhere.
                                 cmenu.show(screen, event.getScreenX(), event.getScreenY());
                              }});
                           
                           stage.setOnCloseRequest(new javafx.event.EventHandler<javafx.stage.WindowEvent>() {

                              public @Override void handle(final javafx.stage.WindowEvent event)
                              {
                                 // Runs on the JavaFX thread, not on the executor, and closes the
                                 // webcam this window opened.
                                 webcam.close();
                              }});
                                 
                           stage.show();
                        }}
                     );
                  }
                  catch (Exception exc)
                  {
                     exc.printStackTrace();
                     
                     if (opened)
                     {
                        selectedItem.close();
                     }
                  }
               }}
            );
      }
      
      public @Override void handle(final javafx.event.ActionEvent event)
      {
         openWebcam(event);
      }
   }
  
   /**
    * Binds one webcam and one target format at construction. The executor is passed in rather than
    * read from the enclosing class.
    */
   final class FormatSelectHandler implements
           javafx.event.EventHandler<javafx.event.ActionEvent>
   {
      private final Executor executor;
      
      private final IWebcam webcam;
      private final IWebcam.FrameFormat format;
      
      public FormatSelectHandler(final Executor executor,
              final IWebcam webcam, final IWebcam.FrameFormat format)
      {
         super();
         
         this.executor = executor;
      
         this.webcam = webcam;
         this.format = format;
      }
      
      /**
       * Only queues setFrameFormat. The window changes size when the first frame with the new
       * dimensions reaches the size check in onVideoFrame.
       */
      public void applyFormat(final javafx.event.ActionEvent event)
      {
         executor.execute(new Runnable() {

            public @Override void run()
            {
               FormatSelectHandler.this
                  .webcam.setFrameFormat(FormatSelectHandler.this.format);
            }}
         );
      }
      
      public @Override void handle(final javafx.event.ActionEvent event)
      {
         applyFormat(event);
      }
   }
}
