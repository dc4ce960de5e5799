/*
 * Drives the kubectl command line through a given ShellControl. The outer class runs the
 * context-free queries: availability, client version, current context, context list and
 * namespaces. createView returns an inner KubectlContextView bound to a kubeconfig reference,
 * context and optional namespace. For every command it builds, that view inserts those arguments
 * directly after "kubectl". Commands pass their errors through filterExpectedErrors, and many run
 * under elevationFunction. The view also turns pod and container listings into new DataStoreEntry
 * refs, and it builds the kubectl exec commands that open sub-shells.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.ext.ContainerStoreState;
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
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import lombok.NonNull;

public class Kubectl extends CommandViewBase {

    /**
     * Hands the throwable to ErrorEventFactory.expectedIfContains with the listed message
     * fragments; keeping the generic type lets it serve as an exception converter.
     */
    private static <T extends Throwable> T filterExpectedErrors(T throwable) {
        return ErrorEventFactory.expectedIfContains(
                throwable,
                "You must be logged in to the server",
                "connect: connection refused",
                "Error from server (Forbidden)",
                "Error from server (NotFound)",
                "A connection attempt failed because the connected party did not properly respond after a period of time",
                "No connection could be made because the target machine actively refused it",
                "OCI runtime exec failed",
                "no such host",
                "Timeout occurred");
    }

    public Kubectl(ShellControl shellControl) {
        super(shellControl);
    }

    public Kubectl startShell() {
        shellControl.start();
        return this;
    }

    /**
     * Decides per shell whether kubectl commands should be elevated; the prefix and the specified
     * flag are fixed.
     */
    protected ElevationFunction elevationFunction() {
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return "kubectl";
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            public boolean apply(ShellControl s) {
                // Commands are never elevated on Windows shells.
                if (s.getOsType() == OsType.WINDOWS) {
                    return false;
                }

                // Elevation applies exactly when an unelevated "kubectl config current-context"
                // fails, since executeAndCheck returns false on failure.
                return !s.command(CommandBuilder.of().add("kubectl", "config", "current-context"))
                        .withExceptionConverter(Kubectl::filterExpectedErrors)
                        .executeAndCheck();
            }
        };
    }

    /**
     * Starts the builder with "kubectl" so that consumers append only arguments; the context view
     * relies on this to insert its own arguments at index 1.
     */
    protected CommandControl build(Consumer<CommandBuilder> consumer) {
        var b = CommandBuilder.of().add("kubectl");
        consumer.accept(b);
        return shellControl
                .command(b)
                .withExceptionConverter(Kubectl::filterExpectedErrors)
                .elevated(elevationFunction());
    }

    public boolean isAvailable() {
        var helpWorks = shellControl
                .command("kubectl --help")
                .withExceptionConverter(Kubectl::filterExpectedErrors)
                .executeAndCheck();

        // Also require that the found kubectl is not located under /mnt
        var usable = isProgramUsable();

        // Both must hold, so a kubectl whose help works but which lives under /mnt still reports
        // unavailable.
        return helpWorks && usable;
    }

    public boolean isProgramUsable() {
        // A path such as /mnt/c/tools/kubectl gives false; if findProgram finds nothing,
        // orElse(true) leaves the result to the help check.
        return shellControl.view().findProgram("kubectl").map(p -> !p.startsWith("/mnt")).orElse(true);
    }

    public String getClientVersion() {
        var output = shellControl
                .command("kubectl version --client=true")
                .withExceptionConverter(Kubectl::filterExpectedErrors)
                .readStdoutOrThrow();
        // Two output layouts are tried in turn: a GitVersion:"X" field yields "kubectl X",
        // otherwise a "Client Version: X" line yields the same; null when neither matches.
        Pattern pattern = Pattern.compile("GitVersion:\"(.+?)\"");
        Matcher matcher = pattern.matcher(output);
        if (matcher.find()) {
            return "kubectl " + matcher.group(1);
        }

        pattern = Pattern.compile("Client Version: (.+)");
        matcher = pattern.matcher(output);
        if (matcher.find()) {
            return "kubectl " + matcher.group(1);
        }

        return null;
    }

    /**
     * A null path omits --kubeconfig, so kubectl uses its default configuration.
     */
    public String getCurrentContext(FilePath c) {
        var b = CommandBuilder.of().add("kubectl");
        if (c != null) {
            b.add("--kubeconfig").addFile(c);
        }
        b.add("config", "current-context");

        // Try-with-resources closes the started command once stdout has been read.
        try (var cc = shellControl
                .command(b)
                .withExceptionConverter(Kubectl::filterExpectedErrors)
                .elevated(elevationFunction())
                .start()) {
            return cc.readStdoutOrThrow();
        }
    }

    public List<String> listContexts() {
        try (var cc = shellControl
                .command("kubectl config get-contexts -o name")
                .withExceptionConverter(Kubectl::filterExpectedErrors)
                .elevated(elevationFunction())
                .start()) {
            var output = cc.readStdoutOrThrow();
            // Output has one context name per line; blank lines are dropped.
            return output.lines().filter(string -> !string.isEmpty()).toList();
        }
    }

    /**
     * The jsonpath {..namespace} collects every namespace field of the minified config as
     * whitespace-separated words.
     */
    public List<String> listNamespaces() {
        try (var cc = shellControl
                .command("kubectl config view --minify -o jsonpath=\"{..namespace}\"")
                .withExceptionConverter(Kubectl::filterExpectedErrors)
                .elevated(elevationFunction())
                .start()) {
            var read = cc.readStdoutOrThrow();
            // Needed because splitting an empty string would give a list holding one empty name.
            if (read.isEmpty()) {
                return List.of();
            }

            // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
            return Arrays.asList(read.split("\\s+"));
        }
    }

    /**
     * The file reference and namespace may be null; addContextArgs then leaves out their flags.
     */
    public KubectlContextView createView(ContextualFileReference c, String context, String namespace) {
        return new KubectlContextView(c, context, namespace);
    }

    @Override
    public CommandView start() {
        return startShell();
    }

    /**
     * Non-static inner view: it shares the outer shellControl, build and elevation logic, and
     * differs only by its context arguments.
     */
    public class KubectlContextView extends CommandView {

        private final ContextualFileReference fileReference;
        private final String contextName;
        private final String namespace;

        public KubectlContextView(ContextualFileReference fileReference, String contextName, String namespace) {
            this.fileReference = fileReference;
            this.contextName = contextName;
            this.namespace = namespace;
        }

        public String getClusterNames() {
            // Returns the raw jsonpath output of cluster names in the minified config.
            return build(b -> b.add("config", "view", "--minify", "-o", "jsonpath=\"{.clusters[].name}\"")).readStdoutOrThrow();
        }

        protected CommandControl build(Consumer<CommandBuilder> c) {
            // When addContextArgs runs, the builder holds only "kubectl", so the context flags
            // come first and the caller's arguments follow.
            return Kubectl.this.build(b -> {
                addContextArgs(b);
                c.accept(b);
            });
        }

        @Override
        protected ShellControl getShellControl() {
            return Kubectl.this.getShellControl();
        }

        public KubectlContextView startShell() {
            Kubectl.this.shellControl.start();
            return this;
        }

        /**
         * Produces --context, then --namespace and --kubeconfig only when set, as one group
         * spliced into the target builder.
         */
        protected void addContextArgs(CommandBuilder builder) {
            var b = CommandBuilder.of()
                    .add("--context")
                    .addQuoted(contextName);
            if (namespace != null) {
                b.add("--namespace").addQuoted(namespace);
            }

            if (fileReference != null) {
                b.add("--kubeconfig").addFile(fileReference::toAbsoluteFilePath);
            }

            // Index 1 places the group right after the "kubectl" at index 0. From
            // prepareExecCommand this turns "kubectl exec -i pod --container c" into "kubectl
            // --context ... exec -i ...".
            builder.add(1, b);
        }

        public String describePod(String pod) {
            return build(b -> b.add("describe", "pod").addQuoted(pod)).readStdoutOrThrow();
        }

        public String getPodYaml(String pod) {
            return build(b -> b.add("get", "pod").addQuoted(pod).add("-o", "yaml")).readStdoutOrThrow();
        }

        public void applyPodYaml(String content) {
            // Writes to a fixed pod.yml in the system temporary directory, so each call replaces
            // the previous file's content before kubectl apply -f reads it.
            var path = Kubectl.this.shellControl
                    .view()
                    .writeTextFileDeterministic(
                            Kubectl.this.shellControl.getSystemTemporaryDirectory().join("pod.yml"), content);
            build(b -> b.add("apply", "-f").addFile(path)).execute();
        }

        /**
         * A node-listing error mentioning "nodes is forbidden" gives false, and other process
         * errors are rethrown. Otherwise the result is true unless the JSON contains any listed
         * name. The match is case-sensitive, which is why some names appear in two spellings.
         */
        public boolean isRealCluster() {
            String out;
            try {
                out = build(b -> b.add("get", "nodes", "-o=json", "--request-timeout", "5s")).readStdoutOrThrow();
            } catch (ProcessOutputException ex) {
                if (ex.getOutput().contains("nodes is forbidden")) {
                    return false;
                }

                throw ex;
            }

            return !(out.contains("minikube")
                    || out.contains("rancher")
                    || out.contains("Rancher")
                    || out.contains("k3s")
                    || out.contains("k3d")
                    || out.contains("K0s")
                    || out.contains("kubeadm")
                    || out.contains("microk8s")
                    || out.contains("MicroK8s"));
        }

        /**
         * Skips the header row and splits each line on whitespace into namespace, name and phase.
         * "default web-1 Running" becomes a PodStore named web-1 with podState Running and running
         * true; the namespace column is not used.
         */
        public List<DataStoreEntryRef<PodStore>> listPods(DataStoreEntryRef<ClusterStore> clusterStoreEntryRef) {
            try (var cc = build(b -> b.add(
                            "get",
                            "pods",
                            "-o=\"custom-columns=NAMESPACE:.metadata.namespace,NAME:.metadata.name,STATUS:.status.phase\""))
                    .start()) {
                var out = cc.readStdoutOrThrow();
                return out.lines().skip(1).map(s -> s.split("\\s+")).map(split -> {
                            var pod = new PodStore(clusterStoreEntryRef, split[1]);
                            var entry = DataStoreEntry.createNew(pod.getPodName(), pod);

                            var running = "Running".equals(split[2]);
                            entry.setStorePersistentState(pod.getState().toBuilder()
                                    .podState(split[2])
                                    .running(running)
                                    .build());
                            return entry.<PodStore>ref();
                        })
                        .toList();
            }
        }

        public List<DataStoreEntryRef<K8sContainerStore>> listContainers(DataStoreEntryRef<PodStore> podStore) {
            // Reads the pod phase first and stores it on the pod, so the pod's running flag is
            // refreshed whenever its containers are listed.
            var status = build(b -> b.add("get", "pods", podStore.getStore().getPodName(), "-o")
                            .addQuoted("jsonpath={.status.phase}"))
                    .readStdoutOrThrow();
            podStore.getStore().setState(podStore.getStore().getState().toBuilder()
                    .podState(status)
                    .running("Running".equals(status))
                    .build());
            // The Containers and Image columns hold comma-joined lists, so one pod line can yield
            // several container entries.
            try (var cc = build(b -> b.add("get", "pods")
                            .addQuoted(podStore.getStore().getPodName())
                            .add("--output")
                            .addQuoted(
                                    "custom-columns=Namespace:.metadata.namespace,Containers:.spec.containers[*].name,Status:.status.phase,Image:.spec.containers[*].image"))
                    .start()) {
                var out = cc.readStdoutOrThrow();
                return out.lines()
                        .skip(1)
                        .map(s -> s.split("\\s+"))
                        .flatMap(split -> {
                            // For "default app,sidecar Running img1,img2", index i pairs app with
                            // img1 and sidecar with img2; every container takes the pod phase as
                            // its containerState.
                            var names = Arrays.stream(split[1].split(",")).toList();
                            // Math.min clamps the index to the last image, so the line "default
                            // app,sidecar Running img1" gives both containers img1.
                            var images = Arrays.stream(split[3].split(",")).toList();
                            return IntStream.range(0, names.size()).mapToObj(i -> {
                                var store = new K8sContainerStore(podStore, names.get(i));
                                var entry = DataStoreEntry.createNew(store.getContainerName(), store);
                                var s = ((ContainerStoreState) store.getState())
                                        .toBuilder()
                                        .containerState(split[2])
                                        .running("Running".equals(split[2]))
                                        .imageName(images.get(Math.min(i, images.size() - 1)))
                                        .build();
                                // The same state goes onto the store and into the entry's
                                // persistent state, so both agree from creation.
                                store.setState(s);
                                entry.setStorePersistentState(s);
                                return entry.<K8sContainerStore>ref();
                            });
                        })
                        .toList();
            }
        }

        public ShellControl openShell(String pod, String container) {
            // Uses the same pod and container for both open modes: the dumb open runs without a
            // terminal, while the terminal open adds -t.
            var subShell = Kubectl.this.shellControl.subShell();
            subShell.setDumbOpen(createOpenFunction(pod, container, false));
            subShell.setTerminalOpen(createOpenFunction(pod, container, true));
            return subShell
                    .withExceptionConverter(Kubectl::filterExpectedErrors)
                    .elevated(Kubectl.this.elevationFunction());
        }

        private ShellOpenFunction createOpenFunction(String pod, String container, boolean tty) {
            return new ShellOpenFunction() {

                private final KubectlContextView contextView = KubectlContextView.this;

                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    // Without an init command, the sh login launch command runs after "--".
                    return contextView
                            .prepareExecCommand(pod, container, tty)
                            .add("--")
                            .add(ShellDialects.SH.getLaunchCommand().loginCommand());
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String initCommand) {
                    // The init command replaces the login shell and runs directly after "--".
                    return contextView
                            .prepareExecCommand(pod, container, tty)
                            .add("--")
                            .add(initCommand);
                }
            };
        }

        /**
         * For example, with tty the result is kubectl --context "ctx" --namespace "ns" exec -i -t
         * "pod" --container "c", once the context flags are inserted at index 1.
         */
        public CommandBuilder prepareExecCommand(String pod, String container, boolean tty) {
            var b = CommandBuilder.of()
                    .add("kubectl", "exec", "-i")
                    .addIf(tty, "-t")
                    .addQuoted(pod)
                    .add("--container")
                    .addQuoted(container);
            addContextArgs(b);
            return b;
        }

        @Override
        public CommandView start() {
            return startShell();
        }
    }
}
