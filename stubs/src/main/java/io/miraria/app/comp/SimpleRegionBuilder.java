// Stand-in for the host application's SimpleRegionBuilder: a region builder whose subclass creates the region.
package io.miraria.app.comp;

import javafx.scene.layout.Region;

public abstract class SimpleRegionBuilder extends RegionBuilder<Region> {

    protected abstract Region createSimple();

    @Override
    protected final Region createBase() {
        return createSimple();
    }
}
