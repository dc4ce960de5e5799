/*
 * Represents one named container under a container install entry and opens shells into it through
 * the install's host. Start, stop and shell opening each query the container CLI through a host
 * session and write the reported state back into the shared persisted ContainerStoreState. The
 * startup-failure callback also writes to that state, marking the container as not running.
 * getFixedId derives an id from the name alone, and merge keeps this store's fields except
 * identity, which falls back to the other store's.
 */
package io.miraria.ext.proc.applecontainer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("appleContainer")
@Jacksonized
@Value
@Getter
@SuperBuilder(toBuilder = true)
@AllArgsConstructor
public class AppleContainerStore
        implements FixedChildStore,
                NameableStore,
                ShellStore,
                StatefulDataStore<ContainerStoreState>,
        StartableStore,
                StoppableStore {

    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    /**
     * Reference to the install entry; the host of its store supplies the session used for every
     * CLI call in this class.
     */
    DataStoreEntryRef<AppleContainerInstallStore> install;

    String name;

    IdentityValue identity;

    @Override
    public void checkComplete() {
        // The install must be present and of the install type before its own completeness check
        // runs; identity is optional and is only checked when set.
        Validators.nonNull(install);
        Validators.isType(install, AppleContainerInstallStore.class);
        install.checkComplete();

        Validators.nonNull(name);
        if (identity != null) {
            identity.checkComplete();
        }
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash over the name only, so two containers with the same name get the same id
        // regardless of install or identity.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // Unchecked cast, so other must be an AppleContainerStore; install and name come from this
        // store, and identity comes from this store when set, else from other.
        var o = (AppleContainerStore) other;
        return toBuilder()
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            private final AppleContainerStore store = AppleContainerStore.this;

            @Override
            public ShellControl control(ShellControl parent) {
                // Container state is queried through the host's getOrStartSession session rather
                // than through the parent shell handed in.
                var parentStore = store.getInstall().getStore().getHost().getStore();
                refreshContainerState(parentStore.getOrStartSession());
                var username = store.identity != null ? store.identity.unwrap().getUsername().retrieveUsername() : null;
                // The supplier reports true when the stored OS name contains alpine in any letter
                // case; a null OS name gives false.
                var sc = new ContainerCli(parent).openShell(store.name, username, () -> {
                    var s = store.getState();
                    return s.getOsName() != null && s.getOsName().toLowerCase().contains("alpine");
                });
                sc.withSourceStore(store);
                // A password elevation handler is installed only when the identity carries a
                // password, and it falls back to the shell's existing handler.
                if (store.identity != null && store.identity.unwrap().getPassword() != null) {
                    sc.setElevationHandler(new BaseElevationHandler(
                                    store,
                                    store.identity.unwrap().getPassword())
                            .orElse(sc.getElevationHandler()));
                }
                sc.withShellStateInit(store);
                // License failures leave the state untouched; any other startup failure sets
                // running to false and stores a fixed failure text as the container state.
                sc.onStartupFail(throwable -> {
                    if (throwable instanceof LicenseRequiredException) {
                        return;
                    }

                    var mod = store.getState();
                    mod = mod.toBuilder()
                            .running(false)
                            .containerState("Connection failed")
                            .build();
                    store.setState(mod);
                });
                return sc;
            }

            @Override
            public ShellStore getParentStore() {
                return store.getInstall().getStore().getHost().getStore();
            }
        };
    }

    private void refreshContainerState(ShellControl pc) {
        var mod = getState();
        var cli = new ContainerCli(pc);
        var state = cli.getContainerState(name);
        // Only the exact string running sets the flag; any other value, including null, gives
        // false while the raw text is still stored.
        var running = "running".equals(state);
        mod = mod.toBuilder().containerState(state).running(running).build();
        setState(mod);
    }

    /**
     * Start and stop both refresh the state afterwards through the same session, so the stored
     * state shows what the CLI reports after the command.
     */
    public void start() {
        var pc = getInstall().getStore().getHost().getStore().getOrStartSession();
        var cli = new ContainerCli(pc);
        cli.startContainer(name);
        refreshContainerState(pc);
    }

    public void stop() {
        var pc = getInstall().getStore().getHost().getStore().getOrStartSession();
        var cli = new ContainerCli(pc);
        cli.stopContainer(name);
        refreshContainerState(pc);
    }

    public String getName() {
        return name;
    }
}
