// Stand-in for the host application's WorkingDirectoryFunction: the directory a shell starts in.
package io.miraria.app.process;

import io.miraria.core.FilePath;

public interface WorkingDirectoryFunction {

    static WorkingDirectoryFunction none() {
        return new WorkingDirectoryFunction() {
            @Override
            public boolean isFixed() {
                return true;
            }

            @Override
            public boolean isSpecified() {
                return false;
            }

            @Override
            public FilePath apply(ShellControl shellControl) {
                return null;
            }
        };
    }

    static WorkingDirectoryFunction fixed(FilePath path) {
        return new WorkingDirectoryFunction() {
            @Override
            public boolean isFixed() {
                return true;
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            public FilePath apply(ShellControl shellControl) {
                return path;
            }
        };
    }

    boolean isFixed();

    boolean isSpecified();

    FilePath apply(ShellControl shellControl);
}
