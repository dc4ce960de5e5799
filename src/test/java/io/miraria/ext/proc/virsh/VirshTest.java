package io.miraria.ext.proc.virsh;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;
import io.miraria.ext.proc.vnc.VncTunnelStore;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * libvirt through the real virsh and its test driver (LIBVIRT_DEFAULT_URI points at
 * src/test/resources/libvirt/domains.xml: "web" running with VNC display 1, "db" shut off).
 * Every virsh run starts the driver afresh, so a state change lasts for that one command.
 */
class VirshTest {

    /**
     * One sshd serves every test here: it is the guest that the domain entries log into.
     */
    static Sshd sshd;

    @BeforeAll
    static void setUp() {
        sshd = new Sshd();
        // Refreshing the local host runs the scan that adds the libvirt install entry.
        Host.run("refresh", "local");
        assertInstanceOf(VirshInstallStore.class, entry("libvirt machines").getStore());
        // Without the libvirt feature the scan adds the install but does not list it.
        assertTrue(DataStorage.get().getStoreEntryIfPresent("Default domains").isEmpty());
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    /**
     * Throws when no entry has that name, so a missing entry fails the test at the lookup.
     */
    static DataStoreEntry entry(String name) {
        return DataStorage.get().getStoreEntryIfPresent(name).orElseThrow();
    }

    /** The install and hypervisor entries, listed by the start's refresh. */
    static DataStoreEntry listed(String name) {
        // The refresh runs only while the entry is absent, so tests in any order share one
        // listing. The install goes first because it adds the hypervisor entry refreshed next.
        if (DataStorage.get().getStoreEntryIfPresent(name).isEmpty()) {
            Host.run("refresh", "libvirt machines");
            Host.run("refresh", "Default domains");
        }
        return entry(name);
    }

    @Test
    void scanAddsLibvirtAndHypervisorListsDomains() {
        // Behind the check: the install finds the one URI that answers (no daemon here), the hypervisor its domains.
        var hypervisorEntry = listed("Default domains");
        assertEquals(entry("libvirt machines"), hypervisorEntry.getProvider().getDisplayParent(hypervisorEntry));
        // The URI matches LIBVIRT_DEFAULT_URI, which is built from the working directory, so the
        // test must run from the project root.
        assertEquals("test://" + System.getProperty("user.dir") + "/src/test/resources/libvirt/domains.xml",
                ((VirshHypervisorStore) hypervisorEntry.getStore()).getUri());
        for (var name : new String[] {"web", "db"}) {
            assertEquals(hypervisorEntry, entry(name).getProvider().getDisplayParent(entry(name)));
        }
        assertEquals("shut off", ((VirshDomainStore) entry("db").getStore()).getState().getStateString());

        // The shut off domain is hidden from the list until the hypervisor's toggle shows it.
        var list = Host.run("list");
        // Matches the tab-separated name and type columns, so a domain counts only as a listed
        // entry of that type.
        assertTrue(list.contains("web\tvirshDomain") && !list.contains("db\tvirshDomain"), list);
        assertEquals("Toggled Default domains: on", Host.run("action", "Default domains", "toggle"));
        assertTrue(Host.run("list").contains("db\tvirshDomain"));
        // Toggled back off so later listings hide the shut off domain again.
        Host.run("action", "Default domains", "toggle");
    }

    @Test
    void domainShellIsRefusedThenReachesTheGuest() throws Throwable {
        listed("web");
        // Reuses the login from the sshd's own store JSON, so the domain can log into the same
        // sshd.
        var identity = JacksonMapper.getDefault().readTree(sshd.storeJson()).get("identity");
        Host.run("add", "web-ssh", "{\"type\":\"virshDomain\",\"hypervisor\":\"Default domains\",\"name\":\"web\","
                + "\"customIp\":{\"ip\":\"127.0.0.1\",\"enabled\":true},\"port\":" + sshd.getPort()
                + ",\"identity\":" + identity + "}");
        // Going through the host is refused with a message naming libvirt. The store's own methods
        // below are not refused.
        var refused = assertThrows(Exception.class, () -> Host.run("shell", "web-ssh", "echo hi"));
        assertTrue(refused.getMessage().contains("libvirt"), refused.getMessage());

        var store = (VirshDomainStore) entry("web-ssh").getStore();
        assertEquals(Boolean.TRUE, store.getState().getReachable());
        try (var sc = store.createGuestShell().start()) {
            // SSH_CONNECTION ends with the server's port, which shows the shell reached this sshd.
            assertTrue(sc.command("echo $SSH_CONNECTION").readStdoutOrThrow().endsWith(" " + sshd.getPort()));
        }
    }

    @Test
    void powerActionsAreRefusedThenRunVirsh() {
        listed("db");
        for (var action : new String[] {"start", "stop", "pause"}) {
            var refused = assertThrows(Exception.class, () -> Host.run("action", "web", action));
            assertTrue(refused.getMessage().contains("libvirt"), refused.getMessage());
        }

        // Behind the check, the commands the store runs.
        var view = ((VirshHypervisorStore) entry("Default domains").getStore()).commandView();
        // Each virsh run restarts the driver from the file, so destroying or saving "web" leaves
        // nothing changed for the next command.
        view.destroyDomain("web");
        view.saveDomain("web");
        view.startDomain("db");
        // "web" is running again in the fresh driver, so starting it fails.
        var running = assertThrows(Exception.class, () -> view.startDomain("web"));
        assertTrue(running.getMessage().contains("already active"), running.getMessage());
    }

    @Test
    void vncSetupConsoleAndTerminalAreRefusedThenVncIsAdded() throws Exception {
        listed("web");
        for (var action : new String[] {"setupVirshDomainVnc", "openVirshDomainSerialConsole"}) {
            var refused = assertThrows(Exception.class, () -> Host.run("action", "web", action));
            assertTrue(refused.getMessage().contains("libvirt"), refused.getMessage());
        }
        var terminal = assertThrows(Exception.class,
                () -> Host.run("action", "Default domains", "openVirshInteractiveTerminal"));
        assertTrue(terminal.getMessage().contains("libvirt"), terminal.getMessage());

        // Runs the action itself, past the refusal checked above.
        VirshDomainVncActionProvider.Action.builder().ref(entry("web").ref()).build().executeImpl();
        var vnc = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof VncTunnelStore v && v.getSystem().get().equals(entry("web")))
                .findFirst()
                .orElseThrow();
        var store = (VncTunnelStore) vnc.getStore();
        // VNC display 1 is port 5900 + 1.
        assertEquals(5901, store.getPort());
        assertDoesNotThrow(store::checkComplete);
    }

