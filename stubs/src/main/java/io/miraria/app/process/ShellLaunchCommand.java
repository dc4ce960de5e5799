// Stand-in for the host application's ShellLaunchCommand: the command lines that start a dialect's shell.
package io.miraria.app.process;

import io.miraria.core.OsType;

import java.util.List;

public interface ShellLaunchCommand {

    List<String> localCommand();

    List<String> loginCommand(OsType.Any osType);

    String inlineCdCommand(String directory);

    /** The login command as one line, for a system of unknown type. */
    default String loginCommand() {
        return String.join(" ", loginCommand((OsType.Any) null));
    }
}
