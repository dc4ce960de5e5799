/*
 * Wraps the `tsh` command line behind a shell control so callers can check availability, read the
 * version and login state, list nodes and build `tsh ssh` commands. Most queries go through
 * `build`, which prefixes `tsh` and attaches the same error formatter and exception converter,
 * while `isAvailable` and `getVersion` attach the same two handlers inline. `listNodes` depends on
 * `getActiveLogin` when the install store yields no identity. `createShell` derives a sub shell
 * whose open functions come from `createSshCommand`, so every node shell is an ssh session started
 * from this shell.
 */
package io.miraria.ext.proc.teleport;

import com.fasterxml.jackson.databind.JsonNode;

import io.miraria.app.ext.DataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellScript;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.BaseElevationHandler;
import io.miraria.app.util.CommandView;
import io.miraria.app.util.CommandViewBase;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.NonNull;
import lombok.SneakyThrows;

public class TeleportCommandView extends CommandViewBase {

    public TeleportCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Leaves the command's error output unchanged as the error message.
     */
    private static String passThroughError(String s) {
        return s;
    }

    /**
     * Lets `ErrorEventFactory.expectedIfContains` decide whether the failure is marked as expected
     * before it propagates.
     */
    private static <T extends Throwable> T convertException(T t) {
        return ErrorEventFactory.expectedIfContains(t);
    }

    /**
     * The consumer only appends arguments after `tsh`, so callers never repeat the executable
     * name.
     */
    protected CommandControl build(Consumer<CommandBuilder> b) {
        var base = CommandBuilder.of().add("tsh");
        b.accept(base);
        return shellControl
                .command(base)
                .withErrorFormatter(TeleportCommandView::passThroughError)
                .withExceptionConverter(TeleportCommandView::convertException);
    }

    public TeleportCommandView startShell() {
        shellControl.start_2();
        return this;
    }

    public boolean isAvailable() {
        return shellControl
                .command("tsh --help")
                .withErrorFormatter(TeleportCommandView::passThroughError)
                .withExceptionConverter(TeleportCommandView::convertException)
                .executeAndCheck();
    }

    public String getVersion() {
        var s = shellControl
                .command("tsh version")
                .withErrorFormatter(TeleportCommandView::passThroughError)
                .withExceptionConverter(TeleportCommandView::convertException)
                .readStdoutOrThrow();
        // Keeps only the text before " git" on the first output line, for example "tsh 1.2 git:abc
        // go1" gives "tsh 1.2"; empty output gives "?".
        var firstLine = s.lines().findFirst().orElse("?");
        var end = firstLine.indexOf(" git");
        return firstLine.substring(0, end != -1 ? end : firstLine.length());
    }

    public boolean hasClusters() {
        return build(builder -> builder.add("clusters")).executeAndCheck();
    }

    public boolean isLoginExpired() {
        // An unreadable status is treated as an expired login
        var fastResult = build(builder -> builder.add("status")).readStdoutIfPossible();
        if (fastResult.isEmpty()) {
            return true;
        }

        // Both markers must appear, so a status that only shows "Valid until" counts as still
        // logged in.
        if (fastResult.get().contains("Valid until") && fastResult.get().contains("[EXPIRED]")) {
            return true;
        }

        return false;
    }

    @SneakyThrows
    public Optional<String> getActiveLogin() {
        // Parse errors and a failing command both escape as exceptions through `@SneakyThrows`
        // instead of yielding an empty result.
        var json = build(builder -> builder.add("status", "--format", "json")).readStdoutOrThrow();
        var node = JacksonMapper.getDefault().readTree(json);
        var active = node.get("active");
        if (active == null) {
            return Optional.empty();
        }

        // Preference order is the first entry of `traits.logins`, then the first of `logins`, then
        // `username`; a status without an `active` object yields empty.
        var extensions = active.get("traits");
        if (extensions != null) {
            var login = extensions.get("logins");
            // The size check ensures `required(0)` finds an element and does not throw.
            if (login != null && login.size() > 0) {
                return Optional.ofNullable(login.required(0).asText());
            }
        }

        var logins = active.get("logins");
        if (logins != null && logins.size() > 0) {
            return Optional.ofNullable(logins.required(0).asText());
        }

        var username = active.get("username");
        if (username != null) {
            return Optional.of(username.asText());
        }

        return Optional.empty();
    }

    public void openLoginHelp() {
        TerminalLaunch.builder().title("Teleport login").localScript(new ShellScript("tsh login --help")).launch();
    }

    public void openLogin() {
        TerminalLaunch.builder().title("Teleport login").localScript(new ShellScript("tsh login")).launch();
    }

