// Stand-in for the host application's ShellDialects: registry of the dialects the plug-in provides.
package io.miraria.app.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

/** Filled by {@link #init()} from the ShellDialect services on first use; a field stays null if no dialect has its id. */
public final class ShellDialects {

    private static final List<ShellDialect> ALL = new ArrayList<>();

    public static ShellDialect SH;
    public static ShellDialect BASH;
    public static ShellDialect ZSH;
    public static ShellDialect DASH;
    public static ShellDialect ASH;
    public static ShellDialect CSH;
    public static ShellDialect RBASH;
    public static ShellDialect FISH;
    public static ShellDialect CMD;
    public static ShellDialect POWERSHELL;
    public static ShellDialect POWERSHELL_CORE;
    public static ShellDialect NUSHELL;
    public static ShellDialect XONSH;
    public static ShellDialect NO_INTERACTION;
    public static ShellDialect SFTP;

    static {
        init();
    }

    private ShellDialects() {}

    public static synchronized void init() {
        if (!ALL.isEmpty()) {
            return;
        }
        ServiceLoader.load(ShellDialect.class).forEach(ALL::add);
        SH = byIdIfPresent("sh").orElse(null);
        BASH = byIdIfPresent("bash").orElse(null);
        ZSH = byIdIfPresent("zsh").orElse(null);
        DASH = byIdIfPresent("dash").orElse(null);
        ASH = byIdIfPresent("ash").orElse(null);
        CSH = byIdIfPresent("csh").orElse(null);
        RBASH = byIdIfPresent("rbash").orElse(null);
        FISH = byIdIfPresent("fish").orElse(null);
        CMD = byIdIfPresent("cmd").orElse(null);
        POWERSHELL = byIdIfPresent("powershell").orElse(null);
        POWERSHELL_CORE = byIdIfPresent("pwsh").orElse(null);
        NUSHELL = byIdIfPresent("nushell").orElse(null);
        XONSH = byIdIfPresent("xonsh").orElse(null);
        NO_INTERACTION = byIdIfPresent("noInteraction").orElse(null);
        SFTP = byIdIfPresent("sftp").orElse(null);
    }

    public static List<ShellDialect> getAll() {
        return List.copyOf(ALL);
    }

    public static Optional<ShellDialect> byIdIfPresent(String id) {
        return ALL.stream().filter(d -> d.getId().equals(id)).findFirst();
    }

    /** True for Windows PowerShell and PowerShell Core shells. */
    public static boolean isPowershell(ShellControl sc) {
        var d = sc.getShellDialect();
        return d != null && POWERSHELL != null && POWERSHELL.isCompatibleTo(d);
    }
}
