/*
 * Wraps the tailscale command line client on a given shell so callers can check that it exists,
 * read its version and login status, list tailnets from `switch --list`, switch tailnets, and turn
 * the peers in `status --json` into device entries. Most operations go through build, which puts
 * the client path in front of the caller's arguments, attaches the error formatter and exception
 * converter, and elevates when the shell is not root. isAvailable and getVersion use the base
 * command directly instead. On the WEBTOP distribution the first build call also checks the TUN
 * device and may start the daemon, guarded by the static tunChecked flag.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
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

public class TailscaleCommand extends CommandViewBase {

    public TailscaleCommand(ShellControl shellControl) {
        super(shellControl);
    }

    private static String keepErrorOutput(String s) {
        return s;
    }

    /**
     * Output containing "Logged out" is returned as is so the login problem stays visible; any
     * other process output failure gets a prefix hinting that the daemon may not be running, and
     * other throwables pass through untouched.
     */
    static Throwable translateError(Throwable e) {
        if (e instanceof ProcessOutputException pe) {
            if (pe.getOutput().contains("Logged out")) {
                return pe;
            }

            return ProcessOutputException.withPrefix(
                    "Failed to communicate with the tailscale daemon. Is it running? Original error", pe);
        }

        return e;
    }

    /**
     * Static, so it is shared by every instance: it is set after the WEBTOP checks in build, and
     * if an exception escapes before that point the checks run again on the next call.
     */
    private static boolean tunChecked = false;

    /**
     * The executable is resolved per shell: on macOS it is the binary inside the application
     * bundle, elsewhere the bare name tailscale.
     */
    private static CommandBuilder baseCommand() {
        return CommandBuilder.of()
                .add((CommandBuilder.Element) c -> c.getOsType() == OsType.MACOS
                        ? "/Applications/Tailscale.app/Contents/MacOS/Tailscale"
                        : "tailscale");
    }

    /**
     * Runs the one-time WEBTOP setup, lets the caller append arguments to a fresh base command,
     * and returns a command control that has not been run; elevation applies only when the shell
     * is not already root.
     */
    protected CommandControl build(Consumer<CommandBuilder> builder) {
        if (!tunChecked && AppDistributionType.get() == AppDistributionType.WEBTOP) {
            // `test -e` succeeds only if the TUN device exists; without it the documentation page
            // on the TUN device is opened and no daemon is started.
            var ok = LocalShell.getShell()
                    .command(CommandBuilder.of().add("test", "-e").addFile("/dev/net/tun"))
                    .executeAndCheck();
            if (!ok) {
                DocumentationLink.WEBTOP_TUN.open();
            } else {
                var r = LocalShell.getShell()
                        .command(CommandBuilder.of().add("tailscale", "status"))
                        .readStdoutAndStderr();
                // Index 1 is stderr: a message that the daemon can't be reached leads to launching
                // tailscaled in the background from an elevated sh subshell, with a relative state
                // file path.
                if (r[1].contains("failed to connect to local tailscaled")) {
                    var pc = new LocalStore().shellFunction().control().subShell(ShellDialects.SH);
                    pc.elevated(ElevationFunction.elevated("tailscale"));
                    try (var c = pc.start()) {
                        c.command(c.getShellDialect()
                                        .launchAsync(
                                                CommandBuilder.of().add("tailscaled", "--state=tailscaled.state"), false))
                                .execute();
                        // The launch is asynchronous, so without this pause the command built
                        // right after could still reach a daemon that is not ready.
                        ThreadHelper.sleep(1000);
                    }
                }
            }

            tunChecked = true;
        }

        var cb = baseCommand();
        builder.accept(cb);
        // Nothing runs here; the caller decides whether to execute or read the returned control.
        return shellControl
                .command(cb)
                .withErrorFormatter(TailscaleCommand::keepErrorOutput)
                .withExceptionConverter(TailscaleCommand::translateError)
                .elevated(ElevationFunction.ifNotRoot(ElevationFunction.elevated("tailscale")));
    }

    @Override
    public TailscaleCommand start() {
        shellControl.start();
        return this;
    }

    /**
     * Skips build, so there is no WEBTOP check and no elevation; a failing `--help` run counts as
     * unavailable.
     */
    public boolean isAvailable() {
        return shellControl
                .command(baseCommand().add("--help"))
                .withErrorFormatter(TailscaleCommand::keepErrorOutput)
                .withExceptionConverter(TailscaleCommand::translateError)
                .executeAndCheck();
    }

    public String getVersion() {
        var out = shellControl
                .command(baseCommand().add("version"))
                .withErrorFormatter(TailscaleCommand::keepErrorOutput)
                .withExceptionConverter(TailscaleCommand::translateError)
                .readStdoutOrThrow();
        // Only the first output line is kept: a first line of 1.2.3 gives "tailscale v1.2.3", and
        // empty output gives "tailscale v?".
        return "tailscale v" + out.lines().findFirst().orElse("?");
    }

    public boolean isLoggedOut() {
        // Only stdout, index 0, is searched for the logged-out marker; stderr is ignored.
        var stdout = build(b -> b.add("status")).readStdoutAndStderr();
        return stdout[0].contains("Logged out");
    }

    public List<DataStoreEntryRef<TailscaleTailnetStore>> listTailnets(DataStoreEntryRef<TailscaleInstallStore> store) {
        // The output is a header line followed by one row per tailnet; rows that don't split into
        // exactly three whitespace-separated columns are skipped.
        var stdout = build(b -> b.add("switch", "--list")).readStdoutOrThrow();
        var lines = stdout.lines()
                // Skip the first line
                .skip(1)
                .toList();

        var refs = new ArrayList<DataStoreEntryRef<TailscaleTailnetStore>>();
        for (var l : lines) {
            var line = l.strip();
            // The limit of 3 keeps spaces inside the account column: a row "id  example.net  acct
            // *" yields tailnet example.net and account "acct *".
            var split = line.split("\\s+", 3);
            if (split.length != 3) {
                continue;
            }

            var tailnet = split[1];
            String account = split[2];
            boolean active = false;
            // A trailing asterisk marks the active tailnet and is stripped from the stored
            // account, e.g. "acct *" becomes "acct" with active set to true.
            if (account.endsWith("*")) {
                account = account.substring(0, account.length() - 1).strip();
                active = true;
            }

            var entry = DataStoreEntry.createNew(
                    tailnet,
                    TailscaleTailnetStore.builder()
                            .install(store)
                            .tailnet(tailnet)
                            .account(account)
                            .build());
            // The active flag goes into persistent state, not into the store itself.
            entry.setStorePersistentState(
                    TailscaleTailnetStore.State.builder().active(active).build());
            refs.add(entry.ref());
        }

        // On WEBTOP an empty list is treated as not logged in, so an elevated login is opened in
        // its own terminal window; the empty list is still returned.
        if (refs.isEmpty() && AppDistributionType.get() == AppDistributionType.WEBTOP) {
            var cc = build(b -> b.add("login")).elevated(ElevationFunction.elevated("tailscale"));
            TerminalLaunch.builder()
                    .command(cc)
                    .logIfEnabled(false)
                    .preferTabs(false)
                    .title("Tailscale login")
                    .launch();
        }

        return refs;
    }

    /**
     * Returns true when the named tailnet is already active or has just been switched to; returns
     * false after starting a login when no row names it.
     */
    public boolean ensureTailnet(String tailnet) {
        var stdout = build(b -> b.add("switch", "--list")).readStdoutOrThrow();
        var lines = stdout.lines()
                // Skip the first line
                .skip(1)
                .toList();

        for (var l : lines) {
            var line = l.strip();
            var split = line.split("\\s+", 3);
            if (split.length != 3) {
                continue;
            }

            var other = split[1];
            String account = split[2];
            boolean active = false;
            // Unlike listTailnets, an asterisk anywhere in the account column marks the row as
            // active.
            if (account.contains("*")) {
                active = true;
            }

            if (tailnet.equals(other) && active) {
                return true;
            }

            if (tailnet.equals(other)) {
                build(b -> b.add("switch").addQuoted(tailnet)).execute();
                return true;
            }
        }

        // When no row matches, status is run and a login terminal is opened; the caller gets false
        // and has to retry after logging in.
        build(b -> b.add("status")).execute();
        TerminalLaunch.builder()
                .title("Tailscale login")
                .command(build(b -> b.add("login")))
                .launch();
        return false;
    }

    public List<DataStoreEntryRef<TailscaleDeviceStore>> listDevices(DataStoreEntryRef<TailscaleTailnetStore> store) {
        // A Peer field missing from the JSON fails inside required, while an explicit null leads
        // to the error below, with any Health messages joined by spaces and appended.
        var stdout = build(b -> b.add("status", "--json")).readStdoutOrThrow();
        var tree = JacksonMapper.getDefault().readTree(stdout);
        var peers = tree.required("Peer");
        if (peers.isNull()) {
            var health = tree.get("Health");
            var extra = "";
            if (health != null && health.isArray() && !health.isEmpty()) {
                var ss = StreamSupport.stream(health.spliterator(), false)
                        .map(jsonNode -> jsonNode.asText())
                        .collect(Collectors.joining(" "));
                extra = "\n\n" + ss;
            }
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Failed to communicate with tailscale daemon. Is it running?" + extra));
        }

        var refs = new ArrayList<DataStoreEntryRef<TailscaleDeviceStore>>();
        // Each value of the Peer object is one peer node; a return inside the lambda skips only
        // that peer.
        peers.iterator().forEachRemaining(node -> {
            var tags = node.get("Tags");
            if (tags != null && tags.isArray()) {
                for (var jsonNode1 : tags) {
                    // Peers carrying this exit-node tag are left out of the list.
                    if (jsonNode1.asText().equals("tag:mullvad-exit-node")) {
                        return;
                    }
                }
            }

            var id = node.required("ID").asText();
            var dnsName = node.required("DNSName").asText();

            // The lazy group takes the text before the first dot: "host.example.ts.net" gives
            // "host"; a name with no dot, or nothing after the dot, falls back to HostName.
            var pattern = Pattern.compile("^(.+?)\\..+$");
            var dnsMatcher = pattern.matcher(dnsName);
            String dns;
            if (dnsMatcher.matches()) {
                dns = dnsMatcher.group(1);
            } else {
                dns = node.required("HostName").asText();
            }

            // Peers without a usable short name are skipped.
            if (dns.isBlank()) {
                return;
            }
            // The short name comes first, then each Tailscale IP written without a prefix length;
            // values containing a slash, i.e. in CIDR form, are dropped.
            List<String> addressCandidates = new ArrayList<>();
            addressCandidates.add(dns);

            var addresses = node.get("TailscaleIPs");
            if (addresses != null && addresses.isArray()) {
                for (var jsonNode : addresses) {
                    if (!jsonNode.asText().contains("/")) {
                        addressCandidates.add(jsonNode.asText());
                    }
                }
            }

            var ssh = node.get("sshHostKeys");
            // SSH support is taken from whether the sshHostKeys field is present, not from its
            // contents.
            var sshPresent = ssh != null;
            // A peer counts as an exit node when it is the current exit node and also when it only
            // offers to be one.
            var isExitNode = node.required("ExitNode").asBoolean()
                    || node.required("ExitNodeOption").asBoolean();
            var isOnline = node.required("Online").asBoolean();
            var name = DataStoreFormatter.formatHostName(dns, Integer.MAX_VALUE);
            var entry = DataStoreEntry.createNew(
                    name,
                    TailscaleDeviceStore.builder()
                            .parent(store)
                            .id(id)
                            .identity(IdentityValue.ofBreakout(store.get()))
                            .build());
            entry.setStorePersistentState(TailscaleDeviceState.builder()
                    .address(HostAddress.of(dns, addressCandidates))
                    .ssh(sshPresent)
                    .online(isOnline)
                    .state(isOnline ? "Online" : "Offline")
                    .exitNode(isExitNode)
                    .build());
            refs.add(entry.ref());
        });
        return refs;
    }

    public Optional<TailscaleDeviceState> findDevice(TailscaleDeviceStore instance) {
        // Repeats the per-peer parsing of listDevices for the one peer whose ID matches, but
        // without the tag filter, the blank-name check or the null-Peer error.
        var stdout = build(b -> b.add("status", "--json")).readStdoutOrThrow();
        var tree = JacksonMapper.getDefault().readTree(stdout);
        var peers = tree.required("Peer");

        for (var node : peers) {
            var id = node.required("ID").asText();
            if (!instance.getId().equals(id)) {
                continue;
            }

            var dnsName = node.required("DNSName").asText();

            var pattern = Pattern.compile("^(.+?)\\..+$");
            var dnsMatcher = pattern.matcher(dnsName);
            String dns;
            if (dnsMatcher.matches()) {
                dns = dnsMatcher.group(1);
            } else {
                dns = node.required("HostName").asText();
            }

            List<String> addressCandidates = new ArrayList<>();
            addressCandidates.add(dns);
            var addresses = node.get("TailscaleIPs");
            if (addresses != null && addresses.isArray()) {
                for (var jsonNode : addresses) {
                    if (!jsonNode.asText().contains("/")) {
                        addressCandidates.add(jsonNode.asText());
                    }
                }
            }

            var ssh = node.get("sshHostKeys");
            var sshPresent = ssh != null;
            var isExitNode = node.required("ExitNode").asBoolean()
                    || node.required("ExitNodeOption").asBoolean();
            var isOnline = node.required("Online").asBoolean();
            return Optional.ofNullable(TailscaleDeviceState.builder()
                    .address(HostAddress.of(dns, addressCandidates))
                    .ssh(sshPresent)
                    .state(isOnline ? "Online" : "Offline")
                    .online(isOnline)
                    .exitNode(isExitNode)
                    .build());
        }

        // No peer with this ID is in the current tailnet's status.
        return Optional.empty();
    }
}
