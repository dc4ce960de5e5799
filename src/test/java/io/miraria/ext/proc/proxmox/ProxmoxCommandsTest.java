package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.proc.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ProxmoxCommands against programs that print what a real PVE host prints (first on the PATH of a local shell).
 */
class ProxmoxCommandsTest {

    @TempDir
    static Path bin;

    static ShellControl sc;
    static DataStoreEntryRef<ProxmoxStore> install;

    /**
     * The four arguments are joined with spaces, so missing ones leave trailing spaces: "qm list"
     * matches "list   ". Any other call prints itself to stderr and exits 255, so an unexpected
     * command shows up instead of passing silently.
     */
    static final String QM = """
            case "$1 $2 $3 $4" in
            "list   ")
                echo '      VMID NAME                 STATUS     MEM(MB)    BOOTDISK(GB) PID       '
                echo '       100 ubuntu-2404          running    4096              32.00 1843      '
                echo '      9000 template-debian      stopped    2048               8.00 0         ' ;;
            "status 100  ") echo 'status: running' ;;
            "config 100  ") printf 'boot: order=scsi0\\nargs: -vnc 0.0.0.0:77\\nname: ubuntu-2404\\n' ;;
            "config 9000  ") printf 'boot: order=scsi0\\nname: template-debian\\n' ;;
            "guest cmd 100 network-get-interfaces")
                echo '[{"name":"lo","ip-addresses":[{"ip-address-type":"ipv4","ip-address":"127.0.0.1","prefix":8}]},'
                echo '{"name":"ens18","ip-addresses":[{"ip-address-type":"ipv6","ip-address":"fe80::be24:11ff:fe2a:1","prefix":64},'
                echo '{"ip-address-type":"ipv4","ip-address":"10.20.0.15","prefix":24}]}]' ;;
            "guest cmd 101 network-get-interfaces")
                echo '[{"name":"lo","ip-addresses":[{"ip-address-type":"ipv6","ip-address":"::1","prefix":128}]},'
                echo '{"name":"ens18","ip-addresses":[{"ip-address-type":"ipv6","ip-address":"fe80::1","prefix":64},'
                echo '{"ip-address-type":"ipv6","ip-address":"2001:db8::15","prefix":64}]}]' ;;
            "guest cmd 102 network-get-interfaces")
                echo '[{"name":"lo","ip-addresses":[{"ip-address-type":"ipv4","ip-address":"127.0.0.1","prefix":8}]}]' ;;
            *) echo "unexpected qm $*" >&2; exit 255 ;;
            esac
            """;

    /**
     * The first row has an empty Lock column and the second has "backup". The row reader must cope
     * with a blank column between Status and Name.
     */
    static final String PCT = """
            [ "$1" = list ] || exit 255
            echo 'VMID       Status     Lock         Name                '
            echo '100        running                 web-01              '
            echo '105        stopped    backup       db.example.com      '
            """;

    @BeforeAll
    static void start() throws Exception {
        Host.get();
        write("qm", QM);
        write("pct", PCT);
        // The version is the part between the first and second slash: "8.3.0".
        write("pveversion", "echo 'pve-manager/8.3.0/c1689ccb1065a83b (running kernel: 6.8.12-4-pve)'\n");
        // "status: active" is what makes isEnterprise true here.
        write("pvesubscription", "printf 'checktime: 1733000000\\nkey: pve2c-0123456789\\nstatus: active\\n'\n");
        // The init line puts bin first on the PATH, so these scripts are found before any real PVE
        // tools.
        sc = ProcessControlProvider.get().createLocalProcessControl(true)
                .onInit(s -> s.writeLine(s.getShellDialect().addToPathVariableCommand(List.of(bin.toString()), false)))
                .start();
        install = DataStoreEntry.createNew("pve rules", ProxmoxStore.builder()
                        .host(DataStoreEntry.createNew("this machine", new LocalStore()).ref())
                        .build())
                .ref();
    }

    @AfterAll
    static void stop() throws Exception {
        sc.close();
    }

    static void write(String name, String script) throws Exception {
        var file = bin.resolve(name);
        Files.writeString(file, "#!/bin/sh\n" + script);
        // The shell needs the executable bits to run the scripts. setPosixFilePermissions throws
        // UnsupportedOperationException where the file system is not POSIX.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    @Test
    void pctListRowsWithAndWithoutALock() {
        var cts = ProxmoxCommands.listContainers(install, sc);
        assertEquals(List.of(100, 105), cts.stream().map(r -> r.getStore().getVmid()).toList());
        assertEquals(List.of("web-01", "db.example.com"), cts.stream().map(r -> r.getStore().getName()).toList());
        // The entry's name equals the store's name.
        assertEquals(List.of("web-01", "db.example.com"), cts.stream().map(r -> r.get().getName()).toList());
        var states = cts.stream().map(r -> (ContainerStoreState) r.get().getStorePersistentState()).toList();
        assertEquals(List.of("running", "stopped"), states.stream().map(ContainerStoreState::getContainerState).toList());
        // running is true only for the "running" state.
        assertEquals(List.of(true, false), states.stream().map(ContainerStoreState::getRunning).toList());
        // The install is the same ref instance, not an equal copy.
        assertSame(install, cts.getFirst().getStore().getInstall());
    }

    @Test
    void qmListRowsAndStatus() {
        var vms = ProxmoxCommands.listVms(install, sc);
        assertEquals(List.of(100, 9000), vms.stream().map(r -> r.getStore().getVmid()).toList());
        assertEquals(List.of("ubuntu-2404", "template-debian"), vms.stream().map(r -> r.getStore().getName()).toList());
        var states = vms.stream().map(r -> r.getStore().getState()).toList();
        assertEquals(List.of("running", "stopped"), states.stream().map(s -> s.getStateString()).toList());
        assertEquals(List.of(true, false), states.stream().map(s -> s.getRunning()).toList());
        // The "status: " prefix is stripped.
        assertEquals("running", ProxmoxCommands.getVmStatus(sc, 100));
    }

    @Test
    void versionAndSubscription() {
        assertTrue(ProxmoxCommands.hasProxmoxCommands(sc));
        assertEquals("8.3.0", ProxmoxCommands.queryVersion(sc));
        assertTrue(ProxmoxCommands.isEnterprise(sc));
    }

    /**
     * VM 100 yields its IPv4 address, skipping loopback and link-local IPv6. VM 101 has only IPv6,
     * so the global 2001:db8::15 is taken. VM 102 has only loopback, so nothing is returned.
     */
    @Test
    void guestAgentAddressSkipsLoopbackAndLinkLocal() {
        assertEquals(Optional.of("10.20.0.15"), ProxmoxCommands.getGuestIp(sc, 100));
        assertEquals(Optional.of("2001:db8::15"), ProxmoxCommands.getGuestIp(sc, 101));
        assertEquals(Optional.empty(), ProxmoxCommands.getGuestIp(sc, 102));
    }

    @Test
    void vncDisplayFromTheArgsLine() {
        assertEquals(OptionalInt.of(77), ProxmoxCommands.getVncDisplay(sc, 100));
        assertEquals(OptionalInt.empty(), ProxmoxCommands.getVncDisplay(sc, 9000));
    }
}
