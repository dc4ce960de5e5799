// Stand-in for the host application's TextAreaComp: a multi-line text field bound to a string property.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;

import javafx.beans.property.Property;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;


public class TextAreaComp extends Comp<TextAreaComp.Structure> {

    private final Property<String> value;
    private final boolean lazy;

    public TextAreaComp(Property<String> value, boolean lazy) {
        this.value = value;
        this.lazy = lazy;
    }

    public TextAreaComp(Property<String> value) {
        this(value, false);
    }

    /** Changes the built structure (text area) once it is built. */
    public TextAreaComp applyStructure(java.util.function.Consumer<Structure> c) {
        apply(c);
        return this;
    }

    @Override
    protected Structure createBase() {
        var area = new TextArea();
        area.textProperty().bindBidirectional(value);
        return new Structure(area);
    }

    /** The region with its text area. */
    public static final class Structure extends AnchorPane {

        private final TextArea textArea;

        Structure(TextArea textArea) {
            super(textArea);
            this.textArea = textArea;
        }

        public TextArea getTextArea() {
            return textArea;
        }
    }
}
