// Stand-in for the host application's FailableFunction: a function that may throw.
package io.miraria.core;

@FunctionalInterface
public interface FailableFunction<T, R, E extends Throwable> {

    R apply(T t) throws E;
}
