/*
 * Wraps the tailscale command-line tool behind a shell connection and turns its output into
 * tailnet and device store entries. Most queries go through build. On the webtop distribution,
 * build first does a one-time local setup: it checks for a tun device and starts the daemon if the
 * CLI cannot reach it. It then runs the tailscale binary, elevated on Linux when the shell is not
 * root. Tailnet methods parse the plain-text table from "switch --list", skipping its header row
 * and splitting each row into three columns. Peer methods parse the JSON from "status --json".
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.databind.JsonNode;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.process.LocalShell;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.SneakyThrows;

public class TailscaleClient extends CommandViewBase {

    /**
     * Static, so it is shared by every client. It is set after the first webtop setup attempt
     * whatever that attempt found, so later builds skip the tun check and the daemon start.
     */
    private static boolean setupDone;

    public TailscaleClient(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Returns the error text unchanged, so command failures are reported with the raw CLI output.
     */
    private static String formatError(String s) {
        return s;
    }

    /**
     * A process failure whose output mentions "Logged out" passes through untouched, so the login
     * state stays visible to callers. Any other process failure gets a prefix asking whether the
     * daemon is running. Throwables of other types are returned as they are.
     */
    private static Throwable convertException(Throwable t) {
        if (t instanceof ProcessOutputException pe) {
            if (pe.getOutput().contains("Logged out")) {
                return t;
            }

            return ProcessOutputException.withPrefix(
                    """
                            Failed to communicate with the tailscale daemon. Is it running? Original error""", pe);
        }

        return t;
    }

    /**
     * The executable is resolved when the command runs, from the OS of the shell that runs it. On
     * macOS that is the full path inside the app bundle; elsewhere plain "tailscale" must be found
     * on the PATH.
     */
    private static CommandBuilder baseCommand() {
        return CommandBuilder.of().add(cc -> {
            if (cc.getOsType() == OsType.MACOS) {
                return "/Applications/Tailscale.app/Contents/MacOS/Tailscale";
            } else {
                return "tailscale";
            }
        });
    }

    @Override
    @SneakyThrows
    protected CommandControl build(Consumer<CommandBuilder> b) {
        if (!setupDone
                && AppDistributionType.get() == AppDistributionType.WEBTOP) {
            // These checks run on the local shell, not on the shellControl this client wraps.
            boolean tunExists = LocalShell.getShell().command(CommandBuilder.of().add("test", "-e").addFile("/dev/net/tun"))
                    .executeAndCheck();
            if (!tunExists) {
                // Without a tun device, the daemon is not started and the documentation is opened
                // instead; setup is still marked done below.
                DocumentationLink.WEBTOP_TAILSCALE.open();
            } else {
                var ret = LocalShell.getShell().command(CommandBuilder.of().add("tailscale", "status")).readStdoutAndStderr();
                // Index 1 holds stderr; this message is the same one isRunning looks for.
                if (ret[1].contains("failed to connect to local tailscaled")) {
                    // Starts tailscaled asynchronously from an elevated sh subshell, with a state
                    // file path relative to that shell's working directory. The one-second sleep
                    // gives the daemon time before the first real command.
                    try (var sc = new LocalStore().shellFunction().control().subShell(ShellDialects.SH)
                            .elevated(ElevationFunction.elevated("tailscale")).start()) {
                        sc.command(sc.getShellDialect().launchAsnyc(CommandBuilder.of().add("tailscaled", "--state=tailscaled.state")))
                                .execute();
                        ThreadHelper.sleep(1000);
                    }
                }
            }
            setupDone = true;
        }

        var builder = baseCommand();
        // The caller's consumer appends the subcommand and its arguments after the executable.
        b.accept(builder);
        return shellControl
                .command(builder)
                .withErrorFormatter(TailscaleClient::formatError)
                .withExceptionConverter(TailscaleClient::convertException)
                .elevated(ElevationFunction.of("tailscale", cc -> {
                    if (cc.getOsType() != OsType.LINUX) {
                        return false;
                    }

                    // Elevate on Linux only when not already running as root
                    var isRoot = shellControl.executeSimpleBooleanCommand("test \"${EUID:-$(id -u)}\" -eq 0");
                    return !isRoot;
                }));
    }

    /**
     * Starts the wrapped shell and returns this client, so calls can be chained; start delegates
     * here.
     */
    public TailscaleClient startShell() {
        shellControl.start();
        return this;
    }

    @Override
    public CommandView start() {
        return startShell();
    }

    /**
     * Builds its command directly rather than through build, so it skips both the webtop setup and
     * elevation. Success of the exit code is the whole answer.
     */
    public boolean isInstalled() {
        return shellControl
                .command(baseCommand().add("--help"))
                .withErrorFormatter(TailscaleClient::formatError)
                .withExceptionConverter(TailscaleClient::convertException)
                .executeAndCheck();
    }

    public String getVersion() {
        var raw = shellControl
                .command(baseCommand().add("version"))
                .withErrorFormatter(TailscaleClient::formatError)
                .withExceptionConverter(TailscaleClient::convertException)
                .readStdoutOrThrow();
        // Keeps only the first output line; empty output yields "tailscale v?".
        return "tailscale v" + raw.lines().findFirst().orElse("?");
    }

    public boolean isLoggedOut() {
        var ret = build(cmd -> cmd.add("status")).readStdoutAndStderr();
        // Only stdout is checked, and only for this exact phrase.
        return ret[0].contains("Logged out");
    }

    /**
     * Whether the account is logged in here: the CLI knows it, it is (or is switched to be) the active one, and its
     * status is not logged out.
     */
    public boolean isLoggedIn(String account) {
        // Each row after the header is split into at most three parts, so "a b c d*" becomes ["a",
        // "b", "c d*"]. The third column, with every '*' removed and then stripped, is compared to
        // the account; rows with fewer than three parts never match.
        var known = build(cmd -> cmd.add("switch", "--list")).readStdoutOrThrow().lines()
                .skip(1)
                .map(line -> line.strip().split("\\s+", 3))
                .anyMatch(split -> split.length == 3 && split[2].replace("*", "").strip().equals(account));
        // The && chain short-circuits. switchTailnet runs only for a known account and may change
        // the active account as a side effect, and the status check then reads the state after the
        // switch.
        return known && switchTailnet(account) && !isLoggedOut();
    }

    /**
     * Whether the tailscale daemon answers; a CLI that cannot reach it says so on stderr.
     */
    public boolean isRunning() {
        var ret = build(cmd -> cmd.add("status")).readStdoutAndStderr();
        return !ret[1].contains("failed to connect to local tailscaled");
    }

    @SneakyThrows
    public List<DataStoreEntryRef<TailscaleTailnetStore>> listTailnets(DataStoreEntryRef<TailscaleInstallStore> installRef) {
        var output = build(cmd -> cmd.add("switch", "--list"))
                .readStdoutOrThrow();
        // The first line is a header and is dropped.
        var lines = output.lines().skip(1).toList();

        var stores = new ArrayList<DataStoreEntryRef<TailscaleTailnetStore>>();
        for (String line : lines) {
            var trimmed = line.strip();
            // A limit of 3 keeps any spaces inside the third column.
            var split = trimmed.split("\\s+", 3);
            if (split.length != 3) {
                continue;
            }

            var tailnet = split[1];
            var account = split[2];
            var isActive = false;
            // A trailing '*' marks the currently active account. It is cut off so the stored
            // account name is clean.
            if (account.endsWith("*")) {
                account = account.substring(0, account.length() - 1).strip();
                isActive = true;
            }

            // A fresh entry named after the tailnet is created on every call. The active flag goes
            // into persistent state rather than into the store itself.
            var entry = DataStoreEntry.createNew(tailnet, TailscaleTailnetStore.builder()
                    .install(installRef)
                    .tailnet(tailnet)
                    .account(account)
                    .build());
            entry.setStorePersistentState(TailscaleTailnetStore.State.builder().active(isActive).build());
            stores.add(entry.ref());
        }

        // On webtop, an empty list opens a terminal running an elevated login. The empty list is
        // still returned.
        if (stores.isEmpty() && AppDistributionType.get() == AppDistributionType.WEBTOP) {
            var cmd = build(c -> c.add("login")).elevated(ElevationFunction.elevated("tailscale"));
            TerminalLaunch.builder().command(cmd).logIfEnabled(false).preferTabs(false).title("Tailscale login").launch();
        }

        return stores;
    }

    @SneakyThrows
    public boolean switchTailnet(String tailnet) {
        var output = build(cmd -> cmd.add("switch", "--list"))
                .readStdoutOrThrow();
        var lines = output.lines().skip(1).toList();

        for (String line : lines) {
            var trimmed = line.strip();
            var split = trimmed.split("\\s+", 3);
            if (split.length != 3) {
                continue;
            }

            var account = split[2];
            var isActive = false;
            // A row counts as active when its account column contains '*', and its last character
            // is then dropped.
            if (account.contains("*")) {
                isActive = true;
                account = account.substring(0, account.length() - 1).strip();
            }

            // Already active: nothing is run.
            if (tailnet.equals(account) && isActive) {
                return true;
            }

            if (tailnet.equals(account)) {
                // The name is quoted so spaces or shell characters reach the CLI as one argument.
                build(cmd -> cmd.add("switch").addQuoted(tailnet)).execute();
                return true;
            }
        }

        // With no matching row, status is run and a login terminal is opened. False is returned
        // without waiting for the login.
        build(cmd -> cmd.add("status")).execute();
        TerminalLaunch.builder().title("Tailscale login").command(build(cmd -> cmd.add("login"))).launch();
        return false;
    }

    @SneakyThrows
    public List<DataStoreEntryRef<TailscaleDeviceStore>> listPeers(DataStoreEntryRef<TailscaleTailnetStore> tailnet) {
        var output = build(cmd -> cmd.add("status", "--json"))
                .readStdoutOrThrow();
        var node = JacksonMapper.getDefault().readTree(output);

        // required throws if the key is absent. A JSON null here is treated as a daemon that
        // cannot be reached, and any Health array entries are joined with spaces after a blank
        // line.
        var peerNode = node.required("Peer");
        if (peerNode.isNull()) {
            var errorNode = node.get("Health");
            var msg = errorNode != null && errorNode.isArray() ? "\n\n" +
                    StreamSupport.stream(errorNode.spliterator(), false).map(JsonNode::asText)
                            .collect(Collectors.joining(" ")) : "";
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Failed to communicate with tailscale daemon. Is it running?" + msg));
        }

        var peerRefs = new ArrayList<DataStoreEntryRef<TailscaleDeviceStore>>();
        // Iterating an object node yields its values, one per peer.
        peerNode
                .iterator()
                .forEachRemaining(
                        entryNode -> {
                            var tags = entryNode.get("Tags");
                            if (tags != null && tags.isArray()) {
                                for (JsonNode node1 : tags) {
                                    var tagString = node1.asText();
                                    // Returning from the lambda skips only this peer; iteration
                                    // continues with the next one.
                                    if (tagString.equals("tag:mullvad-exit-node")) {
                                        // Skip Mullvad exit nodes
                                        return;
                                    }
                                }
                            }

                            var id = entryNode.required("ID").asText();
                            var nameString = entryNode.required("DNSName").asText();
                            // The name is the DNSName text before its first dot:
                            // "host.net.example." gives "host". A name without a dot followed by
                            // more text falls back to HostName.
                            var pattern = Pattern.compile("^(.+?)\\..+$");
                            var matcher = pattern.matcher(nameString);
                            var name = matcher.matches()
                                    ? matcher.group(1)
                                    : entryNode.required("HostName").asText();
                            var addresses = new ArrayList<String>();
                            // The address list starts with the short name, followed by every
                            // Tailscale IP as text.
                            addresses.add(name);

                            var addressNode = entryNode.get("TailscaleIPs");
                            if (addressNode != null && addressNode.isArray()) {
                                for (JsonNode addressNodeEntry : addressNode) {
                                    addresses.add(addressNodeEntry.textValue());
                                }
                            }

                            // SSH counts as available whenever the key is present at all, whatever
                            // its value.
                            var sshOk = entryNode.get("sshHostKeys") != null;
                            // A peer is flagged as an exit node if it currently is one or merely
                            // offers to be one.
                            var exitNode = entryNode.required("ExitNode").asBoolean()
                                    || entryNode.required("ExitNodeOption").asBoolean();
                            var online = entryNode.required("Online").asBoolean();

                            // Add device
                            var deviceName = DataStoreFormatter.formatHostName(name,
                                    Integer.MAX_VALUE);
                            var deviceRef = DataStoreEntry.createNew(deviceName, TailscaleDeviceStore.builder()
                                    .tailnet(tailnet)
                                    .id(id)
                                    .hostName(HostAddress.of(name, addresses))
                                    .identity(IdentityValue.ofBreakout(tailnet.get()))
                                    .build());
                            deviceRef.setStorePersistentState(TailscaleDeviceStore.TailscaleDeviceStoreState.builder()
                                    .ssh(sshOk)
                                    .online(online)
                                    .exitNode(exitNode)
                                    .build());
                            peerRefs.add(deviceRef.ref());
                        });
        return peerRefs;
    }

    @SneakyThrows
    public Optional<TailscaleDeviceStore.TailscaleDeviceStoreState> findPeerState(TailscaleDeviceStore device) {
        // Reads the whole status again each call and looks up one peer by ID. The flags are
        // derived exactly as in listPeers.
        var output = build(cmd -> cmd.add("status", "--json"))
                .readStdoutOrThrow();
        var node = JacksonMapper.getDefault().readTree(output);

        var peerNode = node.required("Peer");
        // If Peer is JSON null, iterating it yields nothing and an empty result is returned,
        // unlike listPeers, which throws.
        for (JsonNode entryNode : peerNode) {
            var id = entryNode.required("ID").asText();
            if (!device.getId().equals(id)) {
                continue;
            }

            var sshOk = entryNode.get("sshHostKeys") != null;
            var exitNode = entryNode.required("ExitNode").asBoolean()
                    || entryNode.required("ExitNodeOption").asBoolean();
            var online = entryNode.required("Online").asBoolean();
            return Optional.ofNullable(TailscaleDeviceStore.TailscaleDeviceStoreState.builder()
                    .ssh(sshOk)
                    .online(online)
                    .exitNode(exitNode)
                    .build());
        }

        // Reached when no peer has the device's ID, for example when the device has left the
        // tailnet.
        return Optional.empty();
    }
}
