/*
 * Offers and runs a scan that registers a graphical file manager found on a Linux, desktop-capable
 * connection as a desktop application entry. create decides whether the scan is offered at all and
 * how it is flagged, using one shell command to look for listening ports in the VNC range and
 * another to look for session binaries. scan then probes a fixed list of program names on the same
 * shell and adds an entry for the first one found.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.core.OsType;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;

import java.util.List;
import java.util.stream.IntStream;

public final class RemoteFileManagerScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl cc) {
        // Returning null offers no opportunity, so other stores and stores without desktop access
        // are excluded before any command runs.
        if (!(entry.getStore() instanceof DesktopBaseStore store) || !store.supportsDesktopAccess()) {
            return null;
        }

        if (cc.getOsType() != OsType.LINUX) {
            return null;
        }

        // Skip if a VNC port is already listening
        var lsof = cc.command("lsof -i -P -n").readStdoutIfPossible();
        // If the lsof output can't be read, the list stays empty and the check passes; otherwise
        // each port 5900 to 5999 is tested against every line, e.g. a line holding ":5901" and
        // "LISTEN" puts 5901 in the list.
        var open = lsof.isEmpty()
                ? List.<Integer>of()
                : IntStream.range(5900, 6000).filter(p -> {
                    return lsof.get().lines().anyMatch(me -> me.contains(":" + p) && me.contains("LISTEN"));
                }).boxed().toList();
        if (!open.isEmpty()) {
            return null;
        }

        var needsVnc = cc.command(CommandBuilder.of().add("ls", "/usr/bin/*session"))
                .readStdoutIfPossible()
                .map(s -> !s.isBlank())
                .orElse(false);
        return new ScanOpportunity(this, "remoteFileManager", !needsVnc);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl cc) throws Exception {
        var knownFileManagers = List.of("nautilus", "dolphin", "thunar", "files");
        // List order sets priority, because the break stops at the first program found, and
        // addStoreIfNotPresent leaves an existing entry of that name alone.
        for (var fm : knownFileManagers) {
            var found = cc.view().findProgram(fm);
            if (found.isPresent()) {
                var store = DesktopApplicationStore.builder()
                        .desktop(entry.ref())
                        .path(fm)
                        .build();
                var name = DataStoreFormatter.capitalize(fm);
                DataStorage.get().addStoreIfNotPresent(name, store);
                break;
            }
        }
    }
}
