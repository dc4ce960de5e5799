/*
 * Represents one container reached through a Docker context and drives it with DockerCommandView
 * commands run in the host's shell session, found by following the context's cmd store to its
 * host. The start, stop and pause actions each get or start that session, issue the command, then
 * call refreshContainerState. That method rewrites the persisted ContainerStoreState from the
 * container's status text and, when the container belongs to a compose project, refreshes the
 * project as well. shellFunction opens a shell inside the container on top of a parent shell, and
 * createFixedServices turns the container's reported port mappings into service entries.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ContainerImageStore;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.service.AbstractServiceStore;
import io.miraria.ext.base.service.FixedServiceCreatorStore;
import io.miraria.ext.base.service.MappedServiceStore;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("docker")
@Getter
@EqualsAndHashCode
@ToString
public final class DockerContainerStore implements ContainerImageStore, FixedChildStore, InternalCacheDataStore,
        NameableStore, SelfReferentialStore, ShellStore, StatefulDataStore<ContainerStoreState>,
        FixedServiceCreatorStore, PauseableStore, StartableStore, StoppableStore {

    /**
     * Context whose name scopes every container command; checkComplete requires it to be non-null
     * and of this type.
     */
    private final DataStoreEntryRef<DockerComposeContextStore> context;
    /**
     * Null when the container is not part of a compose project; when set, each state refresh also
     * refreshes the project.
     */
    private final DataStoreEntryRef<DockerComposeProjectStore> composeProject;
    /**
     * Passed to each container command and also used for the display name and the fixed id.
     */
    private final String containerName;

    public DockerContainerStore(
            DataStoreEntryRef<DockerComposeContextStore> context,
            DataStoreEntryRef<DockerComposeProjectStore> composeProject,
            String containerName) {
        this.context = context;
        this.composeProject = composeProject;
        this.containerName = containerName;
    }

    @Override
    public String getName() {
        return containerName;
    }

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    /**
     * Scopes commands to this store's context name; the caller supplies the session, so the same
     * view works for any shell.
     */
    public DockerCommandView.ContainerView commandView(ShellControl sc) {
        return new DockerCommandView(sc).container(getContext().getStore().getName());
    }

    @Override
    public void start() {
        var sc = getContext().getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var view = commandView(sc);
        // A status containing "(Paused)" is resumed with unpause; any other status is sent a start
        // command.
        var status = view.getContainerStatus(containerName);
        if (status.contains("(Paused)")) {
            view.unpauseContainer(containerName);
        } else {
            view.startContainer(containerName);
        }
        // Re-reads the status after the command so the stored state reflects the action just
        // taken.
        refreshContainerState(sc);
    }

    @Override
    public void stop() {
        var sc = getContext().getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var view = commandView(sc);
        view.stopContainer(containerName);
        refreshContainerState(sc);
    }

    @Override
    public void checkComplete() throws Throwable {
        // The context is checked for null and type before its own checkComplete runs, so that call
        // never sees a null or foreign store; the container name is checked last.
        Validators.nonNull(context);
        Validators.isType(context, DockerComposeContextStore.class);
        context.checkComplete();

        Validators.nonNull(containerName);
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            // Captures the enclosing store so the anonymous function can reach its private fields
            // and state.
            private DockerContainerStore container = DockerContainerStore.this;

            @Override
            public ShellControl control(ShellControl parent) {
                // Refresh state
                var parentShell =
                        container.getContext().getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
                // The refresh uses the host session rather than the parent passed in, so the
                // stored status is current before the container shell is opened.
                container.refreshContainerState(parentShell);

                // Shell inside the container
                var sc = new DockerCommandView(parent)
                        .container(container.getContext().getStore().getName())
                        .openShell(container.containerName)
                        .withSourceStore(container)
                        .withShellStateInit(container)
                        .onStartupFail(e -> {
                            // License errors return early and leave the container state untouched.
                            if (e instanceof LicenseRequiredException) {
                                return;
                            }

                            // A failed exec means the container has no usable shell
                            var program = e.getMessage() != null
                                    && e.getMessage().contains("OCI runtime exec failed");
                            // Only an exec failure marks the state as shellMissing, which
                            // DockerStoreProvider shows as "No shell available"; other fields are
                            // carried over by the builder.
                            if (program) {
                                var b = container.getState().toBuilder();
                                b.shellMissing(true);
                                container.setState(b.build());
                            }
                        });
                return sc;
            }

            @Override
            public ShellStore getParentStore() {
                return container.getContext().getStore().getCmd().getStore().getHost().getStore();
            }
        };
    }

    @Override
    public OptionalInt getFixedId() {
        // Derived from the container name alone, so two stores with the same name share an id;
        // Objects.hash of one value is 31 plus its hashCode, and a null name gives 31.
        return OptionalInt.of(Objects.hash(containerName));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends AbstractServiceStore>> createFixedServices() {
        // Each mapped service is wrapped in a new entry named "Service" and returned as a
        // reference.
        return findServices().stream()
                .map(store -> DataStoreEntry.createNew("Service", store).<MappedServiceStore>ref())
                .toList();
    }

    private List<MappedServiceStore> findServices() {
        var selfEntry = getSelfEntry();
        var view = commandView(getContext().getStore().getCmd().getStore().getHost().getStore().getOrStartSession());
        // The port output is parsed line by line; lines that are not port mappings are dropped.
        var portMappings = view.port(containerName);
        return portMappings.lines()
                .map(line -> {
                    // Mapping lines of the form "<container port>/<protocol> -> <address>:<host port>"
                    var matcher = Pattern.compile("(\\d+)/\\w+\\s*->\\s*[^:]+?:(\\d+)")
                            .matcher(line);
                    // Non-matching lines yield null and are removed by the filter after the map.
                    if (!matcher.matches()) {
                        return null;
                    }

                    var containerPort = Integer.parseInt(matcher.group(1));
                    // The second group is the port published on the host, stored as remotePort.
                    var remotePort = Integer.parseInt(matcher.group(2));
                    // The service points at the host entry for connections and shows under this
                    // container's own entry.
                    return MappedServiceStore.builder()
                            .host(getContext().getStore()
                                    .getCmd()
                                    .getStore()
                                    .getHost()
                                    .get()
                                    .ref())
                            .displayParent(selfEntry.ref())
                            .containerPort(containerPort)
                            .remotePort(remotePort)
                            .build();
                })
                .filter(mappedServiceStore -> mappedServiceStore != null)
                .toList();
    }

    @Override
    public String getImageName() {
        return getState().getImageName();
    }

    @Override
    public void pause() {
        var sc = getContext().getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var view = commandView(sc);
        view.pauseContainer(containerName);
        refreshContainerState(sc);
    }

    /**
     * The full status string is stored as containerState, and running is true only when it starts
     * with "Up"; for example "Up 2 hours (Paused)" counts as running, while "Exited (0) 5 minutes
     * ago" does not.
     */
    private void refreshContainerState(ShellControl sc) {
        var s = getState();
        var cli = new DockerCommandView(sc).container(getContext().getStore().getName());
        var status = cli.getContainerStatus(containerName);
        var running = status.startsWith("Up");
        var projectStatus = status;
        setState(s.toBuilder().containerState(projectStatus).running(running).build());
        // The project refresh reuses the same session that produced the container status.
        if (composeProject != null) {
            composeProject.getStore().refreshProjectState(sc);
        }
    }
}
