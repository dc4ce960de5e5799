// Stand-in for the host application's CountDown: a simple deadline timer for shell start-up waits.
package io.miraria.app.process;

public final class CountDown {

    private long start;
    private long millis;

    private CountDown() {}

    public static CountDown of() {
        return new CountDown();
    }

    public synchronized void start(long millis) {
        this.start = System.currentTimeMillis();
        this.millis = millis;
    }

    /** True while time is left (an unstarted count-down never expires). */
    public synchronized boolean countDown() {
        return start == 0 || getMillisecondsElapsed() < millis;
    }

    public synchronized long getMillisecondsElapsed() {
        return start == 0 ? 0 : System.currentTimeMillis() - start;
    }
}
