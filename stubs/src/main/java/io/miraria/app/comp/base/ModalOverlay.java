// Stand-in for the host application's ModalOverlay: a titled content component with buttons, shown by AppDialog.
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ModalOverlay {

    private final String titleKey;
    private final BaseRegionBuilder<?, ?> content;
    private final List<ModalButton> buttons = new ArrayList<>();

    // Set by whatever shows the overlay, so that close() closes it there.
    @Setter
    private Runnable closeAction;

    private ModalOverlay(String titleKey, BaseRegionBuilder<?, ?> content) {
        this.titleKey = titleKey;
        this.content = content;
        if (content instanceof ModalOverlayContentComp c) {
            c.setModalOverlay(this);
        }
    }

    public static ModalOverlay of(BaseRegionBuilder<?, ?> content) {
        return new ModalOverlay(null, content);
    }

    public static ModalOverlay of(String titleKey, BaseRegionBuilder<?, ?> content) {
        return new ModalOverlay(titleKey, content);
    }

    public ModalOverlay addButton(ModalButton button) {
        buttons.add(button);
        return this;
    }

    // Components shown in the button bar among the buttons (spacers, labels).
    private final List<BaseRegionBuilder<?, ?>> buttonBarComps = new ArrayList<>();

    public ModalOverlay addButtonBarComp(BaseRegionBuilder<?, ?> comp) {
        buttonBarComps.add(comp);
        return this;
    }

    // Not closed by clicking outside or pressing escape.
    private boolean persistent;

    public ModalOverlay persist() {
        persistent = true;
        return this;
    }

    /** Shows the overlay in its own window (see AppDialog.show) and returns at once. */
    public void show() {
        io.miraria.app.core.window.AppDialog.show(this);
    }

    /** Shows the overlay (see AppDialog.showAndWait) and returns once it is closed. */
    public void showAndWait() {
        io.miraria.app.core.window.AppDialog.showAndWait(this);
    }

    public void close() {
        if (closeAction != null) {
            closeAction.run();
        }
    }
}
