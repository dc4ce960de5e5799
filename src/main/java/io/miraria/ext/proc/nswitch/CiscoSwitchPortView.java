package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.ShellControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * The ports of a switch with a Cisco IOS style CLI, worked through the connection's session: each
 * command is written to the CLI, and its answer is read up to the next prompt. Ports are named
 * as the CLI lists them (e.g. Gi1/0/1).
 */
public class CiscoSwitchPortView implements SwitchPortView {

    // "switch#", "switch>", "switch(config)#", "switch(config-if)#"; an earlier prompt may stand before it
    private static final Pattern PROMPT = Pattern.compile("([\\w.\\-]+(\\([\\w\\-]+\\))?[#>] ?)+");
    /**
     * Milliseconds for a whole answer, counted from writing the command; a long answer still has
     * to finish in this time.
     */
    private static final long TIMEOUT = 10000;

    private final ShellControl sc;

    public CiscoSwitchPortView(ShellControl sc) {
        this.sc = sc;
    }

    @Override
    public List<NswitchPort> getPorts() {
        // Turns off the CLI's paging, so the listing arrives whole instead of stopping at a "More"
        // prompt.
        run("terminal length 0");
        return parsePorts(run("show interfaces status"));
    }

    @Override
    public void powerOnPort(String portName) {
        configure(portName, "no shutdown");
    }

    @Override
    public void powerOffPort(String portName) {
        configure(portName, "shutdown");
    }

    @Override
    public void resetPort(String portName) {
        // Both commands run in one configuration session, so the port goes down and up again
        // without leaving it.
        configure(portName, "shutdown", "no shutdown");
    }

    @Override
    public void clearCounters(String portName) {
        run("clear counters " + portName);
    }

    @Override
    public String getPortStatus(String portName) {
        return run("show interfaces " + portName);
    }

    @Override
    public void restart() {
        // The reload asks to confirm with return; the session ends with it.
        synchronized (sc) {
            sc.writeLine("reload");
            sc.writeLine("");
        }
    }

    @Override
    public String getPortInfo(String portName) {
        return run("show running-config interface " + portName);
    }

    // Each view of the session works on the session's CLI one exchange at a time.
    private void configure(String portName, String... commands) {
        // The whole configuration runs under one lock (reentrant for run), so no other exchange
        // runs while the CLI is in configuration mode.
        synchronized (sc) {
            run("configure terminal");
            try {
                run("interface " + portName);
                for (var command : commands) {
                    run(command);
                }
            } finally {
                // Leaves configuration mode even when a command was refused.
                run("end");
            }
        }
    }

    /**
     * Writes the command and returns the CLI's answer without the prompt. The CLI marks a refused
     * command with a line starting with "%", which is thrown.
     */
    @SneakyThrows
    private String run(String command) {
        synchronized (sc) {
            return exchange(command);
        }
    }

    private String exchange(String command) throws Exception {
        var in = sc.getStdout();
        // What an earlier exchange left unread (a prompt) is not part of this answer.
        while (in.bufferedAvailable() || in.available() > 0) {
            in.read();
        }
        sc.writeLine(command);
        var lines = new ArrayList<String>();
        var line = new ByteArrayOutputStream();
        var end = System.currentTimeMillis() + TIMEOUT;
        // Zero means no prompt has been seen waiting yet.
        long quietSince = 0;
        while (true) {
            if (!(in.bufferedAvailable() || in.available() > 0)) {
                var partial = line.toString(StandardCharsets.UTF_8);
                // The prompt has no newline, so it stays in line; e.g. "switch(config-if)# "
                // matches. The answer ends only when it has stayed unfollowed for over 50 ms.
                if (PROMPT.matcher(partial).matches()) {
                    // A prompt that nothing follows ends the answer.
                    if (quietSince == 0) {
                        quietSince = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - quietSince > 50) {
                        break;
                    }
                }
                if (System.currentTimeMillis() > end) {
                    throw new IOException("The switch did not answer " + command);
                }
                Thread.sleep(5);
                continue;
            }
            // New data after a prompt-like line means the answer goes on, so the wait starts over.
            quietSince = 0;
            var b = in.read();
            if (b == -1) {
                throw new IOException("The switch closed the connection on " + command);
            }
            if (b == '\n') {
                // Carriage returns of CRLF line ends are dropped.
                lines.add(line.toString(StandardCharsets.UTF_8).replace("\r", ""));
                line.reset();
            } else {
                line.write(b);
            }
        }
        // The answer may follow a prompt that was not read yet, and a CLI on a terminal echoes the command first.
        if (!lines.isEmpty()) {
            lines.set(0, lines.getFirst().replaceFirst("^" + PROMPT.pattern(), ""));
        }
        if (!lines.isEmpty() && lines.getFirst().equals(command)) {
            lines.removeFirst();
        }
        // Any "%" line makes the whole command fail, even if other output came first.
        var error = lines.stream().filter(l -> l.startsWith("%")).findFirst();
        if (error.isPresent()) {
            throw new IllegalArgumentException(command + ": " + error.get().substring(1).strip());
        }
        return String.join("\n", lines).strip();
    }

    /**
     * Reads the table of "show interfaces status". Port and status columns start where their
     * headers do; the description (Name) lies between them and may hold spaces or be empty. After
     * the status come VLAN, duplex, speed and the type, which may hold spaces ("Not Present").
     */
    static List<NswitchPort> parsePorts(String table) {
        var ports = new ArrayList<NswitchPort>();
        int nameColumn = -1;
        int statusColumn = -1;
        for (var line : table.lines().toList()) {
            // Column offsets come from this header and apply to every row after it; rows before it
            // are skipped.
            if (line.startsWith("Port ") && line.contains(" Status ")) {
                nameColumn = line.indexOf("Name");
                statusColumn = line.indexOf("Status");
                continue;
            }
            if (statusColumn == -1 || line.isBlank() || line.length() <= statusColumn) {
                continue;
            }
            var name = line.substring(0, nameColumn).strip();
            var description = line.substring(nameColumn, statusColumn).strip();
            // At most 5 parts keep a type with spaces whole; e.g. "connected 1 a-full a-1000
            // 10/100/1000BaseTX" gives status, VLAN, duplex, speed and type, and the duplex (part
            // 2) is not passed on.
            var rest = line.substring(statusColumn).strip().split("\\s+", 5);
            ports.add(new NswitchPort(
                    description.isEmpty() ? null : description,
                    name,
                    rest[0],
                    rest.length > 1 ? rest[1] : null,
                    rest.length > 3 ? rest[3] : null,
                    rest.length > 4 ? rest[4] : null));
        }
        return ports;
    }
}
