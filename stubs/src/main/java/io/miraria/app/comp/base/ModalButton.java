// Stand-in for the host application's ModalButton: a named button of a modal overlay with its action.
package io.miraria.app.comp.base;

import lombok.Value;

@Value
public class ModalButton {
    String key;
    Runnable action;
    boolean close;
    boolean defaultButton;
}
