// Stand-in for the host application's ElevationFunction: decides whether a sub shell launch gets elevated.
package io.miraria.app.process;

public interface ElevationFunction {

    static ElevationFunction none() {
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return null;
            }

            @Override
            public boolean isSpecified() {
                return false;
            }

            @Override
            public boolean apply(ShellControl shellControl) {
                return false;
            }
        };
    }

    /** Always elevates; the prefix names what asks for it. */
    static ElevationFunction elevated(String prefix) {
        return of(prefix, shellControl -> true);
    }

    /** Elevates as the given function does, unless the shell already runs as root. */
    static ElevationFunction ifNotRoot(ElevationFunction function) {
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return function.getPrefix();
            }

            @Override
            public boolean isSpecified() {
                return function.isSpecified();
            }

            @Override
            public boolean apply(ShellControl shellControl) {
                return !shellControl.view().isRoot() && function.apply(shellControl);
            }
        };
    }

    /** Elevates where the check says so for the shell. */
    static ElevationFunction of(String prefix, io.miraria.core.FailableFunction<ShellControl, Boolean, Exception> check) {
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return prefix;
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            @lombok.SneakyThrows
            public boolean apply(ShellControl shellControl) {
                return check.apply(shellControl);
            }
        };
    }

    String getPrefix();

    boolean isSpecified();

    boolean apply(ShellControl shellControl);
}
