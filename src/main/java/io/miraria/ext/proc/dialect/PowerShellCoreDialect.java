package io.miraria.ext.proc.dialect;

import lombok.EqualsAndHashCode;

/**
 * PowerShell Core, the cross-platform pwsh, which ShellDialects names as POWERSHELL_CORE.
 */
@EqualsAndHashCode(callSuper = true)
public class PowerShellCoreDialect extends PowerShellDialect {

    @Override
    public String getId() {
        // The id and the executable name are both pwsh.
        return "pwsh";
    }

    @Override
    public String getDisplayName() {
        return "PowerShell Core";
    }

    @Override
    public String getExecutableName() {
        return "pwsh";
    }

    @Override
    protected boolean usesWindowsPowerShell() {
        // False makes the inherited PowerShell code take its paths for pwsh rather than Windows
        // PowerShell.
        return false;
    }
}
