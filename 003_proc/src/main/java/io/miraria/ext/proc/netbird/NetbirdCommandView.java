/*
 * Wraps the netbird CLI behind a shell connection. Each call builds a `netbird ...` command and
 * runs it with its own error formatting, exception conversion, and elevation when the shell is not
 * root, then parses the text or JSON it prints. Profiles come from the `profile list` table.
 * Status output depends on which profile is selected, so loadProfiles and loadPeers call
 * selectProfile before querying status. When the daemon reports that it needs a login, a modal
 * dialog and then a terminal running `netbird up` are opened. A static flag, set after the first
 * check, stops the WEBTOP device and service check from running again in the same process.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import lombok.SneakyThrows;
import lombok.Value;

public class NetbirdCommandView extends CommandViewBase {

    /**
     * Shared by all instances; once true, build skips the WEBTOP checks for the rest of the
     * process.
     */
    private static boolean webtopChecked;

    public NetbirdCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    // Strips everything before the first '[' on each line and removes duplicate lines
    private static String formatError(String output) {
        // Example: the lines 'a ERROR [cli] failed' and 'b ERROR [cli] failed' both become '[cli]
        // failed' and collapse into one line. Lines without '[' pass through unchanged.
        return output.lines()
                .map(s -> {
                    if (!s.contains("[")) {
                        return s;
                    }

                    return s.substring(s.indexOf("["));
                })
                .distinct()
                .collect(Collectors.joining("\n"));
    }

    /**
     * Only a ProcessOutputException whose output mentions the CLI interface connection failure is
     * replaced. It becomes a prefixed exception preconfigured with the daemon documentation link;
     * every other throwable is returned as is.
     */
    private static Throwable convertException(Throwable t) {
        if (t instanceof ProcessOutputException pe) {
            if (pe.getOutput().contains("connect to service CLI interface")) {
                var unexpected =
                        ProcessOutputException.withPrefix("Failed to communicate with the netbird daemon. Is it running? Original error", pe);
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(unexpected)
                        .documentationLink(DocumentationLink.NETBIRD_DAEMON));
                return unexpected;
            }

            return t;
        }

        return t;
    }

    /**
     * Base command naming the netbird executable; callers append the subcommand and its arguments.
     */
    private static CommandBuilder newCommandBuilder() {
        return CommandBuilder.of().addFile("netbird");
    }

    /**
     * Runs the WEBTOP check once, lets the caller add arguments to a fresh netbird command, and
     * returns it bound to this view's shell with the formatter and converter attached. The command
     * is elevated only when the shell is not root. The returned control is not executed here.
     */
    protected CommandControl build(Consumer<CommandBuilder> b) {
        // On webtop, make sure the tun device exists and the netbird service is running once
        if (!webtopChecked && AppDistributionType.get() == AppDistributionType.WEBTOP) {
            // If /dev/net/tun is missing, the documentation page is opened instead of starting the
            // service. The flag is still set afterwards, so neither branch runs again.
            var tunExists = LocalShell.getShell().command(CommandBuilder.of().add("test", "-e").addFile("/dev/net/tun")).executeAndCheck();
            if (!tunExists) {
                DocumentationLink.WEBTOP_TUN.open();
            } else {
                // A missing daemon socket is taken to mean the service is not running, so it is
                // started elevated on the local shell.
                var existsSocket = LocalShell.getShell().view().fileExists(FilePath.of("/var/run/netbird.sock"));
                if (!existsSocket) {
                    var c = LocalShell.getShell()
                            .command(CommandBuilder.of().add("netbird", "service", "start"))
                            .elevated(ElevationFunction.elevated("netbird"));
                    c.execute();
                    // Fixed one-second pause after starting the service, before the caller's
                    // command is built and returned for running.
                    ThreadHelper.sleep(1000);
                }
            }

            webtopChecked = true;
        }

        var builder = newCommandBuilder();
        b.accept(builder);
        return shellControl
                .command(builder)
                .withErrorFormatter(NetbirdCommandView::formatError)
                .withExceptionConverter(NetbirdCommandView::convertException)
                .elevated(ElevationFunction.ifNotRoot(ElevationFunction.elevated("netbird")));
    }

    /**
     * Starts the underlying shell and returns this view for chaining; start() delegates here.
     */
    public NetbirdCommandView startShell() {
        shellControl.start();
        return this;
    }

    /**
     * Success of `netbird --help` is the installed test. It runs directly on the shell without
     * build, so neither the WEBTOP check nor elevation applies.
     */
    public boolean isInstalled() {
        return shellControl
                .command(newCommandBuilder().add("--help"))
                .withErrorFormatter(NetbirdCommandView::formatError)
                .withExceptionConverter(NetbirdCommandView::convertException)
                .executeAndCheck();
    }

    /**
     * Takes the first stdout line of `version`, or '?' if there is none, and prefixes it. For
     * example, output '0.1' yields 'netbird v0.1'. It is not elevated and has no custom error
     * formatting.
     */
    public String getVersion() {
        var out = shellControl
                .command(newCommandBuilder().add("version"))
                .readStdoutOrThrow();
        var v = out.lines().findFirst().orElse("?");
        return "netbird v" + v;
    }

    public boolean isDisconnected() {
        var output = build(commandBuilder -> {
            commandBuilder.add("status");
        }).readStdoutAndStderr();
        // Only the stdout element of the pair is searched for the disconnected marker; stderr is
        // ignored.
        return output[0].contains("Management: Disconnected");
    }

    public void logout() {
        build(commandBuilder -> {
                    commandBuilder.add("logout");
                })
                .executeAndCheck();
    }

    /**
     * Collects an optional management URL and setup key in a modal, then launches `netbird up`
     * with them in a separate terminal window.
     */
    @SneakyThrows
    private void showLoginDialog() {
        SimpleStringProperty managementUrl = new SimpleStringProperty();
        SimpleBooleanProperty selfHosted = new SimpleBooleanProperty();
        SimpleStringProperty setupKey = new SimpleStringProperty();
        var comp = new OptionsBuilder()
                .nameAndDescription("netbirdSelfhosted")
                .addToggle(selfHosted)
                .documentationLink("https://docs.netbird.io/selfhosted/selfhosted-quickstart")
                .nameAndDescription("netbirdManagementUrl")
                .addComp(new TextFieldComp(managementUrl).apply(struc -> struc.promptTextProperty().bind(Bindings.createStringBinding(() -> {
                    // The toggle only changes this placeholder and enables the URL field; any
                    // non-blank URL is passed on below.
                    return selfHosted.get() ? "https://api.self-hosted.com:33073" : "https://api.netbird.io";
                }, selfHosted))), managementUrl)
                .disable(selfHosted.not())
                .documentationLink("https://docs.netbird.io/how-to/cli#login")
                .nameAndDescription("netbirdSetupKey")
                .addString(setupKey)
                .documentationLink("https://docs.netbird.io/how-to/register-machines-using-setup-keys")
                .buildComp();
        var confirmed = new SimpleBooleanProperty();
        var modal = ModalOverlay.of("netbirdLogin", comp.prefWidth(600));
        modal.addButton(ModalButton.cancel());
        modal.addButton(ModalButton.ok(() -> {
            confirmed.set(true);
        }));
        // Blocks until the modal closes. Only OK sets confirmed, so cancelling or closing returns
        // without launching anything.
        modal.showAndWait();
        if (!confirmed.get()) {
            return;
        }

        var terminalCommand = build(commandBuilder -> {
            commandBuilder.add("up");
            if (managementUrl.get() != null && !managementUrl.get().isBlank()) {
                commandBuilder.add("--management-url").addQuoted(managementUrl.get());
            }
            if (setupKey.get() != null && !setupKey.get().isBlank()) {
                commandBuilder.add("--setup-key").addQuoted(setupKey.get());
            }
            // The dialect's concatenation operator chains an echo after `up`, so the hint prints
            // in the terminal once the login command ends.
            commandBuilder.add(element -> element.getShellDialect().getConcatenationOperator());
            commandBuilder.add(element -> element.getShellDialect().getEchoCommand("If your login was successful, clicking refresh in MiraRia should show your new profiles and peers", false));
        });
        TerminalLaunch.builder().command(terminalCommand).logIfEnabled(false).preferTabs(false).title("Netbird login").launch();
    }

    @SneakyThrows
    private void openLoginTerminal() {
        // Plain `netbird up` in a new terminal, used when status shows an empty own FQDN.
        var terminalCommand = build(commandBuilder -> {
            commandBuilder.add("up");
        });
        TerminalLaunch.builder().command(terminalCommand).logIfEnabled(false).preferTabs(false).title("Netbird login").launch();
    }

    /**
     * Creates one new profile entry per `profile list` row, marked active by the '✓' marker. It
     * then selects each profile in turn to read its management URL from `status --json`. Finally
     * it reselects the profile that was active.
     */
    @SneakyThrows
    public List<DataStoreEntryRef<NetbirdProfileStore>> loadProfiles(DataStoreEntryRef<NetbirdInstallStore> store) {
        var output = build(commandBuilder -> {
                    commandBuilder.add("profile", "list");
                })
                .readStdoutOrThrow();
        // First line is the table header, each following line is "<marker> <profile name>"
        var lines = output.lines().skip(1).toList();
        var profiles = new ArrayList<DataStoreEntryRef<NetbirdProfileStore>>();
        for (String s : lines) {
            s = s.strip();
            // Example: the stripped row '✓ my work' splits into the marker '✓' and the name 'my
            // work', giving an active profile. A row with only one token is skipped.
            var split = s.split("\\s+", 2);
            if (split.length != 2) {
                continue;
            }

            var active = split[0].equals("✓");
            var name = split[1];
            // Entries are created anew on every call with the install entry as parent reference;
            // the active flag goes into persistent state.
            var e = DataStoreEntry.createNew(
                    name,
                    NetbirdProfileStore.builder()
                            .install(store)
                            .name(name)
                            .build());
            e.setStorePersistentState(NetbirdProfileStore.State.builder()
                    .active(active)
                    .build());
            profiles.add(e.ref());
        }

        for (DataStoreEntryRef<NetbirdProfileStore> profile : profiles) {
            selectProfile(profile.getStore().getName());

            var op = build(commandBuilder -> {
                        commandBuilder.add("status", "--json");
                    })
                    .readStdoutOrThrow();
            // Output starting with 'Daemon status:' is plain text rather than JSON, so that
            // profile keeps no api value instead of failing the whole load.
            var statusObj = op.startsWith("Daemon status:") ? Optional.<ObjectNode>empty() : Optional.ofNullable((ObjectNode) JacksonMapper.getDefault().readTree(op));
            if (statusObj.isPresent()) {
                var m = statusObj.get().required("management").required("url").asText().replaceAll(":\\d+$", "");
                profile.get()
                        .setStorePersistentState(((NetbirdProfileStore.State) profile.get().getStorePersistentState()).toBuilder()
                                .api(m)
                                .build());
            }
        }

        // The loop above leaves the last profile selected, so the one marked active is selected
        // again. If none is marked, the last one stays selected.
        for (var profile : profiles) {
            if (profile.<NetbirdProfileStore>getStore().getState().isActive()) {
                selectProfile(profile.getStore().getName());
                break;
            }
        }
        return profiles;
    }

    public void addProfile(String name) {
        build(commandBuilder -> {
                    commandBuilder.add("profile", "add").addQuoted(name);
                })
                .execute();
    }

    /**
     * Parses `profile list` the same way as loadProfiles. Nothing runs when the named profile is
     * already active or not listed; otherwise `profile select` runs once.
     */
    public void selectProfile(String name) {
        var output = build(commandBuilder -> {
                    commandBuilder.add("profile", "list");
                })
                .readStdoutOrThrow();
        var lines = output.lines().skip(1).toList();
        for (String s : lines) {
            s = s.strip();
            var split = s.split("\\s+", 2);
            if (split.length != 2) {
                continue;
            }

            var active = split[0].equals("✓");
            var profile = split[1];
            if (name.equals(profile) && active) {
                return;
            }

            if (name.equals(profile)) {
                build(commandBuilder -> {
                            commandBuilder.add("profile", "select").addQuoted(name);
                        })
                        .execute();
                return;
            }
        }
    }

    /**
     * Selects the profile and stores its port-less management URL in the profile state. It returns
     * the own peer first, always Connected with only its FQDN, then one entry per peer detail. An
     * empty own FQDN means no login, so a login terminal opens and an empty list is returned, with
     * the api already updated.
     */
    public List<PeerEntry> loadPeers(DataStoreEntryRef<NetbirdProfileStore> profileRef) {
        selectProfile(((NetbirdProfileStore) profileRef.getStore()).getName());

        var statusObj = getStatusJson();
        var m = statusObj.required("management").required("url").asText().replaceAll(":\\d+$", "");
        ((NetbirdProfileStore) profileRef.getStore()).setState(((NetbirdProfileStore.State) ((NetbirdProfileStore) profileRef.getStore()).getState()).toBuilder()
                .api(m)
                .build());

        var peers = new ArrayList<PeerEntry>();

        var ownFqdn = statusObj.required("fqdn").asText();
        if (ownFqdn.isEmpty()) {
            openLoginTerminal();
            return List.of();
        }

        var ownKey = statusObj.required("publicKey").asText();
        // The short name is the FQDN's first label, e.g. 'host1.example.internal' gives 'host1'.
        var ownName = ownFqdn.split("\\.")[0];
        peers.add(new PeerEntry(ownName, ownKey, "Connected", List.of(ownFqdn)));
        for (JsonNode node : statusObj.required("peers").required("details")) {
            var fqdn = node.required("fqdn").asText();
            var key = node.required("publicKey").asText();
            var name = fqdn.split("\\.")[0];
            var status = node.required("status").asText();
            var ip = node.required("netbirdIp").asText();
            var addrs = new ArrayList<String>();
            addrs.add(fqdn);
            // An IP containing '/' (CIDR form) is not added as an address; the FQDN always is.
            if (!ip.contains("/")) {
                addrs.add(ip);
            }
            peers.add(new PeerEntry(name, key, status, addrs));
        }
        return peers;
    }

    /**
     * Reads `status --json`; a 'Daemon status:' prefix means the daemon printed a text state
     * instead of JSON. NeedsLogin and LoginFailed open the login dialog first. Any such text state
     * then throws an IllegalStateException marked expected and omitted from error reporting.
     */
    @SneakyThrows
    private ObjectNode getStatusJson() {
        var o = build(commandBuilder -> {
                    commandBuilder.add("status", "--json");
                })
                .readStdoutOrThrow();
        if (o.startsWith("Daemon status: NeedsLogin") || o.startsWith("Daemon status: LoginFailed")) {
            showLoginDialog();
            var unexpected = new IllegalStateException(o);
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(unexpected)
                    .expected()
                    .omit());
            throw unexpected;
        }

        if (o.startsWith("Daemon status:")) {
            var unexpected = new IllegalStateException(o);
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(unexpected)
                    .expected()
                    .omit());
            throw unexpected;
        }

        return (ObjectNode) JacksonMapper.getDefault().readTree(o);
    }

    /**
     * Looks up the given public key in the status of whichever profile is selected at call time.
     * The own key maps to Connected with the own FQDN. Other known keys map to their status and
     * FQDN plus any non-CIDR IP, and unknown keys give empty.
     */
    public Optional<CloudHostSshStoreState> findAddressByKey(String key) {
        var statusObj = getStatusJson();
        var ownFqdn = statusObj.required("fqdn").asText();
        if (ownFqdn.isEmpty()) {
            openLoginTerminal();
            return Optional.empty();
        }

        if (key.equals(statusObj.required("publicKey").asText())) {
            return Optional.ofNullable(CloudHostSshStoreState.builder()
                    .state("Connected")
                    .address(HostAddress.of(ownFqdn))
                    .build());
        }

        for (JsonNode node : statusObj.required("peers").required("details")) {
            if (key.equals(node.required("publicKey").asText())) {
                var state = node.required("status").asText();
                var fqdn = node.required("fqdn").asText();
                var ip = node.required("netbirdIp").asText();
                var addrs = new ArrayList<String>();
                addrs.add(fqdn);
                if (!ip.contains("/")) {
                    addrs.add(ip);
                }
                return Optional.ofNullable(CloudHostSshStoreState.builder()
                        .state(state)
                        .address(HostAddress.of(addrs))
                        .build());
            }
        }

        return Optional.empty();
    }

    @Override
    public CommandView start() {
        return startShell();
    }

    /**
     * Lombok makes the fields private final with getters, equals and hashCode. addresses holds the
     * FQDN first, then the IP when it is not in CIDR form.
     */
    @Value
    public static class PeerEntry {
        String name;
        String publicKey;
        String state;
        List<String> addresses;
    }
}
