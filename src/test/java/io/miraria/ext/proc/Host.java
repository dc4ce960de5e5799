package io.miraria.ext.proc;

import io.miraria.app.HostMain;
import io.miraria.app.platform.PlatformThread;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.input.Clipboard;

import lombok.SneakyThrows;

/**
 * The start, as the tests share it: one host per test JVM, with its own data directory.
 */
public final class Host {

    /**
     * Every run prints into this one buffer, so only one run may use it at a time.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static HostMain host;
    private static Path dataDir;

    @SneakyThrows
    public static synchronized HostMain get() {
        // The host is created once per JVM; the lock keeps parallel tests from creating two.
        if (host == null) {
            dataDir = Files.createTempDirectory("miraria");
            host = new HostMain(dataDir, new PrintStream(OUT, true));
            host.init();
        }
        return host;
    }

    /**
     * Runs a command of the start in its own JVM on a pseudo terminal (util-linux script), as a user
     * would in a terminal, answers "exit" to an interactive shell and returns the exit code.
     */
    @SneakyThrows
    public static int runInTerminal(String... args) {
        // For script, -q is quiet, -e passes on the child's exit code, -c gives the command and
        // /dev/null discards the typescript.
        var process = new ProcessBuilder("script", "-qec", startCommand(args), "/dev/null")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Closing input after "exit" ends the interactive shell, so waitFor can return.
        try (var in = process.getOutputStream()) {
            in.write("exit\n".getBytes());
        }
        return process.waitFor();
    }

    /** The shared host's data directory. */
    public static Path dataDir() {
        get();
        return dataDir;
    }

    /**
     * Starts a command of the start in its own JVM on a pseudo terminal (util-linux script), as a user would in a
     * terminal: the process's input is typed into the terminal, its output is what the terminal shows.
     */
    @SneakyThrows
    public static Process startInTerminal(String... args) {
        // With -f, script flushes after each write, so the caller sees output as it appears.
        return new ProcessBuilder("script", "-qfec", startCommand(args), "/dev/null").redirectErrorStream(true).start();
    }

    /** What a start in its own JVM left on the display's clipboard while it ran, then its exit code and output. */
    public record Copied(String text, int code, String out) {}

    /**
     * Runs a command of the start that copies text in its own JVM (without a terminal, on the shared host's data
     * directory), reads the display's clipboard while it runs, then ends its input.
     */
    @SneakyThrows
    public static Copied runCopying(String... args) {
        // Clipboard access needs the JavaFX toolkit to be running.
        io.miraria.ext.uacc.LicencePagesTest.startFx();
        var copied = new String[1];
        // The clipboard is cleared first, so text left by an earlier run is not taken for this
        // run's copy.
        PlatformThread.runLaterIfNeededBlocking(() -> Clipboard.getSystemClipboard().clear());
        var process = new ProcessBuilder("sh", "-c", startCommand(args)).redirectErrorStream(true).start();
        try {
            // Polls every 200 ms up to 150 times, about 30 s, and stops at the first clipboard
            // text or when the process ends.
            for (int i = 0; i < 150 && copied[0] == null && process.isAlive(); i++) {
                Thread.sleep(200);
                PlatformThread.runLaterIfNeededBlocking(() -> copied[0] = Clipboard.getSystemClipboard().getString());
            }
            // Input is ended only after the clipboard was read; the readAllBytes below waits until
            // the child closes its output.
            process.getOutputStream().close();
            var out = new String(process.getInputStream().readAllBytes()).strip();
            return new Copied(copied[0], process.waitFor(), out);
        } finally {
            // Forcibly destroying the process stops a hung child from outliving the test; it does
            // nothing once the child has exited.
            process.destroyForcibly();
        }
    }

    /** The command line of the start in its own JVM on the shared host's data directory. */
    private static String startCommand(String... args) {
        get();
        // Uses the same JDK as the running tests.
        var java = Path.of(System.getProperty("java.home"), "bin", "java");
        // Arguments are joined with single spaces and parsed again by a shell, so each must be one
        // word or carry its own quoting.
        return java + " --add-opens java.base/java.io=ALL-UNNAMED -cp " + System.getProperty("java.class.path")
                + " io.miraria.app.HostMain --data " + dataDir + " " + String.join(" ", args);
    }

    /** What a start in its own JVM printed (stdout and stderr together) and its exit code. */
    public record Started(int code, String out) {}

    /**
     * Runs MAIN (the start, or a test class doing the start's part) in its own JVM, without a terminal, with
     * "--data DATA" and the arguments (those starting with -D are JVM options), and INPUT typed in.
     */
    @SneakyThrows
    public static Started start(Class<?> main, Path data, String input, String... args) {
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.io=ALL-UNNAMED"));
        // JVM options must come before the main class, so -D arguments go first and the rest
        // follow "--data".
        Arrays.stream(args).filter(a -> a.startsWith("-D")).forEach(command::add);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), main.getName(), "--data", data.toString()));
        Arrays.stream(args).filter(a -> !a.startsWith("-D")).forEach(command::add);
        var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The input is written and then closed, so the child sees the end of its input.
        try (var in = process.getOutputStream()) {
            in.write(input.getBytes());
        }
        // Output is read fully before waitFor, so a child that fills the pipe cannot block
        // forever.
        var out = new String(process.getInputStream().readAllBytes());
        return new Started(process.waitFor(), out.strip());
    }

    /** Runs a command of the start and returns what it printed. */
    @SneakyThrows
    public static synchronized String run(String... args) {
        get();
        // The buffer is reset under the lock, so the output returned belongs to this call only.
        OUT.reset();
        get().run(List.of(args));
        return OUT.toString().strip();
    }
}
