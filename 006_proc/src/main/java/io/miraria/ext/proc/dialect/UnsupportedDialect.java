/*
 * Defines a base ShellDialect for shells that cannot be used as normal command shells. It also
 * holds the nested dialects that extend it. Most operations throw the same
 * UnsupportedOperationException from one factory method. A few return fixed values: the id,
 * display name, exit code and a dumb mode that refuses interaction. Each nested subclass overrides
 * its identity, and most override the version string. Some also override the dumb mode message.
 * Nushell and Xonsh add launch commands and an interaction-permitting dumb mode. CiscoDialect also
 * maps switch port status text to PortStatus values.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.core.AppNames;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.NewLine;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellLaunchCommand;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.nswitch.CiscoSwitchPortView;
import io.miraria.ext.proc.nswitch.NswitchShellDialect;
import io.miraria.ext.proc.nswitch.PortStatus;
import io.miraria.ext.proc.nswitch.SwitchPortView;
import io.miraria.core.OsType;
import io.miraria.core.StreamCharset;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Value;

public abstract class UnsupportedDialect implements ShellDialect {

    /**
     * Returns the exception rather than throwing it, so each method can write "throw
     * unsupportedOperation()". The nested launch commands reuse it, so every failure carries the
     * same message.
     */
    protected UnsupportedOperationException unsupportedOperation() {
        return new UnsupportedOperationException(
                "The selected operation is not supported by the current shell, which is not a normal command shell");
    }

    /**
     * Like most methods below, this refuses the call outright instead of returning a harmless
     * default. A caller that reaches it has picked the wrong dialect.
     */
    public String unsetEnvironmentVariableCommand(String environmentVariable) {
        throw unsupportedOperation();
    }

    @Override
    public CommandBuilder launchAsnyc(CommandBuilder inner) {
        throw unsupportedOperation();
    }

    public String terminalLauncherScript(UUID request, String message, boolean elevation) {
        throw unsupportedOperation();
    }

    @Override
    public String getExecutableName() {
        throw unsupportedOperation();
    }

    @Override
    public String getCatchAllVariable() {
        throw unsupportedOperation();
    }

    /**
     * Unlike the other queries, this returns null instead of throwing. Most subclasses override it
     * with a fixed name; Nushell, Xonsh and NoInteractionDialect keep the null.
     */
    @Override
    public String queryVersion(ShellControl pc) {
        return null;
    }

    public CommandControl queryFileSize(ShellControl pc, String file) {
        throw unsupportedOperation();
    }

    public long queryDirectorySize(ShellControl pc, String file) {
        throw unsupportedOperation();
    }

    public CommandControl prepareUserTempDirectory(ShellControl pc, String file) {
        throw unsupportedOperation();
    }

    public FilePath getInitFileName(ShellControl shellControl, int type) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl directoryExists(ShellControl shellControl, String file) {
        throw unsupportedOperation();
    }

    public CommandControl evaluateExpression(ShellControl shellControl, String expression) {
        throw unsupportedOperation();
    }

    public CommandControl resolveDirectory(ShellControl shellControl, String file) {
        throw unsupportedOperation();
    }

    @Override
    public String literalArgument(String arg) {
        throw unsupportedOperation();
    }

    @Override
    public String fileArgument(String arg) {
        throw unsupportedOperation();
    }

    public String quoteArgument(String arg) {
        throw unsupportedOperation();
    }

    @Override
    public String prepareTerminalEnvironmentCommands() {
        throw unsupportedOperation();
    }

    @Override
    public String addToPathVariableCommand(List<String> pathDirs, boolean atBeginning) {
        throw unsupportedOperation();
    }

    public String changeTitleCommand(String title) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl createStreamFileWriteCommand(ShellControl parent, String targetFile, long size) {
        throw unsupportedOperation();
    }

    @Override
    public String getScriptFileEnding() {
        throw unsupportedOperation();
    }

    public String assembleCommand(String command, Map<String, String> args) {
        throw unsupportedOperation();
    }

    /**
     * Listing throws even when no files are requested. A file browser has to check the dialect
     * before calling it.
     */
    @Override
    public Stream<FileEntry> listFiles(FileSystem fileSystem, ShellControl parent, String directory, boolean hidden) {
        throw unsupportedOperation();
    }

    public Stream<String> listRoots(ShellControl parent) {
        throw unsupportedOperation();
    }

    @Override
    public String getPauseCommand() {
        throw unsupportedOperation();
    }

    @Override
    public String prepareScriptContent(ShellControl shellControl, String content) {
        throw unsupportedOperation();
    }

    @Override
    public String environmentVariable(String variable) {
        throw unsupportedOperation();
    }

    public String getDiscardStdoutOperator() {
        throw unsupportedOperation();
    }

    public String getDiscardAllOperator() {
        throw unsupportedOperation();
    }

    @Override
    public String nullStdin(String cmd) {
        throw unsupportedOperation();
    }

    /**
     * There is no askpass support, so no elevation path through these dialects can get a password
     * script.
     */
    @Override
    public ShellDialectAskpass getAskpass() {
        throw unsupportedOperation();
    }

    @Override
    public String getSetEnvironmentVariableCommand(String var, String val) {
        throw unsupportedOperation();
    }

    @Override
    public String getEchoCommand(String toWrite, boolean newLine) {
        throw unsupportedOperation();
    }

    public String getPrintVariableCommand(String var) {
        throw unsupportedOperation();
    }

    public CommandControl printUsernameCommand(ShellControl shellControl) {
        throw unsupportedOperation();
    }

    @Override
    public String getPrintStartEchoCommand(String cmd) {
        throw unsupportedOperation();
    }

    @Override
    public Optional<String> executeRobustBootstrapOutputCommand(ShellControl pc, String command) {
        throw unsupportedOperation();
    }

    @Override
    public String getPrintExitCodeCommand(String customStart, String customStop, String command) {
        throw unsupportedOperation();
    }

    @Override
    public int assignMissingExitCode() {
        // This returns a fixed code of 160 instead of throwing, so a missing exit code still gets
        // a number for every subclass.
        return 160;
    }

    public CommandBuilder getOpenScriptCommand(String file) {
        throw unsupportedOperation();
    }

    @Override
    public String terminalInitCommand(ShellControl parent, String cmd, boolean preferTerminal) {
        throw unsupportedOperation();
    }

    @Override
    public String runScriptCommand(ShellControl parent, String file) {
        throw unsupportedOperation();
    }

    public String sourceScriptCommand(ShellControl parent, String file) {
        throw unsupportedOperation();
    }

    @Override
    public String executeCommandWithShell(String command) {
        throw unsupportedOperation();
    }

    public String getMkdirsCommand(String dir) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl getFileReadCommand(ShellControl parent, String file) {
        throw unsupportedOperation();
    }

    public String getPrintWorkingDirectoryCommand() {
        throw unsupportedOperation();
    }

    /**
     * There is no text charset either, so callers cannot fall back to decoding output through this
     * dialect.
     */
    @Override
    public StreamCharset getTextCharset() {
        throw unsupportedOperation();
    }

    public CommandControl getFileCopyCommand(ShellControl parent, String source, String targetFile) {
        throw unsupportedOperation();
    }

    public CommandControl getFileMoveCommand(ShellControl parent, String source, String targetFile) {
        throw unsupportedOperation();
    }

    public CommandControl createTextFileWriteCommand(ShellControl parent, String content, String targetFile) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl createScriptTextFileWriteCommand(ShellControl parent, String content, String targetFile) {
        throw unsupportedOperation();
    }

    public CommandControl deleteFileOrDirectory(ShellControl parent, String file) {
        throw unsupportedOperation();
    }

    public String clearDisplayCommand() {
        throw unsupportedOperation();
    }

    @Override
    public ShellLaunchCommand getLaunchCommand() {
        throw unsupportedOperation();
    }

    @Override
    public ShellDumbMode getDumbMode() {
        // The message is built from getDisplayName, so a subclass that only renames itself still
        // gets its own name. For example, PaloAltoDialect gives "System shell Palo Alto Networks
        // Firewall does not support interaction".
        return new DumbModeMessage(
                "System shell " + getDisplayName() + " does not support interaction");
    }

    @Override
    public CommandControl createFileExistsCommand(ShellControl parent, String file) {
        throw unsupportedOperation();
    }

    public CommandControl symbolicLink(ShellControl parent, String link, String target) {
        throw unsupportedOperation();
    }

    public CommandControl getFileDeleteCommand(ShellControl parent, String file) {
        throw unsupportedOperation();
    }

    public CommandControl getFileTouchCommand(ShellControl parent, String file) {
        throw unsupportedOperation();
    }

    @Override
    public String getWhichCommand(String exec) {
        throw unsupportedOperation();
    }

    @Override
    public Charset determineCharset(ShellControl pc) {
        throw unsupportedOperation();
    }

    @Override
    public NewLine getNewLine() {
        throw unsupportedOperation();
    }

    @Override
    public String getId() {
        // Subclasses replace this id with their own, so "unsupported" shows up only for a subclass
        // that does not override getId.
        return "unsupported";
    }

    @Override
    public String getDisplayName() {
        return "Unsupported";
    }

    @Override
    public boolean doesEchoInputByDefault() {
        throw unsupportedOperation();
    }

    /**
     * A dumb mode that rejects all interaction and carries one fixed message. It is shared by the
     * base class and by several subclasses with their own wording.
     */
    public static final class DumbModeMessage implements ShellDumbMode {

        private final String message;

        public DumbModeMessage(String message) {
            this.message = message;
        }

        /**
         * This always reports false, whatever the message says.
         */
        @Override
        public boolean supportsAnyPossibleInteraction() {
            return false;
        }

        /**
         * It throws every time it is called, so any code that checks support first stops here with
         * the stored message.
         */
        @Override
        public void throwIfUnsupported() {
            throw new UnsupportedOperationException(message);
        }

        /**
         * Both inline command preparation and dumb init fail with the same message as
         * throwIfUnsupported.
         */
        @Override
        public CommandBuilder prepareInlineDumbCommand(ShellControl sc, ShellOpenFunction open) {
            throw new UnsupportedOperationException(message);
        }

        @Override
        public void prepareDumbInit(ShellControl sc) {
            throw new UnsupportedOperationException(message);
        }

        /**
         * Exit is the one step that does not throw: the shell control is killed, so a session that
         * was opened can still be torn down.
         */
        @Override
        public void prepareDumbExit(ShellControl sc) {
            sc.kill();
        }
    }

    /**
     * For a PowerShell that runs in constrained language mode. Its message explains which setting
     * must change, so the user can act on it.
     */
    public static final class ConstrainedPowershellDialect extends UnsupportedDialect {

        @Override
        public String getId() {
            return "constrainedPowershell";
        }

        @Override
        public String getDisplayName() {
            return "Constrained PowerShell";
        }

        /**
         * Final, so no further subclass can report a different version for this dialect.
         */
        @Override
        public final String queryVersion(ShellControl pc) {
            return "Constrained PowerShell";
        }

        @Override
        public ShellDumbMode getDumbMode() {
            // The application name comes from AppNames at call time, so the message names
            // whichever application is current.
            return new DumbModeMessage(
                    "Powershell is running in constrained language mode and does not support required functionality. " +
                            "$ExecutionContext.SessionState.LanguageMode must be set to FullLanguage in order for "
                            + AppNames.ofCurrent().getName() + " to interact with it.");
        }
    }

    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class Nushell extends UnsupportedDialect {

        @Override
        public String getExecutableName() {
            return "nu";
        }

        @Override
        public ShellLaunchCommand getLaunchCommand() {
            // Only the launch command works; changing directory inline still throws the shared
            // unsupported exception.
            return new ShellLaunchCommand() {
                @Override
                public String inlineCdCommand(String dir) {
                    throw unsupportedOperation();
                }

                @Override
                public List<String> localCommand() {
                    return List.of("nu");
                }

                @Override
                public List<String> loginCommand(OsType.Any type) {
                    // The login command adds "-l" whatever the OS type passed in, so local starts
                    // give "nu" and login starts give "nu -l".
                    return List.of("nu", "-l");
                }
            };
        }

        @Override
        public ShellDumbMode getDumbMode() {
            // An empty anonymous implementation relies on ShellDumbMode's defaults, unlike
            // DumbModeMessage, which refuses every interaction.
            return new ShellDumbMode() {};
        }

        @Override
        public String getId() {
            return "nushell";
        }

        @Override
        public String getDisplayName() {
            return "Nushell";
        }
    }

    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class Xonsh extends UnsupportedDialect {

        @Override
        public String getExecutableName() {
            return "xonsh";
        }

        @Override
        public ShellLaunchCommand getLaunchCommand() {
            // This works the same way as the Nushell launcher: local gives "xonsh", login gives
            // "xonsh -l", and inline cd throws.
            return new ShellLaunchCommand() {
                @Override
                public String inlineCdCommand(String dir) {
                    throw unsupportedOperation();
                }

                @Override
                public List<String> localCommand() {
                    return List.of("xonsh");
                }

                @Override
                public List<String> loginCommand(OsType.Any type) {
                    return List.of("xonsh", "-l");
                }
            };
        }

        @Override
        public ShellDumbMode getDumbMode() {
            // Like Nushell, this keeps the interface's default dumb mode instead of a refusing
            // one.
            return new ShellDumbMode() {};
        }

        @Override
        public String getId() {
            return "xonsh";
        }

        @Override
        public String getDisplayName() {
            return "Xonsh";
        }
    }

    /**
     * Its dumb mode gives a short restricted-mode message instead of the base class's display-name
     * text.
     */
    public static final class RestrictedBashDialect extends UnsupportedDialect {

        @Override
        public final String queryVersion(ShellControl pc) {
            return "rbash";
        }

        @Override
        public String getId() {
            return "rbash";
        }

        @Override
        public String getDisplayName() {
            return "Restricted Bash";
        }

        @Override
        public ShellDumbMode getDumbMode() {
            return new DumbModeMessage("Bash is running in restricted mode");
        }
    }

    /**
     * This keeps the base dumb mode, so its message is built from the display name below.
     */
    public static final class PaloAltoDialect extends UnsupportedDialect {

        @Override
        public final String queryVersion(ShellControl pc) {
            return "Palo Alto";
        }

        @Override
        public String getId() {
            return "paloAlto";
        }

        @Override
        public String getDisplayName() {
            return "Palo Alto Networks Firewall";
        }
    }

    /**
     * Only the identity and version are overridden, so the dumb mode message is built from
     * "MikroTik RouterOS".
     */
    public static final class MikrotikDialect extends UnsupportedDialect {

        @Override
        public final String queryVersion(ShellControl pc) {
            return "Mikrotik";
        }

        @Override
        public String getId() {
            return "mikrotik";
        }

        @Override
        public String getDisplayName() {
            return "MikroTik RouterOS";
        }
    }

    /**
     * The only dialect here that also implements NswitchShellDialect. Each createView call makes a
     * new CiscoSwitchPortView bound to the given shell control.
     */
    public static final class CiscoDialect extends UnsupportedDialect implements NswitchShellDialect {

        @Override
        public SwitchPortView createView(ShellControl sc) {
            return new CiscoSwitchPortView(sc);
        }

        /**
         * The status column of "show interfaces status": an administratively shut down or
         * error-disabled port is disabled, a port without a link is "notconnect".
         */
        @Override
        public PortStatus resolvePortStatus(String status) {
            // A switch on a null String would throw NullPointerException, so null is mapped to ""
            // and then falls to UNKNOWN. Matching is case-sensitive: "err-disabled" gives
            // DISABLED, while "Connected" gives UNKNOWN.
            return switch (status != null ? status : "") {
                case "connected" -> PortStatus.CONNECTED;
                case "notconnect" -> PortStatus.NOT_CONNECTED;
                case "disabled", "err-disabled" -> PortStatus.DISABLED;
                default -> PortStatus.UNKNOWN;
            };
        }

        @Override
        public final String queryVersion(ShellControl pc) {
            return "Cisco";
        }

        @Override
        public String getId() {
            return "cisco";
        }

        @Override
        public String getDisplayName() {
            return "Cisco";
        }
    }

    /**
     * Only identity and version are overridden. The version and display name are the same text, so
     * the version check adds no detail.
     */
    public static final class HetznerBoxDialect extends UnsupportedDialect {

        @Override
        public final String queryVersion(ShellControl pc) {
            return "Hetzner Storage Box";
        }

        @Override
        public String getId() {
            return "hetznerBox";
        }

        @Override
        public String getDisplayName() {
            return "Hetzner Storage Box";
        }
    }

    /**
     * Like the storage box dialect, it uses the same text for version and display name and keeps
     * the base dumb mode.
     */
    public static final class OvhBastionDialect extends UnsupportedDialect {

        @Override
        public final String queryVersion(ShellControl pc) {
            return "OVHcloud Bastion";
        }

        @Override
        public String getId() {
            return "ovhBastion";
        }

        @Override
        public String getDisplayName() {
            return "OVHcloud Bastion";
        }
    }

    /**
     * For systems where interaction is switched off in the connection settings. Its message points
     * to that setting instead of to the shell type.
     */
    public static final class NoInteractionDialect extends UnsupportedDialect {

        @Override
        public ShellDumbMode getDumbMode() {
            return new DumbModeMessage(
                    "System interaction has been explicitly disabled for this system in the connection configuration");
        }

        /**
         * Id and display name are final, so this dialect cannot be renamed by a subclass. It keeps
         * the base null version.
         */
        @Override
        public final String getId() {
            return "noInteraction";
        }

        @Override
        public final String getDisplayName() {
            return "No interaction";
        }
    }
}
