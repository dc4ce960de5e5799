// Stand-in for the host application's ConnectionFileSystem: a file system worked through a shell's own commands.
package io.miraria.app.ext;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.stream.Stream;

public class ConnectionFileSystem implements FileSystem {

    protected final ShellControl shellControl;

    public ConnectionFileSystem(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    @Override
    public Optional<ShellControl> getShell() {
        return Optional.of(shellControl);
    }

    @Override
    public FileSystem open() {
        shellControl.start();
        return this;
    }

    @Override
    public InputStream openInput(FilePath file) {
        return shellControl.getShellDialect().getFileReadCommand(shellControl, file.toString()).startExternalStdout();
    }

    @Override
    public OutputStream openOutput(FilePath file, long totalBytes) {
        return shellControl
                .getShellDialect()
                .createStreamFileWriteCommand(shellControl, file.toString(), totalBytes)
                .startExternalStdin();
    }

    @Override
    public boolean fileExists(FilePath file) {
        return shellControl.view().fileExists(file);
    }

    @Override
    public boolean directoryExists(FilePath dir) {
        return shellControl.getShellDialect().directoryExists(shellControl, dir.toString()).executeAndCheck();
    }

    @Override
    public void mkdirs(FilePath file) {
        if (directoryExists(file)) {
            return;
        }
        var command = shellControl.getOsType() == OsType.WINDOWS
                ? CommandBuilder.of().add("mkdir")
                : CommandBuilder.of().add("mkdir", "-p");
        shellControl.command(command.addFile(file)).execute();
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem fileSystem, FilePath file) {
        return shellControl.getShellDialect().listFiles(fileSystem, shellControl, file.toString(), true);
    }

    @Override
    public void close() {
        shellControl.close();
    }
}
