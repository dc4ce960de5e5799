// Stand-in for the host application's ShellSecurityPolicy: what a shell session may do on its system.
package io.miraria.app.process;

public interface ShellSecurityPolicy {

    boolean permitTempScriptCreation();
}
