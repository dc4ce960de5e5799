package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDumbMode;

/**
 * The firewall's login shell is its console menu; its shell entry, 8, opens sh.
 */
public class OpnsenseDumbMode implements ShellDumbMode {

    @Override
    public void prepareInlineShellSwitch(ShellControl sc) {
        // A menu choice, not a shell command; sh only runs after it.
        sc.writeLine("8");
    }
}
