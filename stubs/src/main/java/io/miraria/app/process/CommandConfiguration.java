// Stand-in for the host application's CommandConfiguration: a raw command plus how to render it for a shell.
package io.miraria.app.process;

public interface CommandConfiguration {

    String fullCommand(ShellControl sc);

    CommandConfiguration withRawCommand(String rawCommand);
}
