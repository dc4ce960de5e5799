// Stand-in for the host application's CommandViewBase: a command view that holds the shell it runs in.
package io.miraria.app.process;

public abstract class CommandViewBase extends CommandView {

    protected final ShellControl shellControl;

    public CommandViewBase(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    @Override
    protected ShellControl getShellControl() {
        return shellControl;
    }
}
