// Stand-in for the host application's AppDialog: shows a modal overlay in its own JavaFX window.
package io.miraria.app.core.window;

import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AppDialog {

    public static void show(ModalOverlay overlay) {
        try {
            Platform.runLater(() -> {
                var stage = new Stage();
                stage.initModality(Modality.APPLICATION_MODAL);
                if (overlay.getTitleKey() != null) {
                    stage.titleProperty().bind(AppI18n.observable(overlay.getTitleKey()));
                }
                overlay.setCloseAction(stage::close);
                var buttons = new HBox(8);
                for (var b : overlay.getButtons()) {
                    var button = new Button();
                    button.textProperty().bind(AppI18n.observable(b.getKey()));
                    button.setDefaultButton(b.isDefaultButton());
                    button.setOnAction(e -> {
                        if (b.getAction() != null) {
                            b.getAction().run();
                        }
                        if (b.isClose()) {
                            stage.close();
                        }
                    });
                    buttons.getChildren().add(button);
                }
                var root = new BorderPane(overlay.getContent().build());
                root.setBottom(buttons);
                stage.setScene(new Scene(root));
                stage.show();
            });
        } catch (IllegalStateException e) {
            // No JavaFX toolkit is running (a console command): the dialog cannot be shown.
            System.err.println("Dialog " + overlay.getTitleKey() + " not shown: JavaFX is not running");
        }
    }

    /** A yes/no question; this start runs on the console, so it is asked there. */
    public static boolean confirm(String titleKey, javafx.beans.value.ObservableValue<String> content) {
        var question = AppI18n.get(titleKey) + ": " + content.getValue() + " [y/N] ";
        String answer;
        try {
            var console = System.console();
            if (console != null) {
                answer = console.readLine("%s", question);
            } else {
                System.err.print(question);
                answer = new java.io.BufferedReader(new java.io.InputStreamReader(System.in)).readLine();
            }
        } catch (java.io.IOException e) {
            answer = null;
        }
        return answer != null && answer.strip().toLowerCase().startsWith("y");
    }
}
