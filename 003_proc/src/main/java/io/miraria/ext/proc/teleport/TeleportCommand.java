/*
 * Wraps the Teleport `tsh` client around a ShellControl. Commands run through the shell have `tsh`
 * error text passed on unchanged and exceptions converted by ErrorEventFactory. Status probes
 * either check the exit result or read stdout. The JSON output of `tsh status` and `tsh ls` is
 * parsed into a username and host entries. prepareShell hands a sub-shell open functions that
 * build `tsh ssh` command lines, while login and login help open a separate terminal instead of
 * using the shell.
 */
package io.miraria.ext.proc.teleport;

import com.fasterxml.jackson.databind.JsonNode;

import io.miraria.app.ext.DataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellScript;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.NonNull;

public class TeleportCommand extends CommandViewBase {

    public TeleportCommand(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Identity function given to withErrorFormatter, so error text from `tsh` is used exactly as
     * produced.
     */
    private static String passThrough(String s) {
        return s;
    }

    /**
     * Delegates to ErrorEventFactory.expectedIfContains and keeps the generic type T, so it fits
     * withExceptionConverter for any Throwable.
     */
    private static <T extends Throwable> T convertException(T t) {
        return ErrorEventFactory.expectedIfContains(t);
    }

    /**
     * Puts `tsh` first and then lets the caller append arguments, so a consumer adding "clusters"
     * produces `tsh clusters`.
     */
    protected CommandControl build(Consumer<CommandBuilder> b) {
        var builder = CommandBuilder.of().add("tsh");
        b.accept(builder);
        return shellControl.command(builder).withErrorFormatter(TeleportCommand::passThrough).withExceptionConverter(TeleportCommand::convertException);
    }

    public TeleportCommand startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * True only when `tsh --help` runs and passes executeAndCheck.
     */
    public boolean isInstalled() throws Exception {
        return shellControl.command("tsh --help")
                .withErrorFormatter(TeleportCommand::passThrough)
                .withExceptionConverter(TeleportCommand::convertException)
                .executeAndCheck();
    }

    public String getVersion() throws Exception {
        var out = shellControl.command("tsh version")
                .withErrorFormatter(TeleportCommand::passThrough)
                .withExceptionConverter(TeleportCommand::convertException)
                .readStdoutOrThrow();

        // Only keep the first line, without the trailing git revision
        var version = out.lines().findFirst().orElse("?");
        // Example: a first line "Teleport vX git:abc" becomes "Teleport vX". Without " git" the
        // whole line is kept, and empty output yields "?".
        var end = version.indexOf(" git");
        return version.substring(0, end != -1 ? end : version.length());
    }

    public boolean hasClusters() throws Exception {
        return build(commandBuilder -> commandBuilder.add("clusters")).executeAndCheck();
    }

    /**
     * Unavailable status output counts as expired. Otherwise the login is expired only when both
     * "Valid until" and "[EXPIRED]" appear in the text.
     */
    public boolean isLoginExpired() throws Exception {
        var status = build(commandBuilder -> commandBuilder.add("status")).readStdoutIfPossible();
        if (status.isEmpty()) {
            return true;
        }

        if (status.get().contains("Valid until") && status.get().contains("[EXPIRED]")) {
            return true;
        }

        return false;
    }

    /**
     * Looks for a name in this order: active.traits.logins[0], then active.logins[0], then
     * active.username. It returns empty when there is no "active" profile or none of these fields
     * exists.
     */
    public Optional<String> getActiveUsername() throws Exception {
        var out = build(commandBuilder -> commandBuilder.add("status", "--format", "json")).readStdoutOrThrow();
        var tree = JacksonMapper.getDefault().readTree(out);

        var active = tree.get("active");
        if (active == null) {
            return Optional.empty();
        }

        var traits = active.get("traits");
        if (traits != null) {
            var logins = traits.get("logins");
            // The size check guarantees that required(0) finds an element instead of throwing.
            if (logins != null && logins.size() > 0) {
                return Optional.ofNullable(logins.required(0).asText());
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

    public void showLoginHelp() throws Exception {
        TerminalLaunch.builder().title("Teleport login").localScript(new ShellScript("tsh login --help")).launch();
    }

    public void login() throws Exception {
        TerminalLaunch.builder().title("Teleport login").localScript(new ShellScript("tsh login")).launch();
    }

    /**
     * The two open functions differ only in the pty flag: dumb open runs without a TTY, and
     * terminal open requests one. The elevation handler is replaced only when the identity has a
     * password, and orElse falls back to the sub-shell's existing handler.
     */
    public ShellControl prepareShell(
            DataStore input,
            String cluster, String proxy,
            String name,
            IdentityValue identityValue
    ) {
        var control = shellControl.subShell();
        var username = identityValue.unwrap().getUsername().retrieveUsername();

        control.setDumbOpen(createOpenFunction(cluster,proxy,name, username, false));
        control.setTerminalOpen(createOpenFunction(cluster,proxy,name, username, true));
        if (identityValue.unwrap().getPassword() != null) {
            control.setElevationHandler(new BaseElevationHandler(input, identityValue.unwrap().getPassword()).orElse(control.getElevationHandler()));
        }

        return control;
    }

    private ShellOpenFunction createOpenFunction(String cluster, String proxy, String name, String username, boolean pty) {
        // Captures the outer instance, because inside the anonymous class `this` would refer to
        // the ShellOpenFunction.
        var that = this;
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                var cmd = that.createSshCommand(cluster, proxy, name, username, pty);
                // Only the non-TTY variant appends the sh login command, so the remote side starts
                // a login shell there.
                cmd.addIf(!pty, ShellDialects.SH.getLaunchCommand().loginCommand());
                return cmd;
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // The init command is appended after the `user@host` target, so `tsh ssh` runs it
                // on the remote node.
                return that.createSshCommand(cluster, proxy, name, username, pty).add(command);
            }
        };
    }

    /**
     * Example: cluster c, proxy p, name h, user u and pty false give `tsh ssh --cluster c --proxy
     * p --no-tty u@h`, with c, p and u@h quoted. Exactly one of --no-tty and --tty is added.
     */
    public CommandBuilder createSshCommand(String cluster, String proxy, String name, String username, boolean pty) {
        return CommandBuilder.of().add("tsh", "ssh", "--cluster")
                .addQuoted(cluster)
                .add("--proxy")
                .addQuoted(proxy)
                .addIf(!pty,"--no-tty")
                .addIf(pty, "--tty")
                .addQuoted(username + "@" + name);
    }

    /**
     * Same arguments as createSshCommand, except that `command` is placed directly after the
     * cluster value and `sh` is appended after the target.
     */
    public CommandBuilder createRemoteCommand(String cluster, String proxy, String name, String username, boolean pty, String command) {
        return CommandBuilder.of().add("tsh", "ssh", "--cluster")
                .addQuoted(cluster)
                .add(command)
                .add("--proxy")
                .addQuoted(proxy)
                .addIf(!pty,"--no-tty")
                .addIf(pty, "--tty")
                .addQuoted(username + "@" + name)
                .add("sh");
    }

    /**
     * The identity comes from the install store through ofBreakout. When that is null, the active
     * `tsh` username is used, and with no active login it returns an empty list without running
     * `tsh ls`.
     */
    public List<DataStoreEntryRef<TshNodeStore>> listHosts(DataStoreEntryRef<TshInstallStore> install) throws Exception {
        var id = IdentityValue.ofBreakout(install.get());
        if (id == null) {
            var active = getActiveUsername();
            if (active.isEmpty()) {
                return List.of();
            }

            id = IdentityValue.of(active.get());
        }

        var out = build(commandBuilder -> commandBuilder.add("ls", "--all", "--format", "json")).readStdoutOrThrow();
        var tree = JacksonMapper.getDefault().readTree(out);
        var result = new ArrayList<DataStoreEntryRef<TshNodeStore>>();
        // Each array element becomes a new entry named after its hostname. required throws if
        // proxy, cluster or node.spec.hostname is missing, which aborts the whole listing.
        for (int i = 0; i < tree.size(); i++) {
            var node = tree.get(i);
            var proxy = node.required("proxy").asText();
            var cluster = node.required("cluster").asText();
            var name = node.required("node").required("spec").required("hostname").asText();
            result.add(DataStoreEntry.createNew(
                    DataStoreFormatter.formatHostName(name, Integer.MAX_VALUE),
                    TshNodeStore.builder()
                            .install(install)
                            .name(name)
                            .proxy(proxy)
                            .cluster(cluster)
                            .identity(id).build())
                    .ref());
        }
        return result;
    }

    @Override
    public CommandView start() throws Exception {
        // Starts the underlying shell and returns this command view.
        return startShell();
    }
}
