package io.miraria.ext.proc.vm;

import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;
import io.miraria.ext.proc.virsh.VirshDomainStore;
import io.miraria.ext.proc.virsh.VirshHypervisorStore;
import io.miraria.ext.proc.virsh.VirshInstallStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A VM whose hypervisor host is an SSH connection (to the test's sshd): the guest (the same sshd, at its custom IP
 * and port) is reached through a tunnel over the hypervisor host, or directly when the VM says not to use it.
 */
class VmSshTest {

    /**
     * One sshd acts as both the hypervisor host and the guest.
     */
    static Sshd sshd;

    @BeforeAll
    static void start() {
        sshd = new Sshd();
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    static VirshDomainStore domain(boolean dontUseGateway) throws Exception {
        Host.get();
        // Added only once, so both tests share one hypervisor host entry.
        if (DataStorage.get().getStoreEntryIfPresent("vm-hypervisor-host").isEmpty()) {
            Host.run("add", "vm-hypervisor-host", sshd.storeJson());
        }
        var host = DataStorage.get().getStoreEntryIfPresent("vm-hypervisor-host").orElseThrow();
        // domain is called twice in one test, so these adds must tolerate an entry that is already
        // present.
        var install = DataStorage.get().addStoreEntryIfNotPresent(
                DataStoreEntry.createNew("vm-libvirt", VirshInstallStore.builder().host(host.ref()).build()));
        var hypervisor = DataStorage.get().addStoreEntryIfNotPresent(DataStoreEntry.createNew(
                "vm-hypervisor", VirshHypervisorStore.builder().install(install.ref()).uri("test:///default").build()));
        var identity = JacksonMapper.getDefault()
                .treeToValue(JacksonMapper.getDefault().readTree(sshd.storeJson()).get("identity"), IdentityValue.class);
        // The domain itself is built but never stored, so each call gives a fresh store with its
        // own tunnel state.
        return VirshDomainStore.builder()
                .hypervisor(hypervisor.ref())
                .name("test")
                .customIp(VmCustomIp.of("127.0.0.1", true).orElseThrow())
                .port(sshd.getPort())
                .identity(identity)
                .dontUseGateway(dontUseGateway)
                .build();
    }

    @Test
    void guestIsReachedThroughTheHypervisorHostOrDirectly() throws Exception {
        var tunneled = domain(false);
        // The custom IP wins because it is switched on and has an address.
        assertEquals("127.0.0.1", tunneled.getEffectiveIp());
        assertTrue(tunneled.usesGatewayTunnelSession());
        try (var sc = tunneled.createGuestShell().start()) {
            // The guest sees the tunnel's connection, opened by the hypervisor host's sshd on the local tunnel port.
            assertEquals("ok", sc.command("echo ok").readStdoutOrThrow());
            // A port above zero shows a tunnel was opened. The direct case below reports -1.
            assertTrue(tunneled.getLocalGatewayTunnelPort() > 0);
        } finally {
            // Stops the tunnel even when the shell fails, so the direct domain does not find it
            // open.
            tunneled.stopGatewayTunnelIfNeeded();
        }

        var direct = domain(true);
        assertFalse(direct.usesGatewayTunnelSession());
        try (var sc = direct.createGuestShell().start()) {
            // Without the tunnel, the guest sees the sshd's own port as the server end.
            assertTrue(sc.command("echo $SSH_CONNECTION").readStdoutOrThrow().endsWith(" " + sshd.getPort()));
            assertEquals(-1, direct.getLocalGatewayTunnelPort());
        }
    }

    @Test
    void theHypervisorHostsSharedSessionStaysOpenForTheGuestAndAfterValidate() throws Exception {
        var store = domain(true);
        var host = (ShellStore) DataStorage.get().getStoreEntryIfPresent("vm-hypervisor-host").orElseThrow().getStore();
        // Taken before control and validate, so the same session can be checked afterwards.
        var session = host.getOrStartSession();
        store.shellFunction().control();
        assertTrue(session.isRunning(true));
        store.validate();
        assertTrue(session.isRunning(true));
        // The same instance: neither step replaced the shared session.
        assertSame(session, host.getOrStartSession());
    }

    @Test
    void customIpCountsOnlyWhenSwitchedOnWithAnAddress() {
        assertTrue(VmCustomIp.of(null, false).isEmpty());
        // A blank address counts as unset even when switched on.
        assertFalse(VmCustomIp.of(" ", true).orElseThrow().use());
        assertFalse(VmCustomIp.of("10.1.1.1", false).orElseThrow().use());
        var state = VmStoreState.builder().ip("192.0.2.7").build();
        var store = VirshDomainStore.builder().customIp(VmCustomIp.of("10.1.1.1", false).orElseThrow()).build();
        store.setState(state);
        // The custom IP is switched off, so the address from the state is used.
        assertEquals("192.0.2.7", store.getEffectiveIp());
    }
}
