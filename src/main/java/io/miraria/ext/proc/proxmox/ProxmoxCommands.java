package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * The Proxmox VE command line (pct, qm, pveversion) as the stores use it: run elevated on the PVE
 * host's shell, with the output parsed.
 */
public final class ProxmoxCommands {

    private static final Pattern VNC_ARG = Pattern.compile("-vnc\\s+\\S*:(\\d+)");

    private ProxmoxCommands() {}

    /** pct and qm need root; a shell that is not root elevates them. */
    public static ElevationFunction elevationFunction() {
        // Elevation is always specified but only applied when the host shell is not root.
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return "Proxmox";
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            public boolean apply(ShellControl shellControl) {
                return !shellControl.view().isRoot();
            }
        };
    }

    public static boolean hasProxmoxCommands(ShellControl sc) {
        return sc.view().findProgram("pct").isPresent()
                && sc.view().findProgram("qm").isPresent();
    }

    /** The pve-manager version, from "pve-manager/8.2.4/faa83925 (running kernel: ...)". */
    @SneakyThrows
    public static String queryVersion(ShellControl sc) {
        var out = run(sc, CommandBuilder.of().add("pveversion")).strip();
        var parts = out.split("/");
        // E.g. "pve-manager/8.2.4/faa83925 ..." gives "8.2.4"; output without a slash is returned
        // whole.
        return parts.length > 1 ? parts[1] : out;
    }

    /** Whether the host has an active Proxmox subscription (the enterprise repository). */
    @SneakyThrows
    public static boolean isEnterprise(ShellControl sc) {
        // Without pvesubscription the host counts as not enterprise, and no command is run.
        if (sc.view().findProgram("pvesubscription").isEmpty()) {
            return false;
        }
        var out = sc.command(CommandBuilder.of().add("pvesubscription", "get"))
                .elevated(elevationFunction())
                .readStdoutIfPossible();
        // A failing command counts as no subscription; the status line is matched ignoring case
        // and surrounding blanks.
        return out.isPresent()
                && out.get().lines().anyMatch(l -> l.strip().equalsIgnoreCase("status: active"));
    }

    /** The containers of "pct list" (VMID, Status, Lock, Name; the lock column may be empty). */
    @SneakyThrows
    public static List<DataStoreEntryRef<ProxmoxContainerStore>> listContainers(
            DataStoreEntryRef<ProxmoxStore> install, ShellControl sc) {
        var list = new ArrayList<DataStoreEntryRef<ProxmoxContainerStore>>();
        for (var row : rows(run(sc, CommandBuilder.of().add("pct", "list")))) {
            // rows keeps only lines starting with a digit, so this parse sees a VMID.
            var vmid = Integer.parseInt(row[0]);
            // The name is the last column whether or not the lock column is filled: "100 running
            // web" and "100 stopped backup web" both give "web"; a row of two columns gets "CT
            // 100".
            var name = row.length > 2 ? row[row.length - 1] : "CT " + vmid;
            var store = ProxmoxContainerStore.builder()
                    .install(install)
                    .vmid(vmid)
                    .name(name)
                    .build();
            var entry = DataStoreEntry.createNew(name, store);
            entry.setStorePersistentState(ContainerStoreState.builder()
                    .containerState(row[1])
                    .running("running".equals(row[1]))
                    .build());
            list.add(entry.ref());
        }
        return list;
    }

    /** The VMs of "qm list" (VMID, NAME, STATUS, MEM(MB), BOOTDISK(GB), PID). */
    @SneakyThrows
    public static List<DataStoreEntryRef<ProxmoxVmStore>> listVms(
            DataStoreEntryRef<ProxmoxStore> install, ShellControl sc) {
        var list = new ArrayList<DataStoreEntryRef<ProxmoxVmStore>>();
        for (var row : rows(run(sc, CommandBuilder.of().add("qm", "list")))) {
            if (row.length < 3) {
                continue;
            }
            var vmid = Integer.parseInt(row[0]);
            var store = ProxmoxVmStore.builder()
                    .install(install)
                    .vmid(vmid)
                    .name(row[1])
                    .port(22)
                    .build();
            var entry = DataStoreEntry.createNew(row[1], store);
            entry.setStorePersistentState(ProxmoxVmStoreState.builder()
                    .stateString(row[2])
                    .running("running".equals(row[2]))
                    .build());
            list.add(entry.ref());
        }
        return list;
    }

    /** The status word of "qm status VMID" ("status: running"). */
    @SneakyThrows
    public static String getVmStatus(ShellControl sc, int vmid) {
        var out = run(sc, CommandBuilder.of().add("qm", "status", vmid + "")).strip();
        // E.g. "status: running" gives "running"; any other output is returned whole.
        return out.startsWith("status:") ? out.substring("status:".length()).strip() : out;
    }

    /** The guest agent must answer before it is asked for the guest's addresses. */
    @SneakyThrows
    public static void prepareGuestAgent(ShellControl sc, int vmid) {
        var ok = sc.command(CommandBuilder.of().add("qm", "guest", "cmd", vmid + "", "ping"))
                .elevated(elevationFunction())
                .executeAndCheck();
        if (!ok) {
            throw ErrorEventFactory.expected(new IllegalStateException("The QEMU guest agent of vmid " + vmid
                    + " does not answer. Is it installed in the guest and enabled in the VM options?"));
        }
    }

    /**
     * The first IPv4 address (else a global IPv6 one) of the guest's interfaces other than the
     * loopback one, from the agent's network-get-interfaces answer.
     */
    @SneakyThrows
    public static Optional<String> getGuestIp(ShellControl sc, int vmid) {
        var out = sc.command(CommandBuilder.of().add("qm", "guest", "cmd", vmid + "", "network-get-interfaces"))
                .elevated(elevationFunction())
                .readStdoutIfPossible();
        if (out.isEmpty() || out.get().isBlank()) {
            return Optional.empty();
        }
        // The answer is a list of interfaces; path() gives empty text for missing fields, so those
        // addresses are skipped.
        var tree = JacksonMapper.getDefault().readTree(out.get());
        String ipv6 = null;
        for (var iface : tree) {
            if ("lo".equals(iface.path("name").asText())) {
                continue;
            }
            for (var address : iface.path("ip-addresses")) {
                var ip = address.path("ip-address").asText();
                var type = address.path("ip-address-type").asText();
                // The first IPv4 address returns at once, even after an IPv6 one was seen.
                if (type.equals("ipv4") && !ip.isEmpty()) {
                    return Optional.of(ip);
                }
                // Link-local (fe80) addresses are skipped; the first other IPv6 address is kept as
                // the fallback.
                if (type.equals("ipv6") && ipv6 == null && !ip.isEmpty() && !ip.toLowerCase().startsWith("fe80")) {
                    ipv6 = ip;
                }
            }
        }
        return Optional.ofNullable(ipv6);
    }

    /** The display of the "-vnc ADDRESS:DISPLAY" argument in the VM's configuration. */
    @SneakyThrows
    public static OptionalInt getVncDisplay(ShellControl sc, int vmid) {
        var config = run(sc, CommandBuilder.of().add("qm", "config", vmid + ""));
        for (var line : config.lines().toList()) {
            if (!line.startsWith("args:")) {
                continue;
            }
            var m = VNC_ARG.matcher(line);
            if (m.find()) {
                return OptionalInt.of(Integer.parseInt(m.group(1)));
            }
        }
        return OptionalInt.empty();
    }

    /** Lets QEMU serve VNC on the host's loopback at 5900 + display; it takes effect on the next VM start. */
    @SneakyThrows
    public static void setVncDisplay(ShellControl sc, int vmid, int display) {
        sc.command(CommandBuilder.of().add("qm", "set", vmid + "", "--args").addQuoted("-vnc 127.0.0.1:" + display))
                .elevated(elevationFunction())
                .execute();
    }

    private static String run(ShellControl sc, CommandBuilder command) throws Exception {
        // Every listing here runs elevated and throws when the command fails.
        return sc.command(command).elevated(elevationFunction()).readStdoutOrThrow();
    }

    // The rows of a listing below its header line, split at runs of blanks.
    private static List<String[]> rows(String out) {
        // Stripping first matters because qm list indents its rows; header lines start with a
        // letter and are dropped.
        return out.lines()
                .map(String::strip)
                .filter(l -> !l.isEmpty() && Character.isDigit(l.charAt(0)))
                .map(l -> l.split("\\s+"))
                .toList();
    }
}
