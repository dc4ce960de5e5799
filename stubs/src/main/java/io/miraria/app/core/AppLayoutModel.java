// Stand-in for the host application's AppLayoutModel: which main view the window shows; the console start has none to switch.
package io.miraria.app.core;

public final class AppLayoutModel {

    private static final AppLayoutModel INSTANCE = new AppLayoutModel();

    public static AppLayoutModel get() {
        return INSTANCE;
    }

    /** Brings the file browser to the front; nothing to switch on the console. */
    public void selectBrowser() {}
}
