// Stand-in for the host application's AppFontSizes: sets a node's font size by style.
package io.miraria.app.core;

import javafx.scene.Node;

public final class AppFontSizes {

    private AppFontSizes() {}

    private static void apply(Node node, double size) {
        node.setStyle(node.getStyle() + "-fx-font-size: " + size + "px;");
    }

    public static void xs(Node node) {
        apply(node, 11);
    }

    public static void lg(Node node) {
        apply(node, 15);
    }

    public static void xl(Node node) {
        apply(node, 17);
    }

    public static void title(Node node) {
        apply(node, 20);
    }
}
