package io.miraria.ext.proc.ssh;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.core.FileKind;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.*;

class SftpTest {

    static Sshd sshd;

    @BeforeAll
    static void start() throws Throwable {
        sshd = new Sshd("LogLevel VERBOSE");
        // A store that may not interact with the system: the code lists its files through SFTP.
        Host.run("add", "sftp-files", sshd.storeJson().replaceFirst("^\\{", "{\"dontInteractWithSystem\":true,"));
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    private static int sftpSessions() throws Exception {
        // split with -1 yields count + 1 pieces. Callers compare two readings, so the extra one
        // cancels out.
        return Files.readString(sshd.getDir().resolve("sshd.log")).split("subsystem 'sftp'", -1).length;
    }

    @Test
    void filesListsThroughSftp(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("sub"));
        Files.writeString(dir.resolve("a.txt"), "hello");
        // 12:30 today, or yesterday if that is still ahead. The time is in the past, recent, and
        // has zero seconds, so the listed time can match exactly.
        var afternoon = LocalDate.now().atTime(12, 30);
        if (afternoon.isAfter(LocalDateTime.now())) {
            afternoon = afternoon.minusDays(1);
        }
        var time = afternoon.atZone(ZoneId.systemDefault()).toInstant();
        Files.setLastModifiedTime(dir.resolve("a.txt"), FileTime.from(time));
        var before = sftpSessions();

        var lines = Host.run("files", "sftp-files", dir.toString()).lines().toList();
        assertEquals(2, lines.size(), lines.toString());
        // Size 5 is the length of "hello".
        assertTrue(lines.contains("FILE\t5\t" + time + "\ta.txt"), lines.toString());
        // A directory is listed with size null.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("DIRECTORY\tnull\t") && l.endsWith("\tsub")), lines.toString());
        // One listing opens exactly one SFTP session.
        assertEquals(before + 1, sftpSessions());
    }

    @Test
    void sftpUrlOpensTheMatchingConnectionInTheBrowser(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.txt"), "hello");
        Host.get();
        var provider = ServiceLoader.load(ActionProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(p -> p instanceof LauncherUrlProvider l && l.getScheme().equals("sftp"))
                .map(p -> (LauncherUrlProvider) p)
                .findFirst()
                .orElseThrow();
        assertEquals("openSftpUrl", provider.getId());
        // dir is absolute, so it already starts with the "/" of the URL path. User, host and port
        // are those of sftp-files, which the URL must resolve to.
        var url = "sftp://" + sshd.getUser() + "@127.0.0.1:" + sshd.getPort() + dir;

        var shown = new ByteArrayOutputStream();
        var out = System.out;
        // The action reports what it opened on standard output. Output is captured here and
        // restored in finally.
        System.setOut(new PrintStream(shown, true));
        try {
            provider.createAction(URI.create(url)).executeSync();
        } finally {
            System.setOut(out);
        }
        var lines = shown.toString().lines().toList();
        assertEquals("Opened sftp-files at " + dir, lines.getFirst(), shown.toString());
        assertTrue(lines.contains("FILE\t" + dir.resolve("a.txt")), shown.toString());
    }

    @Test
    void lsLinesAreReadByKindSizeDateAndName(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("sub"));
        // Two spaces and quotes in the name check that the name is taken whole from the rest of
        // the line and not split on whitespace.
        Files.writeString(dir.resolve("two  words 'q'.txt"), "123");
        var old = LocalDate.of(2020, 3, 4).atTime(9, 15).atZone(ZoneId.systemDefault()).toInstant();
        Files.setLastModifiedTime(dir.resolve("two  words 'q'.txt"), FileTime.from(old));
        // A named pipe is neither a file nor a directory, so it must come out as OTHER.
        new ProcessBuilder("mkfifo", dir.resolve("pipe").toString()).start().waitFor();
        Files.createSymbolicLink(dir.resolve("link"), dir.resolve("sub"));

        var store = (SshStore) Host.get().entry("sftp-files").getStore();
        try (var fs = store.createSftpFileSystem().open()) {
            var entries = fs.listFiles(fs, FilePath.of(dir.toString())).toList();
            var spaced = entries.stream().filter(e -> e.getPath().getFileName().equals("two  words 'q'.txt")).findFirst().orElseThrow();
            // An entry older than six months shows its year and no time: the date at midnight.
            assertEquals(LocalDate.of(2020, 3, 4).atStartOfDay(ZoneId.systemDefault()).toInstant(), spaced.getDate());
            assertEquals("3", spaced.getSize());
            assertEquals(FileKind.OTHER, kindOf(entries, "pipe"));
            assertEquals(FileKind.DIRECTORY, kindOf(entries, "sub"));
            // A link is reported as FILE even though its target is a directory.
            assertEquals(FileKind.FILE, kindOf(entries, "link"));
            // "." and ".." never appear as entries.
            assertTrue(entries.stream().noneMatch(e -> e.getPath().getFileName().matches("\\.\\.?")));
        }
    }

    @Test
    void pathWithAQuoteIsListed(@TempDir Path dir) throws Exception {
        var quoted = Files.createDirectory(dir.resolve("it's"));
        Files.writeString(quoted.resolve("a.txt"), "x");
        var store = (SshStore) Host.get().entry("sftp-files").getStore();
        try (var fs = store.createSftpFileSystem().open()) {
            var names = fs.listFiles(fs, FilePath.of(quoted.toString())).map(e -> e.getPath().getFileName()).toList();
            // The apostrophe in the directory name must survive the listing; only the one file is
            // expected.
            assertEquals(java.util.List.of("a.txt"), names);
        }
    }

    @Test
    void symbolicLinkPointsAtItsTarget(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("sub"));
        var store = (SshStore) Host.get().entry("sftp-files").getStore();
        try (var fs = store.createSftpFileSystem().open()) {
            // The link's path comes first, its target second.
            fs.symbolicLink(FilePath.of(dir.resolve("link").toString()), FilePath.of(dir.resolve("sub").toString()));
        }
        assertEquals(dir.resolve("sub"), Files.readSymbolicLink(dir.resolve("link")));
    }

    private static FileKind kindOf(java.util.List<io.miraria.app.ext.FileEntry> entries, String name) {
        return entries.stream().filter(e -> e.getPath().getFileName().equals(name)).findFirst().orElseThrow().getKind();
    }
}
