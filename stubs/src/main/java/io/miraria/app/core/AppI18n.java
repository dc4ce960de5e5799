// Stand-in for the host application's AppI18n: no translations are here, so a text is its key followed by its arguments.
package io.miraria.app.core;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class AppI18n {

    private static final ObservableValue<Locale> ACTIVE_LANGUAGE = new SimpleObjectProperty<>(Locale.ENGLISH);

    private AppI18n() {}

    public static String get(String key, Object... args) {
        if (args.length == 0) {
            return key;
        }
        return key + " " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" "));
    }

    /** The language in use; it never changes here. */
    public static ObservableValue<Locale> activeLanguage() {
        return ACTIVE_LANGUAGE;
    }

    public static ObservableValue<String> observable(String key, Object... args) {
        return new SimpleStringProperty(get(key, args));
    }
}
