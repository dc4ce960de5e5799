// Stand-in for the host application's FailableSupplier: a supplier that may throw.
package io.miraria.core;

@FunctionalInterface
public interface FailableSupplier<T> {

    T get() throws Exception;
}
