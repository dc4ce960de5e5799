// Stand-in for the host application's AppDistributionType: how the host was installed; here a development run.
package io.miraria.app.update;

public enum AppDistributionType {
    DEVELOPMENT,
    WEBTOP;

    private static final UpdateHandler UPDATE_HANDLER = new UpdateHandler();

    public static AppDistributionType get() {
        return DEVELOPMENT;
    }

    public UpdateHandler getUpdateHandler() {
        return UPDATE_HANDLER;
    }
}
