/*
 * Drives the webcam viewer end to end through its JavaFX window, using the two cameras that
 * StandInCameras sets up with known colour patterns. One app and its options pane are built once
 * for the whole class. Every UI access goes through fx, which runs the call on the FX thread and
 * waits for its result. The tests pick a camera, press Open, find the video window by its title,
 * read pixels from snapshots and click context-menu items, then poll with await until the expected
 * colours appear. After each test, any open video windows are closed so that the cameras are free
 * again.
 */
import static com.quanoria.uv.na.StandInCameras.BLUE;
import static com.quanoria.uv.na.StandInCameras.GREEN;
import static com.quanoria.uv.na.StandInCameras.RED;
import static com.quanoria.uv.na.StandInCameras.WHITE;
import static com.quanoria.uv.na.StandInCameras.await;
import static com.quanoria.uv.na.StandInCameras.near;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.na.StandInCameras;
import com.quanoria.uv.na.webcam.IWebcam;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's jobs, driven through its own window under Xvfb with the stand-in cameras.
 */
class ExJfxNativeAccessWebcamTest {

    /**
     * Set once in startProgram and shared by every test.
     */
    private static ExJfxNativeAccessWebcam app;
    private static BorderPane options;

    /**
     * Queues call on the JavaFX application thread and blocks the caller until it finishes. An
     * exception thrown there comes back wrapped by get, and a call that takes longer than 10
     * seconds raises a TimeoutException. Calling this from the FX thread itself can only time out,
     * because the queued call cannot run while that thread waits.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        final CompletableFuture<T> result = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * The options pane holds the camera choice box in its center. The button on the left reloads
     * the list, and the button on the right is Open.
     */
    @SuppressWarnings("unchecked")
    private static ChoiceBox<IWebcam> choice() {
        return (ChoiceBox<IWebcam>) options.getCenter();
    }

    /**
     * Returns the first Stage whose title equals the camera name, or null. This lets a test find
     * the video window that Open created.
     */
    private static Stage videoWindow(String title) {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().orElse(null);
    }

