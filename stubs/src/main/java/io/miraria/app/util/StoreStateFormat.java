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

    /** For a shell store: the states the function picks from its saved state, behind the feature it needs. */
    @SuppressWarnings("unchecked")
    public static <T extends io.miraria.app.process.SystemState> ObservableValue<String> shellStore(
            StoreSection section, java.util.function.Function<T, String[]> states, LicensedFeature feature) {
        return BindingsHelper.map(section.getWrapper().getPersistentState(), s -> {
            var st = s instanceof io.miraria.app.process.SystemState ss ? states.apply((T) ss) : new String[0];
            return new StoreStateFormat(Arrays.asList(feature), st).format();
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

}
