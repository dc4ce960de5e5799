// Stand-in for the host application's LoadingIconComp: a busy indicator shown while a flag is set.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;
import io.miraria.app.platform.PlatformThread;

import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;

public class LoadingIconComp extends Comp<ProgressIndicator> {

    private final ObservableValue<Boolean> showing;
    private final Consumer<Node> fontSize;

    public LoadingIconComp(ObservableValue<Boolean> showing, Consumer<Node> fontSize) {
        this.showing = showing;
        this.fontSize = fontSize;
    }

    @Override
    protected ProgressIndicator createBase() {
        var indicator = new ProgressIndicator();
        fontSize.accept(indicator);
        indicator.visibleProperty().bind(PlatformThread.sync(showing));
        return indicator;
    }
}
