// Stand-in for the host application's ShellDialect: the syntax and commands of one kind of shell.
package io.miraria.app.process;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.core.FilePath;
import io.miraria.core.StreamCharset;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/** Written to JSON as its id. */
@JsonSerialize(using = ShellDialect.Serializer.class)
@JsonDeserialize(using = ShellDialect.Deserializer.class)
public interface ShellDialect {

    final class Serializer extends JsonSerializer<ShellDialect> {
        @Override
        public void serialize(ShellDialect value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString(value.getId());
        }
    }

    final class Deserializer extends JsonDeserializer<ShellDialect> {
        @Override
        public ShellDialect deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            var id = p.getValueAsString();
            return ShellDialects.byIdIfPresent(id).orElseThrow(() -> new IOException("Unknown shell dialect " + id));
        }
    }

    String getId();

    String getDisplayName();

    String getExecutableName();

    ShellLaunchCommand getLaunchCommand();

    ShellDumbMode getDumbMode();

    ShellDialectAskpass getAskpass();

    NewLine getNewLine();

    StreamCharset getTextCharset();

    Charset determineCharset(ShellControl sc);

    boolean doesEchoInputByDefault();

    int assignMissingExitCode();

    String queryVersion(ShellControl sc);

    // Quoting and command text

    String literalArgument(String s);

    String fileArgument(String s);

    String quoteArgument(String s);

    String environmentVariable(String name);

    String getCatchAllVariable();

    String getSetEnvironmentVariableCommand(String name, String value);

    /** Sets a variable to what a script file prints (a POSIX shell's form by default). */
    default String setEnvironmentVariableFromScriptCommand(String name, io.miraria.core.FilePath script) {
        return "export " + name + "=\"$('" + script + "')\"";
    }

    String addToPathVariableCommand(List<String> entries, boolean append);

    /** Prefixes a command with environment variable assignments. */
    String assembleCommand(String command, Map<String, String> variables);

    String nullStdin(String command);

    String getEchoCommand(String text, boolean toStderr);

    String getPrintVariableCommand(String variable);

    String getPrintStartEchoCommand(String marker);

    String getPrintExitCodeCommand(String prefix, String marker, String suffix);

    String getWhichCommand(String executable);

    String getMkdirsCommand(String directory);

    String getPauseCommand();

    String prepareTerminalEnvironmentCommands();

    String terminalInitCommand(ShellControl sc, String file, boolean exit);

    CommandBuilder launchAsnyc(CommandBuilder command);

    // Scripts

    String getScriptFileEnding();

    String prepareScriptContent(ShellControl sc, String content);

    String runScriptCommand(ShellControl sc, String file);

    Optional<String> executeRobustBootstrapOutputCommand(ShellControl sc, String command);

    // Files

    CommandControl createFileExistsCommand(ShellControl sc, String file);

    CommandControl directoryExists(ShellControl sc, String directory);

    CommandControl getFileReadCommand(ShellControl sc, String file);

    CommandControl createStreamFileWriteCommand(ShellControl sc, String file, long size);

    CommandControl createScriptTextFileWriteCommand(ShellControl sc, String content, String file);

    CommandControl printUsernameCommand(ShellControl sc);

    Stream<FileEntry> listFiles(FileSystem fileSystem, ShellControl sc, String directory, boolean recursive);

    // Plain defaults, overridden where a dialect differs

    default String fileArgument(FilePath path) {
        return fileArgument(path.toString());
    }

    default String getCdCommand(String directory) {
        return "cd " + fileArgument(directory);
    }

    default String getConcatenationOperator() {
        return ";";
    }

    default String getPrintEnvironmentVariableCommand(String name) {
        return "echo " + environmentVariable(name);
    }

    default StreamCharset getScriptCharset() {
        return getTextCharset();
    }

    /** Multi-line or over-long commands must be written to a script file first. */
    default boolean requiresScript(String content) {
        return content != null && (content.contains("\n") || content.length() > 8000);
    }

    default boolean isCompatibleTo(ShellDialect other) {
        return other != null && getId().equals(other.getId());
    }

    default String executeCommandWithShell(String command) {
        return getExecutableName() + " -c " + literalArgument(command);
    }

    default String prepareEnvironmentForCustomTerminalScripts() {
        return prepareTerminalEnvironmentCommands();
    }

    /** Exits with the status of the command before it. */
    default String getPassthroughExitCommand() {
        return "exit";
    }

    default String getNormalExitCommand() {
        return "exit 0";
    }

    /** No dialect needs a licensed feature unless it says so. */
    default String getLicenseFeatureId() {
        return null;
    }
}
