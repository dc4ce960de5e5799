/*
 * Builds and runs kubectl commands through a ShellControl. Each command starts with "kubectl",
 * goes through expectedErrorFilter and is elevated with KubectlElevationFunction. The outer view
 * handles queries that need no context: availability, version, contexts and namespaces. The inner
 * ContextView overrides build to insert --context, an optional --namespace and --kubeconfig right
 * after the program name, so its commands target one context. ContextView also parses pod and
 * container listings into DataStoreEntry refs and creates sub-shells that open through kubectl
 * exec.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.CommandSupport;
import io.miraria.app.util.CommandView;
import io.miraria.app.util.CommandViewBase;
import io.miraria.core.FilePath;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import lombok.NonNull;

public class KubectlView extends CommandViewBase {

    public KubectlView(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Passes the throwable to ErrorEventFactory.expectedIfContains along with common kubectl
     * login, connection, permission, lookup and timeout messages. Every command built in this file
     * uses this as its exception converter.
     */
    static <T extends Throwable> T expectedErrorFilter(T t) {
        return ErrorEventFactory.expectedIfContains(
                t,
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

    public KubectlView startShell() {
        // Starts the shared shell and returns this, so calls can be chained.
        shellControl.start();
        return this;
    }

    protected ElevationFunction elevation() {
        return new KubectlElevationFunction();
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> builder) {
        // "kubectl" is always element 0 here. ContextView.addContextArgs relies on that when it
        // inserts at index 1.
        var parent = CommandBuilder.of().add("kubectl");
        builder.accept(parent);
        return shellControl
                .command(parent)
                .withExceptionConverter(KubectlView::expectedErrorFilter)
                .elevated(elevation());
    }

    /**
     * Both checks must pass: "kubectl --help" must succeed, and the program must not resolve to a
     * path under /mnt.
     */
    public boolean isUsable() {
        var shellWorks =
                shellControl.command("kubectl --help").withExceptionConverter(KubectlView::expectedErrorFilter).executeAndCheck();
        var programWorks = isProgramUsable();
        return shellWorks && programWorks;
    }

    public boolean isProgramUsable() {
        // A kubectl found under /mnt counts as unusable. If no kubectl is found, this returns true
        // and leaves the decision to the --help check in isUsable.
        return CommandSupport.findProgram(shellControl, "kubectl")
                .map(s -> !s.startsWith("/mnt"))
                .orElse(true);
    }

    public String getVersion() {
        var v = shellControl
                .command("kubectl version --client=true")
                .withExceptionConverter(KubectlView::expectedErrorFilter)
                .readStdoutOrThrow();

        // Tries the GitVersion:"v1.2.3" form first, giving "kubectl v1.2.3", then a "Client
        // Version: v1.28.0" line. Since . does not match a newline, the second capture stops at
        // the end of the line. If neither matches, the result is null.
        var p1 = Pattern.compile("GitVersion:\"(.+?)\"");
        var m1 = p1.matcher(v);
        if (m1.find()) {
            return "kubectl " + m1.group(1);
        }

        var p2 = Pattern.compile("Client Version: (.+)");
        var m2 = p2.matcher(v);
        if (m2.find()) {
            return "kubectl " + m2.group(1);
        }

        return null;
    }

    public ContextView createContextView(ContextualFileReference file, String context, String namespace) {
        return new ContextView(file, context, namespace);
    }

    public String getCurrentContext(FilePath config) {
        var parent = CommandBuilder.of().add("kubectl");
        // A null config leaves kubectl to pick its default kubeconfig.
        if (config != null) {
            parent.add("--kubeconfig").addFile(config);
        }
        parent.add("config", "current-context");
        try (var c = shellControl
                .command(parent)
                .withExceptionConverter(KubectlView::expectedErrorFilter)
                .elevated(elevation())
                .start()) {
            return c.readStdoutOrThrow();
        }
    }

    public List<String> listContexts() {
        try (var c = shellControl
                .command("kubectl config get-contexts -o name")
                .withExceptionConverter(KubectlView::expectedErrorFilter)
                .elevated(elevation())
                .start()) {
            var string = c.readStdoutOrThrow();
            // Blank lines are dropped, so trailing newlines add no empty context names.
            var out = string.lines()
                    .filter(line -> !line.isEmpty())
                    .toList();
            return out;
        }
    }

    public List<String> listNamespaces() {
        try (var c = shellControl
                .command("kubectl config view --minify -o jsonpath=\"{..namespace}\"")
                .withExceptionConverter(KubectlView::expectedErrorFilter)
                .elevated(elevation())
                .start()) {
            var string = c.readStdoutOrThrow();
            // This early return is needed because "".split would give a one-element list holding
            // an empty string.
            if (string.isEmpty()) {
                return List.of();
            }

            // The jsonpath prints every namespace separated by whitespace, so "default
            // kube-system" becomes two entries. Arrays.asList returns a fixed-size list.
            return Arrays.asList(string.split("\\s+"));
        }
    }

    public CommandView start() {
        return startShell();
    }

    /**
     * A non-static inner class, so it shares the outer view's shellControl, build and elevation.
     * Each instance fixes one context, an optional namespace and an optional kubeconfig file.
     */
    public class ContextView extends CommandView {

        private final ContextualFileReference fileReference;
        private final String contextName;
        private final String namespace;

        public ContextView(ContextualFileReference fileReference, String contextName, String namespace) {
            this.fileReference = fileReference;
            this.contextName = contextName;
            this.namespace = namespace;
        }

        public String getClusterName() {
            return build(cmd -> {
                        cmd.add("config", "view", "--minify", "-o", "jsonpath=\"{.clusters[].name}\"");
                    })
                    .readStdoutOrThrow();
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> builder) {
            // Delegates to the outer build so that the kubectl prefix, error filter and elevation
            // still apply. Context arguments are added before the caller's arguments, and because
            // they are inserted at index 1 they always land just after "kubectl".
            return KubectlView.this.build(cmd -> {
                addContextArgs(cmd);
                builder.accept(cmd);
            });
        }

        protected ShellControl getShellControl() {
            return KubectlView.this.getShellControl();
        }

        /**
         * Starts the outer shared shell, not a separate one.
         */
        public ContextView startShell() {
            KubectlView.this.shellControl.start();
            return this;
        }

        /**
         * The kubeconfig path is passed as a method reference, so the absolute path is resolved
         * when the command is built. The namespace and kubeconfig flags are added only when set.
         */
        protected void addContextArgs(CommandBuilder parent) {
            var context = CommandBuilder.of();
            context.add("--context").addQuoted(contextName);
            if (namespace != null) {
                context.add("--namespace").addQuoted(namespace);
            }
            if (fileReference != null) {
                context.add("--kubeconfig").addFile(fileReference::toAbsoluteFilePath);
            }
            // Insert the context arguments directly after the kubectl program name
            parent.add(1, context);
        }

        public String describePod(String podName) {
            return build(cmd -> {
                        cmd.add("describe", "pod").addQuoted(podName);
                    })
                    .readStdoutOrThrow();
        }

        public String getPodYaml(String podName) {
            return build(cmd -> {
                        cmd.add("get", "pod").addQuoted(podName).add("-o", "yaml");
                    })
                    .readStdoutOrThrow();
        }

        public void applyPodYaml(String yaml) {
            // The YAML is written to pod.yml in the system temporary directory, and that file is
            // then applied with "apply -f".
            var path = shellControl
                    .view()
                    .writeTextFileDeterministic(shellControl.getSystemTemporaryDirectory().join("pod.yml"), yaml);
            build(cmd -> {
                        cmd.add("apply", "-f").addFile(path);
                    })
                    .execute();
        }

        /**
         * Returns false when listing nodes is forbidden, and rethrows any other failure. Otherwise
         * the cluster counts as real unless the node JSON mentions one of these local
         * distributions. Case variants are listed separately because contains is case-sensitive.
         * The 5s request timeout bounds the wait on unreachable servers.
         */
        public boolean isRealCluster() {
            String out;
            try {
                out = build(cmd -> cmd.add("get", "nodes", "-o=json", "--request-timeout", "5s")).readStdoutOrThrow();
            } catch (ProcessOutputException e) {
                if (e.getOutput().contains("nodes is forbidden")) {
                    return false;
                }

                throw e;
            }
            return !out.contains("minikube")
                    && !out.contains("rancher")
                    && !out.contains("Rancher")
                    && !out.contains("k3s")
                    && !out.contains("k3d")
                    && !out.contains("K0s")
                    && !out.contains("kubeadm")
                    && !out.contains("microk8s")
                    && !out.contains("MicroK8s");
        }

        public List<DataStoreEntryRef<PodStore>> listPods(DataStoreEntryRef<ClusterStore> cluster) {
            try (var c = build(cmd -> {
                        cmd.add("get", "pods", "-o=\"custom-columns=NAMESPACE:.metadata.namespace,NAME:.metadata.name,STATUS:.status.phase\"");
                    })
                    .start()) {
                // The header row is skipped. The columns NAMESPACE NAME STATUS split on
                // whitespace, so "default web-1 Running" gives pod web-1 with running true, while
                // "Pending" gives running false.
                return c.readStdoutOrThrow().lines().skip(1).map(s -> s.split("\\s+")).map(split -> {
                    var store = new PodStore(cluster, split[1]);
                    var entry =
                            DataStoreEntry.createNew(store.getPodName(), store);
                    entry.setStorePersistentState(
                            store.getState().toBuilder().podState(split[2]).running("Running".equals(split[2])).build());
                    return entry.ref();
                }).toList();
            }
        }

        public List<DataStoreEntryRef<ContainerStore>> listContainers(DataStoreEntryRef<PodStore> pod) {
            // First re-reads this pod's phase and stores it on the pod store, so the pod's state
            // is current before its containers are listed.
            var status = build(cmd -> cmd.add("get", "pods", pod.getStore().getPodName(), "-o")
                    .addQuoted("jsonpath={.status.phase}")).readStdoutOrThrow();
            var newState = pod.getStore().getState().toBuilder().podState(status).running("Running".equals(status)).build();
            pod.getStore().setState(newState);

            try (var c = build(cmd -> cmd.add("get", "pods").addQuoted(pod.getStore().getPodName()).add("--output").addQuoted("custom-columns=Namespace:.metadata.namespace,Containers:.spec.containers[*].name,Status:.status.phase,Image:.spec.containers[*].image"))
                    .start()) {
                // The columns are Namespace, Containers, Status and Image, and the containers and
                // images are comma-separated. "default app,side Running nginx,busybox" gives
                // container app on nginx and container side on busybox. Each container takes the
                // pod's phase as its state.
                return c.readStdoutOrThrow().lines().skip(1).map(s -> s.split("\\s+")).flatMap(split -> {
                    var containerNames = Arrays.stream(split[1].split(",")).toList();
                    var images = Arrays.stream(split[3].split(",")).toList();
                    return IntStream.range(0, containerNames.size()).mapToObj(index -> {
                        var store = new ContainerStore(pod, containerNames.get(index));
                        var entry = DataStoreEntry.createNew(
                                store.getContainerName(), store);
                        // Math.min reuses the last image when there are fewer images than names:
                        // for names a,b,c and images x,y, container c gets y.
                        var newState1 = store.getState().toBuilder().containerState(split[2]).running("Running".equals(split[2])).imageName(images.get(Math.min(index, images.size() - 1))).build();
                        store.setState(newState1);
                        // The same state goes on both the store and the new entry's persistent
                        // state.
                        entry.setStorePersistentState(newState1);
                        return entry.ref();
                    });
                }).toList();
            }
        }

        /**
         * A sub-shell of the outer shell that opens through kubectl exec: without a TTY for dumb
         * use, with -t for terminal use. It also takes the same error filter and elevation as
         * other commands.
         */
        public ShellControl createShell(String pod, String container) {
            var sc = shellControl.subShell();
            sc.setDumbOpen(createOpenFunction(pod, container, false));
            sc.setTerminalOpen(createOpenFunction(pod, container, true));
            return sc.withExceptionConverter(KubectlView::expectedErrorFilter).elevated(elevation());
        }

        private ShellOpenFunction createOpenFunction(String pod, String container, boolean tty) {
            return new ShellOpenFunction() {
                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    // With no init command, the sh login command runs after "--". With an init
                    // command, that command runs instead.
                    return buildExecCommand(pod, container, tty)
                            .add("--")
                            .add(ShellDialects.SH.getLaunchCommand().loginCommand());
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                    return buildExecCommand(pod, container, tty).add("--").add(command);
                }
            };
        }

        public CommandBuilder buildExecCommand(String pod, String container, boolean tty) {
            // -i is always passed and -t only for terminals. This builder does not go through
            // build, so the context arguments are added here directly, again at index 1 after
            // "kubectl".
            var terminalOptions = CommandBuilder.of().add("kubectl", "exec", "-i");
            terminalOptions.addIf(tty, "-t");
            terminalOptions.addQuoted(pod).add("--container").addQuoted(container);
            addContextArgs(terminalOptions);
            return terminalOptions;
        }

        public CommandView start() {
            return startShell();
        }
    }
}
