package io.miraria.ext.proc;

import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.core.FilePath;

import java.util.UUID;

import lombok.Generated;
import lombok.NonNull;

public final class MarkedCommand extends BaseCommand {

    private final UUID startId;
    private final UUID exitId;
    private final UUID echoId;
    private final UUID endId;
    private final boolean useMarkers;
    private final boolean runAsScript;
    private String cachedCommand;

    public MarkedCommand(@NonNull String rawCommand, FilePath terminalFile, boolean useMarkers, boolean runAsScript) {
        super(rawCommand, terminalFile);
        this.useMarkers = useMarkers;
        this.runAsScript = runAsScript;
        this.startId = UUID.randomUUID();
        this.exitId = UUID.randomUUID();
        this.echoId = useMarkers ? UUID.randomUUID() : null;
        this.endId = useMarkers ? UUID.randomUUID() : null;
    }

    public MarkedCommand(
            UUID startId,
            UUID exitId,
            UUID echoId,
            UUID endId,
            @NonNull String rawCommand,
            FilePath terminalFile,
            boolean useMarkers,
            boolean runAsScript) {
        super(rawCommand, terminalFile);
        this.startId = startId;
        this.exitId = exitId;
        this.echoId = echoId;
        this.endId = endId;
        this.useMarkers = useMarkers;
        this.runAsScript = runAsScript;
    }

    @Override
    public final String fullCommand(ShellControl sc) {
        if (cachedCommand != null) {
            return cachedCommand;
        }

        ShellDialect d = sc.getShellDialect();
        var cmd = rawCommand();
        if (runAsScript) {
            cmd = d.runScriptCommand(sc, ScriptHelper.createExecScript(sc, cmd).toString());
        }
        var r = " " + (useMarkers
                        ? String.format(
                                "%s%s%s%s",
                                d.getPrintStartEchoCommand(startId.toString()),
                                d.getConcatenationOperator(),
                                d.getEchoCommand(echoId.toString(), true),
                                d.getConcatenationOperator())
                        : d.getPrintStartEchoCommand(startId.toString()) + d.getConcatenationOperator())
                + cmd
                + (useMarkers
                        ? String.format(
                                "%s%s%s%s",
                                d.getConcatenationOperator(),
                                d.getPrintExitCodeCommand(exitId.toString(), "EXIT", "END"),
                                d.getConcatenationOperator(),
                                d.getEchoCommand(endId.toString(), true))
                        : d.getConcatenationOperator()
                                + d.getPrintExitCodeCommand(exitId.toString(), "EXIT", "END"));
        cachedCommand = buildCommand(sc, r);
        return cachedCommand;
    }

    @Override
    public final CommandConfiguration withRawCommand(String cmd) {
        return new MarkedCommand(startId, exitId, echoId, endId, cmd, path, useMarkers, runAsScript);
    }

    @Generated
    public final UUID getStartId() {
        return this.startId;
    }

    @Generated
    public final UUID getExitId() {
        return this.exitId;
    }

    @Generated
    public final UUID getEchoId() {
        return this.echoId;
    }

    @Generated
    public final UUID getEndId() {
        return this.endId;
    }

    @Generated
    public final boolean isUseMarkers() {
        return this.useMarkers;
    }

    @Generated
    public final boolean isRunAsScript() {
        return this.runAsScript;
    }

    @Generated
    public final String getCachedCommand() {
        return this.cachedCommand;
    }
}