    public ShellControl createShell(
            DataStore store, String cluster, String proxy, String nodeName, IdentityValue identity) {
        // The node shell is a sub shell of this view's control, so the ssh command runs wherever
        // that control runs.
        var sub = this.shellControl.subShell();
        var username = identity.unwrap().getUsername().retrieveUsername();

        // Plain opens use `--no-tty` and terminal opens use `--tty`, both built from the same
        // cluster, proxy, node and user.
        sub.setDumbOpen(createOpenFunction(cluster, proxy, nodeName, username, false));
        sub.setTerminalOpen(createOpenFunction(cluster, proxy, nodeName, username, true));

        // Without a stored password the sub shell keeps its inherited elevation handler; with one,
        // the password handler is chained with the previous handler through `orElse`.
        if (identity.unwrap().getPassword() != null) {
            sub.setElevationHandler(new BaseElevationHandler(store, identity.unwrap().getPassword())
                    .orElse(sub.getElevationHandler()));
        }

        return sub;
    }

    private ShellOpenFunction createOpenFunction(
            String cluster, String proxy, String nodeName, String username, boolean tty) {
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                var cmd = createSshCommand(cluster, proxy, nodeName, username, tty);
                // In non-tty mode with nothing to run, the SH dialect's login command is appended
                // so the remote side starts a login shell.
                cmd.addIf(!tty, ShellDialects.SH.getLaunchCommand().loginCommand());
                return cmd;
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String toExecute) {
                var cmd = createSshCommand(cluster, proxy, nodeName, username, tty);
                // The given command replaces that login command and is passed as the final ssh
                // argument.
                cmd.add(toExecute);
                return cmd;
            }
        };
    }

    /**
     * For cluster "c", proxy "p", node "n", user "u" and tty false, the result is `tsh ssh
     * --cluster c --proxy p --no-tty u@n`, with the three values added through `addQuoted`.
     */
    public CommandBuilder createSshCommand(
            String cluster, String label, String nodeName, String containerUser, boolean tty) {
        var fullNode = containerUser + "@" + nodeName;

        var cmd = CommandBuilder.of()
                .add("tsh", "ssh", "--cluster")
                .addQuoted(cluster)
                .add("--proxy")
                .addQuoted(label)
                .addIf(!tty, "--no-tty")
                .addIf(tty, "--tty")
                .addQuoted(fullNode);

        return cmd;
    }

    public CommandBuilder createSshTunnelCommand(
            String cluster, String label, String nodeName, String containerUser, boolean tty, String cmdArg) {
        var fullNode = containerUser + "@" + nodeName;

        // `cmdArg` is added unquoted after the cluster, and `sh` is appended after the target so
        // the remote side runs a shell.
        var cmd = CommandBuilder.of()
                .add("tsh", "ssh", "--cluster")
                .addQuoted(cluster)
                .add(cmdArg)
                .add("--proxy")
                .addQuoted(label)
                .addIf(!tty, "--no-tty")
                .addIf(tty, "--tty")
                .addQuoted(fullNode)
                .add("sh");

        return cmd;
    }

    @SneakyThrows
    public List<DataStoreEntryRef<TshNodeStore>> listNodes(DataStoreEntryRef<TshInstallStore> ref) {
        // The identity comes from the install store first; only when that is null is the current
        // `tsh` login used, and without a login no nodes are returned.
        var identity = IdentityValue.ofBreakout(ref.get());
        if (identity == null) {
            var activeLogin = getActiveLogin();
            if (activeLogin.isEmpty()) {
                return List.of();
            }
            identity = IdentityValue.of(activeLogin.get());
        }

        var json = build(builder -> builder.add("ls", "--all", "--format", "json"))
                .readStdoutOrThrow();
        var node = JacksonMapper.getDefault().readTree(json);

        var list = new ArrayList<DataStoreEntryRef<TshNodeStore>>();
        // Each array element must contain `proxy`, `cluster` and `node.spec.hostname`; `required`
        // throws if any is absent, ending the whole listing.
        for (int i = 0; i < node.size(); i++) {
            var entry = node.get(i);
            var label = entry.required("proxy").asText();
            var cluster = entry.required("cluster").asText();

            var nodeStore = entry.required("node");
            var spec = nodeStore.required("spec");
            var hostname = spec.required("hostname").asText();

            // Each node becomes a new entry owned by `ref`, named by the hostname formatted with
            // `Integer.MAX_VALUE` as its length limit, and every node shares the same identity.
            var e = DataStoreEntry.createNew(
                    DataStoreFormatter.formatHostName(hostname, Integer.MAX_VALUE),
                    TshNodeStore.builder()
                            .install(ref)
                            .name(hostname)
                            .proxy(label)
                            .cluster(cluster)
                            .identity(identity)
                            .build());
            list.add(e.ref());
        }

        return list;
    }

    @Override
    public CommandView start() {
        // Returns the view itself once the underlying shell has been started.
        return startShell();
    }
}
