/*
 * Carries out the shell's file operations for the local machine directly through java.nio Files
 * instead of sending commands to the shell. Newline style, charsets and the OS check still come
 * from the shell's dialect and control.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellView;
import io.miraria.app.util.FixedSizeInputStream;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.io.InputStream;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public final class LocalShellView extends ShellView {

    public LocalShellView(ShellControl control) {
        super(control);
    }

    @Override
    @SneakyThrows
    public byte[] readRawFile(FilePath filePath) {
        return Files.readAllBytes(filePath.asLocalPath());
    }

    @Override
    @SneakyThrows
    public String readTextFile(FilePath filePath) {
        try {
            // Files.readString decodes UTF-8 and throws MalformedInputException on invalid bytes;
            // in that case the read is handed to the inherited implementation.
            return Files.readString(filePath.asLocalPath());
        } catch (MalformedInputException e) {
            return super.readTextFile(filePath);
        }
    }

    @SneakyThrows
    public void writeTextFile(FilePath file, String content) {
        // The content is split into lines, then rejoined with the dialect's newline plus one
        // trailing newline; with a newline of "\n", "a\r\nb" is written as "a\nb\n".
        var nl = getDialect().getNewLine().getNewLineString();
        var bytes = getDialect()
                .getTextCharset()
                .toBytes(content.lines().collect(Collectors.joining(nl)) + nl);
        Files.write(file.asLocalPath(), bytes);
    }

    @SneakyThrows
    public void writeScriptFile(FilePath file, String content) {
        var nl = getDialect().getNewLine().getNewLineString();
        var bytes =
                getDialect().getScriptCharset().toBytes(content.lines().collect(Collectors.joining(nl)) + nl);
        Files.write(file.asLocalPath(), bytes);

        // On systems other than Windows the script becomes readable, writable and executable by
        // its owner only, replacing any group and other permissions.
        if (shellControl.getOsType() != OsType.WINDOWS) {
            Files.setPosixFilePermissions(
                    file.asLocalPath(),
                    Set.of(
                            PosixFilePermission.OWNER_READ,
                            PosixFilePermission.OWNER_EXECUTE,
                            PosixFilePermission.OWNER_WRITE));
        }
    }

    @SneakyThrows
    public void writeStreamFile(FilePath file, InputStream unlimitedIn, long expectedSize) {
        // The input is wrapped in FixedSizeInputStream with expectedSize before copying; the
        // target file is created or truncated and always closed afterwards.
        var in = new FixedSizeInputStream(unlimitedIn, expectedSize);
        try (var out = Files.newOutputStream(file.asLocalPath())) {
            in.transferTo(out);
        }
    }

    @SneakyThrows
    public void mkdir(FilePath filePath) {
        // Missing parent directories are created too, and a directory that already exists is not
        // an error.
        Files.createDirectories(filePath.asLocalPath());
    }
}
