/*
 * Models a VM whose guest shell is reached through a hypervisor host, keeping VM status in a
 * stateful store. control() opens the host's shared session, lets prepareHostShell adapt it and
 * refreshes guest state. It then closes any separate host shell, rejects stopped VMs and returns a
 * guest shell. The guest shell's hooks record OS details on init and mark the VM unconnectable on
 * startup failure. validate follows the same host steps and test-starts a complete guest shell
 * when the VM is running.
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

import java.util.function.Consumer;

public interface VmStore<T extends g> extends DataStore, ShellStore, StatefulDataStore<T> {

    DataStoreEntryRef<ShellStore> getHypervisorHost();

    FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl dock);

    @Override
    Class<T> getStateClass();

    default Consumer<Throwable> onFail() {
        return throwable -> {
            // License failures leave state untouched. Any other failure stores connectable=false.
            if (throwable instanceof LicenseRequiredException) {
                return;
            }

            var newState = getState()
                    .toBuilder()
                    .connectable(false)
                    .build();
            setState(newState.asNeeded());
        };
    }

    default ShellControl prepareHostShell(ShellControl pc) {
        // By default the shared session is used as is. An override returning a different shell
        // makes callers close that shell afterwards.
        return pc;
    }

    ShellControl createGuestShell();

    default void prepareGuestShell(ShellControl pc) {}

    @Override
    default ShellControlFunction shellFunction() {
        return new ShellControlFunction() {
            @Override
            public ShellControl control() {
                var vmHostParent = getHypervisorHost().getStore();
                var sharedSession = vmHostParent.getOrStartSession();
                var prepared = prepareHostShell(sharedSession);
                var hostSc = prepared.onStartupFail(onFail()).start();
                try {
                    updateGuestState(hostSc);
                } finally {
                    // Only a distinct prepared shell is closed. The shared session belongs to the
                    // host store and stays open.
                    if (prepared != sharedSession) {
                        hostSc.close();
                    }
                }

                // Runs after updateGuestState, so the running flag reflects the host's latest
                // view.
                throwIfNotRunning();

                var sc = createGuestShell();
                sc.withSourceStore(VmStore.this);
                // Records OS type, original dialect and OS name on init;
                // VmSshStore.getUsedDesktopDialect reads this dialect.
                sc.onInit(shellControl -> {
                    var newState = getState()
                            .toBuilder()
                            .osType(shellControl.getOsType())
                            .shellDialect(shellControl.getOriginalShellDialect())
                            .connectable(true)
                            .osName(shellControl.getOsName())
                            .build();
                    setState(newState.asNeeded());
                });
                sc.onStartupFail(onFail());
                prepareGuestShell(sc);
                return sc;
            }
        };
    }

    @Override
    default void validate() {

        // We started a new connection to check if it is connectable
        var session = getHypervisorHost().getStore().getOrStartSession();
        var cc = prepareHostShell(session)
                .onStartupFail(onFail())
                .start();
        try {
            // The host shell has already started, so connectable is set to true before the guest
            // state is refreshed.
            var newState = getState()
                    .toBuilder()
                    .connectable(true)
                    .build();
            setState(newState);

            updateGuestState(cc);

            // Only a running VM gets a trial guest shell. It is started and closed at once, so its
            // init and failure hooks update state.
            if (Boolean.TRUE.equals(getState().getRunning())) {
                // Check with our internal shell as if the function might be executed
                try (var guest = createCompleteGuestShell().start()) {}
            }
        } catch (Throwable e) {
            // Any failure still closes a distinct prepared shell; a close error is attached as
            // suppressed before rethrowing.
            if (cc != null && cc != session) {
                try {
                    cc.close();
                } catch (Throwable t) {
                    e.addSuppressed(t);
                }
            }
            throw e;
        }
        if (cc != null && cc != session) {
            cc.close();
        }
    }

    default ShellControl createCompleteGuestShell() {
        // Same hook setup as in control(), without the host refresh or the running check.
        var sc = createGuestShell();
        sc.withSourceStore(this);
        sc.onInit(shellControl -> {
            var newState = getState()
                    .toBuilder()
                    .osType(shellControl.getOsType())
                    .shellDialect(shellControl.getOriginalShellDialect())
                    .connectable(true)
                    .osName(shellControl.getOsName())
                    .build();
            setState(newState.asNeeded());
        });
        sc.onStartupFail(onFail());
        prepareGuestShell(sc);
        return sc;
    }

    void updateGuestState(ShellControl sc);

    default void throwIfNotRunning() {
        // A null running flag counts as not running.
        if (!Boolean.TRUE.equals(getState().getRunning())) {
            throw ErrorEventFactory.expected(new IllegalStateException("VM is not running"));
        }
    }
}
