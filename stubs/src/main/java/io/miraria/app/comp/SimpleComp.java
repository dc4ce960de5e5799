// Stand-in for the host application's SimpleComp: a component that builds one plain region.
package io.miraria.app.comp;

import javafx.scene.layout.Region;

public abstract class SimpleComp extends Comp<Region> {

    protected abstract Region createSimple();

    @Override
    protected Region createBase() {
        return createSimple();
    }
}
