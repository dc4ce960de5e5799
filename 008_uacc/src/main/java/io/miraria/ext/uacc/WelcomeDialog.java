/*
 * Shows a modal welcome message. It loads a Markdown template from the extension's resources,
 * fills in the product name, and offers a button that restarts the application.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.MarkdownComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppNames;
import io.miraria.app.core.AppResources;
import io.miraria.app.core.AppRestart;
import io.miraria.app.core.window.AppDialog;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public final class WelcomeDialog {

    public static void showWelcome(String productName) {
        var comp = RegionBuilder.of(() -> {
            // The resource path is only available inside the callback, so the file text is carried
            // out through an AtomicReference. If the callback does not run, transformed stays
            // null.
            var ref = new AtomicReference<String>();
            AppResources.with(AppNames.extModuleName("uacc"), "misc/welcome.md", path -> {
                ref.set(Files.readString(path));
            });
            var transformed = ref.get();
            // The template goes through String.formatted with the product name as its only
            // argument. Any literal percent sign in it must therefore be written as %%.
            return new MarkdownComp(transformed, rawMarkdown -> rawMarkdown.formatted(productName), false).build();
        }).prefWidth(550).prefHeight(350);
        var modal = ModalOverlay.of(comp).addButton(new ModalButton("restartApp", AppRestart::restart, true, true));
        AppDialog.show(modal);
    }
}
