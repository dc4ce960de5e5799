// Stand-in for the host application's ShellDumbMode: how a dialect is prepared for scripted (dumb) use.
package io.miraria.app.process;

public interface ShellDumbMode {

    default boolean supportsAnyPossibleInteraction() {
        return true;
    }

    default void throwIfUnsupported() {}

    /** Another dialect this shell must be switched to before use, or null. */
    default ShellDialect getSwitchDialect() {
        return null;
    }

    default CommandBuilder prepareInlineDumbCommand(ShellControl sc, ShellOpenFunction open) {
        var target = getSwitchDialect();
        if (target == null) {
            return open.prepareWithoutInitCommand();
        }
        return open.prepareWithInitCommand(String.join(" ", target.getLaunchCommand().loginCommand(sc.getOsType())));
    }

    default void prepareInlineShellSwitch(ShellControl sc) {}

    default void prepareDumbInit(ShellControl sc) {}

    default void prepareDumbExit(ShellControl sc) {
        sc.writeLine("exit");
    }
}
