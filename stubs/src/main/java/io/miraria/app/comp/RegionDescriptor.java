// Stand-in for the host application's RegionDescriptor: accessibility settings applied to a built region.
package io.miraria.app.comp;

import javafx.scene.layout.Region;

public class RegionDescriptor {

    public enum FocusTraversal {
        ENABLED_FOR_ACCESSIBILITY
    }

    private FocusTraversal focusTraversal;

    public RegionDescriptor focusTraversal(FocusTraversal focusTraversal) {
        this.focusTraversal = focusTraversal;
        return this;
    }

    void applyTo(Region r) {
        if (focusTraversal != null) {
            r.setFocusTraversable(true);
        }
    }
}
