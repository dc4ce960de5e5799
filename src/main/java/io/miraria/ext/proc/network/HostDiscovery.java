package io.miraria.ext.proc.network;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Value;

/**
 * Lists the hosts that a shell's system can see: the system itself on loopback (only for the local
 * shell, where loopback means this machine) and the entries of its neighbour (ARP) table, each
 * with the name the system's resolver knows for it, if any.
 */
public final class HostDiscovery {

    private static final Pattern IPV4 = Pattern.compile("\\b(\\d{1,3}(?:\\.\\d{1,3}){3})\\b");

    private HostDiscovery() {}

    @Value
    public static class DiscoveredHost {
        String host;
        /** Null when the system knows no name for the address. */
        String name;
    }

    public static List<DiscoveredHost> discover(ShellControl sc) {
        // Insertion order with duplicates dropped: loopback first, then the table's order.
        var addresses = new LinkedHashSet<String>();
        if (sc.isLocal()) {
            addresses.add("127.0.0.1");
        }

        // Neither ip nor arp found: only loopback (on the local shell) or nothing is listed.
        if (sc.getOsType() == OsType.WINDOWS) {
            addresses.addAll(parseNeighbours(run(sc, CommandBuilder.of().add("arp", "-a"))));
        } else if (sc.view().findProgram("ip").isPresent()) {
            addresses.addAll(parseNeighbours(run(sc, CommandBuilder.of().add("ip", "-4", "neigh", "show"))));
        } else if (sc.view().findProgram("arp").isPresent()) {
            addresses.addAll(parseNeighbours(run(sc, CommandBuilder.of().add("arp", "-an"))));
        }

        var names = resolveNames(sc, addresses);
        var list = new ArrayList<DiscoveredHost>();
        for (var address : addresses) {
            list.add(new DiscoveredHost(address, names.get(address)));
        }
        return list;
    }

    private static String run(ShellControl sc, CommandBuilder command) {
        // A failing command gives empty output, so that table adds no hosts.
        return sc.command(command).readStdoutIfPossible().orElse("");
    }

    /**
     * Reads the addresses out of `ip neigh`, `arp -an` or Windows `arp -a` output. Unresolved
     * entries, the Windows interface headers, multicast and broadcast addresses are left out.
     */
    static Set<String> parseNeighbours(String output) {
        var found = new LinkedHashSet<String>();
        for (var line : output.lines().toList()) {
            var l = line.strip();
            var lower = l.toLowerCase();
            // The Windows "Interface: x.x.x.x" header holds the system's own address, so it is
            // skipped before the address match.
            if (l.isEmpty() || lower.startsWith("interface") || lower.contains("incomplete") || lower.contains("failed")) {
                continue;
            }

            // Only the first IPv4 address of a line counts; any further one on it is ignored.
            var m = IPV4.matcher(l);
            if (!m.find()) {
                continue;
            }

            var ip = m.group(1);
            var octets = ip.split("\\.");
            var first = Integer.parseInt(octets[0]);
            var last = Integer.parseInt(octets[3]);
            if (first == 0 || first >= 224 || last == 255 || first > 255) {
                continue;
            }
            found.add(ip);
        }
        return found;
    }

    /** Looks the addresses up with `getent hosts` where the system has it; unknown ones stay unnamed. */
    private static Map<String, String> resolveNames(ShellControl sc, Set<String> addresses) {
        var names = new LinkedHashMap<String, String>();
        if (addresses.isEmpty() || sc.getOsType() == OsType.WINDOWS || sc.view().findProgram("getent").isEmpty()) {
            return names;
        }

        var command = CommandBuilder.of().add("getent", "hosts");
        // One getent call for all addresses, not one process per host.
        addresses.forEach(command::add);
        // getent exits with 2 when one of the addresses has no name, so the output is read either way.
        var out = sc.command(command).readStdoutAndStderr()[0];
        for (var line : out.lines().toList()) {
            var parts = line.strip().split("\\s+");
            // getent prints "address name aliases"; only the first name is kept, and putIfAbsent
            // keeps the first line for an address.
            if (parts.length >= 2 && addresses.contains(parts[0])) {
                names.putIfAbsent(parts[0], parts[1]);
            }
        }
        return names;
    }
}
