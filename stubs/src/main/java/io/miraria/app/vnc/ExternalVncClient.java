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

    /** Runs the first viewer found on PATH as "vncviewer HOST::PORT", detached. */
    public static void launchClient(VncLaunchConfig config) throws Exception {
        var path = System.getenv().getOrDefault("PATH", "").split(File.pathSeparator);
        var viewer = VIEWERS.stream()
                .flatMap(name -> Arrays.stream(path).map(dir -> Path.of(dir, name)))
                .filter(Files::isExecutable)
                .findFirst()
                .orElseThrow(() -> ErrorEventFactory.expected(
                        new IllegalStateException("No VNC viewer found (install tigervnc-viewer)")));
        new ProcessBuilder(viewer.toString(), config.host() + "::" + config.port())
                .inheritIO()
                .start();
    }
}
