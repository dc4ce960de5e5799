// Stand-in for the host application's SystemStateComp: a status dot (success, failure, other) for an entry.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.process.ShellStoreState;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;

public final class SystemStateComp extends Comp<Label> {

    private final ObservableValue<State> state;

    public SystemStateComp(State state) {
        this(new javafx.beans.property.SimpleObjectProperty<>(state));
    }

    public SystemStateComp(ObservableValue<State> state) {
        this.state = state;
    }

    @Override
    protected Label createBase() {
        var l = new Label();
        l.textProperty().bind(state.map(Enum::name).orElse(State.OTHER.name()));
        return l;
    }

    public enum State {
        FAILURE,
        SUCCESS,
        OTHER;

        /** Success while the shell ran at its last start, failure when it did not start. */
        public static ObservableValue<State> shellState(StoreEntryWrapper w) {
            return BindingsHelper.map(w.getPersistentState(), s -> {
                if (!(s instanceof ShellStoreState st) || st.getRunning() == null) {
                    return OTHER;
                }
                return st.getRunning() ? SUCCESS : FAILURE;
            });
        }
    }
}
