// Stand-in for the host application's SudoCache: per-shell cache of sudo availability and password need.
package io.miraria.app.process;

import io.miraria.core.FilePath;

import java.util.Optional;

public interface SudoCache {

    void setRequiresPassword();

    boolean requiresPassword();

    Optional<FilePath> getSudoExecutable();
}
