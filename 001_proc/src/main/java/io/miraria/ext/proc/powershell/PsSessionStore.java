/*
 * Describes a PowerShell Remoting connection, either by computer name or by VM id, which can run
 * through an optional gateway shell, and turns it into commands that open an interactive remote
 * session. Both enter-command builders follow the same order: check for Administrator rights on
 * Windows, build a one-line credential snippet, wrap it in a New-PSSession script, write that
 * script to a file and return the PowerShell command that runs it. The shell function makes the
 * gateway, or the local store when there is no gateway, the parent shell. Validation requires a
 * connection method and a complete identity, but not a gateway.
 */
package io.miraria.ext.proc.powershell;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.cred.UsernameStrategy;
import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;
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
@EqualsAndHashCode
@ToString
@Value
@JsonTypeName("psSession")
public class PsSessionStore implements SelfReferentialStore, ShellStore, UserScopeStore, StatefulDataStore<ShellStoreState> {

    /**
     * Only Windows hosts are checked; on any other OS the method returns at once. On Windows it
     * throws an expected error event unless the parent shell reports Administrator rights.
     */
    private static void checkWindowsPowershellElevation(ShellControl proc) {
        if (proc.getOsType() != OsType.WINDOWS) {
            return;
        }

        var elevated = proc.view().isAdministrator();
        if (!elevated) {
            throw ErrorEventFactory.expected(
                    new UnsupportedOperationException(
                            "MiraRia is currently not running as Administrator and can therefore not use PowerShell Remoting."));
        }
    }

    /**
     * Optional; when null, the session starts from the local store (see getParentStore).
     */
    @Getter
    DataStoreEntryRef<ShellStore> gateway;

    @Getter
    ConnectionMethod connectionMethod;

    /**
     * May be null; isPerUser then returns false, the user strategy is None and the password
     * strategy is null.
     */
    @Getter
    IdentityValue identity;

    @Override
    public boolean isPerUser() {
        return identity != null && identity.isPerUser();
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(gateway);
    }

    @Override
    public void checkComplete() {
        // Each null check runs before the object's own checkComplete, so a missing value fails
        // validation and is not dereferenced.
        Validators.nonNull(connectionMethod);
        connectionMethod.checkComplete();
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        // A gateway is optional, so it is only checked when it is set.
        if (gateway != null) {
            Validators.isType(gateway, ShellStore.class);
            gateway.checkComplete();
        }
    }

    @Override
    public UsernameStrategy getCredentialUser() {
        return identity != null ? identity.unwrap().getUsername() : new UsernameStrategy.None();
    }

    @Override
    public SecretRetrievalStrategy getCredentialPassword() {
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    private String createLoginInformation(ShellControl proc) {
        // With no stored password or a prompt strategy, $cred is set to the plain username and no
        // password script is built.
        if (getCredentialPassword() instanceof SecretNoneStrategy || getCredentialPassword() instanceof SecretPromptStrategy) {
            return "$cred = \"%s\"".formatted(getCredentialUser().retrieveUsername());
        }

        // Builds a script whose output is the password text, and returns its path. Locally, an
        // askpass request is registered under a fresh random id and the askpass command runs with
        // null stdin. On a remote parent, the secret is fetched at once and written into a secret
        // script.
        var password = proc.enforceDialect(
                getTargetDialect(proc), p -> {
                    FilePath pw;
                    if (p.isLocal()) {
                        var id = UUID.randomUUID();
                        SecretManager.expectAskpass(
                                id,
                                getSelfEntry().getUuid(),
                                List.of(getCredentialPassword().query()),
                                SecretQuery.prompt(true),
                                List.of(),
                                List.of(),
                                CountDown.of(),
                                p.isInteractive(),
                                true);
                        var askpassCommand = AskpassHelper.buildAskpassCommand(
                                p,
                                id,
                                getSelfEntry().getUuid(),
                                "Password for " + getCredentialUser().retrieveUsername());
                        pw = ScriptHelper.createExecScript(
                                p, p.getShellDialect().nullStdin(askpassCommand));
                    } else {
                        var secret = SecretManager.retrieve(
                                getCredentialPassword(),
                                "Password for " + getCredentialUser().retrieveUsername(),
                                getSelfEntry().getUuid(),
                                0,
                                p.isInteractive());
                        pw = AskpassHelper.createSecretScript(secret, p, false);
                    }
                    return pw;
                });

        // The execution-policy line is only added on Windows; elsewhere it is an empty string that
        // the join below drops.
        var prefix = proc.getOsType() == OsType.WINDOWS
                ? "Set-ExecutionPolicy -Force -ExecutionPolicy Bypass -Scope Process"
                : "";
        // The password script is run inside $(& "...") and its output becomes a SecureString,
        // which is paired with the username in a PSCredential stored in $cred.
        var command = String.format("""
                $username = "%s"
                %s
                $password = convertto-securestring -String "$(& "%s")" -AsPlainText -Force
                $cred = new-object -typename System.Management.Automation.PSCredential -argumentlist $username, $password
                """, getCredentialUser().retrieveUsername(), prefix, password);
        // Empty lines are removed and the rest are joined with ";". On Windows the four lines give
        // "$username = ...;Set-ExecutionPolicy ...;$password = ...;$cred = ...". On other systems
        // the prefix line is empty, so only three statements remain.
        var singleLine = command.lines()
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining(";"));
        return singleLine;
    }

