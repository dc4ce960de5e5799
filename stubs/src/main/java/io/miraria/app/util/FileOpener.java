// Stand-in for the host application's FileOpener: the host shows a text in its read-only viewer; here it is printed. A text to edit opens in the editor (the miraria.editor setting, else `editor` on PATH).
package io.miraria.app.util;

public final class FileOpener {

    private FileOpener() {}

    public static void openReadOnlyString(String text) {
        System.out.println(text);
    }

    /** Opens the text as the file NAME in the editor; once the editor is closed, the saved text goes to the consumer. */
    @lombok.SneakyThrows
    public static void openString(String name, java.util.UUID key, String text, java.util.function.Consumer<String> onSave) {
        var file = java.nio.file.Files.createTempDirectory("miraria-edit-" + key).resolve(name);
        java.nio.file.Files.writeString(file, text);
        var code = new ProcessBuilder(System.getProperty("miraria.editor", "editor"), file.toString()).inheritIO().start().waitFor();
        if (code != 0) {
            throw new IllegalStateException("The editor exited with code " + code);
        }
        onSave.accept(java.nio.file.Files.readString(file));
    }
}
