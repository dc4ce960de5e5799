package io.miraria.ext.proc;

import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.util.ScriptHelper;
import io.miraria.core.FilePath;

import java.util.UUID;

import lombok.Generated;
import lombok.NonNull;

public final class SubShellCommand extends ElevationConfig {
    private final UUID startId;
    private final UUID exitId;
    private final UUID startEchoId;
    private final UUID endEchoId;
    private final boolean markersEnabled;
    private final boolean scriptWrapped;
    private String cachedFullCommand;


    public SubShellCommand(@NonNull String rawCommand, FilePath workingDirectory, boolean markersEnabled, boolean scriptWrapped) {
        super(rawCommand, workingDirectory);
        this.markersEnabled = markersEnabled;
        this.scriptWrapped = scriptWrapped;
        this.startId = UUID.randomUUID();
        this.exitId = UUID.randomUUID();
        this.startEchoId = markersEnabled ? UUID.randomUUID() : null;
        this.endEchoId = markersEnabled ? UUID.randomUUID() : null;
    }

    public SubShellCommand(UUID startId, UUID exitId, UUID startEchoId, UUID endEchoId, @NonNull String rawCommand,
                           FilePath workingDirectory, boolean markersEnabled, boolean scriptWrapped) {
        super(rawCommand, workingDirectory);
        this.startId = startId;
        this.exitId = exitId;
        this.startEchoId = startEchoId;
        this.endEchoId = endEchoId;
        this.markersEnabled = markersEnabled;
        this.scriptWrapped = scriptWrapped;
    }

    @Override
    public final String fullCommand(ShellControl sc) {
        if (cachedFullCommand != null) {
            return cachedFullCommand;
        }

        var d = sc.getShellDialect();
        var input = rawCommand();
        if (scriptWrapped) {
            var file = ScriptHelper.createExecScript(sc, input);
            input = d.runScriptCommand(sc, file.toString());
        }

        var format = prepareCommand(sc, " " + (markersEnabled ? String.format(
                "%s%s%s%s",
                d.getPrintStartEchoCommand(startId.toString()),
                d.getConcatenationOperator(),
                d.getEchoCommand(startEchoId.toString(), true),
                d.getConcatenationOperator()) : d.getPrintStartEchoCommand(startId.toString()) + d.getConcatenationOperator())
                  + input
                  + (markersEnabled ? String.format(
                  "%s%s%s%s",
                  d.getConcatenationOperator(),
                  d.getPrintExitCodeCommand(exitId.toString(), "EXIT", "END"),
                  d.getConcatenationOperator(),
                  d.getEchoCommand(endEchoId.toString(), true)) : d.getConcatenationOperator() + d.getPrintExitCodeCommand(exitId.toString(), "EXIT", "END")));
        cachedFullCommand = format;
        return cachedFullCommand;
    }

    @Override
    public final CommandConfiguration withRawCommand(String rawCommand) {
        return new SubShellCommand(startId, exitId, startEchoId, endEchoId, rawCommand, workingDirectory, markersEnabled, scriptWrapped);
    }

    @Generated
    public UUID getStartId() {
        return this.startId;
    }

    @Generated
    public UUID getExitId() {
        return this.exitId;
    }

    @Generated
    public UUID getStartEchoId() {
        return this.startEchoId;
    }

    @Generated
    public UUID getEndEchoId() {
        return this.endEchoId;
    }

    @Generated
    public boolean isMarkersEnabled() {
        return this.markersEnabled;
    }

    @Generated
    public boolean isScriptWrapped() {
        return this.scriptWrapped;
    }

    @Generated
    public String getCachedFullCommand() {
        return this.cachedFullCommand;
    }
}
