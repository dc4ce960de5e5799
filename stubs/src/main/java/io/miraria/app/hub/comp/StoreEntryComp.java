// Stand-in for the host application's StoreEntryComp: an entry's row in the connection list, with an extra control on the right.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public final class StoreEntryComp extends Comp<HBox> {

    private final StoreSection section;
    private final Comp<?> content;

    private StoreEntryComp(StoreSection section, Comp<?> content) {
        this.section = section;
        this.content = content;
    }

    public static StoreEntryComp create(StoreSection section, Comp<?> content, boolean preferLarge) {
        return new StoreEntryComp(section, content);
    }

    @Override
    protected HBox createBase() {
        var box = new HBox(8, new Label(section.getWrapper().getEntry().getName()));
        if (content != null) {
            box.getChildren().add(content.createRegion());
        }
        return box;
    }
}
