/*
 * Wraps the docker command line behind a shared shell control. Every command starts with "docker"
 * and passes through the outer build, which strips "%2F" from error text and routes exceptions
 * through a converter that flags known daemon and container failures. Nested views for contexts,
 * context versions, compose, compose projects and containers add their own arguments (--context,
 * compose, -f files, container) before the caller's. They also attach an elevation function that
 * probes "docker version". All views run on the same shell control, and startShell on any of them
 * starts it. Listing methods parse semicolon-delimited or JSON CLI output into immutable entry
 * objects.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.core.FilePath;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.Value;

/**
 * Entry point for docker commands on one shell control; the nested views are inner classes, so
 * they reach this instance's shell control and build method.
 */
public class DockerCommandView extends CommandViewBase {

    public DockerCommandView(ShellControl sub) {
        super(sub);
    }

    /**
     * Starts the shared shell control and returns this instance; each nested view's startShell and
     * start delegate here.
     */
    public DockerCommandView startShell() {
        this.shellControl.start();
        return this;
    }

    /**
     * Deletes each "%2F" sequence from error text without decoding it, so "a%2Fb" becomes "ab";
     * the pattern has no regex metacharacters, so it matches literally.
     */
    private static String removeEscapedSlashes(String s) {
        return s.replaceAll("%2F", "");
    }

    /**
     * Hands the throwable to ErrorEventFactory.expectedIfContains with fragments of known docker
     * failure messages (missing container, unreachable or stopped daemon, required privileges,
     * failed exec) and returns the result with the caller's static type.
     */
    private static <T extends Throwable> T markExpectedError(T t) {
        return ErrorEventFactory.expectedIfContains(
                t,
                "No such container:",
                "is the docker daemon running?",
                "this error may indicate that the docker daemon is not running",
                "the docker client must be run with elevated privileges to connect",
                "is not running",
                "OCI runtime exec failed");
    }

