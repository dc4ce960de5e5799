// Stand-in for the host application's ShellSpawnException: a shell process could not be started.
package io.miraria.app.process;

import java.io.IOException;

public class ShellSpawnException extends IOException {

    public ShellSpawnException(String message, Throwable cause) {
        super(message, cause);
    }
}
