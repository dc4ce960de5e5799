/*
 * Checks the Windows shell environments (Cygwin, MSYS2, Git for Windows, PowerShell sessions) and
 * the WSL group without a Windows host. Stores are read from JSON with the default Jackson mapper,
 * where the "type" field picks the store class. Their open functions are then turned into command
 * strings for the local shell and compared as text, so nothing is run. Both helpers call
 * Host.get(), so the shared host is up before any store is read or built.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.HostMain;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStorage;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.pss.PsSessionStore;
import io.miraria.ext.uacc.LicencePagesTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextField;

import static org.junit.jupiter.api.Assertions.*;

// The Windows environments are built and registered but not run here: their shells' commands are built against this
// machine's shell, as the code builds them, and checked without running them.
class WindowsEnvironmentTest {

    /**
     * Reads the JSON as a DataStore and casts it unchecked to the caller's type, so a wrong "type"
     * fails only at the caller's assignment.
     */
    private static <T> T load(String json) throws Exception {
        Host.get();
        @SuppressWarnings("unchecked")
        var store = (T) JacksonMapper.getDefault().readValue(json, DataStore.class);
        return store;
    }

    private static String open(ShellEnvironmentLike store) throws Exception {
        return store.open().prepareWithoutInitCommand().buildFull(Host.get().shell("local"));
    }

    /**
     * Lets open take any store's createOpenFunction as a method reference, such as
     * store::createOpenFunction.
     */
    private interface ShellEnvironmentLike {
        io.miraria.app.process.ShellOpenFunction open();
    }

    @Test
    void registeredAndNotOfferedOffWindows() throws Exception {
        var providers = Host.run("providers");
        // The tab and trailing newline make each id match only a whole line of the providers
        // output.
        for (var id : new String[] {"cygwin", "gitForWindows", "msys2", "psSession"}) {
            assertTrue(providers.contains("connection\t" + id + "\n"), providers);
        }
        var local = DataStorage.get().local();
        var sc = Host.get().shell("local");
        // Off Windows, each scan provider finds no installation, so create returns null for the
        // local host.
        for (var scan : new ScanProvider[] {new CygwinScanProvider(), new GitForWindowsScanProvider(), new Msys2ScanProvider()}) {
            assertNull(scan.create(local, sc), scan.getClass().getSimpleName());
        }
    }

    @Test
    void savedWslGroupLoads(@TempDir Path data) {
        // Runs the host in its own process on the empty temp directory, with an empty string as
        // the typed input.
        Host.start(HostMain.class, data, "", "add", "WSL distributions", "{\"type\":\"wslCmd\",\"host\":\"local\"}");
        var list = Host.start(HostMain.class, data, "", "list");
        assertTrue(list.out().contains("WSL distributions\twslCmd"), list.out());
    }

    @Test
    void cygwinPutsItsBinOnThePathBeforeBash() throws Exception {
        // Four backslashes in the Java source become two in the JSON and one in the location, so
        // the value is C:\cygwin64.
        CygwinStore store = load("{\"type\":\"cygwin\",\"host\":\"local\",\"location\":\"C:\\\\cygwin64\"}");
        var command = open(store::createOpenFunction);
        // The bin directory comes before the existing PATH, so its programs win over same-named
        // ones, and then a login bash starts.
        assertEquals("export PATH=\"C:\\cygwin64\\bin:$PATH\" ; bash -l", command);
    }

    @Test
    void msys2AndGitForWindowsStartTheLoginBashOfUsrBin() throws Exception {
        Msys2Store msys2 = load("{\"type\":\"msys2\",\"host\":\"local\",\"location\":\"C:\\\\msys64\"}");
        // Single quotes keep a path with spaces, such as Program Files, as one word; -l makes it a
        // login shell.
        assertEquals("'C:\\msys64\\usr\\bin\\bash' -l", open(msys2::createOpenFunction));
        GitForWindowsStore git = load("{\"type\":\"gitWindows\",\"host\":\"local\",\"location\":\"C:\\\\Program Files\\\\Git\"}");
        assertEquals("'C:\\Program Files\\Git\\usr\\bin\\bash' -l", open(git::createOpenFunction));
    }

    @Test
    void aOneWordInitCommandStartsTheBareQuotedProgram() throws Exception {
        var sc = Host.get().shell("local");
        Msys2Store msys2 = load("{\"type\":\"msys2\",\"host\":\"local\",\"location\":\"C:\\\\msys64\"}");
        // With the one-word init command "bash", the result is the quoted program alone, without
        // -l.
        assertEquals("'C:\\msys64\\usr\\bin\\bash'", msys2.createOpenFunction().prepareWithInitCommand("bash").buildFull(sc));
        GitForWindowsStore git = load("{\"type\":\"gitWindows\",\"host\":\"local\",\"location\":\"C:\\\\Program Files\\\\Git\"}");
        assertEquals("'C:\\Program Files\\Git\\usr\\bin\\bash'", git.createOpenFunction().prepareWithInitCommand("bash").buildFull(sc));
    }

    @Test
    void psSessionEntersByComputerNameOrVmId() throws Exception {
        PsSessionStore byName = load("{\"type\":\"psSession\",\"gateway\":\"local\",\"connectionMethod\":"
                + "{\"type\":\"computerName\",\"computerName\":\"srv01\"}}");
        assertEquals("-ComputerName \"srv01\"", byName.getConnectionMethod().toArguments());
        PsSessionStore byVm = load("{\"type\":\"psSession\",\"gateway\":\"local\",\"connectionMethod\":"
                + "{\"type\":\"vmId\",\"vmId\":\"1b4e28ba-2fa1-11d2-883f-0016d3cca427\"}}");
        assertEquals("-VmID \"1b4e28ba-2fa1-11d2-883f-0016d3cca427\"", byVm.getConnectionMethod().toArguments());

        // Its settings dialog keeps the VM id while the computer name is left empty.
        LicencePagesTest.startFx();
        // The dialog edits this property, and its value is read back after the edits.
        var value = new SimpleObjectProperty<DataStore>(byVm);
        var form = DataStoreProviders.byId("psSession").orElseThrow().guiDialog(null, value).getComp();
        // Runs on the FX thread and blocks until done, so the assertion sees the dialog's changes.
        PlatformThread.runLaterIfNeededBlocking(() -> {
            // Takes the first node matching .text-field as the computer name field.
            var name = (TextField) form.build().lookup(".text-field");
            name.setText("srv02");
            // Typing a name and clearing it again must leave the VM id connection method
            // unchanged.
            name.setText("");
        });
        assertEquals(byVm.getConnectionMethod(), ((PsSessionStore) value.getValue()).getConnectionMethod());
    }
}
