// Stand-in for the host application's ParentSystemAccess: how a shell layer reaches the system below it.
package io.miraria.app.process;

import io.miraria.core.FilePath;

public interface ParentSystemAccess {

    static ParentSystemAccess identity() {
        return new ParentSystemAccess() {
            @Override
            public boolean supportsSameUsers() {
                return true;
            }

            @Override
            public boolean supportsExecutables() {
                return true;
            }

            @Override
            public boolean supportsExecutableEnvironment() {
                return true;
            }

            @Override
            public FilePath translateFromLocalSystemPath(FilePath path) {
                return path;
            }

            @Override
            public boolean isIdentity() {
                return true;
            }
        };
    }

    static ParentSystemAccess none() {
        return new ParentSystemAccess() {
            @Override
            public boolean supportsSameUsers() {
                return false;
            }

            @Override
            public boolean supportsExecutables() {
                return false;
            }

            @Override
            public boolean supportsExecutableEnvironment() {
                return false;
            }

            @Override
            public FilePath translateFromLocalSystemPath(FilePath path) {
                throw new UnsupportedOperationException("No access to the local system");
            }

            @Override
            public boolean isIdentity() {
                return false;
            }
        };
    }

    /** Access through two layers: first the outer (a), then the inner (b). */
    static ParentSystemAccess combine(ParentSystemAccess a, ParentSystemAccess b) {
        return new ParentSystemAccess() {
            @Override
            public boolean supportsSameUsers() {
                return a.supportsSameUsers() && b.supportsSameUsers();
            }

            @Override
            public boolean supportsExecutables() {
                return a.supportsExecutables() && b.supportsExecutables();
            }

            @Override
            public boolean supportsExecutableEnvironment() {
                return a.supportsExecutableEnvironment() && b.supportsExecutableEnvironment();
            }

            @Override
            public FilePath translateFromLocalSystemPath(FilePath path) {
                return b.translateFromLocalSystemPath(a.translateFromLocalSystemPath(path));
            }

            @Override
            public boolean isIdentity() {
                return a.isIdentity() && b.isIdentity();
            }
        };
    }

    boolean supportsSameUsers();

    boolean supportsExecutables();

    boolean supportsExecutableEnvironment();

    FilePath translateFromLocalSystemPath(FilePath path);

    boolean isIdentity();

    /** Whether files of the system below can be read and written from here. */
    default boolean supportsFileSystemAccess() {
        return isIdentity();
    }

    /** The path on the system below for a path on this system. */
    default FilePath translateToLocalSystemPath(FilePath path) {
        return path;
    }

    default boolean supportsAnyAccess() {
        return isIdentity() || supportsSameUsers() || supportsExecutables() || supportsExecutableEnvironment();
    }
}