    /**
     * Keeps the parent's dialect when it is already PowerShell. Otherwise it picks PowerShell Core
     * on non-Windows systems and Windows PowerShell on Windows.
     */
    public ShellDialect getTargetDialect(ShellControl proc) {
        if (ShellDialects.isPowershell(proc)) {
            return proc.getShellDialect();
        }

        if (proc.getOsType() != OsType.WINDOWS) {
            return ShellDialects.POWERSHELL_CORE;
        } else {
            return ShellDialects.POWERSHELL;
        }
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            private PsSessionStore store = PsSessionStore.this;

            @Override
            public ShellControl control(ShellControl parent) {
                return PowerShellShellControl.create(store, parent);
            }

            // With no gateway, the local store is the parent.
            @Override
            public ShellStore getParentStore() {
                return store.getGateway() != null
                        ? store.getGateway().getStore()
                        : DataStorage.get().local().getStore().asNeeded();
            }
        };
    }

    @Override
    public FileSystem createFileSystem() {
        return new PowerShellFileSystem(standaloneControl());
    }

    /**
     * Connects by host name; toArguments gives, for example, -ComputerName "host1", and the
     * summary is the formatted host name with no length limit.
     */
    @Value
    @Jacksonized
    @Builder
    @JsonTypeName("computerName")
    public static class ComputerName implements ConnectionMethod {

        String computerName;

        @Override
        public void checkComplete() {
            Validators.nonNull(computerName);
        }

        @Override
        public String toArguments() {
            return "-ComputerName \"" + computerName + "\"";
        }

        @Override
        public String toSummary() {
            return DataStoreFormatter.formatHostName(computerName, Integer.MAX_VALUE);
        }
    }

    /**
     * Connects to a VM by id, which is passed as -VmID "<id>" and shown unchanged as the summary.
     */
    @Value
    @Jacksonized
    @Builder
    @JsonTypeName("vmId")
    public static class VmId implements ConnectionMethod {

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
            return vmId;
        }
    }

    /**
     * Jackson records the subtype name ("computerName" or "vmId") in a "type" property, so stored
     * JSON can be read back into the right class.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            property = "type")
    @JsonSubTypes({
        @JsonSubTypes.Type(value = ComputerName.class),
        @JsonSubTypes.Type(value = VmId.class),
    })
    public interface ConnectionMethod {

        void checkComplete();

        String toArguments();

        String toSummary();
    }

    /**
     * The script exits the shell with code 1 if New-PSSession returns nothing or if anything in
     * the try block throws, and the catch writes the error to stderr first. -NoExit keeps
     * PowerShell open after the script, and -NoProfile skips profile loading.
     */
    CommandBuilder createEnterCommand() {
        return CommandBuilder.of().add(proc -> {
            checkWindowsPowershellElevation(proc);

            var loginCommand = createLoginInformation(proc);
            var psScript = String.format(
                    """
                    try {
                    %s
                    $session = New-PSSession %s -Credential $cred

                    if ($session) {
                        Enter-PSSession -Session $session
                    } else {
                        [Environment]::Exit(1)
                    }
                    } catch {
                        $host.ui.WriteErrorLine($_)
                        [Environment]::Exit(1)
                    }
                    """,
                    loginCommand,
                    connectionMethod.toArguments());
            var script = ScriptHelper.createExecScript(
                    getTargetDialect(proc),
                    proc,
                    psScript);
            var command = String.format(getTargetDialect(proc).getExecutableName() + " -NoProfile -NoLogo -ExecutionPolicy RemoteSigned -NoExit -File \"%s\"", script);
            return command;
        });
    }

    /**
     * Unlike createEnterCommand, this script has no try/catch. It runs the optional init command
     * in the remote session through Invoke-Command before entering it, and a null type gives an
     * empty script block.
     */
    CommandBuilder createTerminalEnterCommand(String type) {
        return CommandBuilder.of().add(proc -> {
            checkWindowsPowershellElevation(proc);

            String initCommand = "";
            if (type != null) {
                // The command is wrapped using `powershell -EncodedCommand`, so it has to be unwrapped first
                var line = type.strip().split("\\s+");
                initCommand = new String(Base64.getDecoder().decode(line[line.length - 1]), StandardCharsets.UTF_16LE);
            }

            var loginCommand = createLoginInformation(proc);
            var psScript = String.format(
                    """
                    %s
                    $session = New-PSSession %s -Credential $cred
                    Invoke-Command -Session $session -ScriptBlock { %s }
                    Enter-PSSession -Session $session
                    """,
                    loginCommand,
                    connectionMethod.toArguments(),
                    initCommand);
            var script = ScriptHelper.createExecScript(
                    getTargetDialect(proc),
                    proc,
                    psScript);
            var command = String.format(getTargetDialect(proc).getExecutableName() + " -NoProfile -NoLogo -ExecutionPolicy RemoteSigned -NoExit -File \"%s\"", script);
            return command;
        });
    }
}
