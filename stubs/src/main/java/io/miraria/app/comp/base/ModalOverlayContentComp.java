// Stand-in for the host application's ModalOverlayContentComp: modal content that knows the overlay it is shown in.
package io.miraria.app.comp.base;

import io.miraria.app.comp.SimpleRegionBuilder;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

public abstract class ModalOverlayContentComp extends SimpleRegionBuilder {

    @Getter
    @Setter(AccessLevel.PACKAGE)
    private ModalOverlay modalOverlay;
}
