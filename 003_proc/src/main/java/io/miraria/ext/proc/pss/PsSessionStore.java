/*
 * Describes a PowerShell remoting session reached through a gateway shell store, and builds the
 * commands that log in and enter that session. The gateway, connection method and identity are
 * fields of the store. createLoginInformation turns the identity into PowerShell statements that
 * define $cred. Those statements are placed in front of the New-PSSession scripts produced by
 * createEnterCommand and createTerminalEnterCommand, and both commands first run the Administrator
 * role check. ConnectionMethod is a Jackson-polymorphic choice between a computer name and a VM
 * id, and it supplies the target arguments for New-PSSession.
 */
package io.miraria.ext.proc.pss;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CountDown;
import io.miraria.app.util.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.util.SecretManager;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.util.SecretQuery;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.proc.util.AskpassHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
@JsonTypeName("psSession")
public final class PsSessionStore
        implements SelfReferentialStore, ShellStore, StatefulDataStore<ShellStoreState>, UserScopeStore {

    /**
     * Builds a script that tests whether the current Windows identity is in the Administrator
     * role; if it is not, the script writes the message to the host's error line, and its throw is
     * caught by the enclosing catch.
     */
    private static CommandControl checkWindowsPowershellElevationCommand(ShellControl sc) {
        return sc.command(String.format(
                "$currentPrincipal = New-Object Security.Principal.WindowsPrincipal([Security.Principal.WindowsIdentity]::GetCurrent());"
                        + "try {"
                        + "if (-not $($currentPrincipal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator))) {"
                        + "$host.ui.WriteErrorLine(\"%s\"); throw \"error\""
                        + "}"
                        + "} catch {}",
                "MiraRia is currently not running as Administrator and can therefore not use PowerShell Remoting."));
    }

    /**
     * Shell store the session is started from; shellFunction exposes it as the parent store, and
     * checkComplete requires it to be a ShellStore.
     */
    private final DataStoreEntryRef<ShellStore> gateway;
    /**
     * Decides what New-PSSession targets; its toArguments text is spliced into both enter scripts.
     */
    private final ConnectionMethod connectionMethod;
    /**
     * Supplies the user name and the password; it may be null, which the credential getters below
     * handle.
     */
    private final IdentityValue identity;

    @Override
    public boolean isPerUser() {
        // A null identity counts as not per user.
        if (identity != null && identity.isPerUser()) {
            return true;
        }

        return false;
    }

    @Override
    public FileSystem createFileSystem() {
        return new PowerShellFileSystem(standaloneControl());
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            // Captures the outer instance so the anonymous class can reach its gateway.
            private PsSessionStore store = PsSessionStore.this;

            @Override
            public ShellControl control(ShellControl parent) {
                // The PowerShell control is layered on the parent control that the gateway store
                // provides.
                return PowerShellControl.create(store, parent);
            }

            @Override
            public ShellStore getParentStore() {
                return store.getGateway().getStore();
            }
        };
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public void checkComplete() {
        // Each field is checked for null before its own checkComplete is called on it.
        Validators.nonNull(connectionMethod);
        connectionMethod.checkComplete();
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        Validators.nonNull(gateway);
        Validators.isType(gateway, ShellStore.class);
    }

    public UsernameStrategy getCredentialUser() {
        // Without an identity this returns a None strategy, so callers such as summaryString and
        // getSearchableTerms can still call getFixedUsername.
        if (identity != null) {
            return identity.unwrap().getUsername();
        }

        return new UsernameStrategy.None();
    }

    public SecretRetrievalStrategy getCredentialPassword() {
        if (identity != null) {
            return identity.unwrap().getPassword();
        }

        return null;
    }

    /**
     * Returns semicolon-joined statements that define $cred. For None or Prompt password
     * strategies, $cred is only the quoted user name, which -Credential then uses to ask for the
     * password. For other strategies it builds a PSCredential whose password comes from an askpass
     * script.
     */
    private String createLoginInformation(ShellControl sc) {
        if (!(getCredentialPassword() instanceof SecretNoneStrategy)
                && !(getCredentialPassword() instanceof SecretPromptStrategy)) {
            FilePath askpassScript;
            // When isLocal() is true, an askpass request is registered under a fresh UUID, and a
            // script tied to that same UUID and this entry is created. Otherwise the secret is
            // retrieved now and written into a prepared askpass script.
            if (sc.isLocal()) {
                var id = UUID.randomUUID();
                SecretManager.expectAskpass(
                        id,
                        getSelfEntry().getUuid(),
                        List.of(getCredentialPassword().query()),
                        SecretQuery.prompt(true),
                        List.of(),
                        List.of(),
                        CountDown.of(),
                        sc.isInteractive());
                askpassScript = AskpassHelper.createAskpassScript(
                        sc,
                        id,
                        getSelfEntry().getUuid(),
                        "Password for " + getCredentialUser().retrieveUsername());
            } else {
                var prompt = "Password for " + getCredentialUser().retrieveUsername();
                var secret = SecretManager.retrieve(getCredentialPassword(), prompt, getSelfEntry().getUuid(), 0, sc.isInteractive());
                askpassScript = ScriptHelper.createTerminalPreparedAskpassScript(secret, sc, false);
            }
            // The askpass script is run with & and its output becomes a SecureString. The
            // execution policy is bypassed for the process only, so that script may run. The three
            // lines of the text block become one line: $username = "u";Set-ExecutionPolicy
            // ...;$password = ...;$cred = ...
            return String.format(
                                    """
                    $username = "%s"
                    Set-ExecutionPolicy -Force -ExecutionPolicy Bypass -Scope Process
                    $password = convertto-securestring -String "$(& "%s")" -AsPlainText -Force
                    $cred = new-object -typename System.Management.Automation.PSCredential -argumentlist $username, $password
                    """,
                                    getCredentialUser().retrieveUsername(),
                                    askpassScript)
                            .lines()
                            .collect(Collectors.joining(";"));
        } else {
            // The \" before the closing delimiter keeps the final quote, so a user named u gives
            // $cred = "u".
            return """
                    $cred = "%s\"""".formatted(getCredentialUser().retrieveUsername());
        }
    }


    /**
     * Writes the login and session script to a file through createExecScript, and returns a
     * powershell -NoExit -File command that runs it. If New-PSSession yields nothing, the script
     * exits with code 1 instead of entering the session.
     */
    final CommandBuilder createEnterCommand() {
        return CommandBuilder.of().add((CommandBuilder.Element) sc -> {
            checkWindowsPowershellElevationCommand(sc).execute();
            var loginInfoString = createLoginInformation(sc);

            var script = """
                %s
                $session = New-PSSession %s -Credential $cred

                if ($session) {
                    Enter-PSSession -Session $session
                } else {
                    [Environment]::Exit(1)
                }
                """;

            var scriptStr =
                    String.format(script, loginInfoString, connectionMethod.toArguments());
            var exec = ScriptHelper.createExecScript(sc, scriptStr);
            return String.format("powershell -NoProfile -NoLogo -ExecutionPolicy RemoteSigned -NoExit -File '%s'", exec);
        });
    }

    /**
     * Unlike createEnterCommand, returns the whole script inline as one semicolon-joined line
     * instead of a script file.
     */
    final CommandBuilder createTerminalEnterCommand(String initCommand) {
        return CommandBuilder.of().add((CommandBuilder.Element) sc -> {
            checkWindowsPowershellElevationCommand(sc).execute();
            // The last token of the init command is a base64 encoded UTF-16LE PowerShell command
            var base64cmd =
                    initCommand != null
                            ? initCommand.strip().split("\\s+")
                            : null;

            // With an init command of "powershell -NoProfile -EncodedCommand X", splitting on
            // whitespace gives three tokens and only X is decoded. A null init command gives an
            // empty script block.
            var cmd = base64cmd != null && initCommand != null ? new String(Base64.getDecoder().decode(base64cmd[base64cmd.length - 1]), StandardCharsets.UTF_16LE) : "";

            var loginInfoString = createLoginInformation(sc);
            var script = """
                    %s
                    $session = New-PSSession %s -Credential $cred
                    Invoke-Command -Session $session -ScriptBlock { %s }
                    Enter-PSSession -Session $session
                    """;
            // Invoke-Command runs the decoded init command inside the same session that
            // Enter-PSSession then opens.
            return String.format(script, loginInfoString, connectionMethod.toArguments(), cmd)
                    .lines()
                    .collect(Collectors.joining(";"));
        });
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(PsSessionStore.ComputerNameMethod.class),
            @JsonSubTypes.Type(PsSessionStore.VmIdMethod.class),
    })
    public interface ConnectionMethod {

        void checkComplete();

        String toArguments();

        String toSummary();
    }

    @Value
    @Jacksonized
    @Builder
    @JsonTypeName("computerName")
    public static class ComputerNameMethod implements ConnectionMethod {

        String computerName;

        @Override
        public void checkComplete() {
            Validators.nonNull(computerName);
        }

        @Override
        public String toArguments() {
            // For a computer name of srv01 this gives -ComputerName "srv01".
            return "-ComputerName \"" + computerName + "\"";
        }

        @Override
        public String toSummary() {
            return DataStoreFormatter.formatHostName(computerName, Integer.MAX_VALUE);
        }
    }

    @Value
    @Jacksonized
    @Builder
    @JsonTypeName("vmId")
    public static class VmIdMethod implements ConnectionMethod {

        String vmId;

        @Override
        public void checkComplete() {
            Validators.nonNull(vmId);
        }

        @Override
        public String toArguments() {
            return "-VmID \"" + vmId + "\"";
        }

        @Override
        public String toSummary() {
            // The summary is the raw VM id without formatting.
            return vmId;
        }
    }
}
