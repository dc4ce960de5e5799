package io.miraria.ext.proc.proxmox;

import io.miraria.app.HostMain;
import io.miraria.app.core.AppProperties;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The Proxmox jobs through the start, on `local` as the PVE host with the stand-ins pct, qm, pveversion and
 * pvesubscription of stubs/bin (state under TMPDIR/miraria-pve). VM 300 answers at the test's sshd.
 */
class ProxmoxTest {

    static final Path STATE = Path.of(System.getenv().getOrDefault("TMPDIR", "/tmp"), "miraria-pve");
    static Sshd sshd;
    static String refreshed;

    @BeforeAll
    static void start() throws Throwable {
        FileUtils.deleteDirectory(STATE.toFile());
        sshd = new Sshd();
        pve("pct", "create", "200", "local:vztmpl/debian-12.tar.zst", "--hostname", "ct-a");
        pve("pct", "start", "200");
        pve("pct", "create", "201", "local:vztmpl/debian-12.tar.zst", "--hostname", "ct-b");
        pve("qm", "create", "300", "--name", "vm-a", "--agent", "1", "--ipconfig0", "ip=127.0.0.1/8");
        pve("qm", "start", "300");
        pve("qm", "create", "301", "--name", "vm-b");
        pve("qm", "create", "302", "--name", "vm-c", "--args", "-vnc 127.0.0.1:42");
        Host.run("add", "pve", "{\"type\":\"proxmox\",\"host\":\"local\"}");
        refreshed = Host.run("refresh", "pve");
        Host.run("add", "vm-a-ssh", "{\"type\":\"proxmoxVm\",\"install\":\"pve\",\"vmid\":300,\"name\":\"vm-a\",\"port\":"
                + sshd.getPort() + ",\"identity\":{\"type\":\"inPlace\",\"identity\":{\"username\":{\"type\":\"fixed\","
                + "\"username\":\"" + sshd.getUser() + "\"},\"password\":{\"type\":\"none\"},\"sshIdentity\":{\"type\":"
                + "\"keyFile\",\"file\":\"" + sshd.getUserKey() + "\"}}}}");
    }

    @AfterAll
    static void stop() throws Exception {
        sshd.close();
        FileUtils.deleteDirectory(STATE.toFile());
    }

    static String pve(String... command) throws Exception {
        var p = new ProcessBuilder(command).redirectErrorStream(true).start();
        var out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out.strip();
    }

