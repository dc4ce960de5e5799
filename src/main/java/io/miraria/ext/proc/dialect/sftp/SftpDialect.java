package io.miraria.ext.proc.dialect.sftp;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.ext.proc.dialect.UnsupportedDialect;

/**
 * The dialect of an interactive sftp client session (id "sftp", ShellDialects.SFTP). It runs no
 * shell commands: SftpFileSystem writes sftp commands to it and reads their echoed output.
 */
public final class SftpDialect extends UnsupportedDialect implements SftpPreferredDialect {

    @Override
    public String getId() {
        return "sftp";
    }

    @Override
    public String getDisplayName() {
        return "SFTP";
    }

    @Override
    public String getExecutableName() {
        return "sftp";
    }

    @Override
    public String queryVersion(ShellControl pc) {
        // No version is queried, since the client runs no shell commands; a fixed name is
        // returned.
        return "SFTP";
    }

    @Override
    public ShellDumbMode getDumbMode() {
        // A new dumb mode on every call; it keeps no state.
        return new ShellDumbMode() {

            @Override
            public boolean supportsAnyPossibleInteraction() {
                // No shell commands can be run in this session at all.
                return false;
            }

            @Override
            public void throwIfUnsupported() {
                // Any attempt at a shell command fails with this message.
                throw new UnsupportedOperationException(
                        "This connection only allows SFTP file transfers, not shell commands");
            }

            @Override
            public CommandBuilder prepareInlineDumbCommand(ShellControl sc, ShellOpenFunction open) {
                // The sftp client takes no init command
                return open.prepareWithoutInitCommand();
            }

            @Override
            public void prepareDumbExit(ShellControl sc) {
                // bye ends the sftp client session.
                sc.writeLine("bye");
            }
        };
    }
}
