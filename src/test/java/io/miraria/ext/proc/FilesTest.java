package io.miraria.ext.proc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;

import static org.junit.jupiter.api.Assertions.*;

class FilesTest {

    @Test
    void listsNamesKindsSizesAndTimes(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("sub"));
        var file = Files.writeString(dir.resolve("a.txt"), "hello");
        // This is a fixed local time, and the listing must print the same instant in
        // Instant.toString form whatever the zone is.
        var afterNoon = LocalDateTime.of(2024, 1, 2, 12, 30).atZone(ZoneId.systemDefault()).toInstant();
        Files.setLastModifiedTime(file, FileTime.from(afterNoon));

        // Lines are tab separated as kind, size, time and name for files; the directory holds
        // exactly two entries.
        var lines = Host.run("files", "local", dir.toString()).lines().toList();
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("DIRECTORY\t") && l.endsWith("\tsub")), lines.toString());
        assertTrue(lines.contains("FILE\t5\t" + afterNoon + "\ta.txt"), lines.toString());

        var missing = assertThrows(IllegalArgumentException.class, () -> Host.run("files", "local", dir.resolve("gone").toString()));
        assertEquals("No directory " + dir.resolve("gone"), missing.getMessage());
    }

    @Test
    void writeControlPutsTheExactBytes(@TempDir Path dir) throws Exception {
        var sc = Host.get().shell("local");
        var target = dir.resolve("out.bin");
        // i * 7 is cut to a byte, so values wrap around, e.g. i = 37 gives 259, stored as 3. Over
        // 2500 bytes every byte value appears, control bytes and zero included.
        var bytes = new byte[2500];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        var write = sc.getShellDialect().createStreamFileWriteCommand(sc, target.toString(), bytes.length);
        try (var out = write.startExternalStdin()) {
            out.write(bytes);
        }
        assertArrayEquals(bytes, Files.readAllBytes(target));
        // The shared local shell must still run a normal command after the raw write.
        assertEquals("still here", Host.run("shell", "local", "echo still here"));
    }
}
