package io.miraria.ext.proc;

import io.miraria.app.core.AppProperties;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

/**
 * The stand-in programs of stubs/bin as the cloud tests use them: installed into the host's data bin directory (the
 * one directory the host adds to its local shell's PATH), with their state file under their own temp folder.
 */
public final class StandIn {

    /** Puts the stand-in program into the data bin directory of the start (the shared one, or DATA's). */
    @SneakyThrows
    public static void install(String program, Path data) {
        // The host is started first so that AppProperties is set up.
        Host.get();
        // A null DATA means the shared host's data directory.
        var bin = data != null ? data.resolve("bin") : AppProperties.get().getDataBinDir();
        Files.createDirectories(bin);
        // createSymbolicLink fails on an existing name, so an old link is removed first.
        Files.deleteIfExists(bin.resolve(program));
        // The link target is taken from the working directory and made absolute, so it resolves
        // from anywhere.
        Files.createSymbolicLink(bin.resolve(program), Path.of("stubs", "bin", program).toAbsolutePath());
    }

    /** Replaces the stand-in's state with these lines. */
    @SneakyThrows
    public static void state(String program, String... lines) {
        var file = stateFile(program);
        Files.createDirectories(file.getParent());
        // The trailing newline keeps the last line complete.
        Files.writeString(file, String.join("\n", lines) + "\n");
    }

    @SneakyThrows
    public static String state(String program) {
        return Files.readString(stateFile(program));
    }

    private static Path stateFile(String program) {
        // Follows TMPDIR and falls back to /tmp.
        var tmp = System.getenv("TMPDIR");
        return Path.of(tmp != null ? tmp : "/tmp", "miraria-" + program, "state");
    }

    /** The login of the test's sshd (its user and key), as a connection's identity. */
    @SneakyThrows
    public static IdentityValue identity(Sshd sshd) {
        var store = JacksonMapper.getDefault().readTree(sshd.storeJson());
        // Only the identity part of the store JSON is converted.
        return JacksonMapper.getDefault().treeToValue(store.get("identity"), IdentityValue.class);
    }
}
