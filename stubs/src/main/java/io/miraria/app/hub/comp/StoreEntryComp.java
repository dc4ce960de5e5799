// Stand-in for the host application's StoreEntryComp: an entry's row in the connection list, its name with an optional control beside it.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.Comp;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public final class StoreEntryComp extends Comp<HBox> {

    private final StoreSection section;
    @lombok.Getter
    private final BaseRegionBuilder<?, ?> content;
    private final boolean withName;

    private StoreEntryComp(StoreSection section, BaseRegionBuilder<?, ?> content, boolean withName) {
        this.section = section;
        this.content = content;
        this.withName = withName;
    }

    public static StoreEntryComp create(StoreSection section, BaseRegionBuilder<?, ?> content, boolean withName) {
        return new StoreEntryComp(section, content, withName);
    }

    @Override
    protected HBox createBase() {
        var box = new HBox(8);
        if (withName) {
            box.getChildren().add(new Label(section.getWrapper().getEntry().getName()));
        }
        if (content != null) {
            box.getChildren().add(content.build());
        }
        return box;
    }
}
