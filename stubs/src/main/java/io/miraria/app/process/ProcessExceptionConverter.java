// Stand-in for the host application's ProcessExceptionConverter: maps a process failure to a clearer exception.
package io.miraria.app.process;

@FunctionalInterface
public interface ProcessExceptionConverter {

    Throwable convert(Throwable t);
}
