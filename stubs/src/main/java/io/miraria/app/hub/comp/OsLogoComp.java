// Stand-in for the host application's OsLogoComp: an entry's system logo with its status; here the status dot alone.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;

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
        return new SystemStateComp(state).createBase();
    }
}
