// Stand-in for the host application's Session: something a store keeps running in the background (a shell, a tunnel).
package io.miraria.app.ext;

public abstract class Session {

    public abstract boolean isRunning();

    /** Told when the session starts or stops running. */
    @FunctionalInterface
    public interface Listener {
        void onStateChange(boolean running);
    }

    protected Listener listener = running -> {};

    private volatile Thread aliveListener;

    public void setListener(Listener listener) {
        this.listener = listener != null ? listener : running -> {};
    }

    /** Probes whether the session still works; false or an exception means it died. */
    public boolean checkAlive() throws Exception {
        return isRunning();
    }

    /**
     * Probes the session with checkAlive every few seconds (system property
     * miraria.sessionAliveMillis, 5000 by default) and hands a dead one to handleSessionDeath once.
     */
    protected void startAliveListener() {
        var thread = Thread.ofPlatform().daemon().name("session-alive").unstarted(() -> {
            while (aliveListener == Thread.currentThread()) {
                try {
                    Thread.sleep(Long.getLong("miraria.sessionAliveMillis", 5000));
                } catch (InterruptedException e) {
                    return;
                }
                if (aliveListener != Thread.currentThread()) {
                    return;
                }
                boolean alive;
                try {
                    alive = checkAlive();
                } catch (Throwable t) {
                    alive = false;
                }
                if (!alive) {
                    // Cleared first, so that a restart in handleSessionDeath starts its own checks.
                    aliveListener = null;
                    handleSessionDeath();
                    return;
                }
            }
        });
        aliveListener = thread;
        thread.start();
    }

    /** Ends the alive checks, before the session is stopped on purpose. */
    public void stopAliveListener() {
        aliveListener = null;
    }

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
