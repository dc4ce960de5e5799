// Stand-in for the host application's StoreEntryComp: an entry's row in the connection list, with an optional control beside its name.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import lombok.Getter;

@Getter
public class StoreEntryComp extends Comp<HBox> {

    private final StoreSection section;
    private final Comp<?> button;

    private StoreEntryComp(StoreSection section, Comp<?> button) {
        this.section = section;
        this.button = button;
    }

    public static StoreEntryComp create(StoreSection section, Comp<?> button, boolean preferLarge) {
        return new StoreEntryComp(section, button);
    }

    @Override
    protected HBox createBase() {
        var box = new HBox(new Label(section.getWrapper().getEntry().getName()));
        if (button != null) {
            box.getChildren().add(button.createRegion());
        }
        return box;
    }
}
