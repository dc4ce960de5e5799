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

    // Set while the start shows one of its pages: a dialog asked from outside the window thread opens as a window too.
    private static volatile boolean windowed;

    public static void setWindowed(boolean windowed) {
        AppDialog.windowed = windowed;
    }

    // Set in the start's own process: there a dialog starts JavaFX when no page has started it.
    @lombok.Getter
    private static volatile boolean startsFx;
    // Dialogs shown and not yet closed, and whether the start's input has ended; guarded by the class.
    private static int open;
    private static boolean inputEnded;

    public static void setStartsFx(boolean startsFx) {
        AppDialog.startsFx = startsFx;
    }

    public static void show(ModalOverlay overlay) {
        Runnable showStage = () -> {
            var stage = createStage(overlay);
            stage.setOnHidden(e -> closed());
            stage.show();
        };
        synchronized (AppDialog.class) {
            open++;
        }
        try {
            Platform.runLater(showStage);
        } catch (IllegalStateException notRunning) {
            try {
                if (startsFx) {
                    Platform.startup(showStage);
                    Platform.setImplicitExit(false);
                    return;
                }
            } catch (RuntimeException noDisplay) {
                // Falls through to the message below.
            }
            closed();
            System.err.println("Dialog " + overlay.getTitleKey() + " not shown: JavaFX is not running");
        }
    }

    private static synchronized void closed() {
        open--;
        AppDialog.class.notifyAll();
    }

    /** Waits while a dialog that show opened is open: until its window is closed or the input ends. */
    public static void stayWhileShown(java.io.InputStream in) throws InterruptedException {
        synchronized (AppDialog.class) {
            if (open == 0) {
                return;
            }
        }
        System.err.println("Showing the dialog until its window is closed, the start is interrupted (Ctrl-C) or its input ends");
        Thread.ofPlatform().daemon().start(() -> {
            try {
                while (in.read() != -1) {}
            } catch (java.io.IOException ignored) {
                // Counts as the end of input.
            }
            synchronized (AppDialog.class) {
                inputEnded = true;
                AppDialog.class.notifyAll();
            }
        });
        synchronized (AppDialog.class) {
            while (open > 0 && !inputEnded) {
                AppDialog.class.wait();
            }
        }
    }

    /** A yes/no question; this start runs on the console, so it is asked there. */
    public static boolean confirm(String titleKey, javafx.beans.value.ObservableValue<String> content) {
        var answer = readLine(AppI18n.get(titleKey) + ": " + content.getValue() + " [y/N] ", false);
        return answer != null && answer.strip().toLowerCase().startsWith("y");
    }
    /** A yes/no question with the key's text. */
    /** The content of a dialog that only shows the text of the key. */
    public static io.miraria.app.comp.Comp<?> dialogTextKey(String key) {
        return new io.miraria.app.comp.base.LabelComp(AppI18n.observable(key));
    }

    public static boolean confirm(String key) {
        return confirm(key, AppI18n.observable(key + "Content"));
    }

    /**
     * Shows the overlay and returns once it is closed. Unless a page of the start is shown, the overlay is asked on the console:
     * its visible, enabled text and secret fields in order (each named by the label before it), then its buttons.
     */
    public static void showAndWait(ModalOverlay overlay) {
        if (Platform.isFxApplicationThread()) {
            createStage(overlay).showAndWait();
            return;
        }
        if (!windowed) {
            askOnConsole(overlay);
            return;
        }
        var done = new java.util.concurrent.CountDownLatch(1);
        try {
            Platform.runLater(() -> {
                var stage = createStage(overlay);
                stage.setOnHidden(e -> done.countDown());
                stage.show();
            });
        } catch (IllegalStateException notRunning) {
            askOnConsole(overlay);
            return;
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Stage createStage(ModalOverlay overlay) {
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
            b.getAugments().forEach(a -> a.accept(button));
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
        return stage;
    }

    // End of input closes the overlay without a button.
    private static void askOnConsole(ModalOverlay overlay) {
        if (overlay.getTitleKey() != null) {
            System.err.println("== " + AppI18n.get(overlay.getTitleKey()));
        }
        if (!fill(overlay.getContent(), new String[] {""})) {
            return;
        }
        var buttons = overlay.getButtons();
        if (buttons.isEmpty()) {
            return;
        }
        var def = buttons.stream().filter(io.miraria.app.comp.base.ModalButton::isDefaultButton).findFirst().orElse(buttons.getLast());
        var names = String.join("/", buttons.stream().map(b -> AppI18n.get(b.getKey())).toList());
        while (true) {
            var answer = readLine(names + " [" + AppI18n.get(def.getKey()) + "]: ", false);
            if (answer == null) {
                return;
            }
            var chosen = answer.isBlank()
                    ? def
                    : buttons.stream()
                            .filter(b -> b.getKey().equalsIgnoreCase(answer.strip()) || AppI18n.get(b.getKey()).equalsIgnoreCase(answer.strip()))
                            .findFirst()
                            .orElse(null);
            if (chosen != null) {
                if (chosen.getAction() != null) {
                    chosen.getAction().run();
                }
                return;
            }
        }
    }

    private static boolean fill(io.miraria.app.comp.BaseRegionBuilder<?, ?> b, String[] label) {
        if (b.getHidden() != null && Boolean.TRUE.equals(b.getHidden().getValue())) {
            return true;
        }
        var disabled = b.getDisabled() != null && Boolean.TRUE.equals(b.getDisabled().getValue());
        switch (b) {
            case io.miraria.app.comp.base.VerticalComp v -> {
                for (var e : v.getEntries()) {
                    if (!fill(e, label)) {
                        return false;
                    }
                }
            }
            case io.miraria.app.comp.base.HorizontalComp h -> {
                for (var e : h.getEntries()) {
                    if (!fill(e, label)) {
                        return false;
                    }
                }
            }
            case io.miraria.app.platform.OptionsBuilder.Form f -> {
                for (var e : f.getEntries()) {
                    if (!fill(e, label)) {
                        return false;
                    }
                }
            }
            case io.miraria.app.comp.base.LabelComp l -> label[0] = l.getText().getValue();
            case io.miraria.app.comp.base.TextFieldComp t -> {
                if (!disabled) {
                    var current = t.getValue().getValue();
                    var line = readLine(label[0] + (current != null ? " [" + current + "]" : "") + ": ", false);
                    if (line == null) {
                        return false;
                    }
                    if (!line.isBlank()) {
                        t.getValue().setValue(line.strip());
                    }
                }
            }
            case io.miraria.app.comp.base.SecretFieldComp f -> {
                if (!disabled) {
                    var line = readLine(label[0] + ": ", true);
                    if (line == null) {
                        return false;
                    }
                    f.getValue().setValue(line);
                }
            }
            default -> {}
        }
        return true;
    }

    /** One line from the terminal, or byte by byte from piped input so that nothing past the line is taken; null at the end. */
    public static String readLine(String prompt, boolean hidden) {
        var console = System.console();
        if (console != null && console.isTerminal()) {
            if (hidden) {
                var pw = console.readPassword("%s", prompt);
                return pw != null ? new String(pw) : null;
            }
            return console.readLine("%s", prompt);
        }
        System.err.print(prompt);
        System.err.flush();
        var out = new java.io.ByteArrayOutputStream();
        try {
            int c;
            while ((c = System.in.read()) != -1 && c != '\n') {
                out.write(c);
            }
            if (c == -1 && out.size() == 0) {
                return null;
            }
        } catch (java.io.IOException e) {
            return null;
        }
        return out.toString(java.nio.charset.StandardCharsets.UTF_8).replaceAll("\r$", "");
    }
}
