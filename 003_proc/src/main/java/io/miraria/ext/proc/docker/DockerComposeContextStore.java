/*
 * Models one named Docker context reached through a Docker command store, and lists that context's
 * compose projects and standalone containers as child entries. listChildren opens a shell session
 * on the command store's host and reads the context's version output to apply license checks. It
 * then builds one new entry per compose project, followed by one per container that no project
 * service owns. The nested DockerContextStoreState records whether the last listing succeeded,
 * whether this is the current context, a description and the show-non-running toggle. The store
 * and its state are both created and deserialized through self-typed builders, whose Impl
 * subclasses Jackson calls with unprefixed setter names.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Equality and hash code come from cmd and name only, and the persisted type name matches the
 * provider id "dockerContext".
 */
@Getter
@EqualsAndHashCode
@JsonTypeName("dockerContext")
@JsonDeserialize(builder = DockerComposeContextStore.DockerContextStoreBuilderImpl.class)
public final class DockerComposeContextStore
        implements FixedChildStore,
                FixedHierarchyStore,
                NameableStore,
                SelfReferentialStore,
                StatefulDataStore<DockerComposeContextStore.DockerContextStoreState> {

    /**
     * Command store whose host supplies the shell session for every docker call in listChildren;
     * checkComplete requires it to be non-null and a DockerCmdStore.
     */
    private final DataStoreEntryRef<DockerCmdStore> cmd;
    /**
     * Context name passed to each docker command; it alone feeds the fixed id and the license
     * exemption checks.
     */
    private final String name;

    /**
     * Asks the license feature only when the context is not marked current and its name neither
     * contains desktop- nor equals default. For example, a non-current context named remote-1
     * needs the feature, while a non-current desktop-linux does not.
     */
    public void checkLicense() {
        // The current context and Docker Desktop / default contexts do not require a license
        var stateNotCurrent = !getState().isCurrent();
        var valid = !stateNotCurrent || name.contains("desktop-") || name.equals("default");

        if (!valid) {
            LicenseProvider.get().getFeature("dockerContext").throwIfUnsupported();
        }
    }

    @Override
    public void checkComplete() throws Throwable {
        // The order matters: the ref is known to be non-null and of the right type before its
        // store is asked to validate itself, and any failure propagates out.
        Validators.nonNull(cmd);
        Validators.isType(cmd, DockerCmdStore.class);
        cmd.getStore().checkComplete();
        Validators.nonNull(name);
    }

    /**
     * Skips the check when the commercial feature is supported or no version string could be
     * parsed; otherwise a version containing either marker string raises LicenseRequiredException
     * carrying that feature.
     */
    private void checkLicenseSupport(String version) {
        var licensed = LicenseProvider.get().getFeature("dockerCommercial");
        if (licensed.isSupported()) {
            return;
        }
        if (version == null) {
            return;
        }

        var unlicensed = version.contains("Enterprise") || version.contains("Mirantis");
        if (unlicensed) {
            throw new LicenseRequiredException(licensed);
        }
    }

    @Override
    public OptionalInt getFixedId() {
        // Derived from the name alone, so contexts with equal names under different command stores
        // share an id; Objects.hash of one value is 31 plus its hashCode, or 31 for null.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // This check runs outside the try block, so a failure here leaves the reachable flag
        // untouched.
        checkLicense();

        try {
            var sc = getCmd().getStore().getHost().getStore().getOrStartSession();
            var out = new DockerCommandView(sc).contextVersion(name).readVersion();
            var clientVersionPattern = Pattern.compile("Version: +([^ ]+)");
            var serverVersionPattern = Pattern.compile("Server:(?: +([^\\n]+))?");
            var clientMatcher = clientVersionPattern.matcher(out);
            var serverMatcher = serverVersionPattern.matcher(out);
            // The server line wins when text follows Server: on the same line, so "Server: Docker
            // Engine - Community" yields that text stripped. When the line is bare or absent, the
            // first token after Version: is used with the prefix "Docker v". With neither match
            // the result is null, which checkLicenseSupport accepts.
            var versionString = (serverMatcher.find() && serverMatcher.group(1) != null)
                    ? serverMatcher.group(1).strip()
                    : (clientMatcher.find() ? "Docker v" + clientMatcher.group(1).strip() : null);

            // Runs before reachable is set to true, so a rejected engine version never marks the
            // context reachable.
            checkLicenseSupport(versionString);

            // Recorded as soon as the version query passes, before any listing; a later failure in
            // this block is overwritten to false by the catch.
            setState(getState().toBuilder().reachable(true).build());

            var projects = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
            var projectResult = new DockerCommandView(sc).compose(name);
            var observedProjects = projectResult.listProjects();
            // Each observed project becomes a newly created entry whose store points back at this
            // context's own entry and whose persistent state carries the reported project status.
            var projectStores = observedProjects.stream()
                    .<DataStoreEntryRef<? extends FixedChildStore>>map(proj -> {
                        var store = DockerComposeProjectStore.builder()
                                .context(getSelfEntry().ref())
                                .configFiles(proj.getConfigFiles())
                                .name(proj.getName())
                                .restriction(proj.getRestriction())
                                .build();
                        var e = DataStoreEntry.createNew(proj.getName(), store);
                        var s = DockerComposeProjectStore.State.builder()
                                .state(proj.getStatus())
                                .build();
                        e.setStorePersistentState(s);
                        return e.ref();
                    })
                    .toList();
            projects.addAll(projectStores);

            // Containers that belong to a compose service are already shown under their project
            var servicesToBeIgnoredInContainers = new ArrayList<DockerCommandView.ComposeProjectView.ComposeServiceEntry>();
            for (DataStoreEntryRef<? extends FixedChildStore> project : projectStores) {
                try {
                    var services =
                            ((DockerComposeProjectStore) project.getStore()).listServices(observedProjects);
                    servicesToBeIgnoredInContainers.addAll(services);
                } catch (ProcessOutputException exception) {
                    var v = ErrorEventFactory.fromThrowable(exception);
                    v.omit().expected().handle();
                }
            }

            var containers = new DockerCommandView(sc).container(name);
            // A container is dropped when its name equals the name of any collected service; the
            // whole service list is scanned for each container.
            var missingContainers = containers.listContainers().stream()
                    .filter(container -> !servicesToBeIgnoredInContainers.stream()
                            .anyMatch(service -> service.getName().equals(container.getName())))
                    .<DataStoreEntryRef<? extends FixedChildStore>>map(container -> {
                        // Running only when the status is non-null and starts with Up: "Up 3
                        // hours" counts as running, "Exited (0)" does not.
                        var running = container.getStatus() != null
                            && container.getStatus().startsWith("Up");
                        var store = new DockerContainerStore(getSelfEntry().ref(), null, container.getName());
                        var e = DataStoreEntry.createNew(container.getName(), store);
                        var s = ContainerStoreState.builder()
                                .containerState(container.getStatus())
                                .imageName(container.getImage())
                                .running(running)
                                .build();
                        e.setStorePersistentState(s);
                        return e.ref();
                    })
                    .toList();
            // Projects always precede containers in the returned list.
            projects.addAll(missingContainers);
            return projects;
        } catch (Exception ex) {
            // Any exception from the session, version query or listings sets reachable to false,
            // then is rethrown unchanged.
            setState(getState().toBuilder().reachable(false).build());
            throw ex;
        }
    }

    protected DockerComposeContextStore(DockerContextStoreBuilder<?, ?> b) {
        this.cmd = b.cmd;
        this.name = b.name;
    }

    public static DockerContextStoreBuilder<?, ?> builder() {
        return new DockerContextStoreBuilderImpl();
    }

    @Override
    public String toString() {
        return "DockerContextStore(cmd=" + getCmd() + ", name=" + getName() + ")";
    }

    /**
     * reachable is a Boolean with three outcomes that the provider displays: null, true after a
     * passed version query, and false after a failed listing. current and showNonRunning start as
     * false in a fresh builder.
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @JsonDeserialize(builder = DockerComposeContextStore.DockerContextStoreState.DockerContextStateBuilderImpl.class)
    public static final class DockerContextStoreState extends DataStoreState {

        private final String description;
        private final boolean showNonRunning;
        private final Boolean reachable;

        private final boolean current;

        @Override
        public DataStoreState mergeCopy(DataStoreState other) {
            // The cast requires other to be the same state type. Description and reachable are
            // combined through useNewer, showNonRunning keeps this copy's toggle, and current is
            // always taken from other; the result starts from a fresh builder, not toBuilder.
            var o = ((DockerComposeContextStore.DockerContextStoreState) other);
            return builder()
                    .description(useNewer(description, o.description))
                    .showNonRunning(showNonRunning)
                    .reachable(useNewer(reachable, o.reachable))
                    .current(o.current)
                    .build();
        }

        protected DockerContextStoreState(DockerContextStateBuilder<?, ?> b) {
            super(b);
            this.description = b.description;
            this.showNonRunning = b.showNonRunning;
            this.reachable = b.reachable;
            this.current = b.current;
        }

        public static DockerContextStateBuilder<?, ?> builder() {
            return new DockerContextStateBuilderImpl();
        }

        /**
         * Copies the base-class values first, then these four fields, so callers such as the
         * reachable and toggle updates can change one field without losing the rest.
         */
        public DockerContextStateBuilder<?, ?> toBuilder() {
            return new DockerContextStateBuilderImpl().$fillValuesFrom(this);
        }

        @Override
        public String toString() {
            return "DockerContextStore.State(description=" + getDescription() + ", showNonRunning="
                    + isShowNonRunning() + ", reachable=" + getReachable() + ", current=" + isCurrent() + ")";
        }

        /**
         * Self-typed generics let the setters declared here and inherited from
         * DataStoreStateBuilder return the concrete builder B, so chained calls stay typed.
         */
        public abstract static class DockerContextStateBuilder<
                        C extends DockerComposeContextStore.DockerContextStoreState,
                        B extends DockerContextStateBuilder<C, B>>
                extends DataStoreState.DataStoreStateBuilder<C, B> {

            private String description;
            private boolean showNonRunning;
            private Boolean reachable;
            private boolean current;

            @Override
            protected B $fillValuesFrom(C instance) {
                super.$fillValuesFrom(instance);
                $fillValuesFromInstanceIntoBuilder(instance, this);
                return self();
            }

            private static void $fillValuesFromInstanceIntoBuilder(
                    DockerComposeContextStore.DockerContextStoreState instance, DockerContextStateBuilder<?, ?> b) {
                b.description(instance.description);
                b.showNonRunning(instance.showNonRunning);
                b.reachable(instance.reachable);
                b.current(instance.current);
            }

            public B description(String description) {
                this.description = description;
                return self();
            }

            public B showNonRunning(boolean showNonRunning) {
                this.showNonRunning = showNonRunning;
                return self();
            }

            public B reachable(Boolean reachable) {
                this.reachable = reachable;
                return self();
            }

            public B current(boolean current) {
                this.current = current;
                return self();
            }

            @Override
            protected abstract B self();

            @Override
            public abstract C build();

            @Override
            public String toString() {
                return "DockerContextStore.State.StateBuilder(super=" + super.toString() + ", description="
                        + description + ", showNonRunning=" + showNonRunning + ", reachable=" + reachable
                        + ", current=" + current + ")";
            }
        }

        /**
         * With an empty prefix, Jackson maps each JSON property to the builder setter of the same
         * name.
         */
        @JsonPOJOBuilder(withPrefix = "")
        static final class DockerContextStateBuilderImpl extends
                DockerComposeContextStore.DockerContextStoreState.DockerContextStateBuilder<
                        DockerComposeContextStore.DockerContextStoreState,
                        DockerComposeContextStore.DockerContextStoreState.DockerContextStateBuilderImpl> {

            private DockerContextStateBuilderImpl() {}

            @Override
            protected DockerComposeContextStore.DockerContextStoreState.DockerContextStateBuilderImpl self() {
                return this;
            }

            @Override
            public DockerComposeContextStore.DockerContextStoreState build() {
                return new DockerComposeContextStore.DockerContextStoreState(this);
            }
        }
    }

    /**
     * Holds cmd and name until build() hands the builder to the store's protected constructor; no
     * validation happens before checkComplete.
     */
    public abstract static class DockerContextStoreBuilder<
            C extends DockerComposeContextStore, B extends DockerContextStoreBuilder<C, B>> {

        private DataStoreEntryRef<DockerCmdStore> cmd;
        private String name;

        public B cmd(DataStoreEntryRef<DockerCmdStore> cmd) {
            this.cmd = cmd;
            return self();
        }

        public B name(String name) {
            this.name = name;
            return self();
        }

        protected abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            return "DockerContextStore.DockerContextStoreBuilder(cmd=" + cmd + ", name=" + name + ")";
        }
    }

    @JsonTypeName("dockerContext")
    @JsonPOJOBuilder(withPrefix = "")
    static final class DockerContextStoreBuilderImpl extends
            DockerComposeContextStore.DockerContextStoreBuilder<
                    DockerComposeContextStore,
                    DockerComposeContextStore.DockerContextStoreBuilderImpl> {

        private DockerContextStoreBuilderImpl() {}

        @Override
        protected DockerComposeContextStore.DockerContextStoreBuilderImpl self() {
            return this;
        }

        @Override
        public DockerComposeContextStore build() {
            return new DockerComposeContextStore(this);
        }
    }
}
