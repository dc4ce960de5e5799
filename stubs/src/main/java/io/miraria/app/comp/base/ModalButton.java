// Stand-in for the host application's ModalButton: a named button of a modal overlay with its action.
package io.miraria.app.comp.base;

import lombok.Value;

@Value
public class ModalButton {
    String key;
    Runnable action;
    boolean close;
    boolean defaultButton;

    // Changes applied to the JavaFX button once it is made (visibility bindings and such).
    java.util.List<java.util.function.Consumer<javafx.scene.control.Button>> augments = new java.util.ArrayList<>();

    public ModalButton augment(java.util.function.Consumer<javafx.scene.control.Button> change) {
        augments.add(change);
        return this;
    }

    /** Closes the overlay without an action; whoever showed it then decides (e.g. the login quits). */
    public static ModalButton quit() {
        return new ModalButton("quit", null, true, false);
    }

    public static ModalButton cancel() {
        return new ModalButton("cancel", null, true, false);
    }

    public static ModalButton ok() {
        return ok(null);
    }

    public static ModalButton ok(Runnable action) {
        return new ModalButton("ok", action, true, true);
    }

    /** An action that sets the flag, so the caller can tell which button closed the overlay. */
    public static Runnable toggle(javafx.beans.property.BooleanProperty flag) {
        return () -> flag.set(true);
    }
}
