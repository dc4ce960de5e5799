/*
 * Runs virsh through a shell session and returns its output as strings or parsed entries. The
 * outer view issues commands that need no connection, while UriCommandView puts "-c <uri>" before
 * every subcommand by routing through the outer build. Both routes attach the same error
 * formatter, which adds hints to two known libvirt failures, and the same exception converter,
 * which marks those failures as expected. Starting the session is a separate step: start() or the
 * start*Session methods call start on the shared ShellControl.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.PropertiesFormatsParser;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.util.DocumentationLink;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Value;

public class VirshCommandView extends CommandViewBase {

    public VirshCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    private static String translateErrorMessage(String s) {
        // Adds a hint for the missing polkit agent case and keeps the raw message after a blank
        // line.
        if (s.contains("no polkit agent available to authenticate action 'org.libvirt.unix.manage'")) {
            return "Failed to authenticate to the libvirt daemon. Does your user have the required permissions and is your user a member of the \"libvirt\" group? If not, you can try running sudo usermod --append --groups libvirt `whoami`.\n\n"
                    + s;
        }
        if (s.contains("'/var/run/libvirt/libvirt-sock': No such file or directory")) {
            return "Failed to connect to the libvirt daemon. Is it running?\n\n" + s;
        }
        return s;
    }

    private static <T extends Throwable> T convertException(T e) {
        // Marks the two messages that translateErrorMessage rewrites as expected. The exception is
        // returned unchanged so that it can still be thrown.
        ErrorEventFactory.expectedIfContains(e, "no polkit agent available to authenticate action 'org.libvirt.unix.manage'", "'/var/run/libvirt/libvirt-sock': No such file or directory");
        // A VNC port failure is preconfigured as expected, with a link to the KVM VNC
        // documentation.
        if (e.getMessage().contains("Failed to get VNC port")) {
            ErrorEventFactory.preconfigure(
                    ErrorEventFactory.fromThrowable(e).documentationLink(DocumentationLink.KVM_VNC).expected());
        }
        return e;
    }

    public VirshCommandView startSession() {
        shellControl.start();
        return this;
    }

    protected CommandControl build(Consumer<CommandBuilder> consumer) {
        // Every command starts with virsh, and the consumer then adds the subcommand and its
        // arguments.
        var builder = CommandBuilder.of().add("virsh");
        consumer.accept(builder);
        return shellControl.command(builder).withErrorFormatter(VirshCommandView::translateErrorMessage).withExceptionConverter(VirshCommandView::convertException);
    }

    public boolean isAvailable() {
        try {
            // This runs directly rather than through build, so the error formatter and the
            // converter are not applied here.
            shellControl.command("virsh uri").execute();
        } catch (ProcessOutputException e) {
            // Only a missing libvirt socket means virsh is not available; any other failure is
            // rethrown.
            if (e.getOutput().contains("'/var/run/libvirt/libvirt-sock': No such file or directory")) {
                return false;
            }
            throw e;
        }
        return true;
    }

    public boolean isRunnable() {
        // Returns whether virsh --help succeeds as a boolean instead of throwing on failure.
        return shellControl.command("virsh --help").withErrorFormatter(VirshCommandView::translateErrorMessage).withExceptionConverter(VirshCommandView::convertException).executeAndCheck();
    }

    public String getVersion() {
        // Puts a prefix on the raw --version output, so an output of 9.0.0 gives "virsh v9.0.0".
        return "virsh v" + build(cmd -> cmd.add("--version")).readStdoutOrThrow();
    }

    public String getUri() {
        return build(cmd -> cmd.add("uri")).readStdoutOrThrow();
    }

    public UriCommandView forUri(String uri) {
        return new UriCommandView(uri);
    }

    @Override
    public CommandView start() {
        return startSession();
    }

    @AllArgsConstructor
    public class UriCommandView extends CommandView {

        private final String uri;

        protected CommandControl build(Consumer<CommandBuilder> consumer) {
            // Produces virsh -c <uri> <subcommand...>. For example, getDomainState("vm1") runs
            // virsh -c with the quoted uri, followed by domstate and the quoted vm1.
            return VirshCommandView.this.build(b -> {
                b.add("-c").addQuoted(uri);
                consumer.accept(b);
            });
        }

        @Override
        protected ShellControl getShellControl() {
            return VirshCommandView.this.getShellControl();
        }

        public UriCommandView startUriSession() {
            VirshCommandView.this.shellControl.start();
            return this;
        }

        public List<DomainEntry> listDomains(boolean strict) {
            try (var c = build(cmd -> cmd.add("list", "--all"))
                    .start()) {
                // In non-strict mode a failed read becomes an empty string, which gives an empty
                // list.
                var r = strict ? c.readStdoutOrThrow() : c.readStdoutIfPossible().orElse("");
                return r.lines()
                        .skip(2)
                        .map(s -> {
                            // A row such as " -  web01  shut off" splits into id null (from "-"),
                            // name web01 and state "shut off". The columns after the name are
                            // joined again with single spaces.
                            var split = s.strip().split("\\s+");
                            return new DomainEntry(
                                    split[0].equals("-") ? null : Long.parseLong(split[0]),
                                    split[1],
                                    Arrays.stream(split).skip(2).collect(Collectors.joining(" ")));
                        })
                        .toList();
            }
        }

        public Optional<String> getDomainAddress(String domain) {
            var out = build(b -> b.add("domifaddr").addQuoted(domain)).readStdoutOrThrow();
            var r = out.lines()
                    .skip(2)
                    .filter(s -> s.contains("ipv4"))
                    .map(s -> {
                        var split = s.strip().split("\\s+");
                        return split[split.length - 1].split("/")[0];
                    })
                    .findFirst();
            if (r.isPresent()) {
                return r;
            }

            // Fall back to guestinfo when domifaddr lists no IPv4 address
            var guestOut = build(b -> b.add("guestinfo").addQuoted(domain)).readStdoutOrThrow();
            // guestinfo prints key : value lines. Only the key if.1.addr.0.addr is read, and its
            // value must match the dotted four-number pattern.
            var map = PropertiesFormatsParser.parse(guestOut, ":");
            var guestIp = map.get("if.1.addr.0.addr");
            if (guestIp != null && guestIp.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
                return Optional.of(guestIp);
            }

            return Optional.empty();
        }

        public String getDomainState(String domain) {
            return build(b -> b.add("domstate").addQuoted(domain)).readStdoutOrThrow();
        }

        public void startDomain(String domain) {
            build(b -> b.add("start").addQuoted(domain)).execute();
        }

        public void destroyDomain(String domain) {
            build(b -> b.add("destroy").addQuoted(domain)).execute();
        }

        public void saveDomain(String domain) {
            build(b -> b.add("managedsave").addQuoted(domain)).execute();
        }

        public CommandControl openConsole(String domain) {
            // The command is returned unstarted, so the caller decides how to run the console and
            // attach to it.
            return build(b -> b.add("console").addQuoted(domain));
        }

        public CommandControl newCommand() {
            // Yields just virsh -c <uri>, for callers that add their own arguments.
            return build(commandBuilder -> {});
        }

        public String dumpXml(String domain) {
            return build(b -> b.add("dumpxml").addQuoted(domain)).readStdoutOrThrow();
        }

        public String getVncDisplay(String domain) {
            return build(b -> b.add("vncdisplay").addQuoted(domain)).readStdoutOrThrow();
        }

        public void defineDomain(String xmlDefinition) {
            // The XML is written to def.xml in the shell's system temp directory and then passed
            // as a file to virsh define. Every call writes to the same path.
            var f = shellControl
                    .view()
                    .writeTextFileDeterministic(
                            shellControl.getSystemTemporaryDirectory().join("def.xml"), xmlDefinition);
            build(b -> b.add("define").addFile(f)).execute();
        }

        @Override
        public CommandView start() {
            return startUriSession();
        }

        @Value
        public static class DomainEntry {
            /**
             * Null when virsh shows "-" as the id, as listDomains maps it.
             */
            Long id;
            String name;
            String state;

            @Override
            public String toString() {
                return "VirshCommandView.Uri.DomainEntry(id=" + getId() + ", name=" + getName() + ", state="
                        + getState() + ")";
            }
        }
    }
}
