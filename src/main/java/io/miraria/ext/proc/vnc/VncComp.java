package io.miraria.ext.proc.vnc;

import io.miraria.app.comp.Comp;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;

/**
 * The VNC tab's view: the remote screen, scaled to fit, with the remote pointer shape. Key, mouse
 * and scroll events go to the tab, mapped to screen coordinates; local files dropped on it are
 * handed to the tab's transfer.
 */
public class VncComp extends Comp<StackPane> {

    private final VncBrowserTab tab;

    public VncComp(VncBrowserTab tab) {
        this.tab = tab;
    }

    @Override
    protected StackPane createBase() {
        var view = new ImageView();
        // Preserving the ratio keeps the picture undistorted. move scales back through the view's
        // local bounds.
        view.setPreserveRatio(true);
        view.setSmooth(true);
        var pane = new StackPane(view);
        // The pane must be focusable, or the key filter below receives no events.
        pane.setFocusTraversable(true);
        view.fitWidthProperty().bind(pane.widthProperty());
        view.fitHeightProperty().bind(pane.heightProperty());

        // The client delivers frames on its own thread.
        view.setImage(tab.getImageProperty().getValue());
        tab.getImageProperty().addListener((obs, o, n) -> Platform.runLater(() -> view.setImage(n)));
        pane.setCursor(tab.getCursorProperty().getValue());
        tab.getCursorProperty().addListener((obs, o, n) -> Platform.runLater(() -> pane.setCursor(n)));

        // A filter on the pane sees key events before any child handler does, so every key goes to
        // the tab.
        pane.addEventFilter(KeyEvent.ANY, event -> tab.handleKeyEvent(event));

        view.setOnMouseMoved(event -> move(view, event));
        view.setOnMouseDragged(event -> move(view, event));
        view.setOnMousePressed(event -> {
            // A click gives the pane focus, so the keys that follow reach the remote screen.
            pane.requestFocus();
            // The position is sent before the button, so the press lands where the pointer is.
            move(view, event);
            tab.handleMousePress(button(event.getButton()));
        });
        view.setOnMouseReleased(event -> {
            move(view, event);
            tab.handleMouseRelease(button(event.getButton()));
        });
        pane.setOnScroll((ScrollEvent event) -> {
            // Horizontal scrolling has a zero deltaY and is not sent.
            if (event.getDeltaY() != 0) {
                tab.handleScroll(event.getDeltaY());
            }
        });

        pane.setOnDragOver(event -> {
            // Files are accepted only while the tab has a file system to copy them to.
            if (tab.getFileSystemModel() != null && event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });
        pane.setOnDragDropped(event -> {
            var files = event.getDragboard().hasFiles() ? event.getDragboard().getFiles() : null;
            // An empty file list is not transferred.
            if (files != null && !files.isEmpty()) {
                tab.transferLocalFiles(files.stream().map(f -> f.toPath()).toList());
            }
            event.setDropCompleted(files != null);
            event.consume();
        });
        return pane;
    }

    /** From view coordinates to remote screen pixels. */
    private void move(ImageView view, MouseEvent event) {
        var image = view.getImage();
        var bounds = view.getBoundsInLocal();
        // Before the first frame, or while the view has no size, no movement is sent.
        if (image == null || bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
            return;
        }
        // Example: a 1920-wide image shown 960 wide maps x 480 to 960. Clamping keeps a pointer on
        // the very edge at the last pixel.
        var x = (int) (event.getX() * image.getWidth() / bounds.getWidth());
        var y = (int) (event.getY() * image.getHeight() / bounds.getHeight());
        tab.handleMouseMove(
                Math.max(0, Math.min(x, (int) image.getWidth() - 1)), Math.max(0, Math.min(y, (int) image.getHeight() - 1)));
    }

    /** VNC numbers the buttons left 1, middle 2, right 3. */
    private static int button(MouseButton button) {
        // Back, forward and any other button are sent as the left button.
        return switch (button) {
            case MIDDLE -> 2;
            case SECONDARY -> 3;
            default -> 1;
        };
    }
}
