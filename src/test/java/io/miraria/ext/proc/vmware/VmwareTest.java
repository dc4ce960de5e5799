package io.miraria.ext.proc.vmware;

import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;
import io.miraria.ext.proc.util.GuestExecPredicates;
import io.miraria.ext.proc.vm.VmReachability;

import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * VMware through the vmrun stand-in (stubs/bin/vmrun): two machines in a temp folder, "Alpha VM" started,
 * "Bêta" (a windows-1252 .vmx) not; the guest is the test's sshd, whose address vmrun answers.
 */
class VmwareTest {

    static Sshd sshd;
    static Path alpha;
    static Path beta;

    @BeforeAll
    static void setUp() throws Exception {
        sshd = new Sshd();
        // A fresh temp folder each run, so .vmx paths differ between runs while the display names
        // repeat.
        var vms = Files.createTempDirectory("vmware").resolve("vms");
        alpha = Files.createDirectories(vms.resolve("alpha")).resolve("alpha.vmx");
        Files.writeString(alpha, """
                .encoding = "UTF-8"
                displayName = "Alpha VM"
                guestInfo.detailed.data = "architecture='X86' bitness='64' familyName='Linux' prettyName='Debian GNU/Linux 12, 64-bit'"
                """);
        beta = Files.createDirectories(vms.resolve("beta")).resolve("beta.vmx");
        // Written in windows-1252, so "Bêta" reads back only if the .encoding line is honoured.
        Files.write(beta, """
                .encoding = "windows-1252"
                displayName = "Bêta"
                guestInfo.detailed.data = "bitness='64' guestOS='windows9-64'"
                """.getBytes(Charset.forName("windows-1252")));
        // Alpha is started before the scan, so the listing sees it running.
        vmrun("start", alpha.toString(), "nogui");
        Host.run("refresh", "local");
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Stopped hard so the started machine does not outlast the run.
        vmrun("stop", alpha.toString(), "hard");
        sshd.close();
    }

    static void vmrun(String... args) throws Exception {
        var command = new java.util.ArrayList<>(java.util.List.of("vmrun"));
        command.addAll(java.util.List.of(args));
        // inheritIO puts vmrun's output in the test log. The exit code is not checked.
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    static DataStoreEntry entry(String name) {
        return DataStorage.get().getStoreEntryIfPresent(name).orElseThrow();
    }

    /** The listed machine of this .vmx file (the names may repeat those of other runs' machines). */
    static DataStoreEntry machine(Path vmx) {
        // Matched by definition file rather than by name, because display names repeat across
        // runs.
        java.util.function.Supplier<java.util.Optional<DataStoreEntry>> find = () -> DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getProvider() instanceof VmwareVmStoreProvider
                        && ((VmwareVmStore) e.getStore()).getDefinitionFile().toString().equals(vmx.toString()))
                .findFirst();
        if (find.get().isEmpty()) {
            Host.run("refresh", "VMware Workstation");
        }
        return find.get().orElseThrow();
    }

    static ShellControl local() {
        return DataStorage.get().local().<ShellStore>ref().getStore().getOrStartSession();
    }

    static VmwareVmStore addMachine(String name, int port) throws Exception {
        // Added once. Later tests reuse the stored entry with the port it was first given.
        if (DataStorage.get().getStoreEntryIfPresent(name).isEmpty()) {
            var identity = JacksonMapper.getDefault().readTree(sshd.storeJson()).get("identity");
            // Points at alpha's .vmx with the sshd's login, so the guest is the sshd.
            Host.run("add", name, "{\"type\":\"vmwareMachine\",\"install\":\"VMware Workstation\",\"definitionFile\":\""
                    + alpha + "\",\"encryptionPassword\":{\"value\":{\"type\":\"none\"}},\"useGui\":false,\"name\":\"Alpha VM\","
                    + "\"port\":" + port + ",\"identity\":" + identity + "}");
        }
        return (VmwareVmStore) entry(name).getStore();
    }

    @Test
    void scanAddsTheInstallationWhichListsItsMachines() {
        var install = (VmwareInstallation) entry("VMware Workstation").getStore();
        assertEquals(VmwareInstallType.WORKSTATION, install.getInstallationType());
        // The scan leaves the listing to the vmware feature; behind it, the installation lists vmrun's and the folder's.
        var alphaEntry = machine(alpha);
        var betaEntry = machine(beta);
        assertEquals(entry("VMware Workstation"), alphaEntry.getProvider().getDisplayParent(alphaEntry));
        assertEquals("VMware Workstation", install.getState().getInstallationName());

        var a = (VmwareVmStore) alphaEntry.getStore();
        var b = (VmwareVmStore) betaEntry.getStore();
        assertEquals("Alpha VM", a.getState().getDisplayName());
        assertEquals(Boolean.TRUE, a.getState().getRunning());
        assertEquals(OsType.LINUX, a.getState().getOsType());
        // The ", 64-bit" suffix of prettyName is dropped.
        assertEquals("Debian GNU/Linux 12", a.getState().getOsName());
        assertEquals(Boolean.FALSE, b.getState().getRunning());
        // guestOS alone yields Windows, as beta's .vmx has no familyName.
        assertEquals(OsType.WINDOWS, b.getState().getOsType());

        var provider = new VmwareVmStoreProvider();
        // Only running machines are shown, and beta was never started.
        assertTrue(provider.shouldShow(new StoreEntryWrapper(alphaEntry)));
        assertFalse(provider.shouldShow(new StoreEntryWrapper(betaEntry)));
    }