    @BeforeAll
    static void startProgram() throws Exception {
        StandInCameras.setUp();
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // another test class started the toolkit
        }
        // Keeps the toolkit running after every window has been hidden, so later tests still have
        // an FX thread.
        Platform.setImplicitExit(false);
        app = new ExJfxNativeAccessWebcam();
        // init runs on the calling thread, as in the JavaFX lifecycle, while start must run on the
        // FX thread and so goes through fx.
        app.init();
        options = fx(() -> {
            final Stage stage = new Stage();
            app.start(stage);
            return (BorderPane) stage.getScene().getRoot();
        });
        // await treats any non-null value as done, so "" signals that both cameras have been
        // listed.
        assertNotNull(await(() -> choice().getItems().size() == 2 ? "" : null));
    }

    @AfterAll
    static void stopProgram() throws Exception {
        // The app stops before its windows are hidden. The windows are hidden from a copy, because
        // hiding a window removes it from the live list being iterated.
        app.stop();
        fx(() -> {
            new java.util.ArrayList<Window>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @AfterEach
    void closeVideoWindows() throws Exception {
        // Firing WINDOW_CLOSE_REQUEST runs the app's close handlers as a user close would, which
        // close() alone does not. After that, close() hides the stage.
        for (String name : Arrays.asList("Stand-in camera 0", "Stand-in camera 1")) {
            final Stage stage = videoWindow(name);
            if (stage != null) {
                fx(() -> {
                    stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                    stage.close();
                    return null;
                });
            }
        }
        // Gives the cameras time to finish closing before the next test opens them again.
        Thread.sleep(300);
    }

    /** Chooses a camera, presses Open and returns the video screen once it shows frames. */
    private static Node open(int index) throws Exception {
        // Selects the camera and fires Open in one FX call, then returns the camera name, which
        // the video window uses as its title.
        final String name = fx(() -> {
            choice().getSelectionModel().select(index);
            ((Button) options.getRight()).fire();
            return choice().getItems().get(index).getName();
        });
        final Stage stage = await(() -> videoWindow(name));
        assertNotNull(stage, "a window titled " + name);
        final Node screen = ((BorderPane) stage.getScene().getRoot()).getCenter();
        // A nonzero pixel at (20, 200) means a frame has been drawn. A failed snapshot also gives
        // 0, so the wait simply keeps polling.
        assertNotNull(await(() -> pixel(screen, 20, 200) != 0 ? "" : null), "frames on screen");
        return screen;
    }

    private static int pixel(Node screen, int x, int y) {
        try {
            // Snapshots the node and reads the ARGB value at (x, y). Any failure, such as
            // coordinates outside the snapshot or a timeout, yields 0.
            return fx(() -> screen.snapshot(null, null).getPixelReader().getArgb(x, y));
        } catch (Exception e) {
            return 0;
        }
    }

    private static void menu(Node screen, String item) throws Exception {
        fx(() -> {
            // Fires a secondary-button click at (10, 10) with the popup-trigger and
            // still-since-press flags set, which opens the screen's context menu.
            Event.fireEvent(screen, new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 10, 10, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, true, true, null));
            // When no context menu is showing, get() throws NoSuchElementException and the call
            // through fx fails.
            final ContextMenu menu = (ContextMenu) Window.getWindows().stream()
                    .filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
            // Fires every item whose text matches; when none matches, nothing is fired and the
            // menu is still hidden.
            for (MenuItem mi : menu.getItems()) {
                if (item.equals(mi.getText())) {
                    mi.fire();
                }
            }
            menu.hide();
            return null;
        });
    }

    /** Waits until the screen shows the first colour at (x1, y1) and the second at (x2, y2). */
    private static boolean shows(Node screen, int x1, int y1, int first, int x2, int y2, int second) throws Exception {
        // Each colour must be within 16 of its target, as near judges. The result is false if
        // await gives up before both points match.
        return await(() -> near(pixel(screen, x1, y1), first, 16) && near(pixel(screen, x2, y2), second, 16) ? "" : null) != null;
    }

    @Test
    void webcamsListsTheCameras() throws Exception {
        fx(() -> {
            // The list is cleared before reloading, so the two names can only come from a fresh
            // listing.
            choice().getItems().clear();
            ((Button) options.getLeft()).fire();
            return null;
        });
        final List<String> names = await(() -> choice().getItems().size() == 2
                ? choice().getItems().stream().map(IWebcam::getName).collect(Collectors.toList()) : null);
        assertEquals(Arrays.asList("Stand-in camera 0", "Stand-in camera 1"), names);
    }

    @Test
    void openShowsTheCameraInAWindowOfItsOwn() throws Exception {
        // Camera 0 shows red on the left (x = 20) and blue on the right (x = 300) of row 200.
        assertTrue(shows(open(0), 20, 200, RED, 300, 200, BLUE));
    }

    @Test
    void mirrorAndFlipTurnTheImage() throws Exception {
        final Node screen = open(0);
        // Mirror swaps left and right, so red and blue trade places.
        menu(screen, "Mirror");
        assertTrue(shows(screen, 20, 200, BLUE, 300, 200, RED), "mirrored");
        final Node other = open(1);
        // Camera 1 opens in a second window while camera 0 is still open. It shows green near the
        // top and white lower down, and Flip swaps them.
        assertTrue(shows(other, 20, 40, GREEN, 20, 200, WHITE));
        menu(other, "Flip");
        assertTrue(shows(other, 20, 40, WHITE, 20, 200, GREEN), "flipped");
    }

    @Test
    void theMenuOpensForACameraThatListsNoFormats() throws Exception {
        final IWebcam camera = choice().getItems().get(0);
        // camera 0 with no format list, equal only to itself so that the choice box keeps it selected
        final IWebcam noFormats = (IWebcam) Proxy.newProxyInstance(IWebcam.class.getClassLoader(), new Class<?>[] { IWebcam.class },
                (proxy, method, args) -> "getFormats".equals(method.getName()) ? null
                        : "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(camera, args));
        fx(() -> choice().getItems().add(noFormats));
        try {
            menu(open(2), "Mirror"); // fails when no menu shows
        } finally {
            // The added camera is removed in finally so that the other tests again see exactly two
            // cameras.
            fx(() -> choice().getItems().remove(2));
        }
    }

    @Test
    void takeSnapshotWritesTheFrameOnScreen() throws Exception {
        // Snapshots are looked for as snapshot-*.png files in the working directory. The files
        // already present are recorded so that only a new one counts.
        final File dir = new File(".").getAbsoluteFile();
        final File[] before = dir.listFiles((d, n) -> n.startsWith("snapshot-"));
        menu(open(0), "Take Snapshot");
        final File file = await(() -> Arrays.stream(dir.listFiles((d, n) -> n.startsWith("snapshot-") && n.endsWith(".png")))
                .filter(f -> !Arrays.asList(before).contains(f)).findFirst().orElse(null));
        assertNotNull(file, "a snapshot in " + dir);
        final BufferedImage image = ImageIO.read(file);
        // The file is deleted right after reading, so it is gone even if the checks below fail.
        file.delete();
        // The snapshot must have the screen's width, 320, and show the same red-left, blue-right
        // frame as camera 0.
        assertEquals(320, image.getWidth());
        assertTrue(near(image.getRGB(20, 200), RED, 16) && near(image.getRGB(300, 200), BLUE, 16));
    }

    @Test
    void closingTheWindowClosesTheCameraAndOpenWorksAgain() throws Exception {
        open(0);
        // Calls the cleanup directly, which closes the window just as a user close request would.
        closeVideoWindows();
        final IWebcam webcam = choice().getItems().get(0);
        // await needs a non-null value to stop, so "" is returned once the camera reports that it
        // is closed.
        assertNotNull(await(() -> webcam.isOpen() ? null : ""), "the camera is closed");
        assertTrue(shows(open(0), 20, 200, RED, 300, 200, BLUE));
    }

    @Test
    void openWithNothingSelectedDoesNothing() throws Exception {
        final int windows = fx(() -> {
            choice().getSelectionModel().clearSelection();
            ((Button) options.getRight()).fire();
            // Window count after pressing Open with no camera selected.
            return Window.getWindows().size();
        });
        // Waits long enough for a window to appear if Open were to act.
        Thread.sleep(1000);
        assertEquals(windows, (int) fx(() -> Window.getWindows().size()));
        assertFalse(choice().getItems().get(0).isOpen());
    }
}
