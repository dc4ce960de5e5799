/*
 * Keeps a static list of shell controls, with both methods synchronized on the class so that
 * adding and scanning do not interleave. reset logs one info event with the UUID of each
 * registered shell that still reports running.
 */
package io.miraria.ext.proc;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.ShellControl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class SubShellHooks {

    private static final List<ShellControl> activeShells = new ArrayList<>();

    public static synchronized void register(ShellControl sc) {
        activeShells.add(sc);
    }

    public static synchronized void reset() {
        // isRunning(true) decides which registered shells count as still active.
        var still = activeShells.stream().filter(shellControl -> shellControl.isRunning(true)).toList();

        var uuids = still.stream().map(shellControl -> shellControl.getUuid()).toList();
        for (UUID uuid : uuids) {
            TrackEvent.withInfo("Registered still active shell")
                    .tag("id", uuid.toString())
                    .handle();
        }
    }
}
