/*
 * Represents one libvirt domain under a virsh hypervisor and drives it through virsh commands run
 * via the hypervisor's command view. Start, stop and pause each check the libvirt license, issue
 * one command and then re-read the domain state, which refreshVmState stores as the raw state
 * string plus a running flag. updateGuestState builds on that refresh to find the guest IP and
 * test reachability, first by an SSH port scan and otherwise through guestExecPredicate. That
 * predicate runs commands inside the guest via the QEMU guest agent and polls readExit for the
 * result. The name doubles as the fixed child id, and merge keeps a user-set identity across
 * re-listings.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.ssh.SshHostChecks;
import io.miraria.ext.proc.util.GuestExecPredicates;
import io.miraria.ext.proc.vm.VmReachability;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("virshDomain")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class VirshDomainStore extends VmSshStore<VmStoreState>
        implements FixedChildStore, NameableStore, StartableStore, StoppableStore, PauseableStore {

    /**
     * Parent hypervisor. Its URI is passed to every guest agent call, and its command view serves
     * the state, address, start, stop and save requests.
     */
    private final DataStoreEntryRef<VirshHypervisorStore> hypervisor;
    /**
     * Domain name as virsh knows it. It identifies the domain in each command and is hashed into
     * the fixed id.
     */
    private final String name;

    /**
     * The hypervisor must be non-null and a VirshHypervisorStore before its own completeness check
     * runs, and the domain name must be non-empty.
     */
    @Override
    public void checkComplete() {
        super.checkComplete();
        Validators.nonNull(hypervisor);
        Validators.isType(hypervisor, VirshHypervisorStore.class);
        hypervisor.checkComplete();
        Validators.nonNull(name);
        Validators.notEmpty(name);
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        // Walks from the hypervisor to its install store and then to that store's host. Yields
        // null when no hypervisor is set, so callers must handle a missing host.
        return hypervisor != null
                ? hypervisor.getStore()
                        .getInstall()
                        .getStore()
                        .getHost()
                : null;
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl shellControl) {
        // The returned function runs a command inside the guest through the QEMU guest agent and
        // answers whether it exited with code 0. It returns false when virsh gives no output, when
        // no pid is reported, or when no exit code arrives within the polling window.
        return commandBuilder -> {
            var parts = commandBuilder.buildBaseParts(shellControl);
            var arguments = JsonNodeFactory.instance.objectNode();
            // The first built part is the program path and the rest become the arg array. For
            // example, parts ls and '/tmp' give path ls with arg [/tmp].
            arguments.put("path", parts.getFirst());
            var argsArray = arguments.putArray("arg");
            // The guest agent receives raw arguments, so shell quotes are stripped
            var stringNodeList = parts.subList(1, parts.size()).stream()
                    .map(s -> s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s)
                    .map(JsonNodeFactory.instance::textNode)
                    .toList();
            argsArray.addAll(stringNodeList);

            var outerNode = JsonNodeFactory.instance.objectNode();
            outerNode.put("execute", "guest-exec");
            outerNode.set("arguments", arguments);

            var out = shellControl
                    .command(CommandBuilder.of()
                            .add("virsh", "-c")
                            .addQuoted(getHypervisor().getStore().getUri())
                            .add("qemu-agent-command")
                            .addQuoted(getName())
                            .addLiteral(outerNode.toString()))
                    .readStdoutIfPossible();
            if (out.isEmpty()) {
                return false;
            }

            var pidOpt = readPid(out.get());
            if (pidOpt.isEmpty()) {
                return false;
            }

            // Poll the guest agent until the process has exited
            for (var i = 0; i < 20; i++) {
                var exitOpt = readExit(shellControl, pidOpt.getAsInt());
                if (exitOpt.isEmpty()) {
                    ThreadHelper.sleep(500);
                } else {
                    return exitOpt.getAsInt() == 0;
                }
            }

            return false;
        };
    }

    @Override
    public Class<VmStoreState> getStateClass() {
        return VmStoreState.class;
    }

    @Override
    public void prepareGuestShell(ShellControl shellControl) {
        // Guest shells are refused unless the libvirt feature is licensed.
        shellControl.requireLicensedFeature(LicenseProvider.get().getFeature("libvirt"));
    }

    @Override
    public void updateGuestState(ShellControl sc) {
        // The state is refreshed first so that a stopped domain skips the IP lookup and the
        // reachability tests entirely.
        var command = ((VirshHypervisorStore) getHypervisor().getStore()).commandView();
        refreshVmState(command);
        if (!getState().getRunning()) {
            return;
        }

        var b = getState().toBuilder();
        // The domain address is looked up only when no custom IP is configured or the custom IP is
        // switched off.
        if (getCustomIp() == null || !getCustomIp().use()) {
            var ip = command.getDomainAddress(name);
            if (ip.isEmpty()) {
                // The cleared IP and unreachable flag are saved before the error is thrown, so the
                // stored state does not keep a stale address.
                setState(b.ip(null).reachable(false).build());
                throw ErrorEventFactory.expected(new IllegalStateException(
                        "Unable to determine external IP address for vm "
                                + name + "\n\nIs the VM fully started up, "
                                + "has the network interface initialized, and is the QEMU guest agent running on the guest?"
                                + " For more information see https://wiki.libvirt.org/Qemu_guest_agent.html"));
            }
            b.ip(ip.get());
            setState(b.build());
        }

        // The port defaults to 22 when unset. If the SSH port cannot be scanned, reachability
        // falls back to running a command through the guest agent.
        var sshReachable = SshHostChecks.canScanHost(sc, getEffectiveIp(), getPort() != null ? getPort() : 22);
        b.reachable(sshReachable);
        if (!sshReachable) {
            b.reachable(VmReachability.checkReachable(this, sc, GuestExecPredicates.wrap(guestExecPredicate(sc))));
        }
        setState(b.build());
    }

    @SneakyThrows
    private OptionalInt readPid(String out) {
        var tree = JacksonMapper.getDefault().readTree(out);
        if (!tree.isObject()) {
            return OptionalInt.empty();
        }

        var ret = tree.required("return");
        if (!ret.has("pid")) {
            return OptionalInt.empty();
        }

        return OptionalInt.of(ret.get("pid").asInt());
    }

    @SneakyThrows
    private OptionalInt readExit(ShellControl shellControl, int pid) {
        var arguments = JsonNodeFactory.instance.objectNode();
        arguments.put("pid", pid);

        var outerNode = JsonNodeFactory.instance.objectNode();
        outerNode.put("execute", "guest-exec-status");
        outerNode.set("arguments", arguments);

        var out = shellControl
                .command(CommandBuilder.of()
                        .add("virsh", "-c")
                        .addQuoted(getHypervisor().getStore().getUri())
                        .add("qemu-agent-command")
                        .addQuoted(getName())
                        .addLiteral(outerNode.toString()))
                .readStdoutIfPossible();
        if (out.isEmpty()) {
            return OptionalInt.empty();
        }

        var tree = JacksonMapper.getDefault().readTree(out.get());
        if (!tree.isObject()) {
            return OptionalInt.empty();
        }

        var ret = tree.required("return");
        if (!ret.has("exitcode")) {
            return OptionalInt.empty();
        }

        return OptionalInt.of(ret.get("exitcode").asInt());
    }

    private void refreshVmState(VirshCommandView.UriCommandView command) {
        var s = getState();
        var b = s.toBuilder();
        var stateString = command.getDomainState(name);
        b.stateString(stateString);
        // Only the exact string running sets the flag; any other state string leaves it false.
        b.running("running".equals(stateString));
        setState(b.build());
    }

    @Override
    public void start() {
        LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();

        var command = ((VirshHypervisorStore) getHypervisor().getStore()).commandView();
        command.startDomain(name);
        refreshVmState(command);
    }

    @Override
    public void stop() {
        LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();

        var command = ((VirshHypervisorStore) getHypervisor().getStore()).commandView();
        command.destroyDomain(name);
        refreshVmState(command);
    }

    @Override
    public void pause() {
        LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();

        var command = ((VirshHypervisorStore) getHypervisor().getStore()).commandView();
        command.saveDomain(name);
        refreshVmState(command);
    }

    @Override
    public OptionalInt getFixedId() {
        // Hashing the name alone gives the same id for a domain across listings, so a re-listed
        // domain matches its existing entry.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // Keeps every field of this store and takes the other store's identity only when this one
        // has none.
        var o = (VirshDomainStore) other;
        return toBuilder()
                .identity(identity != null ? identity : o.identity)
                .build();
    }
}
