// Stand-in for the host application's FileOpener: opens text in the user's editor; the console start prints it instead.
package io.miraria.app.util;

public final class FileOpener {

    private FileOpener() {}

    /** Shows the text read-only. */
    public static void openReadOnlyString(String text) {
        System.out.println(text);
    }
}
