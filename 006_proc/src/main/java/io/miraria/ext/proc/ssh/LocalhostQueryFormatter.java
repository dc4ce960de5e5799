/*
 * Rewrites an askpass prompt so that "@localhost" shows the owning config's display host name. It
 * acts only when that config is forwarded to localhost and has a display name; otherwise it
 * returns empty.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.util.SecretQueryFormatter;

import java.util.Optional;

final class LocalhostQueryFormatter implements SecretQueryFormatter {

    private SshShellControlConfig owner;

    LocalhostQueryFormatter(SshShellControlConfig owner) {
        this.owner = owner;
    }

    @Override
    public Optional<String> format(String prompt) {
        if (!owner.isForwardedToLocalhost || owner.displayHostName == null || !prompt.contains("@localhost")) {
            return Optional.empty();
        }

        // Every occurrence is replaced: with display name "web1", "root@localhost's password:"
        // becomes "root@web1's password:".
        var replaced = prompt.replace("@localhost", "@" + owner.displayHostName);
        return Optional.of(replaced);
    }
}