    /**
     * Elevation policy shared by the views: prefix "docker", always reported as specified, decided
     * per shell by probing the daemon. A null context leaves out the --context flag, as
     * ContextView does.
     */
    private static ElevationFunction contextElevation(String context) {
        return new ElevationFunction() {

            @Override
            public String getPrefix() {
                return "docker";
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            public boolean apply(ShellControl shellControl) {
                // On Windows shells this function never asks for elevation.
                if (shellControl.getOsType() == OsType.WINDOWS) {
                    return false;
                }

                // The probe is "docker [--context X] version", run without elevation.
                var script = CommandBuilder.of().add("docker");
                if (context != null) {
                    script.add("--context").addQuoted(context);
                }
                script.add("version");
                // Elevation is requested only when the unelevated probe fails; if the daemon
                // answers as the current user, no elevation is applied.
                return !shellControl.command(script).executeAndCheck();
            }
        };
    }

    /**
     * Common path for every docker call: "docker" comes first, then whatever the consumer adds.
     * The nested views put their prefix arguments in through their own consumer, so a container
     * inspect of "web" in context "dev" produces docker --context "dev" container inspect "web".
     * The formatter and converter attached here therefore apply to every view's commands.
     */
    protected CommandControl build(Consumer<CommandBuilder> consumer) {
        var c = CommandBuilder.of().add("docker");
        consumer.accept(c);
        return this.shellControl
                .command(c)
                .withErrorFormatter(DockerCommandView::removeEscapedSlashes)
                .withExceptionConverter(DockerCommandView::markExpectedError);
    }

    /**
     * Uses a literal command string instead of build, but attaches the same formatter and
     * converter; the boolean comes from executeAndCheck.
     */
    public boolean isAvailable() {
        return this.shellControl
                .command("docker --help")
                .withErrorFormatter(DockerCommandView::removeEscapedSlashes)
                .withExceptionConverter(DockerCommandView::markExpectedError)
                .executeAndCheck();
    }

    /**
     * Whether the CLI is there and reaches its daemon as this user, without elevation.
     */
    public boolean isRootless() {
        // The && short-circuits, so "docker version" runs only when the --help check succeeds; the
        // outer build attaches no elevation, so the probe runs as the current user.
        return isAvailable() && build(control -> control.add("version")).executeAndCheck();
    }

    /**
     * Reads "docker --version", turns "version " into "v" and drops everything from the first
     * comma on. For example, "Docker version N, build H" becomes "Docker vN".
     */
    public String version() {
        return this.build(control -> control.add("--version"))
                .readStdoutOrThrow()
                .replace("version ", "v")
                .replaceAll(",.+", "");
    }

    /**
     * Each factory creates a new view bound to this instance; the context string is stored
     * unchanged and later passed quoted after --context.
     */
    public ContextVersionView contextVersion(String context) {
        return new ContextVersionView(context);
    }

    public ContainerView container(String context) {
        return new ContainerView(context);
    }

    public ComposeView compose(String context) {
        return new ComposeView(context);
    }

    public ComposeProjectView composeFiles(String context, List<FilePath> files) {
        return new ComposeProjectView(context, files);
    }

    public ContextView context() {
        return new ContextView();
    }

    @Override
    public CommandView start() {
        return startShell();
    }

    /**
     * Runs "docker context ..." subcommands; the elevation probe gets a null context because these
     * commands take no --context flag.
     */
    public final class ContextView extends CommandView {

        @Override
        protected CommandControl build(Consumer<CommandBuilder> consumer) {
            return DockerCommandView.this
                    .build(command -> {
                        command.add("context");
                        consumer.accept(command);
                    })
                    .elevated(DockerCommandView.contextElevation(null));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public ContextView startShell() {
            DockerCommandView.this.startShell();
            return this;
        }

        /**
         * Returns the raw output of "docker context inspect" for the quoted context name.
         */
        public String inspect(String context) {
            return build(control -> control.add("inspect").addQuoted(context)).readStdoutOrThrow();
        }

        /**
         * The Go template prints one "name;description;current" line per context. The escaped
         * quotes keep the template together as one shell argument.
         */
        public List<ContextEntry> listContexts() {
            var s = build(control -> control.add(
                            "ls",
                            "--format=\"{{.Name}};{{.Description}};{{.Current}}\""))
                    .readStdoutOrThrow();
            List<ContextEntry> result = new ArrayList<>();
            s.lines().forEach(line -> {
                var split = line.split(";");
                // Lines that do not split into exactly three fields are skipped, for example a
                // description containing ';'. An empty description still works: "default;;true"
                // splits into three parts because String.split only drops trailing empty strings.
                if (split.length != 3) {
                    return;
                }

                // Only the exact text "true" marks the current context; anything else gives false.
                var current = "true".equals(split[2]);
                // The "DOCKER_HOST based " prefix is removed from the description wherever it
                // occurs.
                result.add(new ContextEntry(
                        split[0],
                        split[1].replace("DOCKER_HOST based ", ""),
                        current
                ));
            });
            return result;
        }

        @Override
        public CommandView start() {
            return startShell();
        }

        @Value
        public static class ContextEntry {
            String name;
            String description;
            boolean current;

            @Override
            public String toString() {
                return "DockerCommandView.Context.ContextEntry(name=" + name + ", description=" + description
                        + ", current=" + current + ")";
            }
        }
    }

    /**
     * Runs commands as "docker --context X ..." and uses the context-specific elevation probe.
     */
    public final class ContextVersionView extends CommandView {

        private final String context;

        public ContextVersionView(String context) {
            this.context = context;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> consumer) {
            return DockerCommandView.this
                    .build(command -> {
                        command.add("--context").addQuoted(context);
                        consumer.accept(command);
                    })
                    .elevated(DockerCommandView.contextElevation(context));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public ContextVersionView startShell() {
            DockerCommandView.this.startShell();
            return this;
        }

        /**
         * Reads stdout and stderr together and records the exit code inside try-with-resources, so
         * the values survive after the process control is closed. A nonzero exit throws a
         * ProcessOutputException carrying stderr; otherwise stdout is returned.
         */
        public String readVersion() {
            var foundOut = new AtomicReference<>();
            var foundErr = new AtomicReference<>();
            long exit;
            try (var pc = build(command -> command.add("version")).start()) {
                var s = pc.readStdoutAndStderr();
                foundOut.set(s[0]);
                foundErr.set(s[1]);
                exit = pc.getExitCode();
            }
            if (exit != 0) {
                throw ProcessOutputException.of(exit, (String) foundErr.get());
            }
            return (String) foundOut.get();
        }

        @Override
        public CommandView start() {
            return startShell();
        }
    }

    /**
     * Every command gets "--context X compose" followed by one "-f file" pair per compose file, in
     * list order, before the caller's arguments.
     */
    public final class ComposeProjectView extends CommandView {

        private final List<FilePath> composeFiles;
        private final String context;

        public ComposeProjectView(String context, List<FilePath> composeFiles) {
            this.context = context;
            this.composeFiles = composeFiles;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> consumer) {
            return DockerCommandView.this
                    .build(command -> {
                        command.add("--context").addQuoted(context);
                        command.add("compose");
                        for (FilePath file : composeFiles) {
                            command.add("-f").addFile(file);
                        }
                        consumer.accept(command);
                    })
                    .elevated(DockerCommandView.contextElevation(context));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public ComposeProjectView startShell() {
            DockerCommandView.this.startShell();
            return this;
        }

        @SneakyThrows
        public List<ComposeServiceEntry> listServices() {
            try (var pc = build(control -> control.add("ps", "-a", "--format", "json"))
                    .start()) {
                var s = pc.readStdoutOrThrow();
                // When the output is not a JSON array but one object per line, the lines are
                // joined into an array. Two lines {"Name":"a"} and {"Name":"b"} become
                // [{"Name":"a"},{"Name":"b"}], and empty output becomes "[]", giving an empty
                // list.
                if (!s.startsWith("[")) {
                    s = "[" + s.lines().collect(Collectors.joining(",")) + "]";
                }
                var tree = JacksonMapper.getDefault().readTree(s);
                var result = new ArrayList<ComposeServiceEntry>();
                for (int i = 0; i < tree.size(); i++) {
                    var ps = tree.get(i);
                    var name = ps.required("Name").asText();
                    var statusNode = ps.get("Status");
                    var status = statusNode != null ? statusNode.asText() : null;
                    result.add(new ComposeServiceEntry(name, status));
                }
                return result;
            }
        }

        /**
         * Lists every container in the context, then runs one label inspect per container.
         * Containers without a compose project label are skipped, and names must match exactly.
         * Status comes from the container listing, not from compose.
         */
        public List<ComposeServiceEntry> listServicesByProject(String project) {
            var list = new ArrayList<ComposeServiceEntry>();
            var containers = new DockerCommandView(shellControl).container(context).listContainers();
            for (ContainerView.ContainerEntry containerView : containers) {
                var name = container(context).inspectLabel(containerView.getName(), "com.docker.compose.project");
                if (name.isEmpty()) {
                    continue;
                }

                if (name.get().equals(project)) {
                    list.add(new ComposeServiceEntry(containerView.getName(), containerView.getStatus()));
                }
            }
            return list;
        }

        /**
         * Returns the stdout of "compose config" for this project's files; readStdoutOrThrow
         * surfaces a failure as an exception.
         */
        public String config() {
            return build(commandBuilder -> {
                        commandBuilder.add("config");
                    })
                    .readStdoutOrThrow();
        }

        /**
         * The boolean from executeAndCheck on unpause is discarded, so a failed unpause does not
         * prevent the start call.
         */
        public void unpauseAndStart() {
            build(commandBuilder -> commandBuilder.add("unpause")).executeAndCheck();
            build(commandBuilder -> commandBuilder.add("start")).execute();
        }

        public void stop() {
            build(commandBuilder -> commandBuilder.add("stop")).execute();
        }

        public void pause() {
            build(commandBuilder -> commandBuilder.add("pause")).execute();
        }

        /**
         * Returns the following-logs command unstarted; the caller runs it and reads its output.
         */
        public CommandControl logs() {
            return build(commandBuilder -> {
                commandBuilder.add("logs", "-f");
            });
        }

        @Override
        public CommandView start() {
            return startShell();
        }

        @Value
        public static class ComposeServiceEntry {
            String name;
            String status;

            @Override
            public String toString() {
                return "DockerCommandView.ComposeProject.Service(name=" + name + ", status=" + status + ")";
            }
        }
    }

    /**
     * Adds "--context X compose" without any -f files, so these commands address projects by name
     * or across the context.
     */
    public final class ComposeView extends CommandView {

        private final String context;

        public ComposeView(String context) {
            this.context = context;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> consumer) {
            return DockerCommandView.this
                    .build(command -> {
                        command.add("--context").addQuoted(context);
                        command.add("compose");
                        consumer.accept(command);
                    })
                    .elevated(DockerCommandView.contextElevation(context));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public ComposeView startShell() {
            DockerCommandView.this.startShell();
            return this;
        }

        /**
         * Parses "compose ls -a --format json". Each project's ConfigFiles field is a
         * comma-separated list; entries are stripped and an empty one becomes
         * "docker-compose.yml". For example, "/a/x.yml, b.yml" gives ["/a/x.yml", "b.yml"], and ""
         * gives ["docker-compose.yml"].
         */
        @SneakyThrows
        public List<ComposeProjectEntry> listProjects() {
            try (var control =
                    build(commandBuilder -> commandBuilder.add("ls", "-a", "--format", "json"))
                            .start()) {
                var s = control.readStdoutOrThrow();
                var tree = JacksonMapper.getDefault().readTree(s);
                var result = new ArrayList<ComposeProjectEntry>();
                // The container list is fetched at most once, on the first project that has a
                // relative path, and reused for every later project.
                List<ContainerView.ContainerEntry> containers = null;
                for (int i = 0; i < tree.size(); i++) {
                    var containerJson = tree.get(i);
                    var name = containerJson.required("Name").asText();
                    var status = containerJson.required("Status").asText();
                    var files = containerJson.required("ConfigFiles").asText();
                    var files2 = Arrays.stream(files.split(","))
                            .map(String::strip)
                            .map(s2 -> {
                                if (s2.isEmpty()) {
                                    return "docker-compose.yml";
                                }

                                return s2;
                            })
                            .toList();
                    var paths = files2.stream().map(FilePath::of).toList();

                    // All paths are implicitly relative to the working directory. Docker does not list it here,
                    // so it is read from the compose labels of the project's containers.
                    // Projects whose working directory can't be found are skipped
                    var relativePaths = paths.stream().anyMatch(p -> !p.isAbsolute());
                    if (relativePaths) {
                        if (containers == null) {
                            var cl = new DockerCommandView(shellControl).container(context);
                            containers = cl.listContainers();
                        }

                        FilePath dir = null;
                        // Takes the first container whose project label equals this project's name
                        // and that also carries a working_dir label. Each matching container costs
                        // up to two inspect calls.
                        for (var container : containers) {
                            var p = container(context).inspectLabel(container.getName(), "com.docker.compose.project");
                            if (p.isEmpty() || !p.get().equals(name)) {
                                continue;
                            }

                            var w = container(context).inspectLabel(container.getName(), "com.docker.compose.project.working_dir");
                            if (w.isPresent()) {
                                dir = FilePath.of(w.get());
                                break;
                            }
                        }

                        if (dir != null) {
                            // Effectively final copy so the mapping lambda can capture it.
                            final var finalDir = dir;
                            paths = paths.stream()
                                    .map(p -> {
                                        if (p.isAbsolute()) {
                                            return p;
                                        }

                                        // Relative paths are joined onto the working directory;
                                        // absolute paths pass through unchanged.
                                        return finalDir.join(p.toString());
                                    })
                                    .toList();
                        } else {
                            continue;
                        }
                    }

                    // WSL is flagged when the shell is Windows but the first config path is
                    // Unix-style, starting with "/"; only the first path is checked.
                    var wsl = shellControl.getOsType() == OsType.WINDOWS
                            && paths.getFirst().startsWith("/");

                    // A path under "/data/" marks the project as PORTAINER, which wins over WSL;
                    // if neither applies, the restriction is null.
                    var portainer = paths.stream().anyMatch(file -> file.startsWith("/data/"));
                    var restriction = portainer
                            ? DockerComposeRestriction.PORTAINER
                            : (wsl ? DockerComposeRestriction.WSL : null);
                    result.add(new ComposeProjectEntry(name, status, paths, restriction));
                }

                return result;
            } catch (ProcessOutputException e) {
                // Output showing that the CLI has no compose subcommand or rejects the -a flag
                // yields an empty list; any other failure is rethrown.
                if (e.getOutput().contains("docker: 'compose' is not a docker command.")
                        || e.getOutput().contains("unknown shorthand flag: 'a' in -a")
                        || e.getOutput().contains("unknown docker command: \"compose compose\"")) {
                    return List.of();
                }

                throw e;
            }
        }

        /**
         * The project name goes between ^ and $ in the name filter as given, so only an exactly
         * matching name is meant. Status is returned only when the result is an array of exactly
         * one project; zero or several matches give null.
         */
        @SneakyThrows
        public String getProjectStatus(String project) {
            var s = build(builder -> {
                        builder.add("ls", "-a", "--filter", "name=\"^" + project + "$\"", "--format=json");
                    })
                    .readStdoutOrThrow();
            var tree = JacksonMapper.getDefault().readTree(s);
            if (tree.isArray() && tree.size() == 1) {
                return tree.get(0).required("Status").asText();
            }

            return null;
        }

        @Override
        public CommandView start() {
            return startShell();
        }

        /**
         * One compose project with its resolved config file paths; the restriction is null when
         * neither the Portainer nor the WSL case applies.
         */
        @Value
        public static class ComposeProjectEntry {
            String name;
            String status;
            List<FilePath> configFiles;
            DockerComposeRestriction restriction;

            @Override
            public String toString() {
                return "DockerCommandView.Compose.ComposeProjectEntry(name=" + name + ", status=" + status
                        + ", configFiles=" + configFiles + ", restriction=" + restriction + ")";
            }
        }
    }

    /**
     * Adds "--context X container" before the caller's arguments and uses the context-specific
     * elevation probe.
     */
    public class ContainerView extends CommandView {

        private final String context;

        public ContainerView(String context) {
            this.context = context;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> consumer) {
            return DockerCommandView.this
                    .build(command -> {
                        command.add("--context").addQuoted(context);
                        command.add("container");
                        consumer.accept(command);
                    })
                    .elevated(DockerCommandView.contextElevation(context));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public ContainerView startShell() {
            DockerCommandView.this.startShell();
            return this;
        }

        /**
         * Builds the Go template index .Config.Labels "label". The quote character is chosen from
         * the shell dialect when the command is built: single quotes for PowerShell, double quotes
         * otherwise. The inner quotes are backslash-escaped. Output from readStdoutIfPossible that
         * is blank is turned into an empty Optional.
         */
        public Optional<String> inspectLabel(String container, String label) {
            return build(builder -> {
                        builder.add("inspect")
                                .add(o -> {
                                    var quote = ShellDialects.isPowershell(o) ? "'" : "\"";
                                    return "--format=" + quote + "{{index (index .Config.Labels \\\"" + label + "\\\")}}"
                                            + quote;
                                })
                                .addQuoted(container);
                    })
                    .readStdoutIfPossible()
                    .filter(s -> !s.isBlank());
        }

        public List<ContainerEntry> listContainers() {
            // The whole "ls -a --format=..." text is added as one piece, so its embedded quotes
            // reach the shell unchanged.
            try (var control = build(command -> command.add("ls -a --format=\"{{.Names}};{{.Image}};{{.Status}}\""))
                    .start()) {
                var s = control.readStdoutOrThrow();

                // A protection mode notice in the output is treated as a failure
                if (s.contains("PROTECTION MODE ENABLED!")) {
                    throw ProcessOutputException.of(1, s);
                }

                // Keeps only "name;image;status" lines with exactly three fields; a status
                // containing ';' drops the line.
                return s.lines()
                        .filter(line -> line.split(";").length == 3)
                        .map(s2 -> new ContainerEntry(s2.split(";")[0], s2.split(";")[1], s2.split(";")[2]))
                        .toList();
            } catch (ProcessOutputException ex) {
                // Output containing "unknown flag: --format" is rethrown as an expected error with
                // the "Unsupported legacy docker version" paragraph. Other failures, including the
                // protection-mode one thrown above, propagate unchanged.
                if (ex.getOutput().contains("unknown flag: --format")) {
                    throw ErrorEventFactory.expected(ProcessOutputException.withParagraph(
                            "Unsupported legacy docker version",
                            ex
                    ));
                }

                throw ex;
            }
        }

        /**
         * Opens a subshell of the shared control: the dumb open uses "exec -i" and the terminal
         * open uses "exec -it". It carries the same exception converter and context-based
         * elevation as ordinary commands.
         */
        public ShellControl openShell(String name) {
            var cmd = shellControl.subShell();
            cmd.setDumbOpen(shellOpenFunction(name, false));
            cmd.setTerminalOpen(shellOpenFunction(name, true));
            return cmd.withExceptionConverter(DockerCommandView::markExpectedError)
                    .elevated(DockerCommandView.contextElevation(context));
        }

        /**
         * Both variants build "docker --context X container exec -i|-it NAME ...", then append
         * either a detected shell or the given init command.
         */
        private ShellOpenFunction shellOpenFunction(String name, boolean tty) {
            return new ShellOpenFunction() {

                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    return execCommand(tty)
                            .addQuoted(name)
                            .add(control -> {
                                // On a Windows shell the container is inspected on each open. Its
                                // JSON must contain the exact text "Platform": "windows", spacing
                                // included, for cmd to be chosen.
                                if (control.getOsType() == OsType.WINDOWS) {
                                    // Windows containers are launched with cmd instead of sh
                                    var platform = inspect(name);
                                    if (platform.contains("\"Platform\": \"windows\"")) {
                                        return ShellDialects.CMD.getLaunchCommand().loginCommand();
                                    }
                                }
                                return getShellCommand(name);
                            });
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String s) {
                    // Appends the given command unquoted after the container name instead of
                    // launching a shell.
                    return execCommand(tty).addQuoted(name).add(s);
                }
            };
        }

        private static String getShellCommand(String name) {
            // Gitea containers get a plain sh call instead of a login shell
            if (name.contains("gitea")) {
                return "sh";
            }

            // Every other container gets the sh dialect's login command.
            return ShellDialects.SH.getLaunchCommand().loginCommand();
        }

        /**
         * Built directly rather than through build(), so it carries no error formatter or
         * exception converter.
         */
        public CommandBuilder execCommand(boolean tty) {
            // "-i" keeps stdin open and "-it" also allocates a pseudo-terminal; no elevation
            // function is attached here.
            return CommandBuilder.of().add("docker", "--context").addQuoted(context).add("container", "exec", tty ? "-it" : "-i");
        }

        /**
         * Each lifecycle method runs one container subcommand on a single quoted name, through
         * build, so it carries the usual formatter, converter and elevation.
         */
        public void startContainer(String name) {
            build(commandBuilder -> commandBuilder.add("start").addQuoted(name)).execute();
        }

        public void stopContainer(String name) {
            build(commandBuilder -> commandBuilder.add("stop").addQuoted(name)).execute();
        }

        public void pauseContainer(String name) {
            build(commandBuilder -> commandBuilder.add("pause").addQuoted(name)).execute();
        }

        public void unpauseContainer(String name) {
            build(commandBuilder -> commandBuilder.add("unpause").addQuoted(name)).execute();
        }

        /**
         * The name is anchored with ^ and $ so that containers whose names merely contain it are
         * not matched; raw stdout is returned.
         */
        public String getContainerStatus(String name) {
            return build(builder -> {
                        builder.add("ls", "-a", "-f", "name=\"^" + name + "$\"", "--format=\"{{.Status}}\"");
                    })
                    .readStdoutOrThrow();
        }

        /**
         * Returns the raw inspect JSON; shellOpenFunction searches this text to detect Windows
         * containers.
         */
        public String inspect(String name) {
            return build(builder -> {
                        builder.add("inspect").addQuoted(name);
                    })
                    .readStdoutOrThrow();
        }

        /**
         * Returns the raw port-mapping output for the container.
         */
        public String port(String name) {
            return build(builder -> {
                        builder.add("port").addQuoted(name);
                    })
                    .readStdoutOrThrow();
        }

        /**
         * Returned unstarted, so the caller controls its input, output and lifetime; logs below
         * works the same way.
         */
        public CommandControl attach(String name) {
            return build(builder -> {
                builder.add("attach").addQuoted(name);
            });
        }

        public CommandControl logs(String name) {
            return build(
                    builder -> builder.add("logs").add("-f").addQuoted(name));
        }

        @Override
        public CommandView start() {
            return startShell();
        }

        /**
         * One listed container; status is the free-form text from the Status column.
         */
        @Value
        public static class ContainerEntry {
            String name;
            String image;
            String status;

            @Override
            public String toString() {
                return "DockerCommandView.Container.ContainerEntry(name=" + name + ", image=" + image + ", status="
                        + status + ")";
            }
        }
    }

}
