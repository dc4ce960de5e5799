// Stand-in for the host application's FileOpener: opens a text in the editor (the miraria.editor setting, else `editor` on PATH) and hands back what was saved.
package io.miraria.app.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.SneakyThrows;

public class FileOpener {

    /** Shows the text read-only: written to a read-only temp file that the editor opens. */
    @SneakyThrows
    public static void openReadOnlyString(String content) {
        var file = Files.createTempFile("miraria-view", ".txt");
        Files.writeString(file, content);
        file.toFile().setReadOnly();
        edit(file);
    }

    /** Opens the text as the file NAME in the editor; once the editor is closed, the saved text goes to the consumer. */
    @SneakyThrows
    public static void openString(String name, UUID key, String content, Consumer<String> onSave) {
        var dir = Files.createTempDirectory("miraria-edit-" + key);
        var file = dir.resolve(name);
        Files.writeString(file, content);
        edit(file);
        onSave.accept(Files.readString(file));
    }

    private static void edit(Path file) throws Exception {
        var code = new ProcessBuilder(System.getProperty("miraria.editor", "editor"), file.toString()).inheritIO().start().waitFor();
        if (code != 0) {
            throw new IllegalStateException("The editor exited with code " + code);
        }
    }
}
