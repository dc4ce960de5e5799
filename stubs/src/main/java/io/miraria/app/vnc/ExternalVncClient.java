// Stand-in for the host application's ExternalVncClient: starts this machine's VNC viewer (TigerVNC's vncviewer) on a host and port.
package io.miraria.app.vnc;

import io.miraria.app.issue.ErrorEventFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public final class ExternalVncClient {

    private static final List<String> VIEWERS = List.of("vncviewer", "xtigervncviewer", "xtightvncviewer");

    private ExternalVncClient() {}

    /**
     * Runs the first viewer found on PATH as "vncviewer HOST::PORT" and waits for it to end, as the
     * console start has no other window to keep open. With the integrated client chosen in the
     * settings, the entry opens in the host's own viewer tab instead.
     */
    public static void launchClient(VncLaunchConfig config) throws Exception {
        if ("integrated".equals(io.miraria.app.prefs.AppPrefs.get().vncClientType().getValue())) {
            var model = io.miraria.app.browser.BrowserFullSessionModel.DEFAULT;
            model.openSync(io.miraria.app.ext.ProcessControlProvider.get().createVncSession(model, config.entry()), config.title());
            return;
        }
        var path = System.getenv().getOrDefault("PATH", "").split(File.pathSeparator);
        var viewer = VIEWERS.stream()
                .flatMap(name -> Arrays.stream(path).map(dir -> Path.of(dir, name)))
                .filter(Files::isExecutable)
                .findFirst()
                .orElseThrow(() -> ErrorEventFactory.expected(
                        new IllegalStateException("No VNC viewer found (install tigervnc-viewer)")));
        new ProcessBuilder(viewer.toString(), config.host() + "::" + config.port())
                .inheritIO()
                .start()
                .waitFor();
    }
}
