// Stand-in for the host application's ShellControlFunction: how a shell store opens its shell.
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;

@FunctionalInterface
public interface ShellControlFunction {

    ShellControl control() throws Exception;
}
