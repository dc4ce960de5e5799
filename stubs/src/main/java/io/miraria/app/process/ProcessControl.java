// Stand-in for the host application's ProcessControl: the common lifecycle of shells and commands.
package io.miraria.app.process;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

public interface ProcessControl extends AutoCloseable {

    ProcessControl start();

    @Override
    void close();

    void kill();

    void refreshRunningState();

    boolean isRunning(boolean refresh);

    Charset getCharset();

    UUID getUuid();

    InputStream getStdout();

    InputStream getStderr();

    OutputStream getStdin();

    ProcessControl withExceptionConverter(ProcessExceptionConverter converter);

    ShellDialect getShellDialect();
}
