package io.miraria.ext.uacc;

import static org.junit.jupiter.api.Assertions.*;

import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The licence pages build their JavaFX nodes. Needs DISPLAY set; starts Xvfb on that display if no X server runs there.
// Xvfb runs with -terminate: it stops when JavaFX, its last client, disconnects at JVM exit (killing it earlier would
// make GTK end the JVM).
public class LicencePagesTest {

    private static Process xvfb;
    private static boolean fxStarted;

    @BeforeAll
    public static void startFx() throws Exception {
        var display = System.getenv("DISPLAY");
        assertNotNull(display, "DISPLAY must be set (surefire sets it for Xvfb)");
        // The display's number, without its screen, names the socket: ":99.0" gives
        // "/tmp/.X11-unix/X99".
        var socket = Path.of("/tmp/.X11-unix/X" + display.substring(display.indexOf(':') + 1).split("\\.")[0]);
        if (!Files.exists(socket)) {
            xvfb = new ProcessBuilder("Xvfb", display, "-nolisten", "tcp", "-terminate", "-screen", "0", "1280x1024x24")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // This waits at most 100 × 100 ms, so about 10 s, for Xvfb to create the socket.
            for (int i = 0; i < 100 && !Files.exists(socket); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.exists(socket), "Xvfb did not start on " + display);
        }
        var started = new CompletableFuture<Void>();
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs in this
            // JVM, for example after another test class started it. That case counts as started.
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            started.complete(null);
        }
        started.get(30, TimeUnit.SECONDS);
        fxStarted = true;
        // Without this, closing the last window would end the FX thread for the tests that follow.
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void stopXvfb() {
        // Only a start that failed before JavaFX connected destroys Xvfb here.
        if (xvfb != null && !fxStarted) {
            xvfb.destroy();
        }
    }

    public static Region buildInScene(Supplier<Region> build) throws Exception {
        var result = new CompletableFuture<Region>();
        // Nodes are built on the FX thread. A failure is passed back through the future, so the
        // test shows its cause instead of a timeout.
        Platform.runLater(() -> {
            try {
                var region = build.get();
                // The region needs a scene before applyCss and layout have any effect.
                new Scene(region);
                region.applyCss();
                region.layout();
                result.complete(region);
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    @Test
    void overviewPageBuilds() throws Exception {
        LicenseProvider.get().init();
        var page = buildInScene(() -> LicenseProvider.get().overviewPage().build());
        assertTrue(page.getStyleClass().contains("plan-overview"));
    }

    @Test
    void licenseRequiredPageBuilds() throws Exception {
        LicenseProvider.get().init();
        var ex = new LicenseRequiredException(LicenseProvider.get().getFeature("libvirt"));
        var page = buildInScene(() -> new LicenseRequiredComp(ex).build());
        assertTrue(page.getStyleClass().contains("license-required"));
    }
}
