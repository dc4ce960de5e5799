// Stand-in for the host application's Translatable: a value with a display text in the active language.
package io.miraria.app.util;

import javafx.beans.value.ObservableValue;

public interface Translatable {

    ObservableValue<String> toTranslatedString();
}
