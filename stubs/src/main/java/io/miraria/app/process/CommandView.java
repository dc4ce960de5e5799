// Stand-in for the host application's CommandView: a typed view of a command-line tool, running its commands in a shell.
package io.miraria.app.process;

import java.util.function.Consumer;

public abstract class CommandView {

    /** A command of this tool, ready to run in the view's shell. */
    protected abstract CommandControl build(Consumer<CommandBuilder> builder);

    protected abstract ShellControl getShellControl();

    /** Starts the shell the view runs in and returns the view. */
    public abstract CommandView start() throws Exception;
}
