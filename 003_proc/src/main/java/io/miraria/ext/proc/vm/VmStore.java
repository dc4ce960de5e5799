/*
 * Models a virtual machine that is reached through a shell on its hypervisor host, and keeps its
 * persisted state up to date on the way to a guest shell. Both shellFunction and validate follow
 * the same order: open the host session, let the implementation adjust it, read guest state from
 * it, then build the guest shell. A guest shell that starts writes its OS details and
 * connectable=true into the state. A startup failure marks the VM not connectable through onFail,
 * unless the failure is a license error. Implementations supply the hypervisor host, the guest
 * shell and the way guest state is read.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.core.FailableFunction;
import io.miraria.ext.base.host.HostAddressIdentityStore;
import io.miraria.ext.base.host.HostAddressTunnelStore;

import java.util.function.Consumer;

public interface VmStore<T extends VmStoreState>
        extends DataStore,
                ShellStore,
                StatefulDataStore<T>,
                HostAddressIdentityStore,
                HostAddressTunnelStore {

    DataStoreEntryRef<ShellStore> getHypervisorHost();

    FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl parent);

    @Override
    Class<T> getStateClass();

    /**
     * The returned handler stores a copy of the state with connectable set to false. A
     * LicenseRequiredException leaves the state untouched, so a missing license is not shown as a
     * broken connection.
     */
    default Consumer<Throwable> onFail() {
        return t -> {
            if (t instanceof LicenseRequiredException) {
                return;
            }

            var state = getState();
            T newState = state.toBuilder()
                    .connectable(false)
                    .build()
                    .asNeeded();
            setState(newState);
        };
    }

    /**
     * Callers compare the result with the parent and close it only when it is a different object,
     * so returning the parent keeps the host session from getOrStartSession open.
     */
    default ShellControl prepareHostShell(ShellControl parent) {
        return parent;
    }

    ShellControl createGuestShell();

    default void prepareGuestShell(ShellControl parent) {}

    @Override
    default ShellControlFunction shellFunction() {
        return new ShellControlFunction() {
            // Holds the enclosing store as a raw VmStore, which is why the state read below is
            // cast to VmStoreState.
            private final VmStore store = VmStore.this;

            @Override
            public ShellControl control() {
                // Host state is refreshed and checked before any guest shell is created, so a
                // stopped VM fails here with an expected error rather than during guest startup.
                var hostControl = ((ShellStore) store.getHypervisorHost().getStore()).getOrStartSession();
                var prepared = store.prepareHostShell(hostControl);
                var started = prepared.onStartupFail(store.onFail()).start();
                try {
                    store.updateGuestState(started);
                } finally {
                    if (prepared != hostControl) {
                        started.close();
                    }
                }
                store.throwIfNotRunning();

                var sc = store.createGuestShell();
                sc.withSourceStore(this.store);
                // On a successful guest init, the OS type, dialect and name are recorded and
                // connectable is set to true; createCompleteGuestShell does the same.
                sc.onInit(shellControl -> {
                    var newState = ((VmStoreState) store.getState())
                            .toBuilder()
                            .osType(shellControl.getOsType())
                            .shellDialect(shellControl.getOriginalShellDialect())
                            .connectable(true)
                            .osName(shellControl.getOsName())
                            .build();
                    store.setState(newState.asNeeded());
                });
                sc.onStartupFail(store.onFail());
                store.prepareGuestShell(sc);
                return sc;
            }
        };
    }

    @Override
    default void validate() {
        // Validation refreshes the host side first and probes the guest only if the refreshed
        // state reports it running.
        var hostControl = ((ShellStore) getHypervisorHost().getStore()).getOrStartSession();
        var prepared = prepareHostShell(hostControl);
        var proc = prepared.onStartupFail(onFail()).start();
        try {
            // Setting connectable to true before updateGuestState clears a false flag left by an
            // earlier failure; a new failure sets it back through onFail.
            var newState = getState()
                    .toBuilder()
                    .connectable(true)
                    .build();
            setState((T) newState);
            updateGuestState(proc);

            // Only try a guest shell if the VM is running
            if (Boolean.TRUE.equals(getState().getRunning())) {
                // The guest shell is started and closed at once. Its onInit and onStartupFail
                // hooks update the state, and any startup exception propagates out of validate.
                try (var sub = createCompleteGuestShell().start()) {}
            }
        } finally {
            if (prepared != hostControl) {
                proc.close();
            }
        }
    }

    /**
     * Builds the same guest shell as shellFunction, but skips the host refresh and the running
     * check; the caller must start it.
     */
    default ShellControl createCompleteGuestShell() {
        var sc = createGuestShell();
        sc.withSourceStore(this);
        sc.onInit(shellControl -> {
            T newState = getState()
                    .toBuilder()
                    .osType(shellControl.getOsType())
                    .shellDialect(shellControl.getOriginalShellDialect())
                    .connectable(true)
                    .osName(shellControl.getOsName())
                    .build()
                    .asNeeded();
            setState(newState);
        });
        sc.onStartupFail(onFail());
        prepareGuestShell(sc);
        return sc;
    }

    /**
     * validate and throwIfNotRunning read getRunning right after this call, so the running flag
     * they check is whatever this method leaves in the state.
     */
    void updateGuestState(ShellControl proc);

    /**
     * A null running flag counts as not running, just like false.
     */
    default void throwIfNotRunning() {
        if (!Boolean.TRUE.equals(getState().getRunning())) {
            throw ErrorEventFactory.expected(new IllegalStateException("VM is not running"));
        }
    }
}
