package io.miraria.ext.proc.applecontainer;

import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.ext.proc.Host;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** ContainerCli's reading of `container ls --format json` and `--version`, and a shell that cannot start. */
class ContainerCliTest {

    @Test
    void listingReadsStatusAndKeepsTheFirstPositionOfARepeatedId() throws Exception {
        var id = UUID.randomUUID().toString().substring(0, 6);
        AppleContainerTest.state(s -> {
            var list = s.withArray("containers");
            // The status is capitalised here, and the container must still count as running.
            list.addObject().put("id", "caps-" + id).put("image", "a").put("status", "Running");
            // "dup" appears twice, first as starting and later as running, with another container
            // between the two.
            list.addObject().put("id", "dup-" + id).put("image", "b").put("status", "starting");
            list.addObject().put("id", "next-" + id).put("image", "c").put("status", "running");
            list.addObject().put("id", "dup-" + id).put("image", "b").put("status", "running");
        });
        Host.get();
        Host.run("add", "cli-" + id, "{\"type\":\"appleContainerInstall\",\"host\":\"local\"}");
        var install = DataStorage.get().getStoreEntryIfPresent("cli-" + id).orElseThrow();
        var cli = new ContainerCli(DataStorage.get().local().<ShellStore>ref().getStore().getOrStartSession());
        // Filtering on the suffix drops containers that other runs left in the shared state file.
        var listed = cli.listContainers(install.ref()).stream().map(r -> r.getStore().getName()).filter(n -> n.endsWith(id)).toList();
        // The repeated id is listed once, at its first position, before "next".
        assertEquals(java.util.List.of("caps-" + id, "dup-" + id, "next-" + id), listed);
        var caps = cli.listContainers(install.ref()).stream().filter(r -> r.getStore().getName().equals("caps-" + id)).findFirst().orElseThrow();
        assertTrue(caps.getStore().getState().getRunning());
        // The state of the repeated id is taken from its later, running record.
        assertEquals("running", cli.getContainerState("dup-" + id));
        // An id the CLI does not list gives "?".
        assertEquals("?", cli.getContainerState("gone-" + id));
        assertEquals("0.5.0", cli.getVersion().orElseThrow());
    }

    @Test
    void shellThatCannotStartMarksTheContainer() throws Exception {
        var id = UUID.randomUUID().toString().substring(0, 6);
        AppleContainerTest.state(s -> s.withArray("containers").addObject().put("id", "halt-" + id).put("image", "x").put("status", "running"));
        Host.get();
        Host.run("add", "halt-install-" + id, "{\"type\":\"appleContainerInstall\",\"host\":\"local\"}");
        Host.run("refresh", "halt-install-" + id);
        // The container is stopped only after the refresh, so the store still has it as running
        // when the shell is tried.
        AppleContainerTest.state(s -> s.withArray("containers").forEach(c -> {
            if (c.get("id").asText().equals("halt-" + id)) {
                ((com.fasterxml.jackson.databind.node.ObjectNode) c).put("status", "stopped");
            }
        }));
        assertThrows(Throwable.class, () -> Host.run("shell", "halt-" + id, "true"));
        var state = ((AppleContainerStore) AppleContainerTest.entry("halt-" + id).getStore()).getState();
        // The failed shell start replaces the stored state with "Connection failed" and marks it
        // not running.
        assertEquals("Connection failed", state.getContainerState());
        assertFalse(state.getRunning());
    }
}
