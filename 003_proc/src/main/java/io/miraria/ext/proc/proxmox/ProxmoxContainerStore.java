/*
 * Models one Proxmox container as a shell store that is reached through its install's host.
 * shellFunction opens a subshell on the host's shell that runs pct exec with su -l, optionally as
 * the identity's user, and elevates it with the Proxmox elevation function. start, stop and pause
 * check the install's license, run pct start, stop or suspend on the host's session, and then
 * record the new running flag and state string. Container state is held in ContainerStoreState
 * through StatefulDataStore. A startup failure whose message reports a failed exec marks that
 * state as shell-missing.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.PackagePrivate;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@Value
@JsonTypeName("proxmoxContainer")
public class ProxmoxContainerStore implements ShellStore, StatefulDataStore<ContainerStoreState>, ProxmoxVmidStore {

    /**
     * Owning install. Its host supplies the parent shell, and its license checks gate both the
     * shells and the lifecycle commands.
     */
    DataStoreEntryRef<ProxmoxStore> install;
    /**
     * Container id that is passed to each pct command and exposed as the fixed id through
     * ProxmoxVmidStore.
     */
    int vmid;

    String name;

    @PackagePrivate
    IdentityValue identity;

    @Override
    public void checkComplete() {
        Validators.nonNull(install);
        Validators.isType(install, ProxmoxStore.class);
        install.checkComplete();

        // The identity is optional, so it is validated only when set.
        if (identity != null) {
            identity.checkComplete();
        }
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        var o = (ProxmoxContainerStore) other;

        // Keeps this store's vmid and install and takes the other's name. It keeps this identity
        // unless that is null, so an existing identity is not overwritten by a merge.
        return toBuilder()
                .name(o.name)
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            @Override
            public ShellControl control(ShellControl parent) {
                var open = new ShellOpenFunction() {
                    @Override
                    public CommandBuilder prepareWithoutInitCommand() {
                        // Builds pct exec <vmid> -- su -l and appends the quoted username when the
                        // identity has a user; for vmid 105 without a user the command is pct exec
                        // 105 -- su -l.
                        var cmd = CommandBuilder.of()
                                .add("pct", "exec", getVmid() + "", "--", "su", "-l");
                        if (identity != null && identity.unwrap().getUsername().hasUser()) {
                            cmd.addQuoted(identity.unwrap().getUsername().retrieveUsername());
                        }
                        return cmd;
                    }

                    @Override
                    public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                        var cmd = CommandBuilder.of()
                                .add("pct", "exec", getVmid() + "", "--", "su", "-l");
                        if (identity != null && identity.unwrap().getUsername().hasUser()) {
                            cmd.addQuoted(identity.unwrap().getUsername().retrieveUsername());
                        }
                        // Uses the same prefix, then adds -c and the command unaltered, so su runs
                        // it in the login shell.
                        return cmd.add("-c").addLiteral(command);
                    }
                };

                // The container shell runs inside the host's shell rather than opening its own
                // connection.
                var pc = parent.subShell();
                // Both dumb and terminal openings use the same command.
                pc.setDumbOpen(open);
                pc.setTerminalOpen(open);
                pc.elevated(ProxmoxCommands.elevationFunction()).withSourceStore(ProxmoxContainerStore.this).withShellStateInit(ProxmoxContainerStore.this);
                // When the identity carries a password, elevation tries it first and falls back to
                // the handler set before this line.
                if (identity != null && identity.unwrap().getPassword() != null) {
                    pc.setElevationHandler(new BaseElevationHandler(ProxmoxContainerStore.this, identity.unwrap().getPassword()).orElse(pc.getElevationHandler()));
                }
                pc.onStartupFail(ex -> {
                    // License failures are skipped so that they are not recorded as a missing
                    // shell.
                    if (ex instanceof LicenseRequiredException) {
                        return;
                    }

                    // An exec failure means the container has no usable shell
                    var notRunning = ex.getMessage() != null && ex.getMessage().contains("Failed to exec");
                    if (notRunning) {
                        ContainerStoreState newState = ProxmoxContainerStore.this.getState().toBuilder()
                                .shellMissing(true)
                                .build()
                                .asNeeded();
                        // Persists shellMissing so that the provider's informationString can show
                        // the no-shell note.
                        ProxmoxContainerStore.this.setState(newState);
                    }
                });
                // When the install reports a license requirement, the subshell is marked as
                // needing that feature.
                var licensed = install.getStore().checkLicenseRequirement();
                if (licensed.isPresent()) {
                    pc.requireLicensedFeature(licensed.get());
                }
                return pc;
            }

            @Override
            public ShellStore getParentStore() {
                // The parent is the install's host store, not the install itself.
                return install.getStore().getHost().getStore();
            }
        };
    }

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    @Override
    public void start() {
        // Throws before any command runs if the license check fails.
        getInstall().getStore().checkLicenseOrThrow();

        var sc = ((ShellStore) getInstall().getStore()
                .getHost()
                .getStore())
                .getOrStartSession();
        var cmd = CommandBuilder.of().add("pct", "start", getVmid() + "");
        sc.command(cmd).elevated(ProxmoxCommands.elevationFunction()).execute();
        // The state is set directly from the requested action rather than re-read from the host.
        var newState = getState().toBuilder()
                .running(true)
                .containerState("running")
                .build();
        setState(newState);
    }

    @Override
    public void stop() {
        getInstall().getStore().checkLicenseOrThrow();

        var sc = ((ShellStore) getInstall().getStore()
                .getHost()
                .getStore())
                .getOrStartSession();
        var cmd = CommandBuilder.of().add("pct", "stop", getVmid() + "");
        sc.command(cmd).elevated(ProxmoxCommands.elevationFunction()).execute();
        var newState = getState().toBuilder()
                .running(false)
                .containerState("stopped")
                .build();
        setState(newState);
    }

    public void pause() {
        getInstall().getStore().checkLicenseOrThrow();

        var sc = ((ShellStore) getInstall().getStore()
                .getHost()
                .getStore())
                .getOrStartSession();
        var cmd = CommandBuilder.of().add("pct", "suspend", getVmid() + "");
        sc.command(cmd).elevated(ProxmoxCommands.elevationFunction()).execute();
        // A suspended container counts as not running, so shouldShow may hide it.
        var newState = getState().toBuilder()
                .running(false)
                .containerState("suspended")
                .build();
        setState(newState);
    }

    @Override
    public int getVmid() {
        return vmid;
    }
}
