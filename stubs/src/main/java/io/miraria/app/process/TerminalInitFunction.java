// Stand-in for the host application's TerminalInitFunction: an optional command run when a terminal opens.
package io.miraria.app.process;

public interface TerminalInitFunction {

    static TerminalInitFunction none() {
        return new TerminalInitFunction() {
            @Override
            public boolean isSpecified() {
                return false;
            }

            @Override
            public String apply(ShellControl shellControl) {
                return null;
            }
        };
    }

    static TerminalInitFunction fixed(String command) {
        return new TerminalInitFunction() {
            @Override
            public boolean isSpecified() {
                return command != null;
            }

            @Override
            public String apply(ShellControl shellControl) {
                return command;
            }
        };
    }

    boolean isSpecified();

    String apply(ShellControl shellControl);
}