    /** The start in its own JVM on the same data, with the input typed in (on a terminal when asked). */
    static String own(String input, boolean terminal, String... args) throws Exception {
        if (!terminal) {
            var all = new ArrayList<>(List.of("-Dmiraria.stubs=" + System.getProperty("miraria.stubs")));
            all.addAll(List.of(args));
            return Host.start(HostMain.class, AppProperties.get().getDataDir(), input, all.toArray(String[]::new)).out();
        }
        var java = Path.of(System.getProperty("java.home"), "bin", "java");
        var command = java + " --add-opens java.base/java.io=ALL-UNNAMED -Dmiraria.stubs=" + System.getProperty("miraria.stubs")
                + " -cp " + System.getProperty("java.class.path") + " " + HostMain.class.getName() + " --data "
                + AppProperties.get().getDataDir() + " " + String.join(" ", args);
        var p = new ProcessBuilder("script", "-qec", command, "/dev/null").redirectErrorStream(true).start();
        try (var in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        var out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    void hostListsVersionGuestsAndDashboard() throws Throwable {
        assertTrue(refreshed.contains("ct-a\tproxmoxContainer\tin pve"), refreshed);
        assertTrue(refreshed.contains("ct-b\tproxmoxContainer\tin pve"), refreshed);
        assertTrue(refreshed.contains("vm-a\tproxmoxVm\tin pve"), refreshed);
        assertTrue(refreshed.contains("PVE dashboard"), refreshed);
        assertFalse(refreshed.contains("PBS dashboard"), refreshed);
        var list = Host.run("list");
        assertTrue(list.contains("pve\tproxmox\t{\"pveVersion\":\"8.2.4\",\"enterprise\":false"), list);

        // Stopped guests are hidden from the list until the host's toggle shows them.
        assertTrue(list.contains("ct-a\t") && !list.contains("ct-b\t") && !list.contains("vm-b\t"), list);
        assertEquals("Toggled pve: on", Host.run("action", "pve", "toggle"));
        try {
            list = Host.run("list");
            assertTrue(list.contains("ct-b\t") && list.contains("vm-b\t"), list);
        } finally {
            Host.run("action", "pve", "toggle");
        }
        assertFalse(Host.run("list").contains("vm-b\t"));
    }

    @Test
    void containerShellRunsThroughPctExecAndPowerActionsChangeItsState() throws Throwable {
        assertEquals("bash", Host.run("shell", "ct-a", "echo $0"));
        var notRunning = assertThrows(Exception.class, () -> Host.run("shell", "ct-b", "echo $0"));
        assertTrue(notRunning.getMessage().contains("CT 201 not running"), notRunning.getMessage());

        Host.run("action", "ct-b", "containerActions", "start");
        assertEquals("status: running", pve("pct", "status", "201"));
        assertTrue(Host.run("list").contains("ct-b\tproxmoxContainer\t{\"shellDialect\":null,\"ttyState\":null,\"osType\":null,"
                + "\"osName\":null,\"running\":true,\"containerState\":\"running\""));
        Host.run("action", "ct-b", "containerActions", "pause");
        assertEquals("status: suspended", pve("pct", "status", "201"));
        Host.run("action", "ct-b", "containerActions", "stop");
        assertEquals("status: stopped", pve("pct", "status", "201"));
        // Stopped, it is listed with the host's toggle on.
        Host.run("action", "pve", "toggle");
        assertTrue(Host.run("list").contains("\"running\":false,\"containerState\":\"stopped\""));
        Host.run("action", "pve", "toggle");
    }

    @Test
    void dashboardsOpenTheHostsPageOfTheGuest() throws Throwable {
        assumeTrue(List.of(System.getenv("PATH").split(File.pathSeparator)).stream()
                .noneMatch(d -> Files.isExecutable(Path.of(d, "xdg-open"))), "a desktop would open the page");
        var err = System.err;
        var captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            Host.run("action", "ct-a", "containerActions", "openProxmoxContainerDashboard");
            Host.run("action", "vm-a", "vmActions", "viewInDashboard");
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("https://localhost:8006/#v1:0:=lxc%2F200:4:::::::"), captured.toString());
        assertTrue(captured.toString().contains("https://localhost:8006/#v1:0:=qemu%2F300:4:::::::"), captured.toString());
    }

    @Test
    void vmShellReachesTheGuestAgentsAddressAndPowerActionsUseQm() throws Throwable {
        var out = Host.run("shell", "vm-a-ssh", "echo $SSH_CONNECTION");
        assertTrue(out.matches("127\\.0\\.0\\.1 \\d+ 127\\.0\\.0\\.1 " + sshd.getPort()), out);
        assertTrue(Host.run("list").contains("\"reachable\":true,\"connectable\":true,\"stateString\":\"running\",\"ip\":\"127.0.0.1\""));

        Host.run("action", "vm-a-ssh", "vmActions", "pause");
        assertEquals("status: paused", pve("qm", "status", "300"));
        Host.run("action", "vm-a-ssh", "vmActions", "start");
        assertEquals("status: running", pve("qm", "status", "300"));
        Host.run("action", "vm-a-ssh", "vmActions", "stop");
        assertEquals("status: stopped", pve("qm", "status", "300"));
        Host.run("action", "vm-a-ssh", "vmActions", "start");
        assertEquals("status: running", pve("qm", "status", "300"));
    }

    @Test
    void editOpensTheVmConfigurationInTheEditor() throws Throwable {
        var dir = Path.of("/etc/pve/qemu-server");
        assumeTrue(Files.isDirectory(dir) || Files.isWritable(Path.of("/etc")), "/etc/pve cannot be made here");
        var made = !Files.exists(Path.of("/etc/pve"));
        var calls = Path.of(System.getenv().getOrDefault("TMPDIR", "/tmp"), "miraria-editors", "calls");
        Files.deleteIfExists(calls);
        Files.createDirectories(dir);
        var config = dir.resolve("300.conf");
        var had = Files.exists(config);
        if (!had) {
            Files.writeString(config, pve("qm", "config", "300") + "\n");
        }
        try {
            Host.run("action", "vm-a-ssh", "vmActions", "editProxmoxVm");
            var call = Files.readString(calls).strip();
            assertTrue(call.startsWith("code ") && call.endsWith("/300.conf"), call);
            assertEquals(Files.readString(config), Files.readString(Path.of(call.substring(5))));
        } finally {
            if (made) {
                FileUtils.deleteDirectory(new File("/etc/pve"));
            } else if (!had) {
                Files.delete(config);
            }
        }
    }

    @Test
    void monitorAndSerialConsoleRunQmInTheTerminal() throws Throwable {
        var monitor = own("info status\nquit\n", true, "action", "vm-a-ssh", "vmActions", "monitorProxmoxVm");
        assertTrue(monitor.contains("Entering QEMU Monitor for VM 300"), monitor);
        assertTrue(monitor.contains("VM status: running"), monitor);
        var serial = own("\u0004", true, "action", "vm-a-ssh", "vmActions", "openProxmoxVmSerialConsole");
        assertTrue(serial.contains("The serial console requires the serial port to be configured"), serial);
        assertTrue(serial.contains("starting serial terminal on interface serial0"), serial);
    }

    @Test
    void containerConsoleRunsPctConsoleInTheTerminal() throws Throwable {
        var console = own("echo in $0\nexit\n", true, "action", "ct-a", "openProxmoxContainerConsole");
        assertTrue(console.contains("Console of CT 200 (ct-a)"), console);
        assertTrue(console.contains("in sh"), console);
    }

    @Test
    void vncSetupPicksAFreeDisplayAndAddsTheVncEntry() throws Throwable {
        // VNC entries other tests added to the shared data are not this test's.
        var others = vncPorts();
        // The host asks before the setup runs. vm-c has display 42 already: it is used as it is, without asking more.
        var c = own("y\n", false, "action", "vm-c", "vmActions", "setupProxmoxVmVnc");
        assertTrue(c.contains("Added VNC"), c);
        // The highest display no other VM of the host has: 99 for vm-b, then 98 for vm-a (restarted, as it ran).
        // vm-b, listed as stopped, has been started since: it is started again too.
        pve("qm", "start", "301");
        var b = own("y\nok\n", false, "action", "vm-b", "vmActions", "setupProxmoxVmVnc");
        assertTrue(b.contains("Added VNC 2"), b);
        assertEquals("args: -vnc 127.0.0.1:99", pve("sh", "-c", "qm config 301 | grep args"));
        var a = own("y\nok\n", false, "action", "vm-a", "vmActions", "setupProxmoxVmVnc");
        assertTrue(a.contains("Added VNC 3"), a);
        assertEquals("args: -vnc 127.0.0.1:98", pve("sh", "-c", "qm config 300 | grep args"));
        assertEquals("status: running", pve("qm", "status", "300"));
        assertEquals("status: running", pve("qm", "status", "301"));

        var ports = vncPorts();
        ports.removeAll(others);
        assertEquals(List.of("5942", "5998", "5999"), ports.stream().sorted().toList());
    }

    /** The ports of the saved VNC entries. */
    private static List<String> vncPorts() throws Exception {
        var ports = new ArrayList<String>();
        try (var files = Files.list(AppProperties.get().getDataDir().resolve("connections"))) {
            for (var f : files.toList()) {
                var json = Files.readString(f);
                if (json.contains("\"type\" : \"vnc\"")) {
                    ports.add(json.replaceAll("(?s).*\"port\" : (\\d+).*", "$1"));
                }
            }
        }
        return ports;
    }

    @Test
    void onlyTheOldestHostIsFreeAndAnEnterpriseHostNeedsItsPlan() throws Throwable {
        // A second host (here a zsh on this machine) is free as long as it has no guests; once it lists them, it needs
        // the plan. The power actions check it (a container shell on this very machine is not checked).
        Host.run("add", "pve2-zsh", "{\"type\":\"shellEnvironment\",\"host\":\"local\",\"shell\":\"zsh\"}");
        Host.run("add", "pve2", "{\"type\":\"proxmox\",\"host\":\"pve2-zsh\"}");
        assertTrue(Host.get().entry("pve2").getStore().checkLicenseRequirement().isEmpty());
        assertTrue(Host.run("refresh", "pve2").contains("ct-a 2\tproxmoxContainer\tin pve2"));
        var second = assertThrows(LicenseRequiredException.class, () -> Host.run("action", "ct-a 2", "containerActions", "start"));
        assertTrue(second.getMessage().startsWith("Proxmox "), second.getMessage());
        assertThrows(LicenseRequiredException.class, () -> Host.run("action", "vm-a 2", "vmActions", "editProxmoxVm"));
        assertThrows(LicenseRequiredException.class, () -> Host.run("action", "ct-a 2", "openProxmoxContainerConsole"));
        assertTrue(Host.get().entry("pve").getStore().checkLicenseRequirement().isEmpty());

        pve("pvesubscription", "set", "pve1c-0123456789");
        try {
            // The listing finds the subscription; the host then refuses what it listed.
            var listed = assertThrows(LicenseRequiredException.class, () -> Host.run("refresh", "pve"));
            assertTrue(listed.getMessage().startsWith("Proxmox enterprise hosts"), listed.getMessage());
            // A new start reads the flag that the refused listing left in the saved state.
            var enterprise = Host.start(HostMain.class, AppProperties.get().getDataDir(), "",
                    "-Dmiraria.stubs=" + System.getProperty("miraria.stubs"), "action", "ct-a", "containerActions", "stop");
            assertEquals(1, enterprise.code(), enterprise.out());
            assertTrue(enterprise.out().contains("Proxmox enterprise hosts"), enterprise.out());
            assertEquals("status: running", pve("pct", "status", "200"));
        } finally {
            pve("pvesubscription", "delete");
            Host.run("refresh", "pve");
        }
    }
}
