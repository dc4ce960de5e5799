/*
 * Models one compose project inside a compose context, stored as JSON type "dockerComposeProject".
 * start, stop and pause each check the restriction first. Each then opens a session on the host
 * behind the context's command store and runs a compose command scoped to the context name and
 * config files. Afterwards each asks storage to refresh this entry's children. listChildren looks
 * the project up by name and records its status in State, or records "Removed" if it is missing.
 * It then builds one DockerContainerStore child per service, with that service's status as
 * persistent state.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("dockerComposeProject")
@SuperBuilder
@Jacksonized
@Value
public class DockerComposeProjectStore
        implements FixedChildStore, FixedHierarchyStore, NameableStore, SelfReferentialStore, StatefulDataStore<DockerComposeProjectStore.State>, PauseableStore, StartableStore, StoppableStore {

    DataStoreEntryRef<DockerComposeContextStore> context;
    String name;
    List<FilePath> configFiles;
    /**
     * A null restriction means unrestricted. Any constant makes throwIfRestricted reject every
     * lifecycle, browse and logs action.
     */
    DockerComposeRestriction restriction;

    public void throwIfRestricted() {
        if (restriction == null) {
            return;
        }

        var restrictionName = AppI18n.get(restriction.getTranslationKey());
        // The translated restriction name is passed as both format arguments, so the message
        // template may use it twice.
        var string = AppI18n.get("dockerComposeRestricted", restrictionName, restrictionName);
        throw ErrorEventFactory.expected(new UnsupportedOperationException(string));
    }

    @Override
    public void checkComplete() throws Throwable {
        // Context is checked for null and type before context.getStore().checkComplete() is
        // called, so that nested call cannot reach a null or foreign store. configFiles only has
        // to be non-null and may be empty.
        Validators.nonNull(context);
        Validators.isType(context, DockerComposeContextStore.class);
        context.getStore().checkComplete();
        Validators.nonNull(name);
        Validators.nonNull(configFiles);
    }

    @Override
    public void start() {
        throwIfRestricted();

        var session = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var control = new DockerCommandView(session)
                .composeFiles(context.getStore().getName(), configFiles);
        control.unpauseAndStart();
        // The refresh comes after the compose command, so the children are reread once the
        // containers have changed.
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    @Override
    public void stop() {
        throwIfRestricted();

        var session = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var control = new DockerCommandView(session)
                .composeFiles(context.getStore().getName(), configFiles);
        control.stop();
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    @Override
    public void pause() {
        throwIfRestricted();

        var session = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var control = new DockerCommandView(session)
                .composeFiles(context.getStore().getName(), configFiles);
        control.pause();
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    void refreshProjectState(ShellControl shellControl) {
        // The new state is built from the current one, so other fields carried by it are kept.
        var st = getState();
        // The status is looked up by project name only, so config files play no part here, unlike
        // in listServices.
        var state = new DockerCommandView(shellControl).compose(context.getStore().getName())
                .getProjectStatus(name);
        setState(st.toBuilder()
                .state(state)
                .build());
    }

    @Override
    public OptionalInt getFixedId() {
        // The id hashes name and configFiles, and List hashing depends on order. The same project
        // listing [a.yml, b.yml] and then [b.yml, a.yml] therefore gets two different ids.
        return OptionalInt.of(Objects.hash(name, configFiles));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        // The newer store replaces this one whole, with no field carried over.
        return newer;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var session = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var lookup = new DockerCommandView(session).compose(context.getStore().getName());
        var projects = lookup.listProjects();
        // Only the first project with an equal name is used, and any duplicates are ignored.
        var projectEntry = projects.stream()
                .filter(p -> p.getName().equals(name))
                .findFirst();
        if (projectEntry.isEmpty()) {
            // A fresh State is built here, unlike refreshProjectState, so any other fields of the
            // old state are dropped.
            setState(State.builder()
                    .state("Removed")
                    .build());
            return List.of();
        }

        setState(State.builder()
                .state(projectEntry.get().getStatus())
                .build());

        return listServices(projects).stream()
                .map(service -> {
                    var store = DockerContainerStore.builder()
                            .composeProject(getSelfEntry().ref())
                            .context(context)
                            .containerName(service.getName())
                            .build();
                    var childEntry = DataStoreEntry.createNew(service.getName(), store);
                    childEntry.setStorePersistentState(ContainerStoreState.builder()
                            .containerState(service.getStatus())
                            .running(service.getStatus() != null && service.getStatus().startsWith("Up"))
                            .build());
                    return childEntry.<DockerContainerStore>ref();
                })
                .toList();
    }

    public List<DockerCommandView.ComposeProjectView.ComposeServiceEntry> listServices(List<DockerCommandView.ComposeView.ComposeProjectEntry> projects) {
        var session = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var control = new DockerCommandView(session).composeFiles(context.getStore().getName(), configFiles);

        // A restricted project skips the config-file match and lists services by its own name
        // directly.
        if (this.restriction != null) {
            return control.listServicesByProject(name);
        }

        // List equals needs the same paths in the same order, so a reordered file list finds no
        // project and falls through to listServices.
        var foundProject = projects.stream().filter(e -> e.getConfigFiles().equals(this.configFiles)).findFirst();
        if (foundProject.isEmpty()) {
            return control.listServices();
        }

        // If the compose config names the project differently, list the services under the found project's name
        var compose = control.config();
        // MULTILINE lets ^ and $ match at each line, so the first line of the form "name: x" is
        // taken and everything up to its end is used. For example, if the config says "name: web"
        // and the found project is "web-prod", services are listed under "web-prod". With no name
        // line or equal names, listServices is used.
        var projectNamePattern = Pattern.compile("^name: (.+)$", Pattern.MULTILINE);
        var matcher = projectNamePattern.matcher(compose);
        if (matcher.find()) {
            var composeProjectName = matcher.group(1);
            if (!composeProjectName.equals(foundProject.get().getName())) {
                return control.listServicesByProject(foundProject.get().getName());
            }
        }

        return control.listServices();
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static class State extends DataStoreState {

        String state;

        /**
         * A comma marks a status made of several parts, such as "running(2), exited(1)", and the
         * mixed case makes isExited and isRunning return false.
         */
        public boolean isMixedState() {
            if (state == null) {
                return false;
            }

            return state.contains(",");
        }

        public boolean isExited() {
            if (state == null) {
                return false;
            }

            // Prefix matching makes "exited(3)" count as exited.
            return !isMixedState() && state.startsWith("exited");
        }

        public boolean isRunning() {
            if (state == null) {
                return false;
            }

            return !isMixedState() && state.startsWith("running");
        }

        public String getCleanedSingleState() {
            if (state == null) {
                return null;
            }

            // matches() needs the whole string to be a word followed by a parenthesised number.
            // "running(3)" gives "running", while "running" and mixed states come back unchanged.
            var digitsPattern = Pattern.compile("(\\w+)\\((\\d+)\\)");
            var matcher = digitsPattern.matcher(state);
            if (matcher.matches()) {
                return matcher.group(1);
            }

            return state;
        }

        public String getCapitalizedState() {
            if (state == null) {
                return null;
            }

            if (!isMixedState()) {
                return DataStoreFormatter.capitalize(getCleanedSingleState());
            } else {
                // Mixed parts are split on ", " and each is capitalized with its count kept,
                // whereas a single state has its count stripped first.
                return Arrays.stream(state.split(", "))
                        .map(DataStoreFormatter::capitalize)
                        .collect(Collectors.joining(", "));
            }
        }

        @Override
        public DataStoreState mergeCopy(DataStoreState other) {
            // other must be a State, or the cast throws. The result holds only the state field
            // picked by useNewer.
            return State.builder()
                    .state(useNewer(state, ((State) other).state))
                    .build();
        }
    }
}
