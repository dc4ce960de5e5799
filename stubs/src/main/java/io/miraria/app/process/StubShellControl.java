// Stand-in for the host application's StubShellControl: a shell that is already running, handed on as another shell's view; starting it starts the wrapped shell if needed, closing it leaves that shell running.
package io.miraria.app.process;

import lombok.experimental.Delegate;

public class StubShellControl implements ShellControl {

    private interface Own {
        ShellControl start();

        void close();
    }

    @Delegate(types = ShellControl.class, excludes = Own.class)
    private final ShellControl parent;

    public StubShellControl(ShellControl parent) {
        this.parent = parent;
    }

    @Override
    public ShellControl start() {
        parent.start();
        return this;
    }

    @Override
    public void close() {}
}
