// Stand-in for the host application's Hyperlinks: opens a link in the desktop's browser with xdg-open, if there is one.
package io.miraria.app.util;

public final class Hyperlinks {

    private Hyperlinks() {}

    public static void open(String url) {
        try {
            new ProcessBuilder("xdg-open", url).inheritIO().start();
        } catch (Exception e) {
            System.err.println("Cannot open " + url + ": " + e.getMessage());
        }
    }
}
