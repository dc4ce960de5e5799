/*
 * Builds vmrun command lines and discovers VMware virtual machines on a host through a
 * ShellControl. listVirtualMachines merges the machines that vmrun list reports as running with
 * .vmx files found by scanning the default VM directory and the grandparent folders of the running
 * machines. It then reads each .vmx file to build a new store entry whose state is filled in by
 * withGuestOsInfo. readVmxConfig serves both of these steps and picks its charset from the file's
 * encoding header, while the tools-state and guest IP queries reuse vmrunCommand without
 * credentials.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.PropertiesFormatsParser;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.secret.EncryptedValue;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.core.FileKind;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import lombok.SneakyThrows;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public final class VmwareHelper {

    /**
     * The vmrun path is given as a function of the shell, so it is resolved against whichever
     * shell runs the command. With useAuth, the guest user name and password follow -gu and -gp.
     */
    @SneakyThrows
    public static CommandBuilder vmrunCommand(VmwareVmStore m, boolean useAuth) {
        var b = CommandBuilder.of()
                .addFile(s -> m.getInstall().getStore().getVmrun(s));
        if (useAuth) {
            b.add("-gu")
                    .addFile(m.getIdentity().unwrap().getUsername().retrieveUsername())
                    .add("-gp")
                    .addFile(m.getPasswordSupplier().get().getSecretValue());
            // The -vp flag carries the VM encryption password and is added only when a real
            // encryption secret is configured rather than SecretNoneStrategy.
            if (!(m.getEncryptionPassword().getValue() instanceof SecretNoneStrategy)) {
                b.add("-vp")
                        .addFile(m.getEncryptionPasswordSupplier().get().getSecretValue());
            }
        }
        return b;
    }

    /**
     * Queries product name and version on the given shell and replaces just those two fields;
     * toBuilder keeps every other field of the current state.
     */
    public static void refreshInstallationState(ShellControl sc, VmwareInstallation s) {
        var type = s.getInstallationType().getProductName(sc);
        var versionName = s.getInstallationType().queryVersion(sc);
        s.setState(s.getState().toBuilder()
                .installationName(type)
                .installationVersion(versionName)
                .build());
    }

    @SneakyThrows
    public static List<DataStoreEntryRef<VmwareVmStore>> listVirtualMachines(
            ShellControl sc, DataStoreEntryRef<VmwareInstallation> ref) {
        // Running machines come from vmrun list, the others are found by scanning the VM folders
        var searchFolders = new HashSet<FilePath>();
        // The default VM directory is scanned only if it exists on this host.
        var vmFolder = ref.getStore().getInstallationType().getDefaultVmDirectory(sc);
        if (sc.view().directoryExists(vmFolder)) {
            searchFolders.add(vmFolder);
        }

        // Maps each .vmx path to whether it is running; insertion order keeps running machines
        // first, in vmrun's order.
        var vms = new LinkedHashMap<FilePath, Boolean>();
        var out = sc.command(CommandBuilder.of()
                .addFile(ref.getStore().getVmrun(sc))
                .add("list"))
                .readStdoutOrThrow();
        // The first output line is skipped, and every other line is taken as the .vmx path of a
        // running machine.
        out.lines().skip(1).forEach(s -> {
            var path = FilePath.of(s);
            vms.put(path, true);
            // The grandparent of a running machine's .vmx file is scanned as well, so
            // /vms/Ubuntu/Ubuntu.vmx adds /vms. When no folder results, the machine stays listed
            // but adds no search folder.
            var folder = path.getParent().getParent().toDirectory();
            if (folder == null) {
                return;
            }

            searchFolders.add(folder);
        });

        // Each search folder is scanned one level deep: every subdirectory is checked for .vmx
        // files. The set stops a folder from being scanned twice.
        for (var folder : searchFolders) {
            List<FileEntry> folderFiles;
            try (var s = sc.getShellDialect().listFiles(null, sc, folder.toString(), true)) {
                folderFiles = s.toList();
            }
            for (var file : folderFiles) {
                if (file.getKind() != FileKind.DIRECTORY) {
                    continue;
                }

                var dirFiles = sc.getShellDialect().listFiles(null, sc, file.getPath().toString(), true);
                try (var w = dirFiles) {
                    for (var vmFile : w.toList()) {
                        if (vmFile.getKind() == FileKind.FILE
                                && vmFile.getPath().toString().endsWith(".vmx")) {
                            // putIfAbsent keeps the true flag for a machine vmrun already
                            // reported, provided both paths compare equal.
                            vms.putIfAbsent(vmFile.getPath(), false);
                        }
                    }
                }
            }
        }

        // Each machine becomes a new, unsaved store entry with default settings. Any failure is
        // reported and that machine is dropped, so one unreadable .vmx file does not abort the
        // whole list.
        return vms.entrySet().stream()
                .map(line -> {
                    try {
                        var config = readVmxConfig(sc, line.getKey());
                        // Uses the displayName key of the .vmx file and falls back to the file
                        // name from getBaseName.
                        var displayName = config.getOrDefault(
                                "displayName", line.getKey().getBaseName().getFileName());
                        var s = VmwareVmStore.builder()
                                .install(ref)
                                .definitionFile(line.getKey())
                                .encryptionPassword(EncryptedValue.of(new SecretNoneStrategy()))
                                .useGui(true)
                                .customIp(null)
                                .name(displayName)
                                .port(22)
                                .forwardX11(false)
                                .additionalOptions(null)
                                .build();
                        var e = DataStoreEntry.createNew(displayName, s);
                        var vs = VmwareVmStore.State.builder().build();
                        // Guest OS details are filled into an empty state first, and the running
                        // flag and the Running or Stopped text are added afterwards.
                        vs = withGuestOsInfo(sc, s, vs);
                        e.setStorePersistentState(vs.toBuilder()
                                .running(line.getValue())
                                .stateString(line.getValue() ? "Running" : "Stopped")
                                .build());
                        return Optional.of(e.<VmwareVmStore>ref());
                    } catch (Exception e) {
                        ErrorEventFactory.fromThrowable(e).handle();
                        return Optional.<DataStoreEntryRef<VmwareVmStore>>empty();
                    }
                })
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Reads the raw bytes once and decodes the first line as ASCII only to find the encoding
     * header; an empty file makes orElseThrow fail. The leading dot in the pattern matches any
     * single character, so a first line of .encoding = "windows-1252" selects windows-1252.
     */
    private static Map<String, String> readVmxConfig(ShellControl sc, FilePath file) {
        var bytes = sc.view().readRawFile(file);
        var head = new String(bytes, StandardCharsets.US_ASCII).lines().findFirst().orElseThrow();
        var headRegex = Pattern.compile("^.encoding = \"(.+)\"$").matcher(head);

        Charset charset;
        if (headRegex.matches()) {
            try {
                charset = Charset.forName(headRegex.group(1));
            } catch (UnsupportedCharsetException e) {
                // An unsupported charset name is reported without being shown and falls back to
                // UTF-8, as does a missing header.
                ErrorEventFactory.fromThrowable(e).omit().handle();
                charset = StandardCharsets.UTF_8;
            }
        } else {
            charset = StandardCharsets.UTF_8;
        }

        var content = new String(bytes, charset);
        // The whole file is decoded with the chosen charset and parsed as key = value lines.
        return PropertiesFormatsParser.parse(content, "=");
    }

    /**
     * guestInfo.detailed.data holds one line of key='value' pairs. The name comes from prettyName,
     * cut at the first comma so 'Ubuntu 22.04, 64-bit' gives Ubuntu 22.04; failing that it comes
     * from guestOS, then displayName, then Unknown. Any value already in state wins over the
     * derived one.
     */
    public static VmwareVmStore.State withGuestOsInfo(
            ShellControl sc, VmwareVmStore s, VmwareVmStore.State state) {
        var config = readVmxConfig(sc, s.getDefinitionFile());
        var guestData = Optional.ofNullable(config.get("guestInfo.detailed.data"))
                .map(st -> PropertiesFormatsParser.parseLine(st, "=", "'"))
                .orElse(Map.<String, String>of());
        var prettyName = guestData.get("prettyName");
        if (prettyName != null) {
            prettyName = prettyName.split(",")[0];
        }
        var name = Optional.ofNullable(prettyName).orElse(guestData.get("guestOS"));
        name = Optional.ofNullable(name).orElse(guestData.get("displayName"));
        name = Optional.ofNullable(name).orElse("Unknown");

        var family = guestData.get("familyName");
        // A familyName of Windows or Linux maps directly, and any other non-null family maps to
        // MACOS. Without a family, a name containing windows gives WINDOWS and anything else gives
        // LINUX.
        OsType.Any type = family == null
                ? null
                : (family.equals("Windows") ? OsType.WINDOWS : family.equals("Linux") ? OsType.LINUX : OsType.MACOS);
        OsType.Any finalType = type != null
                ? type
                : (name.toLowerCase().contains("windows") ? OsType.WINDOWS : OsType.LINUX);

        // The entry's display name prefers the .vmx displayName key over the guest OS name.
        var displayName = Optional.ofNullable(config.get("displayName")).orElse(name);
        return state.toBuilder()
                .osName(state.getOsName() != null ? state.getOsName() : name)
                .osType(state.getOsType() != null ? state.getOsType() : finalType)
                .displayName(state.getDisplayName() != null ? state.getDisplayName() : displayName)
                .build();
    }

    /**
     * Runs without guest credentials and returns null when stdout cannot be read.
     */
    public static String getToolsState(ShellControl sc, VmwareVmStore s) {
        return sc.command(vmrunCommand(s, false)
                        .add("checkToolsState")
                        .addFile(s.getDefinitionFile()))
                .readStdoutIfPossible()
                .orElse(null);
    }

    public static String getGuestIpAddress(ShellControl sc, VmwareVmStore s) {
        String ip;
        try {
            ip = sc.command(vmrunCommand(s, false)
                            .add("getGuestIPAddress")
                            .addFile(s.getDefinitionFile()))
                    .readStdoutOrThrow();
        } catch (Exception e) {
            // Failure is rethrown as an expected error, with guidance about open-vm-tools and
            // network start-up appended to the original message.
            throw ErrorEventFactory.expected(new IllegalStateException(
                    e.getMessage()
                            + "\n\nEither make sure that open-vm-tools are installed and running or maybe wait a bit until the VM network adapter has properly initialized."));
        }
        // vmrun can print unknown instead of failing, so that output is treated as an error too.
        if ("unknown".equals(ip)) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "Unable to determine guest IP address. Does your open-vm-tools installation support that?"));
        }
        return ip;
    }
}
