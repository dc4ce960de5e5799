// Stand-in for the host application's TerminalInitScriptConfig: settings for a terminal's init script.
package io.miraria.app.process;

import lombok.Value;

@Value
public class TerminalInitScriptConfig {

    TerminalInitFunction terminalSpecificCommands;
}
