package io.miraria.ext.proc.vnc;

import com.shinyhut.vernacular.client.VernacularClient;
import com.shinyhut.vernacular.client.VernacularConfig;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.storage.DataStorage;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;
import io.miraria.ext.uacc.LicencePagesTest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.*;

/**
 * VNC entries opened as the host's terminal action would, against x11vnc serving an Xvfb display
 * of the test's own whose background the test paints red: the machine's viewer (TigerVNC), and the
 * host's own viewer tab when the settings choose the integrated client.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class VncTest {

    private static Process xvfb;
    private static Process x11vnc;
    private static String display;
    private static int vncPort;
    private static Path dir;
    private static Sshd sshd;
    private static final String SSH = "vnc-ssh";
    private static final String NO_LOGIN =
            "{\"type\":\"inPlace\",\"identity\":{\"username\":{\"type\":\"none\"},\"password\":{\"type\":\"none\"}}}";

    @BeforeAll
    static void start() throws Exception {
        LicencePagesTest.startFx();
        dir = Files.createTempDirectory("vnc");
        xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-noreset", "-nolisten", "tcp", "-screen", "0", "640x480x24")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().strip();
        assertEquals(0, new ProcessBuilder("xsetroot", "-display", display, "-solid", "#ff0000").start().waitFor());
        try (var s = new ServerSocket(0)) {
            vncPort = s.getLocalPort();
        }
        x11vnc = new ProcessBuilder("x11vnc", "-display", display, "-rfbport", "" + vncPort, "-localhost", "-nopw",
                        "-forever", "-shared", "-o", dir.resolve("x11vnc.log").toString())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        waitFor(() -> {
            try (var s = new Socket("127.0.0.1", vncPort)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        sshd = new Sshd();
        Host.run("add", SSH, sshd.storeJson());
    }

    @AfterAll
    static void stop() {
        sshd.close();
        x11vnc.destroy();
        xvfb.destroy();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        waitFor("the condition", condition);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "waited in vain for " + what);
    }

    /** Runs the entry's launch on its own thread, as it lasts until the viewer ends. */
    static CompletableFuture<Void> launch(String name) {
        var done = new CompletableFuture<Void>();
        Thread.ofPlatform().daemon().start(() -> {
            try {
                Host.run("terminal", name);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    /** Launches the entry, returns the argument the machine's viewer got once it connected, and closes the viewer. */
    static String viewerTarget(String name) throws Exception {
        var connections = connections();
        var done = launch(name);
        var viewer = new ArrayList<ProcessHandle>();
        waitFor(() -> {
            ProcessHandle.current().descendants()
                    .filter(p -> p.info().command().map(c -> c.endsWith("vncviewer")).orElse(false))
                    .findFirst()
                    .ifPresent(viewer::add);
            return !viewer.isEmpty();
        });
        // x11vnc tells of each client that connects.
        waitFor(() -> connections() > connections);
        var args = viewer.getFirst().info().arguments().orElseThrow();
        viewer.getFirst().destroy();
        done.get(20, TimeUnit.SECONDS);
        return args[args.length - 1];
    }

    static long connections() {
        try {
            return Files.readAllLines(dir.resolve("x11vnc.log")).stream().filter(l -> l.contains("Got connection from client")).count();
        } catch (Exception e) {
            return 0;
        }
    }

    @Test
    void tunnelEntryOpensTheViewerAtTheTunnelsLocalPort() throws Exception {
        Host.run("add", "vnc-tunnel", "{\"type\":\"vnc\",\"tunnelHost\":\"" + SSH + "\",\"system\":\"" + SSH + "\",\"port\":"
                + vncPort + ",\"identity\":" + NO_LOGIN + "}");
        var target = viewerTarget("vnc-tunnel");
        VncTunnelStore store = Host.get().entry("vnc-tunnel").getStore().asNeeded();
        assertEquals("localhost::" + store.getEffectivePort(), target);
        assertNotEquals(vncPort, store.getEffectivePort());
        store.stopSessionIfNeeded();
    }

    @Test
    void directEntryOpensTheViewerAtHostAndPort() throws Exception {
        Host.run("add", "vnc-direct", "{\"type\":\"vncDirect\",\"host\":\"127.0.0.1\",\"port\":" + vncPort
                + ",\"identity\":" + NO_LOGIN + "}");
        assertEquals("127.0.0.1::" + vncPort, viewerTarget("vnc-direct"));
    }

    @Test
    void integratedViewerOverTheTunnel() throws Exception {
        Host.run("add", "vnc-inapp-tunnel", "{\"type\":\"vnc\",\"tunnelHost\":\"" + SSH + "\",\"system\":\"" + SSH + "\",\"port\":"
                + vncPort + ",\"identity\":" + NO_LOGIN + "}");
        integrated("vnc-inapp-tunnel");
    }

    @Test
    void integratedViewerShowsTheScreenAndSendsKeysAndClicks() throws Exception {
        Host.run("add", "vnc-inapp", "{\"type\":\"vncDirect\",\"host\":\"127.0.0.1\",\"port\":" + vncPort
                + ",\"identity\":" + NO_LOGIN + "}");
        integrated("vnc-inapp");
    }

    private void integrated(String name) throws Exception {
        var prefs = AppPrefs.get();
        prefs.setFromExternal(prefs.vncClientType(), "integrated");
        var xev = new ProcessBuilder("xev", "-display", display, "-geometry", "200x200+0+0")
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("xev.log").toFile())
                .start();
        try {
            // The window's title is the entry's display name; read before the launch holds the host.
            var title = DataStorage.get().getStoreEntryDisplayName(Host.get().entry(name));
            var done = launch(name);
            waitFor("the tab", () -> BrowserFullSessionModel.DEFAULT.getSessionEntriesSnapshot().stream().anyMatch(t -> t instanceof VncBrowserTab));
            var tab = (VncBrowserTab) BrowserFullSessionModel.DEFAULT.getSessionEntriesSnapshot().stream()
                    .filter(t -> t instanceof VncBrowserTab)
                    .findFirst()
                    .orElseThrow();
            // The red background outside xev's window, as the server sent it.
            waitFor("the red screen", () -> {
                var image = tab.getImageProperty().getValue();
                return image != null && image.getWidth() == 640 && image.getPixelReader().getArgb(500, 400) == 0xffff0000;
            });

            var stage = new CompletableFuture<Stage>();
            waitFor("the window", () -> {
                Platform.runLater(() -> Window.getWindows().stream()
                        .filter(w -> w instanceof Stage s && title.equals(s.getTitle()))
                        .findFirst()
                        .ifPresent(w -> stage.complete((Stage) w)));
                return stage.isDone();
            });
            Platform.runLater(() -> {
                var pane = (StackPane) stage.join().getScene().getRoot();
                var view = (ImageView) pane.getChildren().getFirst();
                var bounds = view.getBoundsInLocal();
                // The remote point (100, 100), inside xev's window.
                var x = 100 * bounds.getWidth() / 640;
                var y = 100 * bounds.getHeight() / 480;
                for (var type : List.of(MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                    Event.fireEvent(view, new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1,
                            false, false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, false, false, false, null));
                }
                Event.fireEvent(pane, new KeyEvent(KeyEvent.KEY_PRESSED, "", "a", KeyCode.A, false, false, false, false));
                Event.fireEvent(pane, new KeyEvent(KeyEvent.KEY_TYPED, "a", "", KeyCode.UNDEFINED, false, false, false, false));
                Event.fireEvent(pane, new KeyEvent(KeyEvent.KEY_RELEASED, "", "a", KeyCode.A, false, false, false, false));
            });
            waitFor("the click and the key in xev", () -> {
                try {
                    var log = Files.readString(dir.resolve("xev.log"));
                    return log.contains("ButtonPress event") && log.contains("keysym 0x61, a");
                } catch (Exception e) {
                    return false;
                }
            });

            Platform.runLater(() -> stage.join().hide());
            done.get(20, TimeUnit.SECONDS);
            assertFalse(tab.getConnectedProperty().get());
        } finally {
            Platform.runLater(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
            prefs.setFromExternal(prefs.vncClientType(), "external");
            xev.destroy();
        }
    }

    @Test
    void keysGoAsKeysymsAndTextAsTypedCharacters() {
        var sent = new ArrayList<String>();
        var client = new VernacularClient(new VernacularConfig()) {
            @Override
            public void updateKey(int keySym, boolean pressed) {
                sent.add((pressed ? "down " : "up ") + Integer.toHexString(keySym));
            }

            @Override
            public void type(int keySym) {
                sent.add("type " + Integer.toHexString(keySym));
            }
        };
        var handler = new VncKeyHandler(client);
        handler.handle(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        handler.handle(new KeyEvent(KeyEvent.KEY_TYPED, "\r", "", KeyCode.UNDEFINED, false, false, false, false));
        handler.handle(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
        handler.handle(new KeyEvent(KeyEvent.KEY_PRESSED, "", "a", KeyCode.A, false, false, false, false));
        handler.handle(new KeyEvent(KeyEvent.KEY_TYPED, "é", "", KeyCode.UNDEFINED, false, false, false, false));
        handler.handle(new KeyEvent(KeyEvent.KEY_TYPED, "€", "", KeyCode.UNDEFINED, false, false, false, false));
        // With Ctrl held, the letter key itself goes, and no typed character.
        handler.handle(new KeyEvent(KeyEvent.KEY_PRESSED, "", "c", KeyCode.C, false, true, false, false));
        handler.handle(new KeyEvent(KeyEvent.KEY_TYPED, "\u0003", "", KeyCode.UNDEFINED, false, true, false, false));
        handler.handle(new KeyEvent(KeyEvent.KEY_RELEASED, "", "c", KeyCode.C, false, true, false, false));
        assertEquals(List.of("down ff0d", "up ff0d", "type e9", "type 10020ac", "down 63", "up 63"), sent);
    }

    @Test
    void framesAndPointerShapesConvertPixelForPixel() {
        var frame = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        frame.setRGB(0, 0, 0x123456);
        frame.setRGB(1, 0, 0xabcdef);
        var image = VncImages.toImage(frame);
        assertEquals(0xff123456, image.getPixelReader().getArgb(0, 0));
        assertEquals(0xffabcdef, image.getPixelReader().getArgb(1, 0));

        var pointer = VncImages.extend(frame, 32, 32);
        assertEquals(32, pointer.getWidth());
        assertEquals(0xffabcdef, pointer.getRGB(1, 0));
        assertEquals(0, pointer.getRGB(5, 5) >>> 24);
    }
}
