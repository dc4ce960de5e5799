// Stand-in for the host application's FailableRunnable: a runnable that may throw.
package io.miraria.core;

@FunctionalInterface
public interface FailableRunnable<E extends Throwable> {

    void run() throws E;
}
