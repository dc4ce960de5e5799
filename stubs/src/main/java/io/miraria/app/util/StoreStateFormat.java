// Stand-in for the host application's StoreStateFormat: the one-line state text shown under an entry.
package io.miraria.app.util;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.process.ShellEnvironmentStoreState;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.value.ObservableValue;

public class StoreStateFormat {

    private final List<LicensedFeature> features;
    private final String[] states;

    public StoreStateFormat(List<LicensedFeature> features, String... states) {
        this.features = features;
        this.states = states;
    }

    /** For a shell environment: its shell name (if asked for) and whether it is its host's default. */
    public static ObservableValue<String> shellEnvironment(
            StoreSection section, boolean includeShellName, LicensedFeature feature) {
        return BindingsHelper.map(section.getWrapper().getPersistentState(), s -> {
            var st = s instanceof ShellEnvironmentStoreState e ? e : null;
            var name = st != null && includeShellName ? st.getShellName() : null;
            var def = st != null && Boolean.TRUE.equals(st.getSetDefault()) ? AppI18n.get("default") : null;
            return new StoreStateFormat(Arrays.asList(feature), name, def).format();
        });
    }

    /** Features the licence does not cover come first in brackets, then the non-empty states split by " | ". */
    public String format() {
        var featureText = features.stream()
                .filter(f -> f != null && !f.isSupported())
                .map(f -> "[" + f.getDisplayName() + "]");
        var stateText = Arrays.stream(states).filter(Objects::nonNull).filter(s -> !s.isBlank());
        return Stream.concat(featureText, Stream.of(stateText.collect(Collectors.joining(" | "))))
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining(" "));
    }

    /** For a shell store: the states its state gives, with the feature the licence must cover. */
    public static ObservableValue<String> shellStore(
            StoreSection section, java.util.function.Function<io.miraria.app.process.SystemState, String[]> states, LicensedFeature feature) {
        return BindingsHelper.map(section.getWrapper().getPersistentState(),
                s -> new StoreStateFormat(Arrays.asList(feature), states.apply((io.miraria.app.process.SystemState) s)).format());
    }
}
