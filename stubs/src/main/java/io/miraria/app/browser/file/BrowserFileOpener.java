// Stand-in for the host application's BrowserFileOpener: opens a listed file in the text editor (here `code`, one of stubs/bin's editors) from a local copy.
package io.miraria.app.browser.file;

import io.miraria.app.ext.FileEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.SneakyThrows;

public final class BrowserFileOpener {

    private BrowserFileOpener() {}

    /** Copies the file into a local folder of its own and starts the editor on the copy. */
    @SneakyThrows
    public static void openInTextEditor(BrowserFileSystemTabModel model, FileEntry entry) {
        var dir = Files.createTempDirectory("miraria-edit");
        var local = dir.resolve(entry.getPath().getFileName());
        try (var in = entry.getFileSystem().openInput(entry.getPath())) {
            Files.copy(in, local, StandardCopyOption.REPLACE_EXISTING);
        }
        new ProcessBuilder("code", local.toString()).inheritIO().start().waitFor();
    }
}
