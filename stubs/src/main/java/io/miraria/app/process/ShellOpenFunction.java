// Stand-in for the host application's ShellOpenFunction: builds the command that opens a sub shell.
package io.miraria.app.process;

public interface ShellOpenFunction {

    static ShellOpenFunction unsupported() {
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                throw new UnsupportedOperationException("Opening this shell is not supported");
            }

            @Override
            public CommandBuilder prepareWithInitCommand(String command) {
                throw new UnsupportedOperationException("Opening this shell is not supported");
            }
        };
    }

    CommandBuilder prepareWithoutInitCommand();

    CommandBuilder prepareWithInitCommand(String command);
}
