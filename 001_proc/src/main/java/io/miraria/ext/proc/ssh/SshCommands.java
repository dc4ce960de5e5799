/*
 * Builds the command for an SSH client program, resolving its executable only when a shell control
 * builds the command. A Windows target must have the program on its local path; a failure there
 * gets a documentation link attached before it is rethrown.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import lombok.Getter;

public final class SshCommands {

    @Getter
    private static boolean enabled = false;

    public static CommandBuilder createCommand(String program, boolean searchPath) {
        return CommandBuilder.of().addFile(control -> {
            if (control != null && control.getOsType() == OsType.WINDOWS) {
                try {
                    CommandSupport.isInLocalPathOrThrow("OpenSSH client", program);
                } catch (Exception e) {
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                            .link("https://learn.microsoft.com/en-us/windows-server/administration/openssh/openssh-overview"));
                    throw e;
                }
            }

            // A failed lookup, a null control or searchPath being false all yield the bare program
            // name.
            return searchPath && control != null
                    ? control.view().findProgram(program).orElse(FilePath.of(program))
                    : FilePath.of(program);
        });
    }

    public static void enable() {
        enabled = true;
    }
}
