package io.miraria.ext.proc.vm;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;
import io.miraria.ext.proc.util.GuestExecPredicates;

import java.util.function.Predicate;

/**
 * The second opinion on a guest's reachability, asked when the SSH port probe from the hypervisor
 * host fails: the guest itself is asked through guest exec.
 */
public final class VmReachability {

    /**
     * A POSIX guest counts as reachable when its own SSH port listens, so that only the path from
     * the hypervisor is blocked (a direct connection can still work).
     */
    public static boolean checkReachable(VmStore<?> store, ShellControl sc, Predicate<CommandBuilder> guestExec) {
        // Only SSH stores carry a port. All others, and SSH stores without one, are probed on 22.
        var port = store instanceof VmSshStore<?> s && s.getPort() != null ? s.getPort() : 22;
        var script = "(ss -ltn || netstat -ltn) 2>/dev/null | grep -q -E '[:.]" + port + "[[:space:]]'";
        // grep -q exits zero only on a match, so the script's exit status carries the answer.
        return guestExec.test(CommandBuilder.of().add("/bin/sh", "-c").addQuoted(script));
    }

    /**
     * A Windows guest without SSH is still reached through a PowerShell session by its VM id, so
     * it counts as reachable when it runs a command at all.
     */
    public static boolean checkReachable(VmStore<?> store, ShellControl sc, OsType osType) {
        var guestExec = GuestExecPredicates.wrap(store.guestExecPredicate(sc));
        if (osType != OsType.WINDOWS) {
            return checkReachable(store, sc, guestExec);
        }
        return guestExec.test(CommandBuilder.of().add("hostname"));
    }
}
