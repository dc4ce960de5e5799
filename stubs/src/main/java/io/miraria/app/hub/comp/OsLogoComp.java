// Stand-in for the host application's OsLogoComp: an entry's OS name (from its state) beside its status dot.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.process.SystemState;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;

public final class OsLogoComp extends Comp<Label> {

    private final StoreEntryWrapper wrapper;
    private final ObservableValue<SystemStateComp.State> state;

    public OsLogoComp(StoreEntryWrapper wrapper, ObservableValue<SystemStateComp.State> state) {
        this.wrapper = wrapper;
        this.state = state;
    }

    @Override
    protected Label createBase() {
        var l = new Label();
        l.textProperty().bind(wrapper.getPersistentState().map(s -> s instanceof SystemState st && st.getOsName() != null
                ? st.getOsName() : "").flatMap(os -> state.map(s -> os + " " + s.name()).orElse(os + " " + SystemStateComp.State.OTHER.name())));
        return l;
    }
}
