/*
 * Looks for common shells on a connected host and adds a shell environment entry for each one that
 * is installed but not yet registered for that host. `scan` first picks candidate dialects by OS
 * type. It keeps those that have no usable environment entry for this host and whose executable
 * the shell control can find. If every remaining candidate belongs to a set of shells treated as
 * already covered, nothing is added. Otherwise each remaining candidate is added as a store under
 * the host and validated, and validation failures are reported as errors.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ShellScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
        // The opportunity is listed under the name "shells".
        return new ScanOpportunity(this, "shells", false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) {
        // The candidate list depends on the host OS. OS types not matched here get only bash and
        // sh.
        var defaults =
                switch (sc.getOsType()) {
                    case OsType.Windows ignored ->
                            List.of(
                                    ShellDialects.CMD,
                                    ShellDialects.POWERSHELL,
                                    ShellDialects.POWERSHELL_CORE,
                                    ShellDialects.NUSHELL);
                    case OsType.Linux ignored ->
                            List.of(
                                    ShellDialects.BASH,
                                    ShellDialects.SH,
                                    ShellDialects.ZSH,
                                    ShellDialects.FISH,
                                    ShellDialects.POWERSHELL_CORE,
                                    ShellDialects.NUSHELL,
                                    ShellDialects.XONSH);
                    case OsType.Bsd ignored ->
                            List.of(ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.NUSHELL);
                    case OsType.Solaris ignored ->
                            List.of(ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.NUSHELL);
                    case OsType.MacOs ignored ->
                            List.of(
                                    ShellDialects.SH,
                                    ShellDialects.BASH,
                                    ShellDialects.SH,
                                    ShellDialects.ZSH,
                                    ShellDialects.FISH,
                                    ShellDialects.POWERSHELL_CORE,
                                    ShellDialects.NUSHELL);
                    default -> List.of(ShellDialects.BASH, ShellDialects.SH);
                };

        var missing = new ArrayList<ShellDialect>();

        for (var dialect : defaults) {
            // A dialect counts as present when a usable `ShellEnvironmentStore` entry exists whose
            // host is this entry and whose shell equals the dialect. Unusable entries are ignored,
            // so a broken entry does not block adding a new one.
            var exists = DataStorage.get().getStoreEntries().stream()
                    .anyMatch(e -> {
                        if (!e.getValidity().isUsable() || !(e.getStore() instanceof ShellEnvironmentStore ses)) {
                            return false;
                        }

                        return entry.equals(ses.getHost().get())
                                && dialect.equals(ses.getShell());
                    });
            if (!exists) {
                // Don't waste performance on looking for a program when it already exists
                if (sc.view().findProgram(dialect.getExecutableName()).isPresent()) {
                    missing.add(dialect);
                }
            }
        }

        var existing =
                new HashSet<ShellDialect>();
        // On hosts other than Windows, sh, ash and dash are always treated as covered. The host's
        // own login dialect is added on every OS.
        if (sc.getOsType() != OsType.WINDOWS) {
            existing.add(ShellDialects.SH);
            existing.add(ShellDialects.ASH);
            existing.add(ShellDialects.DASH);
        }

        existing.add(sc.getShellDialect());

        // Adding happens only when at least one missing dialect falls outside the covered set, and
        // then every missing dialect is added. For example, a Linux host using bash with missing =
        // [bash, sh] adds nothing, while missing = [bash, zsh] adds both.
        if (existing.containsAll(missing)) {
            return;
        }

        var storage = DataStorage.get();
        if (storage == null) {
            return;
        }

        for (var dialect : missing) {
            // The store is added under the host entry, named after the dialect's display name, and
            // only if it is not already present.
            var add = storage.addStoreIfNotPresent(
                    entry,
                    dialect.getDisplayName(),
                    ShellEnvironmentStore.builder()
                            .host(entry.ref())
                            .shell(dialect)
                            .build());
            try {
                // Each new entry is validated at once. Any failure is reported, except a
                // `ProcessOutputException` whose output contains this syntax-error text, which
                // skips that dialect without a report.
                add.validateOrThrow();
            } catch (Throwable t) {
                if (t instanceof ProcessOutputException pe) {
                    if (pe.getOutput().contains("Syntax error: \"(\" unexpected")) {
                        continue;
                    }
                }
                ErrorEventFactory.fromThrowable(t).handle();
            }
        }
    }
}