    @Test
    void machineShellIsRefusedThenReachesTheGuestWhoseIpIsCopied() throws Exception {
        var store = addMachine("alpha-ssh", sshd.getPort());
        // Checking the entry asked vmrun for the guest's address.
        assertEquals("127.0.0.1", store.getState().getIp());
        assertEquals(Boolean.TRUE, store.getState().getReachable());
        var refused = assertThrows(Exception.class, () -> Host.run("shell", "alpha-ssh", "echo hi"));
        assertTrue(refused.getMessage().contains("VMware"), refused.getMessage());
        try (var sc = store.createGuestShell().start()) {
            assertTrue(sc.command("echo $SSH_CONNECTION").readStdoutOrThrow().endsWith(" " + sshd.getPort()));
        }

        // runCopying captures both the clipboard text and the printed output.
        var copied = Host.runCopying("action", "alpha-ssh", "copyVmIp");
        assertEquals("127.0.0.1", copied.text(), copied.out());
        assertTrue(copied.out().contains("Copied 127.0.0.1\nDone copyVmIp"), copied.out());
    }

    @Test
    void listedMachineWithoutLoginIsRefusedByItsOwnCheck() {
        // Beta has no port or login, so its own completeness check fails before the VMware
        // refusal.
        var incomplete = assertThrows(Exception.class, () -> Host.run("shell", machine(beta).getUuid().toString(), "echo hi"));
        assertEquals("A required value is missing", incomplete.getMessage());
    }

    @Test
    void powerActionsAreRefusedThenRunVmrun() throws Exception {
        var entry = machine(beta);
        var store = (VmwareVmStore) entry.getStore();
        assertEquals("Bêta", store.getState().getDisplayName());
        for (var action : new String[] {"start", "stop", "pause"}) {
            var refused = assertThrows(Exception.class, () -> Host.run("action", entry.getName(), action));
            assertTrue(refused.getMessage().contains("VMware"), refused.getMessage());
        }

        // Behind the check, the commands the store runs and the state it reads back.
        var sc = local();
        // The start, suspend and address lookups the power actions rely on, sent straight to the
        // local shell.
        sc.command(VmwareHelper.vmrunCommand(store, false).add("start").addFile(store.getDefinitionFile()).add("nogui")).execute();
        assertEquals("running", VmwareHelper.getToolsState(sc, store));
        sc.command(VmwareHelper.vmrunCommand(store, false).add("suspend").addFile(store.getDefinitionFile()).add("soft")).execute();
        // Once suspended, the tools state reads unknown and the address lookup fails naming
        // open-vm-tools.
        assertEquals("unknown", VmwareHelper.getToolsState(sc, store));
        var stopped = assertThrows(Exception.class, () -> VmwareHelper.getGuestIpAddress(sc, store));
        assertTrue(stopped.getMessage().contains("open-vm-tools"), stopped.getMessage());
    }

    @Test
    void reachabilityIsDecidedInsideTheGuest() throws Exception {
        var sc = local();
        int closed;
        // Bound and then released, so the port is likely free and nothing listens on it.
        try (var s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The guest (this machine, through runProgramInGuest) has sshd listening on its port, nothing on the other.
        var listening = addMachine("alpha-ssh", sshd.getPort());
        // The same machine with only the port changed.
        var silent = listening.toBuilder().port(closed).build();
        assertTrue(VmReachability.checkReachable(listening, sc, GuestExecPredicates.wrap(listening.guestExecPredicate(sc))));
        assertFalse(VmReachability.checkReachable(silent, sc, GuestExecPredicates.wrap(silent.guestExecPredicate(sc))));
        // A Windows guest counts when it runs a command at all; a failing probe counts as unreachable.
        assertTrue(VmReachability.checkReachable(silent, sc, OsType.WINDOWS));
        // A probe that throws is wrapped to answer false instead of passing the exception on.
        assertFalse(GuestExecPredicates.wrap(c -> {
                    throw new IllegalStateException("guest agent gone");
                })
                .test(null));
    }
}
