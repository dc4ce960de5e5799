/*
 * Caches per-shell sudo facts: whether elevation needs a password and which sudo program to call.
 * All three public methods synchronize on the instance, so the lazily filled lookup and the flag
 * are read and written under one lock.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.SudoCache;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class ShellSudoCache implements SudoCache {

    private final ShellControl shellControl;
    /**
     * Stays null until setRequiresPassword is called, and null is read as "password required".
     */
    private Boolean passwordRequired;
    /**
     * Null means the lookup has not run yet; a set reference that holds null records that no
     * usable sudo was found.
     */
    private AtomicReference<FilePath> sudoExecutableCache;

    public ShellSudoCache(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    @Override
    public synchronized void setRequiresPassword() {
        this.passwordRequired = true;
    }

    @Override
    public synchronized boolean requiresPassword() {
        // Root and Windows shells report that no password is needed, whatever the flag holds.
        if (shellControl.view().isRoot()) {
            return false;
        }

        if (shellControl.getOsType() == OsType.WINDOWS) {
            return false;
        }

        return passwordRequired == null ? true : passwordRequired;
    }

    @Override
    public synchronized Optional<FilePath> getSudoExecutable() {
        // The lookup result, including a missing sudo, is cached after the first call
        if (sudoExecutableCache != null) {
            return Optional.ofNullable(sudoExecutableCache.get());
        }

        sudoExecutableCache = new AtomicReference<>();
        Optional<FilePath> sudo = null;
        // sudo.ws is preferred on non-Windows systems. Otherwise a plain sudo is accepted on
        // Windows, and elsewhere only if its found path, lower-cased, does not contain
        // "system32/sudo".
        if (shellControl.getOsType() != OsType.WINDOWS
                && shellControl.view().findProgram("sudo.ws").isPresent()) {
            sudoExecutableCache.set(FilePath.of("sudo.ws"));
        } else if ((sudo = shellControl.view().findProgram("sudo")).isPresent()
                && (shellControl.getOsType() == OsType.WINDOWS
                        || !sudo.get().toString().toLowerCase().contains("system32/sudo"))) {
            sudoExecutableCache.set(FilePath.of("sudo"));
        } else {
            sudoExecutableCache.set(null);
        }
        return Optional.ofNullable(sudoExecutableCache.get());
    }
}
