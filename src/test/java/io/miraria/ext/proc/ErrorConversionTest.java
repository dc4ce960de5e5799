package io.miraria.ext.proc;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.ext.proc.dialect.PosixDialect;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ErrorConversionTest {

    @Test
    void fileErrorsAreExpectedOthersAreNot(@TempDir Path dir) throws Exception {
        var sc = Host.get().shell("local");
        var dialect = sc.getShellDialect();

        // Reading a missing file must carry the shell's message into the exception and count as an
        // expected error.
        var missing = assertThrows(Exception.class,
                () -> dialect.getFileReadCommand(sc, dir.resolve("missing").toString()).readStdoutOrThrow());
        assertTrue(missing.getMessage().contains("No such file or directory"), missing.getMessage());
        assertTrue(ErrorEventFactory.isExpected(missing));

        var file = Files.writeString(dir.resolve("a"), "x");
        // Copying a file onto itself fails for a different reason, which must not be classed as
        // expected.
        var same = assertThrows(Exception.class,
                () -> ((PosixDialect) dialect).getFileCopyCommand(sc, file.toString(), file.toString()).readStdoutOrThrow());
        assertFalse(ErrorEventFactory.isExpected(same), same.getMessage());
    }
}