    @Test
    void virshOutputIsParsed() {
        var sc = DataStorage.get().local().<io.miraria.app.ext.ShellStore>ref().getStore().getOrStartSession();
        var view = new VirshCommandView(sc).forUri(System.getenv("LIBVIRT_DEFAULT_URI"));
        // The shut off domain has no id, which parses to null.
        assertEquals(List.of(new VirshCommandView.UriCommandView.DomainEntry(1L, "web", "running"),
                        new VirshCommandView.UriCommandView.DomainEntry(null, "db", "shut off")),
                view.listDomains(true));
        assertEquals("shut off", view.getDomainState("db"));
        assertEquals("127.0.0.1:1", view.getVncDisplay("web"));
        assertEquals(Optional.of("192.168.122.3"), new VirshCommandView(sc).forUri("test:///default").getDomainAddress("test"));

        // No daemon answers qemu:///system here: the probe finds nothing, a strict listing says why.
        var system = new VirshCommandView(sc).forUri("qemu:///system");
        // Without strict listing, a connection failure yields an empty list. With it, the error
        // comes through.
        assertTrue(system.listDomains(false).isEmpty());
        var e = assertThrows(Exception.class, () -> system.listDomains(true));
        assertTrue(e.getMessage().contains("Failed to connect to the libvirt daemon. Is it running?"), e.getMessage());
    }
}
