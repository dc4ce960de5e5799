package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDumbMode;

/**
 * cmd echoes every command it reads unless echo is turned off.
 */
public class CmdDumbMode implements ShellDumbMode {

    @Override
    public void prepareDumbInit(ShellControl sc) {
        // The @ keeps this line itself from being echoed.
        sc.writeLine("@echo off");
    }
}
