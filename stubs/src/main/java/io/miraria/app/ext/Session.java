// Stand-in for the host application's Session: something a store keeps running in the background (a shell, a tunnel).
package io.miraria.app.ext;

public abstract class Session {

    public abstract boolean isRunning();

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    /** Called when the session is found dead; stops it by default. */
    protected void handleSessionDeath() {
        try {
            stop();
        } catch (Exception ignored) {
        }
    }

    /** Whether the session still runs; a dead one is handled as such. */
    public boolean checkAliveQuiet() {
        if (isRunning()) {
            return true;
        }
        handleSessionDeath();
        return false;
    }
}
