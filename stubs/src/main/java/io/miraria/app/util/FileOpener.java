// Stand-in for the host application's FileOpener: the host shows a text in its read-only viewer; here it is printed.
package io.miraria.app.util;

public final class FileOpener {

    private FileOpener() {}

    public static void openReadOnlyString(String text) {
        System.out.println(text);
    }
}
