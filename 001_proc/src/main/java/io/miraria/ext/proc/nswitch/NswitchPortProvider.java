/*
 * Describes how switch-port entries appear in the hub: whether they are visible, their colored
 * state indicator, a one-line bracketed summary, their search terms and the entry they are nested
 * under. Both visibility and the indicator pass the raw status string through the group's switch
 * dialect, which maps it to a PortStatus. The indicator and summary are JavaFX bindings tied to
 * the wrapper's persistent state, and they read the store again each time that state changes.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

public final class NswitchPortProvider implements DataStoreProvider {

    @Override
    public boolean includeInConnectionCount() {
        return false;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETWORK_SWITCH;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // This provider is registered only for NswitchPortStore (see getStoreClasses), so the cast
        // on the next line is expected to hold.
        var store = w.getEntry().getStore().asNeeded();
        var p = (NswitchPortStore) store;
        var state = p.getState();
        // Unconnected ports are hidden unless the group is set to show all ports
        boolean relevantGroup = p.getGroup() != null
                && p.getGroup().getStore().getSwitchDialect() != null
                && (p.getGroup().getStore().getSwitchDialect().resolvePortStatus(state.getStatus())
                                != PortStatus.NOT_CONNECTED
                        || p.getGroup().getStore().getState().isShowAll());
        // A port with no group, or whose group has no dialect, short-circuits to false and is
        // never shown. With a dialect, only NOT_CONNECTED is filtered, so a port resolving to
        // DISABLED stays visible even when show-all is off.
        return relevantGroup;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        // Listing the persistent state as the dependency makes the indicator recompute whenever
        // the entry's state is replaced, not only when it is first drawn.
        return new SystemStateComp(Bindings.createObjectBinding(
                () -> {
                    NswitchPortStore p = wrapper.getEntry().getStore();
                    // getResolvedState yields UNKNOWN when the port has no group. The switch
                    // expression has no default, so adding a PortStatus constant stops this from
                    // compiling until the new constant is mapped.
                    return switch (p.getResolvedState()) {
                        case CONNECTED -> SystemStateComp.State.SUCCESS;
                        case NOT_CONNECTED, UNKNOWN -> SystemStateComp.State.OTHER;
                        case DISABLED -> SystemStateComp.State.FAILURE;
                    };
                },
                wrapper.getPersistentState()));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.COMMAND;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Ports are nested under their group's entry; null is returned when the port has no group.
        var p = (NswitchPortStore) store.getStore().asNeeded();
        return p.getGroup() != null ? p.getGroup().get() : null;
    }

    @Override
    public String getId() {
        // Same string as the JSON type name on NswitchPortStore.
        return "nswitchPort";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NswitchPortStore.class);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        NswitchPortStore d = store.asNeeded();
        // Null fields are dropped so they never appear as search terms, and toList gives an
        // unmodifiable list.
        return Stream.of(
                        d.getState().getCustomName(),
                        d.getState().getVlan(),
                        d.getState().getCustomName(),
                        d.getPortType(),
                        d.getName())
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Each present field is wrapped in brackets and joined with spaces, and absent ones are
        // left out. For example, status "up", VLAN "trunk", speed "1G" and no custom name give
        // "[up] [t] [1G]". An empty VLAN is dropped, and if every field is null the result is the
        // empty string.
        return Bindings.createStringBinding(
                () -> {
                    var store = section.getWrapper().getEntry();
                    return Stream.of(
                                    Optional.ofNullable(((NswitchPortStore) store.getStore())
                                                    .getState()
                                                    .getStatus())
                                            .map(s -> "[" + s + "]")
                                            .orElse(null),
                                    // Non-numeric VLAN values are shortened to their first character
                                    Optional.ofNullable(((NswitchPortStore) store.getStore())
                                                    .getState()
                                                    .getVlan())
                                            .filter(s -> !s.isEmpty())
                                            .map(s -> !Character.isDigit(s.charAt(0)) ? s.charAt(0) + "" : s)
                                            .map(s -> "[" + s + "]")
                                            .orElse(null),
                                    Optional.ofNullable(((NswitchPortStore) store.getStore())
                                                    .getState()
                                                    .getSpeed())
                                            .map(s -> "[" + s + "]")
                                            .orElse(null),
                                    Optional.ofNullable(((NswitchPortStore) store.getStore())
                                                    .getState()
                                                    .getCustomName())
                                            .map(s -> "[" + s + "]")
                                            .orElse(null))
                            .filter(Objects::nonNull)
                            .collect(Collectors.joining(" "));
                },
                section.getWrapper().getPersistentState());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // The same icon is used for every port, whatever its state.
        return "switchPort_icon.svg";
    }
}
