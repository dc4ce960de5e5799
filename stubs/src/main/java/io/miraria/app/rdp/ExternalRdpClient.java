// Stand-in for the host application's ExternalRdpClient: writes the launch config to an .rdp file and runs Debian's xfreerdp (freerdp2-x11) on it.
package io.miraria.app.rdp;

import io.miraria.app.issue.ErrorEventFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

public final class ExternalRdpClient {

    private static final ExternalRdpClient FREERDP = new ExternalRdpClient();

    private ExternalRdpClient() {}

    /** The client that remote applications open with; here the same xfreerdp. */
    public static ExternalRdpClient getApplicationLauncher() {
        return FREERDP;
    }

    /** The password goes to xfreerdp on its standard input. */
    public boolean supportsPasswordPassing() {
        return true;
    }

    /**
     * Runs "xfreerdp FILE /cert:tofu", with "/from-stdin:force" and the password typed in when one is
     * given, and waits for the client to end, as the console start has no other window to keep open.
     */
    @SneakyThrows
    public void launch(RdpLaunchConfig config) {
        var path = System.getenv().getOrDefault("PATH", "").split(File.pathSeparator);
        var client = Arrays.stream(path)
                .map(dir -> Path.of(dir, "xfreerdp"))
                .filter(Files::isExecutable)
                .findFirst()
                .orElseThrow(() -> ErrorEventFactory.expected(
                        new IllegalStateException("No RDP client found (install freerdp2-x11)")));
        var dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "miraria-rdp"));
        var file = Files.createTempFile(dir, "launch", ".rdp");
        Files.writeString(file, config.config().toContent(), StandardCharsets.UTF_8);
        try {
            var command = new ArrayList<>(List.of(client.toString(), file.toString(), "/cert:tofu"));
            if (config.password() != null) {
                command.add("/from-stdin:force");
            }
            var process = new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            try (var in = process.getOutputStream()) {
                if (config.password() != null) {
                    in.write((config.password().getSecretValue() + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            process.waitFor();
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
