// Stand-in for the host application's MarkdownComp: shows the (transformed) markdown source as plain wrapped text.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextArea;

public class MarkdownComp extends Comp<TextArea> {

    private final String markdown;
    private final UnaryOperator<String> transformation;

    public MarkdownComp(String markdown, UnaryOperator<String> transformation, boolean bodyPadding) {
        this.markdown = markdown;
        this.transformation = transformation;
    }

    @Override
    protected TextArea createBase() {
        var a = new TextArea(markdown != null ? transformation.apply(markdown) : "");
        a.setEditable(false);
        a.setWrapText(true);
        return a;
    }
}
