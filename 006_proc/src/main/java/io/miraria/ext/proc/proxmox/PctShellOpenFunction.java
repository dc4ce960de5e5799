/*
 * Builds the commands that open a login shell in a Proxmox container through pct exec with the
 * owner's vmid, running su -l either bare or with a command.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellOpenFunction;

import lombok.NonNull;

final class PctShellOpenFunction implements ShellOpenFunction {

    private PctGuestShell outer;

    PctShellOpenFunction(PctGuestShell o) {
        this.outer = o;
    }
    @Override
    public CommandBuilder prepareWithoutInitCommand() {
        var builder = CommandBuilder.of()
                .add("pct", "exec", outer.owner.getVmid() + "", "--", "su", "-l");
        // The user is appended only when an identity exists and names a user; otherwise su gets no
        // user and logs in as root.
        if (outer.owner.identity != null && outer.owner.identity.unwrap().getUsername().hasUser()) {
            builder.addQuoted(outer.owner.identity.unwrap().getUsername().retrieveUsername());
        }
        return builder;
    }

    @Override
    public CommandBuilder prepareWithInitCommand(@NonNull String command) {
        var builder = CommandBuilder.of()
                .add("pct", "exec", outer.owner.getVmid() + "", "--", "su", "-l");
        if (outer.owner.identity != null && outer.owner.identity.unwrap().getUsername().hasUser()) {
            builder.addQuoted(outer.owner.identity.unwrap().getUsername().retrieveUsername());
        }
        // The command follows -c as one argument, so su runs it inside the login shell instead of
        // opening an interactive one.
        builder.add("-c").addLiteral(command);
        return builder;
    }
}
