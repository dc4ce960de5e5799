package io.miraria.ext.proc.util;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.core.FailableFunction;

import java.util.function.Predicate;

/**
 * Guest-exec probes of the VM stores: a function that runs a command inside a guest through the
 * hypervisor (guest agent, vmrun, PowerShell Direct) and tells whether it succeeded.
 */
public final class GuestExecPredicates {

    /**
     * A probe that answers false instead of failing: a guest that cannot be asked is not
     * reachable that way. The failure is logged, not shown.
     */
    public static Predicate<CommandBuilder> wrap(FailableFunction<CommandBuilder, Boolean, Exception> exec) {
        return command -> {
            try {
                // A null result counts as false, the same as a failed run.
                return Boolean.TRUE.equals(exec.apply(command));
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).omit().handle();
                // Any exception makes the probe answer false instead of failing the caller.
                return false;
            }
        };
    }
}
