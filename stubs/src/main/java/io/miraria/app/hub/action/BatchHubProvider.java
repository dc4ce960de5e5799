// Stand-in for the host application's BatchHubProvider: an action also offered on several selected entries at once.
package io.miraria.app.hub.action;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.platform.LabelGraphic;

import javafx.beans.value.ObservableValue;

public interface BatchHubProvider<T extends DataStore> extends ActionProvider {

    ObservableValue<String> getName();

    LabelGraphic getIcon();

    /** Whether the selected entries must be complete for the batch to run. */
    default boolean requiresValidStore() {
        return false;
    }
}
